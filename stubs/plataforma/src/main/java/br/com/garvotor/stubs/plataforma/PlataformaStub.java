package br.com.garvotor.stubs.plataforma;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * STAND-IN da plataforma de pedidos para impressão (GarvoTor e DrMEI) e do canal
 * remoto de NFC-e do DrMEI (não é o serviço real). Servidor HTTP em loopback com
 * estado em memória:
 * <ul>
 * <li>{@code GET /impressao-termica?codigo=C} (GarvoTor) e
 * {@code GET /functions/v1/impressao-termica?modo=pdv&codigo=C} (DrMEI, cabeçalho
 * {@code X-Printer-Token} igual à chave de início): os pedidos pendentes da loja C, no
 * formato {@code {pedidos, total, confirmar:{pedido_ids, item_ids}}}. O POST na mesma
 * URL com {@code {"action":"confirmar", ...}} marca os itens confirmados; um pedido sai
 * da fila quando todos os seus itens foram confirmados (sem itens: quando o seu id
 * foi confirmado).</li>
 * <li>{@code GET /functions/v1/nfce-motor-remoto?codigo=C&aguardar=S}: entrega as
 * tarefas enfileiradas (espera até S segundos por uma); o POST
 * {@code {"action":"responder", ...}} grava a resposta.</li>
 * <li>Administração: {@code POST /pedidos} (um pedido ou uma lista; {@code codigo} opcional
 * limita à loja), {@code POST /tarefas} (uma tarefa ou uma lista), {@code GET /estado}
 * (pedidos, confirmações e respostas).</li>
 * </ul>
 * Início: {@code java -jar plataforma-stub.jar [--porta 8089] [--chave K] [--pedidos arquivo.json]}.
 */
public class PlataformaStub {

    private final ObjectMapper json = new ObjectMapper();
    private final String chave;
    private final HttpServer servidor;
    private final List<ObjectNode> pedidos = new ArrayList<>();
    private final Set<String> itensConfirmados = new HashSet<>();
    private final Set<String> pedidosConfirmados = new HashSet<>();
    private final ArrayNode confirmacoes = json.createArrayNode();
    private final List<ObjectNode> tarefas = new ArrayList<>();
    private final ArrayNode respostas = json.createArrayNode();
    private int sequencia = 0;

    public PlataformaStub(int porta, String chave) throws IOException {
        this.chave = chave;
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        servidor.setExecutor(Executors.newCachedThreadPool());
        servidor.createContext("/", this::atender);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opcoes = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opcoes.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        PlataformaStub stub = new PlataformaStub(Integer.parseInt(opcoes.getOrDefault("porta", "8089")),
                opcoes.getOrDefault("chave", ""));
        if (opcoes.containsKey("pedidos")) {
            stub.adicionarPedidos(stub.json.readTree(new File(opcoes.get("pedidos"))));
        }
        stub.iniciar();
        System.out.println("Plataforma stand-in em http://127.0.0.1:" + stub.getPorta());
    }

    public void iniciar() {
        servidor.start();
    }

    public void parar() {
        servidor.stop(0);
    }

    public int getPorta() {
        return servidor.getAddress().getPort();
    }

    // ------------------------------------------------------------- estado

    public synchronized void adicionarPedidos(JsonNode no) {
        for (JsonNode p : no.isArray() ? no : json.createArrayNode().add(no)) {
            ObjectNode pedido = ((ObjectNode) p).deepCopy();
            if (!pedido.hasNonNull("id")) {
                pedido.put("id", "p" + (++sequencia));
            }
            pedido.put("pendente", true);
            pedidos.add(pedido);
        }
    }

    public synchronized void adicionarTarefas(JsonNode no) {
        for (JsonNode t : no.isArray() ? no : json.createArrayNode().add(no)) {
            ObjectNode tarefa = ((ObjectNode) t).deepCopy();
            if (!tarefa.hasNonNull("id")) {
                tarefa.put("id", "t" + (++sequencia));
            }
            tarefas.add(tarefa);
        }
        notifyAll();
    }

    public synchronized ObjectNode estado() {
        ObjectNode e = json.createObjectNode();
        ArrayNode lista = e.putArray("pedidos");
        for (ObjectNode p : pedidos) {
            lista.add(p.deepCopy().put("pendente", pendente(p)));
        }
        e.set("confirmacoes", confirmacoes.deepCopy());
        e.set("respostas", respostas.deepCopy());
        e.put("tarefasNaFila", tarefas.size());
        return e;
    }

