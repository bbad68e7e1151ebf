/*
 * Polls an order endpoint on one daemon thread, prints each returned order through
 * ImpressoraService by its destination printer, and then posts a confirmation of what was printed.
 * iniciar checks the configuration and schedules consultarEImprimir with a fixed delay of at least
 * 5 seconds, and parar shuts that scheduler down. Each cycle first checks the configured opening
 * hours with estaDentroDoHorario, then does a GET for orders and prints them one by one. It
 * collects the item ids of the successful prints and hands them to confirmarImpressos. Status text
 * is kept in ultimoStatus and pushed to an optional listener through atualizarStatus.
 */
package br.com.garvotor.equipamentos.service;

import br.com.garvotor.equipamentos.config.ConfiguracaoManager;
import br.com.garvotor.equipamentos.model.ConfiguracaoBalanca;
import br.com.garvotor.equipamentos.model.Pedido;
import br.com.garvotor.equipamentos.model.PedidosResponse;
import br.com.garvotor.equipamentos.util.ImpressaoApiLogger;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Consome a API de pedidos a imprimir em intervalo configurável, imprime
 * cada pedido na impressora-destino e confirma os pedidos como impressos.
 */
@Service
public class ImpressaoPollingService {

    private static final Logger log = LoggerFactory.getLogger(ImpressaoPollingService.class);

    private final ConfiguracaoManager configuracaoManager;
    private final ImpressoraService impressoraService;
    /**
     * Built once when the field is initialised, so every GET and POST shares the same connect and
     * read timeouts.
     */
    private final RestTemplate restTemplate = criarRestTemplate();
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final ImpressaoApiLogger apiLogger = new ImpressaoApiLogger();

    private ScheduledExecutorService scheduler;
    /**
     * volatile because the polling thread and the callers of iniciar and parar write these, while
     * other threads read them through the getters.
     */
    private volatile boolean running = false;
    private volatile String ultimoStatus = "Parado";
    private Consumer<String> statusListener;

    @Autowired
    public ImpressaoPollingService(ConfiguracaoManager configuracaoManager,
                                   ImpressoraService impressoraService) {
        this.configuracaoManager = configuracaoManager;
        this.impressoraService = impressoraService;
    }

    public void setStatusListener(Consumer<String> statusListener) {
        this.statusListener = statusListener;
    }

    public boolean isRunning() {
        return running;
    }

    public String getUltimoStatus() {
        return ultimoStatus;
    }

