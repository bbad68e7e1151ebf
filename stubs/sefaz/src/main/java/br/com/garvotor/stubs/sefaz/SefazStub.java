package br.com.garvotor.stubs.sefaz;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * STAND-IN dos web services NFC-e 4.00 da SEFAZ (não é o serviço real): um servidor
 * SOAP 1.2 em HTTP simples, em loopback, que responde a partir do pedido e do seu próprio
 * estado em memória: status (107), autorização (100 com protocolo e a chave recebida; 204
 * para a mesma chave, 539 para o mesmo número com outra chave), retorno de lote, consulta
 * por chave (100, 101 se cancelada, 217 se desconhecida), evento de cancelamento (135 para
 * uma chave que ele autorizou com o protocolo certo) e inutilização (102, 241 se a faixa
 * tem número autorizado). Não valida assinatura nem schema.
 * <p>
 * Ao iniciar grava o arquivo de web services do java-nfe com a seção {@code [NFCe_MT_H]}
 * apontando para ele. Início:
 * {@code java -jar sefaz-stub.jar [--porta 8099] [--ini WebServicesNfe-stub.ini]}.
 */
public class SefazStub {

    private static final String NS_NFE = "http://www.portalfiscal.inf.br/nfe";
    private static final String NS_WSDL = "http://www.portalfiscal.inf.br/nfe/wsdl/";
    private static final ZoneId FUSO = ZoneId.of("America/Cuiaba");

    /** Uma NFC-e autorizada. */
    private static final class Nota {
        String chave;
        String nProt;
        String digVal;
        String dhRecbto;
        String nProtCancelamento;
    }

    private final HttpServer servidor;
    private final Map<String, Nota> notas = new HashMap<>();
    /** CNPJ|série|número -> chave autorizada. */
    private final Map<String, String> numeros = new HashMap<>();
    private final Map<String, String> recibos = new HashMap<>();
    private long sequencia = 0;

    public SefazStub(int porta) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        servidor.setExecutor(Executors.newCachedThreadPool());
        servidor.createContext("/ws/", this::atender);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opcoes = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opcoes.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        SefazStub stub = new SefazStub(Integer.parseInt(opcoes.getOrDefault("porta", "8099")));
        stub.iniciar();
        Path ini = stub.gravarWebServices(Paths.get(opcoes.getOrDefault("ini", "WebServicesNfe-stub.ini")));
        System.out.println("SEFAZ stand-in em http://127.0.0.1:" + stub.getPorta() + "/ws/ — web services: "
                + ini.toAbsolutePath());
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

    /** Grava o arquivo de web services do java-nfe (seção NFCe_MT_H) apontando para este servidor. */
    public Path gravarWebServices(Path arquivo) throws IOException {
        String base = "http://127.0.0.1:" + getPorta();
        String ini = "[NFCe_MT_H]\n"
                + "RecepcaoEvento_4.00=" + base + "/ws/RecepcaoEvento4\n"
                + "NfeInutilizacao_4.00=" + base + "/ws/NfeInutilizacao4\n"
                + "NfeConsultaProtocolo_4.00=" + base + "/ws/NfeConsulta4\n"
                + "NfeStatusServico_4.00=" + base + "/ws/NfeStatusServico4\n"
                + "NFeAutorizacao_4.00=" + base + "/ws/NfeAutorizacao4\n"
                + "NFeRetAutorizacao_4.00=" + base + "/ws/NfeRetAutorizacao4\n"
                + "URL-QRCode=" + base + "/nfce/qrcode\n"
                + "URL-ConsultaNFCe=" + base + "/nfce/consulta\n";
        return Files.write(arquivo, ini.getBytes(StandardCharsets.UTF_8));
    }

    // -------------------------------------------------------------- HTTP

