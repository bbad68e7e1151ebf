/*
 * Base class for the NFC-e integration tests. Before each test it starts a SefazStub, points the
 * engine at it and posts a complete configuration through the API; after each test it stops that
 * server. Subclasses build notes with nota(), send them with emitir() or xml() and wait with
 * aguardar(). The certificate and the note counter are static, shared by every test in the JVM,
 * and are reached only through synchronized methods.
 */
package br.com.garvotor.equipamentos.nfce;

import br.com.garvotor.equipamentos.TesteAplicacao;
import br.com.garvotor.equipamentos.nfce.service.NfceContingenciaEstado;
import br.com.garvotor.equipamentos.nfce.service.NfceSefazConfigService;
import br.com.garvotor.equipamentos.nfce.util.NfceChaveUtil;
import br.com.garvotor.stubs.sefaz.SefazStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Base dos testes de NFC-e: certificado A1 de teste feito com openssl (CNPJ no otherName
 * 2.16.76.1.3.3), motor configurado pela própria API para MT/homologação, a SEFAZ
 * stand-in (stubs/sefaz) apontada pela propriedade garvotor.sefaz.webservices e notas
 * montadas com a chave calculada pelo NfceChaveUtil.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class TesteNfce extends TesteAplicacao {

    // Used in the certificate, the configuration, each note's emitter and the access key, so all
    // four agree.
    protected static final String CNPJ = "12345678000195";

    @Autowired
    protected TestRestTemplate http;

    @Autowired
    protected NfceSefazConfigService sefazConfig;

    @Autowired
    protected NfceContingenciaEstado contingencia;

    // Replaced for each test and reassigned by tests that restart the server, so @AfterEach stops
    // the current instance.
    protected SefazStub sefaz;
    private static String certificadoBase64;
    // Seeded from the current second modulo 100000, times 100: second 12345 gives 1234500. The
    // largest seed, 9999900, still fits the key's nine digits, and runs started in different
    // seconds begin at least 100 apart.
    private static int proximoNumero = (int) (System.currentTimeMillis() / 1000 % 100000) * 100;

    @BeforeEach
    void motorConfigurado() throws Exception {
        // Port 0 lets the server take a free port, which then goes into the web services file
        // written next.
        sefaz = new SefazStub(0);
        sefaz.iniciar();
        Path ini = sefaz.gravarWebServices(Files.createTempFile("ws", ".ini"));
        // Set before invalidar() and the configuration post, so the engine finds this test's file
        // and port.
        System.setProperty("garvotor.sefaz.webservices", ini.toString());
        Map<String, Object> cfg = new HashMap<>();
        cfg.put("uf", "MT");
        cfg.put("ambiente", 2);
        cfg.put("cnpj", CNPJ);
        cfg.put("idToken", "000001");
        cfg.put("csc", "CSC-DE-TESTE-0001");
        // An empty key lets the other tests call the API without the X-Api-Key header.
        cfg.put("apiKey", "");
        cfg.put("impressoraDestino", "cupom");
        cfg.put("imprimirAutomatico", false);
        cfg.put("certificadoBase64", certificado());
        cfg.put("certificadoSenha", "1234");
        cfg.put("certificadoNome", "loja.pfx");
        http.postForObject("/api/nfce/configuracao", cfg, Map.class);
        sefazConfig.invalidar();
        // A previous test may have stopped the SEFAZ and left contingency on; switching it off
        // makes each test start from normal emission.
        contingencia.desativar();
    }

    @AfterEach
    void pararSefaz() {
        sefaz.parar();
    }

    /** PKCS#12 autoassinado, válido agora, com o CNPJ onde o java_certificado o lê. */
    protected static synchronized String certificado() throws Exception {
        // Built once per JVM with two openssl runs: a self-signed certificate valid 30 days, then
        // a PKCS#12 file with password 1234, the password the setup posts. An openssl executable
        // must be on the PATH.
        if (certificadoBase64 == null) {
            Path dir = Files.createTempDirectory("cert");
            executar(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "k.pem",
                    "-out", "c.pem", "-days", "30", "-subj", "/CN=LOJA TESTE LTDA:" + CNPJ,
                    "-addext", "subjectAltName=otherName:2.16.76.1.3.3;UTF8:" + CNPJ);
            executar(dir, "openssl", "pkcs12", "-export", "-inkey", "k.pem", "-in", "c.pem", "-out", "a1.pfx",
                    "-passout", "pass:1234");
            certificadoBase64 = Base64.getEncoder().encodeToString(Files.readAllBytes(dir.resolve("a1.pfx")));
        }
        return certificadoBase64;
    }

    private static void executar(Path dir, String... comando) throws Exception {
        // stderr is merged into stdout and read fully before waitFor, so the process cannot stall
        // on a full pipe and its output is at hand for the error message.
        Process p = new ProcessBuilder(comando).directory(dir.toFile()).redirectErrorStream(true).start();
        String saida = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", comando) + ": " + saida);
        }
    }

    protected static synchronized int novoNumero() {
        // Pre-increment: the first call returns the seed plus one.
        return ++proximoNumero;
    }

    /** NFC-e de MT (cUF 51) com um item de R$ 10,50 e a chave com o dígito certo. */
    protected static String nota(int numero, String tpAmb, String cUF) {
        // The 43 digits are cUF (2), the fixed 2612 (4), the CNPJ (14), model 65, series 001, the
        // number padded to nine digits (7 becomes 000000007), a 1 matching tpEmis and cNF
        // 12345678; the check digit makes 44.
        String semDv = cUF + "2612" + CNPJ + "65" + "001" + String.format("%09d", numero) + "1" + "12345678";
        int dv = NfceChaveUtil.calcularDigito(semDv);
        // Only tpAmb, cUF, the number and the key vary; the single item, the totals and the
        // payment are fixed at 10.50.
        return "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe versao=\"4.00\" Id=\"NFe" + semDv + dv + "\">"
                + "<ide><cUF>" + cUF + "</cUF><cNF>12345678</cNF><natOp>VENDA</natOp><mod>65</mod><serie>1</serie>"
                + "<nNF>" + numero + "</nNF><dhEmi>2026-12-17T10:00:00-04:00</dhEmi><tpNF>1</tpNF><idDest>1</idDest>"
                + "<cMunFG>5103403</cMunFG><tpImp>4</tpImp><tpEmis>1</tpEmis><cDV>" + dv + "</cDV><tpAmb>" + tpAmb
                + "</tpAmb><finNFe>1</finNFe><indFinal>1</indFinal><indPres>1</indPres><procEmi>0</procEmi>"
                + "<verProc>1.0</verProc></ide>"
                + "<emit><CNPJ>" + CNPJ + "</CNPJ><xNome>LOJA TESTE LTDA</xNome><enderEmit><xLgr>RUA A</xLgr><nro>1</nro>"
                + "<xBairro>CENTRO</xBairro><cMun>5103403</cMun><xMun>CUIABA</xMun><UF>MT</UF><CEP>78000000</CEP>"
                + "<cPais>1058</cPais><xPais>BRASIL</xPais></enderEmit><IE>131234567</IE><CRT>1</CRT></emit>"
                + "<det nItem=\"1\"><prod><cProd>001</cProd><cEAN>SEM GTIN</cEAN><xProd>PAO FRANCES</xProd>"
                + "<NCM>19052090</NCM><CFOP>5102</CFOP><uCom>UN</uCom><qCom>2.0000</qCom><vUnCom>5.2500000000</vUnCom>"
                + "<vProd>10.50</vProd><cEANTrib>SEM GTIN</cEANTrib><uTrib>UN</uTrib><qTrib>2.0000</qTrib>"
                + "<vUnTrib>5.2500000000</vUnTrib><indTot>1</indTot></prod><imposto><ICMS><ICMSSN102><orig>0</orig>"
                + "<CSOSN>102</CSOSN></ICMSSN102></ICMS><PIS><PISOutr><CST>99</CST><vBC>0.00</vBC><pPIS>0.0000</pPIS>"
                + "<vPIS>0.00</vPIS></PISOutr></PIS><COFINS><COFINSOutr><CST>99</CST><vBC>0.00</vBC>"
                + "<pCOFINS>0.0000</pCOFINS><vCOFINS>0.00</vCOFINS></COFINSOutr></COFINS></imposto></det>"
                + "<total><ICMSTot><vBC>0.00</vBC><vICMS>0.00</vICMS><vICMSDeson>0.00</vICMSDeson><vFCP>0.00</vFCP>"
                + "<vBCST>0.00</vBCST><vST>0.00</vST><vFCPST>0.00</vFCPST><vFCPSTRet>0.00</vFCPSTRet><vProd>10.50</vProd>"
                + "<vFrete>0.00</vFrete><vSeg>0.00</vSeg><vDesc>0.00</vDesc><vII>0.00</vII><vIPI>0.00</vIPI>"
                + "<vIPIDevol>0.00</vIPIDevol><vPIS>0.00</vPIS><vCOFINS>0.00</vCOFINS><vOutro>0.00</vOutro>"
                + "<vNF>10.50</vNF></ICMSTot></total><transp><modFrete>9</modFrete></transp>"
                + "<pag><detPag><tPag>01</tPag><vPag>10.50</vPag></detPag></pag></infNFe></NFe>";
    }

    protected Map emitir(String xml) {
        // Always sends imprimir=false, so notes sent through here are never printed.
        return http.postForObject("/api/nfce/emitir?imprimir=false", xml(xml), Map.class);
    }

    protected static HttpEntity<String> xml(String xml) {
        HttpHeaders h = new HttpHeaders();
        // The XML content type marks the body as the note itself; NfceEmissaoTest also posts a
        // JSON map with an xml field.
        h.setContentType(MediaType.APPLICATION_XML);
        return new HttpEntity<>(xml, h);
    }

    /** Espera a nota sair da fila e do processamento. */
    protected Map aguardar(Object id) throws InterruptedException {
        Map nota = null;
        // Up to 200 polls 100 ms apart, about 20 seconds; any status other than NA_FILA or
        // PROCESSANDO ends the wait, ERRO and CONTINGENCIA included.
        for (int i = 0; i < 200; i++) {
            nota = http.getForObject("/api/nfce/" + id + "?xml=false", Map.class);
            if (!"NA_FILA".equals(nota.get("status")) && !"PROCESSANDO".equals(nota.get("status"))) {
                return nota;
            }
            Thread.sleep(100);
        }
        // The last response read is put in the message so a stuck status shows in the failure.
        throw new AssertionError("NFC-e " + id + " não saiu da fila: " + nota);
    }
}
