/*
 * Drives the NFC-e engine end to end through its HTTP API, using the helpers from TesteNfce, whose
 * per-test setup has already configured the engine and started a SEFAZ server. Each test posts
 * notes built by nota() and polls with aguardar() until the note leaves the queue. It then checks
 * the stored status, the XML served back, the queue state and, once, the bytes a local printer
 * receives. Tests that change the API key or wipe the configuration rely on the next setup to
 * rebuild it.
 */
package br.com.garvotor.equipamentos.nfce;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.garvotor.equipamentos.nfce.config.ConfiguracaoNfce;
import br.com.garvotor.equipamentos.nfce.config.ConfiguracaoNfceManager;
import br.com.garvotor.equipamentos.nfce.impressao.DanfeNfceEscPos;
import br.com.garvotor.equipamentos.nfce.util.NfceXmlUtil;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/** Emissão de NFC-e pelo motor, sem SEFAZ ao alcance: contingência, recusas, chave da API, configuração e DANFE. */
@SuppressWarnings({"rawtypes", "unchecked"})
class NfceEmissaoTest extends TesteNfce {

    @Autowired
    private ConfiguracaoNfceManager configuracaoNfce;

    @Test
    void semSefazANotaViraContingenciaEODanfeSaiNoDestino() throws Exception {
        // The SEFAZ server is stopped first, so the engine cannot reach it and the note is
        // expected to fall back to contingency instead of failing.
        sefaz.parar();
        try (ImpressoraRede cupom = new ImpressoraRede()) {
            configurar(c -> {
                c.setImpressoraCupomNome("127.0.0.1");
                c.setImpressoraCupomPorta(cupom.porta());
            });
            String xml = nota(novoNumero(), "2", "51");
            // imprimir=true asks for the DANFE to be printed, unlike emitir() in the base class,
            // which always sends imprimir=false.
            Map recebida = http.postForObject("/api/nfce/emitir?imprimir=true", xml(xml), Map.class);
            assertThat(recebida).containsEntry("duplicado", false);
            Map nota = aguardar(recebida.get("id"));

            assertThat(nota).containsEntry("status", "CONTINGENCIA").containsEntry("contingencia", true);
            String chave = (String) nota.get("chave");
            // Index 34 of the key is the character nota() writes right after the nine-digit
            // number, a 1 in the submitted key; contingency must turn it into 9, matching the
            // tpEmis 9 checked in the XML below, so the key differs from chaveOriginal.
            assertThat(chave.charAt(34)).isEqualTo('9');
            assertThat(nota.get("chaveOriginal")).isNotEqualTo(chave);
            // Waits up to ten seconds for the printed bytes, decoded one char per byte as
            // ISO-8859-1, the charset the paper-width test also uses.
            String danfe = new String(cupom.recebido.get(10, TimeUnit.SECONDS), StandardCharsets.ISO_8859_1);
            // 10,50 is the single item's total from nota(), two units at 5.25, and the QR code URL
            // must carry the contingency key.
            assertThat(danfe).contains("EMITIDA EM CONTINGENCIA", "PAO FRANCES", "10,50", "qrcode?p=" + chave);

            assertThat(http.getForObject("/api/nfce/" + nota.get("id") + "/xml", String.class))
                    .contains("<tpEmis>9</tpEmis>", "<xJust>");
            assertThat(http.getForObject("/api/nfce/fila", Map.class)).containsEntry("modoContingencia", true);
            // The same XML is sent again as a JSON field and must still be matched to the stored
            // note, even though that note now holds the contingency key.
            Map repetida = http.postForObject("/api/nfce/emitir", Map.of("xml", xml), Map.class);
            assertThat(repetida).containsEntry("duplicado", true).containsEntry("id", nota.get("id"));
        }
    }

    @Test
    void recusaXmlSemNfeDigitoErradoMotorSemConfiguracaoEAmbienteOuUfDiferentes() throws Exception {
        // A body without an NFe element is refused at once with 400 instead of being queued.
        ResponseEntity<Map> r = http.postForEntity("/api/nfce/emitir", xml("<pedido/>"), Map.class);
        assertThat(r.getStatusCodeValue()).isEqualTo(400);
        // The regex keeps NFe and the first 43 digits of the Id and replaces the 44th, the check
        // digit, with X, so the key keeps its length but fails the digit check.
        String ruim = nota(novoNumero(), "2", "51").replaceFirst("(Id=\"NFe\\d{43})\\d", "$1" + "X");
        r = http.postForEntity("/api/nfce/emitir", xml(ruim), Map.class);
        assertThat(r.getStatusCodeValue()).isEqualTo(400);
        assertThat((String) r.getBody().get("erro")).contains("Chave de acesso");

        // Notes whose tpAmb or cUF differ from the configured environment 2 and UF MT are still
        // queued; the mismatch shows only later as status ERRO, with the offending field in
        // xMotivo.
        Map producao = aguardar(emitir(nota(novoNumero(), "1", "51")).get("id"));
        assertThat(producao).containsEntry("status", "ERRO");
        assertThat((String) producao.get("xMotivo")).contains("tpAmb=1");
        Map goias = aguardar(emitir(nota(novoNumero(), "2", "52")).get("id"));
        assertThat((String) goias.get("xMotivo")).contains("cUF=52");

        // Saves an empty configuration through the manager, bypassing the API; the next test's
        // setup posts a full one again.
        configuracaoNfce.salvar(new ConfiguracaoNfce());
        Map semConfiguracao = aguardar(emitir(nota(novoNumero(), "2", "51")).get("id"));
        assertThat(semConfiguracao).containsEntry("status", "ERRO");
        assertThat((String) semConfiguracao.get("xMotivo")).contains("não configurado");
    }