    private void atender(HttpExchange ex) throws IOException {
        String servico = ex.getRequestURI().getPath().substring("/ws/".length());
        String resposta;
        String wsdl;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document soap = f.newDocumentBuilder().parse(ex.getRequestBody());
            Element pedido = primeiroNfe(soap.getDocumentElement());
            if (pedido == null) {
                throw new IllegalArgumentException("pedido sem elemento do namespace da NF-e");
            }
            synchronized (this) {
                switch (servico) {
                    case "NfeStatusServico4": wsdl = "NFeStatusServico4"; resposta = status(pedido); break;
                    case "NfeAutorizacao4": wsdl = "NFeAutorizacao4"; resposta = autorizacao(pedido); break;
                    case "NfeRetAutorizacao4": wsdl = "NFeRetAutorizacao4"; resposta = retorno(pedido); break;
                    case "NfeConsulta4": wsdl = "NFeConsultaProtocolo4"; resposta = consulta(pedido); break;
                    case "RecepcaoEvento4": wsdl = "NFeRecepcaoEvento4"; resposta = evento(pedido); break;
                    case "NfeInutilizacao4": wsdl = "NFeInutilizacao4"; resposta = inutilizacao(pedido); break;
                    default:
                        responder(ex, 404, "text/plain", "servico desconhecido: " + servico);
                        return;
                }
            }
        } catch (Exception e) {
            responder(ex, 500, "text/plain", "pedido invalido: " + e.getMessage());
            return;
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
                + "<nfeResultMsg xmlns=\"" + NS_WSDL + wsdl + "\">" + resposta + "</nfeResultMsg>"
                + "</soap12:Body></soap12:Envelope>";
        responder(ex, 200, "application/soap+xml; charset=utf-8", envelope);
    }

    private static void responder(HttpExchange ex, int status, String tipo, String corpo) throws IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------- serviços

    private String status(Element consStatServ) {
        // Always answers 107, unlike the real SEFAZ status service, which can also report the
        // service as stopped with 108 or 109.
        return "<retConsStatServ xmlns=\"" + NS_NFE + "\" versao=\"4.00\">" + cabecalho(consStatServ)
                + "<cStat>107</cStat><xMotivo>Servico em Operacao</xMotivo><cUF>" + texto(consStatServ, "cUF")
                + "</cUF><dhRecbto>" + agora() + "</dhRecbto><tMed>1</tMed></retConsStatServ>";
    }

    private String autorizacao(Element enviNFe) {
        Element infNFe = (Element) enviNFe.getElementsByTagNameNS(NS_NFE, "infNFe").item(0);
        String chave = infNFe.getAttribute("Id").replaceFirst("^NFe", "");
        String prot = protocolo(enviNFe, infNFe, chave);
        String cUF = chave.substring(0, 2);
        if ("1".equals(texto(enviNFe, "indSinc"))) {
            return "<retEnviNFe xmlns=\"" + NS_NFE + "\" versao=\"4.00\">" + cabecalho(infNFe)
                    + "<cStat>104</cStat><xMotivo>Lote processado</xMotivo><cUF>" + cUF + "</cUF><dhRecbto>"
                    + agora() + "</dhRecbto>" + prot + "</retEnviNFe>";
        }
        String nRec = cUF + "1" + String.format("%012d", ++sequencia);
        recibos.put(nRec, prot);
        return "<retEnviNFe xmlns=\"" + NS_NFE + "\" versao=\"4.00\">" + cabecalho(infNFe)
                + "<cStat>103</cStat><xMotivo>Lote recebido com sucesso</xMotivo><cUF>" + cUF + "</cUF><dhRecbto>"
                + agora() + "</dhRecbto><infRec><nRec>" + nRec + "</nRec><tMed>1</tMed></infRec></retEnviNFe>";
    }

    /** Decide a autorização de uma NFC-e e devolve o protNFe. */
    private String protocolo(Element enviNFe, Element infNFe, String chave) {
        String numero = texto(infNFe, "CNPJ") + "|" + texto(infNFe, "serie") + "|" + texto(infNFe, "nNF");
        String digVal = texto(enviNFe, "DigestValue");
        String cStat;
        String xMotivo;
        String nProt = null;
        Nota nota = notas.get(chave);
        String anterior = numeros.get(numero);
        // Only duplicity of key or of CNPJ, series and number is checked here, so any new key is
        // authorized with 100; the real SEFAZ validates the note's content and can reject it with
        // other codes.
        if (nota != null) {
            cStat = "204";
            xMotivo = "Rejeicao: Duplicidade de NF-e [nProt:" + nota.nProt + "]";
        } else if (anterior != null) {
            cStat = "539";
            xMotivo = "Rejeicao: Duplicidade de NF-e com diferenca na Chave de Acesso [chNFe:" + anterior + "]";
        } else {
            nota = new Nota();
            nota.chave = chave;
            nota.nProt = novoProtocolo(chave);
            nota.digVal = digVal;
            nota.dhRecbto = agora();
            notas.put(chave, nota);
            numeros.put(numero, chave);
            cStat = "100";
            xMotivo = "Autorizado o uso da NF-e";
            nProt = nota.nProt;
        }
        return "<protNFe versao=\"4.00\"><infProt>" + cabecalho(infNFe) + "<chNFe>" + chave + "</chNFe><dhRecbto>"
                + agora() + "</dhRecbto>" + (nProt != null ? "<nProt>" + nProt + "</nProt>" : "")
                + (digVal.isEmpty() ? "" : "<digVal>" + digVal + "</digVal>") + "<cStat>" + cStat + "</cStat><xMotivo>"
                + xMotivo + "</xMotivo></infProt></protNFe>";
    }

