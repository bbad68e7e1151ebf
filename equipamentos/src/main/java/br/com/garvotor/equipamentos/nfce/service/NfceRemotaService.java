package br.com.garvotor.equipamentos.nfce.service;

import br.com.garvotor.equipamentos.config.ConfiguracaoManager;
import br.com.garvotor.equipamentos.model.ConfiguracaoBalanca;
import br.com.garvotor.equipamentos.nfce.config.ConfiguracaoNfceManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

@Service
public class NfceRemotaService {

    private static final Logger log = LoggerFactory.getLogger(NfceRemotaService.class);

    /**
     * Canal de atendimento do DrMEI: um GET que espera tarefa e um POST que devolve a resposta.
     * A propriedade de sistema garvotor.endpoint.nfce.remota, quando dada, vem antes.
     */
    public static final String ENDPOINT_DRMEI_BASE = System.getProperty("garvotor.endpoint.nfce.remota",
            "https://nfce-remota.example/functions/v1/nfce-motor-remoto?codigo=");

    /** Tempo de espera em cada consulta. */
    private static final int AGUARDAR_SEGUNDOS = 25;

    /**
     * Wait used when the platform is not the expected one or the code or key is blank; it is not
     * part of the error backoff.
     */
    private static final long PAUSA_SEM_CONFIGURACAO_MS = 30_000L;
    /**
     * Cap for the error backoff: starting at 5 s, successive failures wait 5, 10, 20, 40, 60, 60
     * s.
     */
    private static final long PAUSA_ERRO_MAX_MS = 60_000L;

    /** Rotas que o canal remoto pode executar. Qualquer outra é recusada antes de chegar ao controller. */
    private static final Pattern CAMINHO_GET = Pattern.compile(
            "^/(fila|status-servico|configuracao|consultar/[0-9A-Za-z]{44}|[0-9A-Za-z-]{1,64})(\\?xml=false)?$");
    /**
     * Only these exact paths are accepted, and a query string is not allowed; the id segment is
     * 1–64 letters, digits or hyphens, so "/abc-1/imprimir" passes but "/abc-1/imprimir?x" does
     * not.
     */
    private static final Pattern CAMINHO_POST = Pattern.compile(
            "^/(emitir|cancelar|inutilizar|fila/retransmitir|[0-9A-Za-z-]{1,64}/(imprimir|cancelar))$");

    private final ConfiguracaoManager configuracaoManager;
    private final ConfiguracaoNfceManager configuracaoNfceManager;
    private final ObjectMapper objectMapper = new ObjectMapper();
    /** Consulta do DrMEI: espera até AGUARDAR_SEGUNDOS segundos, por isso fica aberto bem além disso. */
    private final RestTemplate drmei = criarRestTemplate(10_000, 45_000);
    /** Execução local: chamadas à API NFC-e do próprio motor. */
    private final RestTemplate local = criarRestTemplate(5_000, 90_000);

    /**
     * Written by iniciar and parar on the container thread and by dormir on the worker; volatile
     * so the loop sees a stop request.
     */
    private volatile boolean rodando;
    /**
     * Volatile so getUltimoStatus, called from other threads, reads the text the worker wrote
     * last.
     */
    private volatile String ultimoStatus = "Parado";
    /**
     * Only touched inside the synchronized iniciar and parar.
     */
    private Thread thread;

    @Autowired
    public NfceRemotaService(ConfiguracaoManager configuracaoManager,
                             ConfiguracaoNfceManager configuracaoNfceManager) {
        this.configuracaoManager = configuracaoManager;
        this.configuracaoNfceManager = configuracaoNfceManager;
    }

    public String getUltimoStatus() {
        return ultimoStatus;
    }