    @Test
    void chaveDaApiExigeOCabecalho() {
        // Once a key is saved, a request without the X-Api-Key header gets 401, and so does a
        // wrong value.
        http.postForObject("/api/nfce/configuracao", Map.of("apiKey", "segredo-123"), Map.class);
        ResponseEntity<Map> semChave = http.getForEntity("/api/nfce/fila", Map.class);
        assertThat(semChave.getStatusCodeValue()).isEqualTo(401);

        HttpHeaders h = new HttpHeaders();
        h.set("X-Api-Key", "segredo-123");
        assertThat(http.exchange("/api/nfce/fila", HttpMethod.GET, new HttpEntity<>(h), Map.class)
                .getStatusCodeValue()).isEqualTo(200);
        h.set("X-Api-Key", "outra");
        assertThat(http.exchange("/api/nfce/fila", HttpMethod.GET, new HttpEntity<>(h), Map.class)
                .getStatusCodeValue()).isEqualTo(401);
        // Os endpoints dos equipamentos não passam pela chave da NFC-e.
        assertThat(http.getForEntity("/imprimir/impressoras", Map.class).getStatusCodeValue()).isEqualTo(200);

        // Restores the empty key so the next setup, which posts its configuration without the
        // header, is not refused; the header is still needed here because the key stays active
        // until this call.
        h.set("X-Api-Key", "segredo-123");
        http.exchange("/api/nfce/configuracao", HttpMethod.POST, new HttpEntity<>(Map.of("apiKey", ""), h), Map.class);
    }

    @Test
    void configuracaoVoltaComOsSegredosCifradosNoDisco() throws Exception {
        // cscInformado tells whether a CSC is set, but the csc value itself must not be returned.
        Map cfg = http.getForObject("/api/nfce/configuracao", Map.class);
        assertThat(cfg).containsEntry("configurada", true).containsEntry("cscInformado", true)
                .doesNotContainKey("csc");
        assertThat((Map) cfg.get("certificado")).containsEntry("cnpjCpf", CNPJ).containsEntry("valido", true);

        // In a properties file a colon is written as backslash-colon, hence enc\: in the expected
        // text.
        String arquivo = new String(Files.readAllBytes(Paths.get("NFCe/Config/nfce.properties")), StandardCharsets.UTF_8);
        assertThat(arquivo).contains("nfce.csc.codigo=enc\\:", "nfce.certificado.senha=enc\\:")
                .doesNotContain("CSC-DE-TESTE-0001", "senha=1234");
        assertThat(Files.exists(Paths.get("NFCe/Certificado/certificado.pfx"))).isTrue();
        // A fresh manager built outside Spring reads the file back and must decrypt both secrets
        // to the values the setup posted.
        ConfiguracaoNfce relida = new ConfiguracaoNfceManager().getConfiguracao();
        assertThat(relida.getCsc()).isEqualTo("CSC-DE-TESTE-0001");
        assertThat(relida.getCertificadoSenha()).isEqualTo("1234");
    }

    @Test
    void danfeSegueALarguraDoPapel58e80mm() {
        TNFe nfe = (TNFe) NfceXmlUtil.lerParaEnvio(nota(7, "2", "51"), "1").getNFe().get(0);
        DanfeNfceEscPos.Situacao sit = new DanfeNfceEscPos.Situacao();
        sit.protocolo = "151260000000009";
        sit.dataAutorizacao = "2026-12-17T10:00:05-04:00";

        // At 32 columns for 58 mm paper, rule lines are exactly 32 dashes, the header drops the
        // code column and each item line shows only the item number and the description.
        String papel58 = new String(new DanfeNfceEscPos(32).gerar(nfe, sit), StandardCharsets.ISO_8859_1);
        // The total line is right-aligned: Valor total R$ is 14 chars and 10,50 is 5, so 32 - 14 -
        // 5 = 13 spaces go between them; at 48 columns there are 29.
        assertThat(papel58).contains("-".repeat(32) + "\n", "#  DESCRICAO", "001 PAO FRANCES\n")
                .doesNotContain("-".repeat(33), "CODIGO")
                .contains("Valor total R$" + " ".repeat(32 - 14 - 5) + "10,50\n");

        // At 48 columns for 80 mm paper the product code follows the item number, as in 001 001
        // PAO FRANCES, and the protocol set in Situacao is printed.
        String papel80 = new String(new DanfeNfceEscPos(48).gerar(nfe, sit), StandardCharsets.ISO_8859_1);
        assertThat(papel80).contains("-".repeat(48) + "\n", "#   CODIGO   DESCRICAO", "001 001 PAO FRANCES\n")
                .contains("Valor total R$" + " ".repeat(48 - 14 - 5) + "10,50\n")
                .contains("Protocolo de autorizacao");
    }
}