    private String retorno(Element consReciNFe) {
        String nRec = texto(consReciNFe, "nRec");
        String prot = recibos.get(nRec);
        String corpo = prot == null
                ? "<cStat>225</cStat><xMotivo>Rejeicao: Recibo nao encontrado</xMotivo><cUF>51</cUF>"
                : "<cStat>104</cStat><xMotivo>Lote processado</xMotivo><cUF>" + nRec.substring(0, 2) + "</cUF><dhRecbto>"
                        + agora() + "</dhRecbto>" + prot;
        return "<retConsReciNFe xmlns=\"" + NS_NFE + "\" versao=\"4.00\">" + cabecalho(consReciNFe) + "<nRec>" + nRec
                + "</nRec>" + corpo + "</retConsReciNFe>";
    }

    private String consulta(Element consSitNFe) {
        String chave = texto(consSitNFe, "chNFe");
        Nota nota = notas.get(chave);
        String corpo;
        if (nota == null) {
            corpo = "<cStat>217</cStat><xMotivo>Rejeicao: NF-e nao consta na base de dados da SEFAZ</xMotivo><cUF>"
                    + chave.substring(0, 2) + "</cUF><dhRecbto>" + agora() + "</dhRecbto><chNFe>" + chave + "</chNFe>";
        } else {
            // A cancelled note gets 101 here with only its authorization protNFe, while the real
            // consultation service also returns the cancellation event record (procEventoNFe).
            boolean cancelada = nota.nProtCancelamento != null;
            corpo = "<cStat>" + (cancelada ? "101" : "100") + "</cStat><xMotivo>"
                    + (cancelada ? "Cancelamento de NF-e homologado" : "Autorizado o uso da NF-e") + "</xMotivo><cUF>"
                    + chave.substring(0, 2) + "</cUF><dhRecbto>" + agora() + "</dhRecbto><chNFe>" + chave
                    + "</chNFe><protNFe versao=\"4.00\"><infProt>" + cabecalho(consSitNFe) + "<chNFe>" + chave
                    + "</chNFe><dhRecbto>" + nota.dhRecbto + "</dhRecbto><nProt>" + nota.nProt + "</nProt>"
                    + (nota.digVal.isEmpty() ? "" : "<digVal>" + nota.digVal + "</digVal>")
                    + "<cStat>100</cStat><xMotivo>Autorizado o uso da NF-e</xMotivo></infProt></protNFe>";
        }
        return "<retConsSitNFe xmlns=\"" + NS_NFE + "\" versao=\"4.00\">" + cabecalho(consSitNFe) + corpo
                + "</retConsSitNFe>";
    }

    private String evento(Element envEvento) {
        Element inf = (Element) envEvento.getElementsByTagNameNS(NS_NFE, "infEvento").item(0);
        String chave = texto(inf, "chNFe");
        Nota nota = notas.get(chave);
        String cStat;
        String xMotivo;
        String nProt = null;
        // Every event is handled as a cancellation, whatever its tpEvento, and with no time limit.
        // The real SEFAZ handles other event types differently and rejects a cancellation sent
        // after the legal deadline.
        if (nota == null) {
            cStat = "217";
            xMotivo = "Rejeicao: NF-e nao consta na base de dados da SEFAZ";
        } else if (!nota.nProt.equals(texto(inf, "nProt"))) {
            cStat = "222";
            xMotivo = "Rejeicao: Protocolo de Autorizacao de Uso difere do cadastrado";
        } else if (nota.nProtCancelamento != null) {
            cStat = "573";
            xMotivo = "Rejeicao: Duplicidade de evento";
        } else {
            nota.nProtCancelamento = novoProtocolo(chave);
            nProt = nota.nProtCancelamento;
            cStat = "135";
            xMotivo = "Evento registrado e vinculado a NF-e";
        }
        return "<retEnvEvento xmlns=\"" + NS_NFE + "\" versao=\"1.00\"><idLote>" + texto(envEvento, "idLote")
                + "</idLote>" + cabecalho(inf) + "<cOrgao>" + texto(inf, "cOrgao")
                + "</cOrgao><cStat>128</cStat><xMotivo>Lote de Evento Processado</xMotivo>"
                + "<retEvento versao=\"1.00\"><infEvento>" + cabecalho(inf) + "<cOrgao>" + texto(inf, "cOrgao")
                + "</cOrgao><cStat>" + cStat + "</cStat><xMotivo>" + xMotivo + "</xMotivo><chNFe>" + chave
                + "</chNFe><tpEvento>" + texto(inf, "tpEvento") + "</tpEvento><xEvento>Cancelamento</xEvento><nSeqEvento>"
                + texto(inf, "nSeqEvento") + "</nSeqEvento><dhRegEvento>" + agora() + "</dhRegEvento>"
                + (nProt != null ? "<nProt>" + nProt + "</nProt>" : "") + "</infEvento></retEvento></retEnvEvento>";
    }