    /**
     * synchronized together with parar, so a start and a stop cannot interleave. The configuration
     * checks throw before any state changes, so a rejected start leaves running false and creates
     * no scheduler.
     */
    public synchronized void iniciar() {
        if (running) {
            log.warn("Polling de impressão já está em execução.");
            return;
        }
        ConfiguracaoBalanca cfg = configuracaoManager.getConfiguracao();
        if (cfg.getEndpointImpressao().isEmpty()) {
            throw new IllegalStateException(
                    "Código da empresa não configurado. Informe-o na aba 'Impressão (4 vias)'.");
        }
        if ("DrMEI".equals(cfg.getPlataformaImpressao())
                && cfg.getChaveImpressaoDrmei().isEmpty()) {
            throw new IllegalStateException(
                    "Informe a chave de impressão DrMEI antes de iniciar a consulta.");
        }
        // Clamps the interval: a configured 2 becomes 5 seconds, while 30 stays 30.
        int intervalo = Math.max(5, cfg.getPollIntervalo());
        running = true;
        // A daemon thread, so a running poll does not keep the JVM alive on its own.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "impressao-polling");
            t.setDaemon(true);
            return t;
        });
        // An initial delay of 0 makes the first poll run at once. The fixed delay is counted from
        // the end of the previous cycle, so a slow cycle (up to 25 s of HTTP timeouts per call)
        // never overlaps the next one.
        scheduler.scheduleWithFixedDelay(this::consultarEImprimir, 0, intervalo, TimeUnit.SECONDS);
        atualizarStatus("Ativo — verificando a cada " + intervalo + "s");
        log.info("Polling de impressão iniciado (intervalo {}s).", intervalo);
    }

    public synchronized void parar() {
        if (!running) {
            return;
        }
        // Cleared before shutdown, so isRunning reports stopped right away. shutdown lets a cycle
        // in progress finish for up to 5 seconds before shutdownNow interrupts it.
        running = false;
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                // Restores the interrupt flag that awaitTermination consumed, so the calling
                // thread still sees it.
                Thread.currentThread().interrupt();
            }
            scheduler = null;
        }
        atualizarStatus("Parado");
        log.info("Polling de impressão parado.");
    }

    /** Última leitura do dentro/fora para não logar a cada poll. */
    private Boolean ultimoEstadoAberto = null;

    /**
     * Runs on the scheduler thread. Every exception is caught at the end, because an exception
     * escaping a scheduleWithFixedDelay task would cancel all later runs.
     */
    private void consultarEImprimir() {
        try {
            String endpoint = configuracaoManager.getConfiguracao().getEndpointImpressao();
            // The endpoint is read again on each cycle, so clearing it while running skips cycles
            // quietly instead of failing them.
            if (endpoint.isEmpty()) {
                return;
            }

            // Fora do horário de funcionamento: pausa as consultas à API.
            if (!estaDentroDoHorario(LocalDateTime.now())) {
                apiLogger.logPollIgnorado(endpoint);
                // The initial null counts as "was open", so the pause is logged on the first
                // closed cycle and afterwards only on an open-to-closed change. logPollIgnorado
                // still records every skipped poll.
                if (!Boolean.FALSE.equals(ultimoEstadoAberto)) {
                    log.info("Fora do horário/dia de funcionamento — consulta pausada.");
                    atualizarStatus("Pausado (fora do horário de funcionamento)");
                }
                ultimoEstadoAberto = false;
                return;
            }
            // Only a closed-to-open change logs "resumed". On the very first cycle the state is
            // null, so nothing is logged.
            if (Boolean.FALSE.equals(ultimoEstadoAberto)) {
                log.info("Dentro do horário — consulta retomada.");
                atualizarStatus("Ativo — dentro do horário");
            }
            ultimoEstadoAberto = true;

            PedidosResponse resposta = buscarPedidos(endpoint);
            List<Pedido> pedidos = resposta.getPedidos();
            // A missing list is treated like an empty one, and no confirmation is posted in that
            // case.
            if (pedidos == null || pedidos.isEmpty()) {
                log.info("Polling OK — sem pedidos pendentes.");
                atualizarStatus("Ativo — sem pedidos pendentes ("
                        + LocalDateTime.now().toLocalTime().format(HMS) + ")");
                return;
            }

            log.info("{} pedido(s) a imprimir.", pedidos.size());
            List<String> itemIdsImpressos = new ArrayList<>();
            for (Pedido pedido : pedidos) {
                // null marks a failed print. That order's item ids stay out of the confirmation,
                // and the loop goes on with the remaining orders.
                List<String> ids = imprimirPedido(pedido);
                if (ids != null) {
                    itemIdsImpressos.addAll(ids);
                }
            }
            // Called even when every print failed. The pedido_ids come from the response's
            // "confirmar" field as they are, whatever the print results.
            confirmarImpressos(endpoint, resposta, itemIdsImpressos);
            atualizarStatus("Último ciclo: " + pedidos.size() + " pedido(s) processado(s)");
        } catch (Exception e) {
            log.error("Erro no ciclo de polling: {}", e.getMessage(), e);
            atualizarStatus("Erro: " + e.getMessage());
        }
    }

    private static final DateTimeFormatter HMS =
            DateTimeFormatter.ofPattern("HH:mm:ss");

    /** GET na API de pedidos a imprimir, logando request/response. */
    private PedidosResponse buscarPedidos(String endpoint) throws Exception {
        String json;
        try {
            json = restTemplate.exchange(endpoint, HttpMethod.GET,
                    new HttpEntity<>(headersImpressao()), String.class).getBody();
        } catch (Exception e) {
            apiLogger.logErro(endpoint, "GET falhou: " + e.getMessage());
            throw e;
        }
        // The raw body is logged before parsing, so a body that fails to parse still appears in
        // the API log.
        apiLogger.logGet(endpoint, json == null ? "(resposta vazia)" : json);
        // A null or blank body yields a fresh PedidosResponse instead of a Jackson parse error.
        if (json == null || json.trim().isEmpty()) {
            return new PedidosResponse();
        }
        return objectMapper.readValue(json, PedidosResponse.class);
    }

    /**
     * RestTemplate com timeouts modestos (10s conexão / 15s leitura).
     */
    private static RestTemplate criarRestTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        // Both values are in milliseconds: 10 s to connect and 15 s to read.
        factory.setConnectTimeout(10_000);
        factory.setReadTimeout(15_000);
        return new RestTemplate(factory);
    }

    /**
     * Imprime o pedido na impressora do destino; ao concluir, retorna os
     * item_ids dele para o confirmar da chamada atual. Se a impressão falhar,
     * retorna null para que os itens deste pedido não entrem na confirmação
     * do ciclo.
     */
    private List<String> imprimirPedido(Pedido pedido) {
        try {
            impressoraService.imprimirPorDestino(pedido.getImpressora_destino(), pedido.getEscpos());
            log.info("Pedido #{} impresso (destino: {}).",
                    pedido.getNumero_pedido(), pedido.getImpressora_destino());
            List<String> itemIds = new ArrayList<>();
            // A null item list gives an empty list, not null. The order then counts as printed but
            // adds no ids. Null entries are dropped.
            if (pedido.getItem_ids() != null) {
                for (String id : pedido.getItem_ids()) {
                    if (id != null) {
                        itemIds.add(id);
                    }
                }
            }
            return itemIds;
        } catch (Exception e) {
            log.error("Falha ao imprimir pedido #{}: {}",
                    pedido.getNumero_pedido(), e.getMessage());
            // This per-order status is later overwritten by the cycle's final status, unless the
            // confirmation fails.
            atualizarStatus("Erro ao imprimir pedido #"
                    + pedido.getNumero_pedido() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Envia a confirmação dos pedidos impressos. Usa o pedido_ids do campo
     * "confirmar" da resposta; como item_ids, usa apenas a interseção entre
     * os IDs sugeridos pela API e os itens de fato impressos neste ciclo.
     * Sem itens impressos, item_ids fica vazio. Sem o campo "confirmar",
     * envia todos os itens impressos no ciclo.
     */
    private void confirmarImpressos(String endpoint, PedidosResponse resposta,
                                    List<String> itemIdsImpressos) {
        try {
            List<String> pedidoIds = new ArrayList<>();
            List<String> itemIds;
            PedidosResponse.ConfirmarInfo confirmar = resposta.getConfirmar();
            // Worked example: confirmar.item_ids [a,b,c] and printed [b,c,d] give [b,c], in the
            // API's order. Without "confirmar", every printed id is sent, with no pedido_ids.
            if (confirmar != null) {
                if (confirmar.getPedido_ids() != null) {
                    pedidoIds = confirmar.getPedido_ids();
                }
                List<String> confirmarItems = confirmar.getItem_ids();
                if (confirmarItems == null || confirmarItems.isEmpty() || itemIdsImpressos.isEmpty()) {
                    itemIds = new ArrayList<>();
                } else {
                    Set<String> impressos = new HashSet<>(itemIdsImpressos);
                    itemIds = new ArrayList<>();
                    for (String id : confirmarItems) {
                        if (id != null && impressos.contains(id)) {
                            itemIds.add(id);
                        }
                    }
                }
            } else {
                itemIds = itemIdsImpressos;
            }
            // When there is nothing to confirm, no POST is made at all.
            if (pedidoIds.isEmpty() && itemIds.isEmpty()) {
                return;
            }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("action", "confirmar");
            body.put("pedido_ids", pedidoIds);
            body.put("item_ids", itemIds);
            HttpHeaders headers = headersImpressao();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // Serialized here only for the API log. RestTemplate converts the map itself when it
            // sends it.
            String corpoJson = objectMapper.writeValueAsString(body);
            String resp = restTemplate.postForObject(endpoint, new HttpEntity<>(body, headers), String.class);
            apiLogger.logPost(endpoint, corpoJson, resp == null ? "(resposta vazia)" : resp);
            log.info("Confirmados {} pedido(s) e {} item(ns) como impressos.",
                    pedidoIds.size(), itemIds.size());
        } catch (Exception e) {
            // Caught so that a failed confirmation reports the cycle as printed but unconfirmed,
            // rather than as a generic cycle error.
            log.error("Falha ao confirmar pedidos impressos: {}", e.getMessage());
            atualizarStatus("Impresso, mas falha ao confirmar: " + e.getMessage());
        }
    }

    /** Headers da API de impressão — DrMEI usa o token do cabeçalho X-Printer-Token. */
    private HttpHeaders headersImpressao() {
        HttpHeaders headers = new HttpHeaders();
        ConfiguracaoBalanca cfg = configuracaoManager.getConfiguracao();
        // Only the DrMEI platform adds the token header. Other platforms send no extra header.
        if ("DrMEI".equals(cfg.getPlataformaImpressao())) {
            headers.set("X-Printer-Token", cfg.getChaveImpressaoDrmei());
        }
        return headers;
    }

    /**
     * Verifica se a hora informada está dentro do horário e dos dias de
     * funcionamento configurados. Pode atravessar a meia-noite (ex.: 18:00–02:00):
     * se a hora atual for anterior ao início, considera-se que pertence ao turno
     * iniciado no dia anterior, e é este dia que confere os dias de folga.
     */
    /** Se o checkbox "horário de funcionamento" estiver desligado, sempre consulta. */
    public boolean estaDentroDoHorario(LocalDateTime agora) {
        // Public and given the instant as an argument, so any time can be checked, not only the
        // current one.
        ConfiguracaoBalanca cfg = configuracaoManager.getConfiguracao();
        if (!cfg.isPollHorarioHabilitado()) {
            return true;
        }
        // Falls back to 08:00–18:00 when the configured start or end is blank or unparseable.
        LocalTime inicio = parseHora(cfg.getPollHorarioInicio(), LocalTime.of(8, 0));
        LocalTime fim = parseHora(cfg.getPollHorarioFim(), LocalTime.of(18, 0));
        // Day numbers are compared with DayOfWeek.getValue, where Monday is 1 and Sunday is 7.
        Set<Integer> diasFolga = parseDiasFolga(cfg.getPollDiasFolga());

        LocalTime hora = agora.toLocalTime();
        DayOfWeek diaAtual = agora.getDayOfWeek();

        // Equal start and end means the window is always closed, not open all day.
        if (inicio.equals(fim)) {
            return false; // janela vazia
        } else if (inicio.isBefore(fim)) {
            // The start is inclusive and the end exclusive: with 08:00–18:00, 08:00 is open and
            // 18:00 is closed.
            boolean noIntervalo = !hora.isBefore(inicio) && hora.isBefore(fim);
            return noIntervalo && !diasFolga.contains(diaAtual.getValue());
        } else {
            // Atravessa a meia-noite. Duas partes:
            //  1) hora >= início (mesmo dia que iniciou → dia atual)
            //  2) hora <  fim   (madrugada, ainda do turno de ontem → dia anterior)
            if (!hora.isBefore(inicio)) {
                return !diasFolga.contains(diaAtual.getValue());
            } else if (hora.isBefore(fim)) {
                // Example with 18:00–02:00: Saturday at 01:30 checks Friday (5), so a Friday day
                // off closes it. DayOfWeek.minus wraps Monday back to Sunday.
                DayOfWeek diaInicioTurno = diaAtual.minus(1);
                return !diasFolga.contains(diaInicioTurno.getValue());
            }
            // Reached between the end and the start, for example at 03:00 in an 18:00–02:00
            // window.
            return false;
        }
    }

    private LocalTime parseHora(String txt, LocalTime padrao) {
        if (txt == null || txt.trim().isEmpty()) {
            return padrao;
        }
        try {
            // LocalTime.parse takes ISO forms such as "08:00" or "08:00:30". Anything else falls
            // back to the default.
            return LocalTime.parse(txt.trim());
        } catch (DateTimeParseException e) {
            log.warn("Hora inválida '{}', usando {}", txt, padrao);
            return padrao;
        }
    }

    private Set<Integer> parseDiasFolga(String csv) {
        if (csv == null || csv.trim().isEmpty()) {
            return new HashSet<>();
        }
        try {
            Set<Integer> r = new HashSet<>();
            // Empty tokens are skipped, so "6,,7" gives {6,7}. A single non-numeric token discards
            // the whole set, so "1,x" means no days off.
            for (String p : csv.split(",")) {
                String s = p.trim();
                if (!s.isEmpty()) {
                    r.add(Integer.parseInt(s));
                }
            }
            return r;
        } catch (NumberFormatException e) {
            log.warn("Dias de folga inválidos '{}', ignorando", csv);
            return new HashSet<>();
        }
    }

    private void atualizarStatus(String msg) {
        // Listener exceptions are swallowed so a failing callback cannot abort a polling cycle.
        // The listener runs on whichever thread called this method.
        ultimoStatus = msg;
        Consumer<String> l = statusListener;
        if (l != null) {
            try {
                l.accept(msg);
            } catch (Exception ignored) {
            }
        }
    }
}
