package br.com.garvotor.equipamentos.nfce.util;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TEnviNFe;
import br.com.swconsultoria.nfe.util.XmlNfeUtil;
import br.com.garvotor.equipamentos.nfce.model.NfceDocumento;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Leitura, montagem e extracao do XML da NFC-e:
 * <ul>
 *   <li>o XML recebido e lido com qualquer prefixo de namespace e montado num
 *       envelope {@code enviNFe} ({@link #lerParaEnvio});</li>
 *   <li>o XML de envio e lido de volta via {@link #lerEnvio};</li>
 *   <li>a {@code <NFe>} avulsa e extraida do XML de envio via {@link #extrairNFe}.</li>
 * </ul>
 */
public final class NfceXmlUtil {

    public static final String NS_NFE = "http://www.portalfiscal.inf.br/nfe";

    /**
     * Greedy and DOTALL, so it runs from the first unprefixed "<NFe" followed by whitespace or ">"
     * up to the last "</NFe>". A prefixed "<ns:NFe" does not match.
     */
    private static final Pattern NFE_ELEMENTO = Pattern.compile("<NFe[\\s>].*</NFe>", Pattern.DOTALL);

    private NfceXmlUtil() {
    }

    /**
     * Le o XML recebido (qualquer prefixo), descarta {@code Signature} e
     * {@code infNFeSupl}, monta o envelope {@code enviNFe} no namespace
     * {@value #NS_NFE} e converte para {@link TEnviNFe}, conferindo que nenhum
     * conteudo do {@code infNFe} se perdeu na conversao
     * (ver {@link #verificarPerdaDeConteudo}).
     *
     * @throws IllegalArgumentException XML invalido/incompleto
     */
    public static TEnviNFe lerParaEnvio(String xml, String idLote) {
        Document doc = parse(xml);
        Element nfe = localizarNFe(doc);

        // Assinatura e grupo suplementar recebidos sao descartados.
        removerFilhos(nfe, "Signature");
        removerFilhos(nfe, "infNFeSupl");
        // This DOM infNFe, taken after the removals, is the reference later compared with the
        // regenerated one.
        Element infNFe = primeiroFilho(nfe, "infNFe");
        if (infNFe == null) {
            throw new IllegalArgumentException("XML sem o grupo <infNFe>.");
        }

        // Envelope com namespace default e envio sincrono (indSinc = 1).
        String envelope = "<enviNFe xmlns=\"" + NS_NFE + "\" versao=\"4.00\">"
                + "<idLote>" + idLote + "</idLote>"
                + "<indSinc>1</indSinc>"
                + serializar(nfe)
                + "</enviNFe>";
        TEnviNFe enviNFe;
        try {
            // serializar keeps the element's own prefixes and namespace. An NFe outside NS_NFE may
            // unmarshal without content, and the check below reports that with the namespace hint.
            enviNFe = XmlNfeUtil.xmlToObject(envelope, TEnviNFe.class);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("N\u00e3o foi poss\u00edvel interpretar o XML da NFC-e: "
                    + NfceFalhaUtil.mensagemCompleta(e), e);
        }
        if (enviNFe == null || enviNFe.getNFe().isEmpty() || enviNFe.getNFe().get(0).getInfNFe() == null) {
            throw new IllegalArgumentException("XML da NFC-e sem conte\u00fado reconhec\u00edvel "
                    + "(verifique o namespace " + NS_NFE + ").");
        }
        verificarPerdaDeConteudo(infNFe, enviNFe);
        return enviNFe;
    }

    /** Converte um XML de envio em {@link TEnviNFe}. */
    public static TEnviNFe lerEnvio(String xmlEnvio) {
        return XmlNfeUtil.xmlToObject(xmlEnvio, TEnviNFe.class);
    }

    /** Gera o XML do objeto via {@code XmlNfeUtil.objectToXml}. */
    public static String paraXml(Object enviNFe) {
        try {
            return XmlNfeUtil.objectToXml(enviNFe);
        } catch (Exception e) {
            throw new IllegalStateException("Falha ao gerar XML: "
                    + NfceFalhaUtil.mensagemCompleta(e), e);
        }
    }

    /** Extrai a {@code <NFe>} de um XML de envio, com o namespace da NF-e e a declaracao XML. */
    public static String extrairNFe(String xmlEnvio) {
        if (xmlEnvio == null) {
            return null;
        }
        Matcher m = NFE_ELEMENTO.matcher(xmlEnvio);
        if (!m.find()) {
            return null;
        }
        String nfe = m.group();
        // Garante o namespace da NF-e na raiz extraida.
        if (!nfe.startsWith("<NFe xmlns")) {
            nfe = nfe.replaceFirst("<NFe", "<NFe xmlns=\"" + NS_NFE + "\"");
        }
        // The matched text always starts at "<NFe", so it never carries its own declaration.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + nfe;
    }

    /**
     * XML a entregar conforme o status:
     *  - AUTORIZADA / CANCELADA: o XML autorizado ou, na falta dele, a {@code <NFe>}
     *    extraida do XML de envio;
     *  - CONTINGENCIA: a {@code <NFe>} extraida do XML de envio;
     *  - demais: null.
     */
    public static String xmlParaEntrega(NfceDocumento d) {
        switch (d.getStatus()) {
            case AUTORIZADA:
            case CANCELADA:
                return d.getXmlAutorizado() != null ? d.getXmlAutorizado() : extrairNFe(d.getXmlEnvio());
            case CONTINGENCIA:
                return extrairNFe(d.getXmlEnvio());
            default:
                return null;
        }
    }

    /** Conteudo da primeira tag {@code <nome>...</nome>} encontrada (ou null). */
    public static String tag(String xml, String nome) {
        if (xml == null) {
            return null;
        }
        // The name goes into the regex unquoted. The match is non-greedy, so nested tags of the
        // same name stop at the first closing tag, and prefixed tags do not match.
        Matcher m = Pattern.compile("<" + nome + "(?:\\s[^>]*)?>(.*?)</" + nome + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Compara as folhas (caminho + valor) do {@code infNFe} recebido com as do
     * {@code infNFe} regerado, contando as ocorrencias. Folha que aparece menos
     * vezes no regerado sumiu na conversao; ate 5 sao listadas no erro.
     */
    private static void verificarPerdaDeConteudo(Element infNFeOriginal, TEnviNFe enviNFe) {
        Element infNFeGerado;
        try {
            // Round trip: marshal the object, parse it again and take its infNFe, the same way the
            // received XML was read.
            infNFeGerado = primeiroFilho(localizarNFe(parse(paraXml(enviNFe))), "infNFe");
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Falha ao validar o XML reconstru\u00eddo: "
                    + e.getMessage(), e);
        }
        Map<String, Integer> original = folhas(infNFeOriginal);
        Map<String, Integer> gerado = folhas(infNFeGerado);
        List<String> perdidos = new ArrayList<>();
        // Only keys of the original are checked, so extra leaves in the regenerated XML are
        // allowed. HashMap order decides which five get listed.
        for (Map.Entry<String, Integer> e : original.entrySet()) {
            int qtd = gerado.getOrDefault(e.getKey(), 0);
            // For example, two det items with cProd 1 give "infNFe/det/prod/cProd=1" a count of 2.
            // If the regenerated XML has only one, that key is lost.
            if (qtd >= e.getValue()) {
                continue;
            }
            perdidos.add(e.getKey());
            if (perdidos.size() >= 5) {
                break;
            }
        }
        if (!perdidos.isEmpty()) {
            throw new IllegalArgumentException("O XML cont\u00e9m tags n\u00e3o suportadas pelo leiaute da NFC-e 4.00 "
                    + "(seriam descartadas na assinatura): " + String.join(", ", perdidos));
        }
    }

    private static Map<String, Integer> folhas(Element raiz) {
        Map<String, Integer> mapa = new HashMap<>();
        // Paths start at the local name, so a prefix on the root does not change the keys.
        coletar(raiz, raiz.getLocalName(), mapa);
        return mapa;
    }

    /** Conta atributos e folhas pelo caminho de nomes locais e pelo valor. */
    private static void coletar(Element el, String caminho, Map<String, Integer> mapa) {
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            // Attribute keys use the qualified name, while element steps use the local name.
            String nome = a.getNodeName();
            // Declaracoes de namespace nao sao conteudo.
            if (nome.startsWith("xmlns")) {
                continue;
            }
            // Values are trimmed, so surrounding whitespace never counts as a difference.
            mapa.merge(caminho + "/@" + nome + "=" + a.getNodeValue().trim(), 1, Integer::sum);
        }
        boolean temFilhoElemento = false;
        NodeList filhos = el.getChildNodes();
        for (int i = 0; i < filhos.getLength(); i++) {
            Node n = filhos.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            temFilhoElemento = true;
            coletar((Element) n, caminho + "/" + nomeLocal(n), mapa);
        }
        // An empty tag yields a key ending in "=", so an empty tag dropped in conversion is
        // reported.
        if (!temFilhoElemento) {
            // So folhas (nodos sem filho-elemento): tags VAZIAS tambem contam.
            mapa.merge(caminho + "=" + el.getTextContent().trim(), 1, Integer::sum);
        }
    }

    public static Document parse(String xml) {
        if (xml == null || xml.trim().isEmpty()) {
            throw new IllegalArgumentException("XML vazio.");
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespace awareness makes getLocalName available. nomeLocal falls back to the node
            // name when it is absent.
            f.setNamespaceAware(true);
            // Any DOCTYPE makes parsing fail, and it is reported as malformed XML.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setExpandEntityReferences(false);
            DocumentBuilder b = f.newDocumentBuilder();
            String limpo = xml.trim();
            // trim does not remove a leading BOM (U+FEFF), so it is cut here.
            if (limpo.charAt(0) == '\ufeff') {
                limpo = limpo.substring(1);
            }
            return b.parse(new InputSource(new StringReader(limpo)));
        } catch (Exception e) {
            throw new IllegalArgumentException("XML mal formado: " + e.getMessage(), e);
        }
    }

    private static Element localizarNFe(Document doc) {
        Element raiz = doc.getDocumentElement();
        if ("NFe".equals(nomeLocal(raiz))) {
            return raiz;
        }
        // Searches descendants at any depth and in any namespace. The plain tag-name search is a
        // fallback that matches by qualified name.
        NodeList lista = raiz.getElementsByTagNameNS("*", "NFe");
        if (lista.getLength() == 0) {
            lista = raiz.getElementsByTagName("NFe");
        }
        if (lista.getLength() == 0) {
            throw new IllegalArgumentException("Elemento <NFe> n\u00e3o encontrado no XML (raiz: <"
                    + nomeLocal(raiz) + ">).");
        }
        // More than one NFe in the document, such as a batch, is refused.
        if (lista.getLength() > 1) {
            throw new IllegalArgumentException("Envie apenas uma NFC-e por requisi\u00e7\u00e3o.");
        }
        return (Element) lista.item(0);
    }

    private static Element primeiroFilho(Element pai, String nome) {
        NodeList filhos = pai.getChildNodes();
        for (int i = 0; i < filhos.getLength(); i++) {
            Node n = filhos.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && nome.equals(nomeLocal(n))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static void removerFilhos(Element pai, String nome) {
        Element filho;
        // The search restarts after each removal, so every direct child with that name is removed.
        // Deeper ones stay.
        while ((filho = primeiroFilho(pai, nome)) != null) {
            pai.removeChild(filho);
        }
    }

    private static String nomeLocal(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private static String serializar(Element el) {
        try {
            Transformer t = TransformerFactory.newInstance()
                    .newTransformer();
            // No declaration is written, because the result is embedded inside the enviNFe
            // envelope.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, "no");
            StringWriter sw = new StringWriter();
            t.transform(new DOMSource(el), new StreamResult(sw));
            return sw.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("Falha ao serializar o XML recebido: " + e.getMessage(), e);
        }
    }
}
