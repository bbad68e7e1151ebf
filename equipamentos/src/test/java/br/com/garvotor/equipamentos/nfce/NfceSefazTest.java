/*
 * Exercises authorization, service status, retransmission after contingency, cancellation and
 * voiding of number ranges against the SefazStub that the TesteNfce setup starts. autorizada()
 * emits a fresh note and asserts it was authorized, giving the other tests a note with a key,
 * protocol and number to act on. The voiding test also counts records in
 * NfceInutilizacaoRepository directly.
 */
package br.com.garvotor.equipamentos.nfce;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.garvotor.equipamentos.nfce.repository.NfceInutilizacaoRepository;
import br.com.garvotor.stubs.sefaz.SefazStub;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

/** Os serviços da SEFAZ pelo motor, contra a SEFAZ stand-in (stubs/sefaz). */
@SuppressWarnings({"rawtypes", "unchecked"})
class NfceSefazTest extends TesteNfce {

    @Autowired
    private NfceInutilizacaoRepository inutilizacoes;

    // Fails the calling test at once if the note is not AUTORIZADA with cStat 100, so later steps
    // never run on a note in another state.
    private Map autorizada() throws Exception {
        Map nota = aguardar(emitir(nota(novoNumero(), "2", "51")).get("id"));
        assertThat(nota).containsEntry("status", "AUTORIZADA").containsEntry("cStat", "100");
        return nota;
    }

    @Test
    void autorizaComProtocoloENfeProcEConsultaPelaChave() throws Exception {
        Map nota = autorizada();
        // The protocol must be fifteen digits starting with 1.
        assertThat((String) nota.get("protocolo")).matches("1\\d{14}");
        // Index 34 is the character after the nine-digit number in the key from nota(); a normal
        // authorization keeps the 1 that nota() wrote.
        assertThat(((String) nota.get("chave")).charAt(34)).isEqualTo('1');
        // The XML served back is now the nfeProc wrapper holding the protocol, not the NFe that
        // was posted.
        assertThat(http.getForObject("/api/nfce/" + nota.get("id") + "/xml", String.class))
                .contains("<nfeProc", "<nProt>" + nota.get("protocolo") + "</nProt>");
        assertThat(http.getForObject("/api/nfce/consultar/" + nota.get("chave"), Map.class))
                .containsEntry("cStat", "100").containsEntry("protocolo", nota.get("protocolo"));
        assertThat(http.getForObject("/api/nfce/status-servico", Map.class))
                .containsEntry("emOperacao", true).containsEntry("cStat", "107");
    }

    @Test
    void contingenciaEAutorizadaNaRetransmissaoQuandoASefazVolta() throws Exception {
        // The port is saved before stopping because the web services file written in setup points
        // at it; a new server on the same port answers at the same addresses.
        int porta = sefaz.getPorta();
        sefaz.parar();
        Map nota = aguardar(emitir(nota(novoNumero(), "2", "51")).get("id"));
        assertThat(nota).containsEntry("status", "CONTINGENCIA");

        // Assigning the field makes @AfterEach stop this new instance rather than the one already
        // stopped.
        sefaz = new SefazStub(porta);
        sefaz.iniciar();
        // Asks for the contingency queue to be sent at once; the loop then polls up to 100 times,
        // 100 ms apart, about ten seconds in all.
        http.postForObject("/api/nfce/fila/retransmitir", null, Map.class);
        Map depois = null;
        for (int i = 0; i < 100; i++) {
            depois = http.getForObject("/api/nfce/" + nota.get("id") + "?xml=false", Map.class);
            if ("AUTORIZADA".equals(depois.get("status"))) break;
            Thread.sleep(100);
        }
        // The key produced in contingency is kept on authorization, and contingency mode must be
        // off once the queue is sent.
        assertThat(depois).containsEntry("status", "AUTORIZADA").containsEntry("chave", nota.get("chave"));
        assertThat(http.getForObject("/api/nfce/fila", Map.class)).containsEntry("modoContingencia", false);
    }

    @Test
    void cancelaPorIdEPorChaveERecusaJustificativaCurta() throws Exception {
        Map nota = autorizada();
        // A seven-character justification is refused with 400, while the longer one below is
        // accepted with cStat 135.
        ResponseEntity<Map> curta = http.postForEntity("/api/nfce/" + nota.get("id") + "/cancelar",
                Map.of("justificativa", "desisti"), Map.class);
        assertThat(curta.getStatusCodeValue()).isEqualTo(400);

        Map cancelamento = http.postForObject("/api/nfce/" + nota.get("id") + "/cancelar",
                Map.of("justificativa", "Cliente desistiu da compra no caixa"), Map.class);
        assertThat(cancelamento).containsEntry("sucesso", true).containsEntry("cStat", "135");
        Map cancelada = http.getForObject("/api/nfce/" + nota.get("id"), Map.class);
        assertThat(cancelada).containsEntry("status", "CANCELADA").containsKey("protocoloCancelamento");
        assertThat((String) cancelada.get("xmlCancelamento")).contains("procEventoNFe");

        // Cancelling by key needs the key, the protocol and a justification, and must still mark
        // the stored note, looked up by id, as CANCELADA.
        Map outra = autorizada();
        Map porChave = http.postForObject("/api/nfce/cancelar", Map.of("chave", outra.get("chave"),
                "protocolo", outra.get("protocolo"), "justificativa", "Venda lancada em duplicidade"), Map.class);
        assertThat(porChave).containsEntry("cStat", "135");
        assertThat(http.getForObject("/api/nfce/" + outra.get("id") + "?xml=false", Map.class))
                .containsEntry("status", "CANCELADA");
    }

    @Test
    void inutilizaFaixaLivreERecusaFaixaInvalidaOuUsada() throws Exception {
        // Compared against a starting count because earlier tests may already have stored records.
        long antes = inutilizacoes.count();
        // Starts 1000 above the counter, clear of the numbers handed out so far in this run.
        int inicio = novoNumero() + 1000;
        Map ok = http.postForObject("/api/nfce/inutilizar", Map.of("serie", 1, "numeroInicial", inicio,
                "numeroFinal", inicio + 2, "justificativa", "Pulo de numeracao no PDV"), Map.class);
        assertThat(ok).containsEntry("sucesso", true).containsEntry("cStat", "102");
        assertThat((String) ok.get("xml")).contains("procInutNFe");
        assertThat(inutilizacoes.count()).isEqualTo(antes + 1);

        ResponseEntity<Map> invertida = http.postForEntity("/api/nfce/inutilizar", Map.of("serie", 1,
                "numeroInicial", 20, "numeroFinal", 10, "justificativa", "Pulo de numeracao no PDV"), Map.class);
        assertThat(invertida.getStatusCodeValue()).isEqualTo(400);
        assertThat((String) invertida.getBody().get("erro")).contains("Faixa de numeração inválida");

        // A range holding the number of a note just authorized is answered 422 with cStat 241 in
        // the body, unlike the 400 from validation above.
        int usado = Integer.parseInt((String) autorizada().get("numero"));
        ResponseEntity<Map> comUsado = http.postForEntity("/api/nfce/inutilizar", Map.of("serie", 1,
                "numeroInicial", usado, "numeroFinal", usado, "justificativa", "Pulo de numeracao no PDV"), Map.class);
        assertThat(comUsado.getStatusCodeValue()).isEqualTo(422);
        assertThat(comUsado.getBody()).containsEntry("cStat", "241");
        // Two records after three requests: the accepted range plus exactly one of the two refused
        // ones.
        assertThat(inutilizacoes.count()).isEqualTo(antes + 2);
    }
}
