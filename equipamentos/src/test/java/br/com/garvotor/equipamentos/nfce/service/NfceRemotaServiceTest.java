/*
 * Tests NfceRemotaService, which takes tasks from a remote platform and replays them on the local
 * NFC-e API. One test checks the static allow-list of method and path pairs. The other runs one
 * ciclo against a PlataformaStub holding two tasks and inspects the answers it records, then runs
 * again with a key the platform rejects. The class extends TesteAplicacao rather than TesteNfce,
 * so no SEFAZ or NFC-e configuration is prepared.
 */
package br.com.garvotor.equipamentos.nfce.service;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.garvotor.equipamentos.TesteAplicacao;
import br.com.garvotor.stubs.plataforma.PlataformaStub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.LocalServerPort;

/** Canal remoto de NFC-e do DrMEI contra a plataforma stand-in. */
class NfceRemotaServiceTest extends TesteAplicacao {

    @Autowired
    private NfceRemotaService remota;

    @LocalServerPort
    private int portaLocal;

    @Test
    void caminhosPermitidos() {
        // Paths are relative to the NFC-e API. xml=false is allowed on a note id while
        // /fila?xml=true is refused; the method must be upper case; configuration, traversal and
        // DELETE are refused.
        assertThat(NfceRemotaService.caminhoPermitido("GET", "/fila")).isTrue();
        assertThat(NfceRemotaService.caminhoPermitido("GET", "/123?xml=false")).isTrue();
        assertThat(NfceRemotaService.caminhoPermitido("POST", "/emitir")).isTrue();
        assertThat(NfceRemotaService.caminhoPermitido("POST", "/abc-1/cancelar")).isTrue();
        assertThat(NfceRemotaService.caminhoPermitido("GET", "/emitir/x")).isFalse();
        assertThat(NfceRemotaService.caminhoPermitido("GET", "/../actuator")).isFalse();
        assertThat(NfceRemotaService.caminhoPermitido("POST", "/configuracao")).isFalse();
        assertThat(NfceRemotaService.caminhoPermitido("get", "/fila")).isFalse();
        assertThat(NfceRemotaService.caminhoPermitido("DELETE", "/fila")).isFalse();
        assertThat(NfceRemotaService.caminhoPermitido("GET", "/fila?xml=true")).isFalse();
    }

    @Test
    void cicloExecutaATarefaNaApiLocalERecusaRotaForaDaLista() throws Exception {
        // A API local é chamada na porta de configuracoes.properties.
        configurar(c -> c.setPortaRest(portaLocal));
        // The platform accepts only the key given here; the second ciclo call uses another.
        PlataformaStub plataforma = new PlataformaStub(0, "chave-motor");
        plataforma.iniciar();
        try {
            plataforma.adicionarTarefas(new ObjectMapper().readTree(
                    "[{\"id\":\"t1\",\"metodo\":\"GET\",\"caminho\":\"/fila\"},"
                    + "{\"id\":\"t2\",\"metodo\":\"POST\",\"caminho\":\"/configuracao\",\"corpo\":{\"apiKey\":\"x\"}}]"));
            String endpoint = "http://127.0.0.1:" + plataforma.getPorta() + "/functions/v1/nfce-motor-remoto?codigo=loja1";

            // A normal cycle returns 0. t1 reaches the local API and gets 200 with a body
            // containing naFila, while t2, outside the allow-list, is answered 403.
            assertThat(remota.ciclo(endpoint, "chave-motor")).isZero();
            JsonNode respostas = plataforma.estado().path("respostas");
            assertThat(respostas.get(0).path("http_status").asInt()).isEqualTo(200);
            assertThat(respostas.get(0).path("resposta").asText()).contains("\"naFila\"");
            assertThat(respostas.get(1).path("tarefa_id").asText()).isEqualTo("t2");
            assertThat(respostas.get(1).path("http_status").asInt()).isEqualTo(403);

            // With a rejected key, ciclo returns 60 instead of 0, and the status text records the
            // refusal.
            assertThat(remota.ciclo(endpoint, "outra")).isEqualTo(60);
            assertThat(remota.getUltimoStatus()).contains("recusou");
        } finally {
            plataforma.parar();
        }
    }
}