    /**
     * Called once the bean is built; the rodando check makes a second call do nothing, and the
     * daemon flag keeps this thread from holding the JVM open.
     */
    @PostConstruct
    public synchronized void iniciar() {
        if (rodando) {
            return;
        }
        rodando = true;
        thread = new Thread(this::loop, "nfce-remota");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Clears the flag before interrupting, so that when the worker wakes from dormir the while
     * condition ends the loop.
     */
    @PreDestroy
    public synchronized void parar() {
        rodando = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void loop() {
        // Reset to 5 s after every ciclo that returns normally, so the backoff only grows across
        // consecutive failures.
        long pausaErro = 5_000L;
        while (rodando) {
            try {
                // Read on every turn, so configuration changes take effect without a restart.
                ConfiguracaoBalanca configuracao = configuracaoManager.getConfiguracao();
                String codigo = configuracao.getCodigoEmpresa() == null
                        ? "" : configuracao.getCodigoEmpresa().trim();
                String chave = configuracao.getChaveImpressaoDrmei() == null
                        ? "" : configuracao.getChaveImpressaoDrmei().trim();

                if (!"DrMEI".equals(configuracao.getPlataformaImpressao()) || codigo.isEmpty() || chave.isEmpty()) {
                    ultimoStatus = "Aguardando configuração do DrMEI (código da loja e chave)";
                    dormir(PAUSA_SEM_CONFIGURACAO_MS);
                    continue;
                }

                // The base value ends in "codigo=", so the trimmed store code is appended straight
                // to it.
                String endpoint = ENDPOINT_DRMEI_BASE + codigo;
                int proxima = ciclo(endpoint, chave);
                pausaErro = 5_000L;
                // A return of 0 means poll again at once, because the GET itself already holds the
                // connection open for up to AGUARDAR_SEGUNDOS.
                if (proxima > 0) {
                    dormir(proxima * 1000L);
                }
            } catch (Exception e) {
                // An exception raised while stopping ends the loop without being logged as a
                // failure.
                if (!rodando) {
                    break;
                }
                ultimoStatus = "Erro na NFC-e remota: " + e.getMessage();
                log.warn("NFC-e remota: falha ao consultar o DrMEI: {}", e.getMessage());
                dormir(pausaErro);
                pausaErro = Math.min(pausaErro * 2, PAUSA_ERRO_MAX_MS);
            }
        }
    }

    /** Um ciclo: perguntar se há trabalho, executar e responder as tarefas recebidas. */
    int ciclo(String endpoint, String chave) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Printer-Token", chave);

        ResponseEntity<String> resposta = drmei.exchange(
                endpoint + "&aguardar=" + AGUARDAR_SEGUNDOS, HttpMethod.GET,
                new HttpEntity<Void>(headers), String.class);

        // The error handler never flags statuses, so they reach this point; 401 or 404 is reported
        // as bad credentials and gives a fixed 60 s wait instead of an exception, which also
        // resets the backoff.
        if (resposta.getStatusCodeValue() == 401 || resposta.getStatusCodeValue() == 404) {
            ultimoStatus = "DrMEI recusou o código da loja ou a chave do motor";
            return 60;
        }
        // Any other non-2xx status or an empty body is thrown and handled by the backoff in loop.
        if (resposta.getStatusCodeValue() >= 300 || resposta.getBody() == null) {
            throw new IllegalStateException("HTTP " + resposta.getStatusCodeValue());
        }

        JsonNode corpo = objectMapper.readTree(resposta.getBody());
        if (!corpo.path("habilitado").asBoolean(false)) {
            ultimoStatus = "Nenhum PDV do DrMEI usa NFC-e remota";
            // When the feature is off, the wait is at least 10 s: a missing field gives 60, and a
            // value of 3 is raised to 10.
            return Math.max(10, corpo.path("proxima_consulta_segundos").asInt(60));
        }

        ultimoStatus = "Aguardando NFC-e remota do DrMEI";
        // A missing "tarefas" node iterates as empty; once a stop is requested, the remaining
        // tasks are left unanswered.
        for (JsonNode tarefa : corpo.path("tarefas")) {
            if (!rodando) {
                break;
            }
            // executar catches its own failures and responder swallows its own, so one bad task
            // never keeps the next from running.
            responder(endpoint, chave, tarefa.path("id").asText(), executar(tarefa));
        }
        // A missing or negative value becomes 0, which means an immediate new poll.
        return Math.max(0, corpo.path("proxima_consulta_segundos").asInt(0));
    }

    /** Executa a tarefa no controller local e devolve {status, corpo} no formato do contrato do DrMEI. */
    Object[] executar(JsonNode tarefa) {
        // A task without a method defaults to GET; caminhoPermitido admits only GET and POST, so
        // any task that gets past that check is one of the two.
        String metodo = tarefa.path("metodo").asText("GET");
        String caminho = tarefa.path("caminho").asText("");
        // The whitelist is checked before any local call, and a refused task is still answered
        // with 403.
        if (!caminhoPermitido(metodo, caminho)) {
            log.warn("NFC-e remota: rota recusada {} {}", metodo, caminho);
            return new Object[]{403, "{\"erro\":\"Operação não permitida pela NFC-e remota.\"}"};
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        // The local API key is forwarded only when it is non-blank.
        String apiKey = configuracaoNfceManager.getConfiguracao().getApiKey();
        if (apiKey != null && !apiKey.trim().isEmpty()) {
            headers.set("X-Api-Key", apiKey.trim());
        }

        String corpo = null;
        JsonNode noCorpo = tarefa.get("corpo");
        if ("POST".equals(metodo)) {
            headers.setContentType(MediaType.APPLICATION_JSON);
            // A POST whose body is absent or JSON null sends "{}"; a GET sends no body.
            corpo = noCorpo == null || noCorpo.isNull() ? "{}" : noCorpo.toString();
        }

        // The REST port is read on every task, not cached.
        String url = "http://127.0.0.1:" + ConfiguracaoManager.lerPortaRest() + "/api/nfce" + caminho;
        try {
            ResponseEntity<String> resposta = local.exchange(url,
                    "POST".equals(metodo) ? HttpMethod.POST : HttpMethod.GET,
                    new HttpEntity<>(corpo, headers), String.class);
            log.info("NFC-e remota: {} {} -> {}", metodo, caminho, resposta.getStatusCodeValue());
            // The local status is passed through as is, including 4xx and 5xx; a null body becomes
            // "".
            return new Object[]{resposta.getStatusCodeValue(), resposta.getBody() == null ? "" : resposta.getBody()};
        } catch (Exception e) {
            log.error("NFC-e remota: falha ao executar {} {}: {}", metodo, caminho, e.getMessage(), e);
            // Double quotes in the message become single quotes so they cannot end the JSON string
            // early; a null message appears as "null".
            return new Object[]{503, "{\"erro\":\"O motor fiscal não conseguiu executar a operação: "
                    + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}"};
        }
    }

    private void responder(String endpoint, String chave, String tarefaId, Object[] resultado) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-Printer-Token", chave);
            headers.setContentType(MediaType.APPLICATION_JSON);

            // LinkedHashMap keeps the fields in this order in the serialized JSON.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("action", "responder");
            body.put("tarefa_id", tarefaId);
            body.put("http_status", resultado[0]);
            body.put("resposta", resultado[1]);

            ResponseEntity<String> resposta = drmei.exchange(endpoint, HttpMethod.POST,
                    new HttpEntity<>(objectMapper.writeValueAsString(body), headers), String.class);
            // A rejected reply is only logged; the task is not resent here.
            if (resposta.getStatusCodeValue() >= 300) {
                log.warn("NFC-e remota: DrMEI não aceitou a resposta da tarefa {}: HTTP {}",
                        tarefaId, resposta.getStatusCodeValue());
            }
        } catch (Exception e) {
            // Swallowed so that one failed reply does not abort the remaining tasks of the cycle.
            log.error("NFC-e remota: falha ao devolver a tarefa {}: {}", tarefaId, e.getMessage());
        }
    }