    private String inutilizacao(Element inutNFe) {
        Element inf = (Element) inutNFe.getElementsByTagNameNS(NS_NFE, "infInut").item(0);
        String cnpj = texto(inf, "CNPJ");
        String serie = texto(inf, "serie");
        int ini = Integer.parseInt(texto(inf, "nNFIni"));
        int fim = Integer.parseInt(texto(inf, "nNFFin"));
        String usado = null;
        for (int n = ini; n <= fim && usado == null && fim - ini < 100000; n++) {
            usado = numeros.get(cnpj + "|" + serie + "|" + n);
        }
        String cStat = usado == null ? "102" : "241";
        String xMotivo = usado == null ? "Inutilizacao de numero homologado"
                : "Rejeicao: Um numero da faixa ja foi utilizado [chNFe:" + usado + "]";
        String nProt = usado == null ? novoProtocolo(texto(inf, "cUF") + texto(inf, "ano")) : null;
        return "<retInutNFe xmlns=\"" + NS_NFE + "\" versao=\"4.00\"><infInut>" + cabecalho(inf) + "<cStat>" + cStat
                + "</cStat><xMotivo>" + xMotivo + "</xMotivo><cUF>" + texto(inf, "cUF") + "</cUF><ano>"
                + texto(inf, "ano") + "</ano><CNPJ>" + cnpj + "</CNPJ><mod>" + texto(inf, "mod") + "</mod><serie>"
                + serie + "</serie><nNFIni>" + ini + "</nNFIni><nNFFin>" + fim + "</nNFFin><dhRecbto>" + agora()
                + "</dhRecbto>" + (nProt != null ? "<nProt>" + nProt + "</nProt>" : "") + "</infInut></retInutNFe>";
    }

    // ----------------------------------------------------------- helpers

    /** tpAmb e verAplic, que abrem todo retorno. */
    private static String cabecalho(Element pedido) {
        String tpAmb = texto(pedido, "tpAmb");
        return "<tpAmb>" + (tpAmb.isEmpty() ? "2" : tpAmb) + "</tpAmb><verAplic>STANDIN-SEFAZ</verAplic>";
    }

    /** Protocolo de 15 dígitos: 1, código da UF, ano e a sequência deste servidor. */
    private String novoProtocolo(String chaveOuUfAno) {
        return "1" + chaveOuUfAno.substring(0, 4) + String.format("%010d", ++sequencia);
    }

    private static String agora() {
        return OffsetDateTime.now(FUSO).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private static Element primeiroNfe(Node no) {
        NodeList filhos = no.getChildNodes();
        for (int i = 0; i < filhos.getLength(); i++) {
            Node filho = filhos.item(i);
            if (filho instanceof Element) {
                if (NS_NFE.equals(filho.getNamespaceURI())) {
                    return (Element) filho;
                }
                Element achado = primeiroNfe(filho);
                if (achado != null) {
                    return achado;
                }
            }
        }
        return null;
    }

    /** Texto do primeiro elemento com esse nome (em qualquer namespace) abaixo de {@code pai}. */
    private static String texto(Element pai, String nome) {
        NodeList nos = pai.getElementsByTagNameNS("*", nome);
        return nos.getLength() == 0 ? "" : nos.item(0).getTextContent().trim();
    }
}