    private boolean pendente(ObjectNode pedido) {
        JsonNode itens = pedido.path("item_ids");
        if (itens.size() == 0) {
            return !pedidosConfirmados.contains(pedido.path("id").asText());
        }
        for (JsonNode item : itens) {
            if (!itensConfirmados.contains(item.asText())) {
                return true;
            }
        }
        return false;
    }

    private synchronized ObjectNode pendentes(String codigo) {
        ObjectNode r = json.createObjectNode();
        ArrayNode lista = r.putArray("pedidos");
        ObjectNode confirmar = r.putObject("confirmar");
        ArrayNode pedidoIds = confirmar.putArray("pedido_ids");
        ArrayNode itemIds = confirmar.putArray("item_ids");
        for (ObjectNode p : pedidos) {
            String dono = p.path("codigo").asText("");
            if (pendente(p) && (dono.isEmpty() || dono.equals(codigo))) {
                lista.add(p);
                pedidoIds.add(p.path("id").asText());
                for (JsonNode item : p.path("item_ids")) {
                    if (!itensConfirmados.contains(item.asText())) {
                        itemIds.add(item.asText());
                    }
                }
            }
        }
        r.put("total", lista.size());
        return r;
    }

    private synchronized void confirmar(JsonNode corpo) {
        corpo.path("pedido_ids").forEach(id -> pedidosConfirmados.add(id.asText()));
        corpo.path("item_ids").forEach(id -> itensConfirmados.add(id.asText()));
        confirmacoes.add(corpo);
    }

    private synchronized ObjectNode entregarTarefas(int aguardarSegundos) throws InterruptedException {
        long limite = System.currentTimeMillis() + aguardarSegundos * 1000L;
        while (tarefas.isEmpty() && System.currentTimeMillis() < limite) {
            wait(Math.max(1, limite - System.currentTimeMillis()));
        }
        ObjectNode r = json.createObjectNode();
        r.put("habilitado", true);
        ArrayNode lista = r.putArray("tarefas");
        tarefas.forEach(lista::add);
        tarefas.clear();
        r.put("proxima_consulta_segundos", 0);
        return r;
    }

    private synchronized void gravarResposta(JsonNode corpo) {
        respostas.add(corpo);
        System.out.println("Resposta da tarefa " + corpo.path("tarefa_id").asText() + ": HTTP "
                + corpo.path("http_status").asText() + " " + corpo.path("resposta").asText());
    }

    // -------------------------------------------------------------- HTTP

    private void atender(HttpExchange ex) throws IOException {
        try {
            String caminho = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            boolean post = "POST".equals(ex.getRequestMethod());
            JsonNode corpo = post ? json.readTree(ex.getRequestBody()) : null;
            boolean drmei = caminho.startsWith("/functions/v1/");
            if (drmei && !chave.equals(ex.getRequestHeaders().getFirst("X-Printer-Token"))) {
                responder(ex, 401, "{\"erro\":\"X-Printer-Token inválido\"}");
                return;
            }
            String codigo = query.getOrDefault("codigo", "");
            switch (caminho) {
                case "/impressao-termica":
                case "/functions/v1/impressao-termica":
                    if (codigo.isEmpty()) {
                        responder(ex, 404, "{\"erro\":\"loja não encontrada\"}");
                    } else if (post) {
                        confirmar(corpo);
                        responder(ex, 200, "{\"ok\":true}");
                    } else {
                        responder(ex, 200, json.writeValueAsString(pendentes(codigo)));
                    }
                    break;
                case "/functions/v1/nfce-motor-remoto":
                    if (codigo.isEmpty()) {
                        responder(ex, 404, "{\"erro\":\"loja não encontrada\"}");
                    } else if (post) {
                        gravarResposta(corpo);
                        responder(ex, 200, "{\"ok\":true}");
                    } else {
                        int aguardar = Integer.parseInt(query.getOrDefault("aguardar", "0"));
                        responder(ex, 200, json.writeValueAsString(entregarTarefas(aguardar)));
                    }
                    break;
                case "/pedidos":
                    adicionarPedidos(corpo);
                    responder(ex, 200, json.writeValueAsString(estado()));
                    break;
                case "/tarefas":
                    adicionarTarefas(corpo);
                    responder(ex, 200, "{\"ok\":true}");
                    break;
                case "/estado":
                    responder(ex, 200, json.writeValueAsString(estado()));
                    break;
                default:
                    responder(ex, 404, "{\"erro\":\"rota desconhecida\"}");
            }
        } catch (Exception e) {
            responder(ex, 400, json.createObjectNode().put("erro", String.valueOf(e.getMessage())).toString());
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String par : raw.split("&")) {
                String[] kv = par.split("=", 2);
                m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return m;
    }

    private static void responder(HttpExchange ex, int status, String corpo) throws IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