    /**
     * A null path or any ".." is refused before pattern matching, and method names are
     * case-sensitive: GET "/fila?xml=false" passes, POST "/fila" fails.
     */
    static boolean caminhoPermitido(String metodo, String caminho) {
        if (caminho == null || caminho.contains("..")) {
            return false;
        }
        if ("GET".equals(metodo)) {
            return CAMINHO_GET.matcher(caminho).matches();
        }
        if ("POST".equals(metodo)) {
            return CAMINHO_POST.matcher(caminho).matches();
        }
        return false;
    }

    private void dormir(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and clears rodando, so the loop ends after the current
            // step.
            Thread.currentThread().interrupt();
            rodando = false;
        }
    }

    private static RestTemplate criarRestTemplate(int conexaoMs, int leituraMs) {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(conexaoMs);
        requestFactory.setReadTimeout(leituraMs);

        RestTemplate restTemplate = new RestTemplate(requestFactory);
        // Because no status counts as an error, every HTTP response comes back as a
        // ResponseEntity, and only I/O failures and timeouts throw.
        restTemplate.setErrorHandler(new DefaultResponseErrorHandler() {
            @Override
            public boolean hasError(ClientHttpResponse response) {
                // Os status de erro são tratados por quem chama.
                return false;
            }
        });
        return restTemplate;
    }
}
