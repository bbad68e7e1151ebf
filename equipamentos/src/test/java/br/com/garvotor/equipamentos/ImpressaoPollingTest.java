/*
 * Tests ImpressaoPollingService against PlataformaStub listening on port 18089. In the first test
 * a single cycle fetches pending orders, prints each one on the printer named by its
 * impressora_destino, and confirms back to the platform. The second test calls estaDentroDoHorario
 * directly with fixed times to check the operating window, including a window that crosses
 * midnight and days off. The first test stops both the polling and the platform in its finally
 * block, which frees the fixed port.
 */
package br.com.garvotor.equipamentos;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.garvotor.equipamentos.service.ImpressaoPollingService;
import br.com.garvotor.stubs.plataforma.PlataformaStub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Consulta automática de pedidos contra a plataforma stand-in (stubs/plataforma, porta 18089). */
class ImpressaoPollingTest extends TesteAplicacao {

    @Autowired
    private ImpressaoPollingService pollingService;

    @Test
    void cicloBuscaImprimePorDestinoEConfirmaSoOsItensImpressos() throws Exception {
        PlataformaStub plataforma = new PlataformaStub(18089, "");
        plataforma.iniciar();
        try (ImpressoraRede cozinha = new ImpressoraRede()) {
            configurar(c -> {
                // Turns off the operating window so the cycle runs whatever the current time.
                c.setPlataformaImpressao("GarvoTor");
                c.setCodigoEmpresa("loja1");
                c.setPollHorarioHabilitado(false);
                c.setImpressoraCozinhaNome("127.0.0.1");
                c.setImpressoraCozinhaPorta(cozinha.porta());
                // O bar aponta para uma porta sem ninguém escutando: a impressão falha.
                c.setImpressoraBarNome("127.0.0.1");
                c.setImpressoraBarPorta("1");
            });
            // Two orders are queued: c1 for cozinha with two items and b1 for bar with one item.
            // After Java and JSON unescaping, c1 carries the escape as text, and the printer must
            // receive it as a real ESC byte.
            plataforma.adicionarPedidos(new ObjectMapper().readTree(
                    "[{\"id\":\"c1\",\"numero_pedido\":1,\"impressora_destino\":\"cozinha\","
                    + "\"escpos\":\"\\\\x1B@PEDIDO 1\",\"item_ids\":[\"i1\",\"i2\"]},"
                    + "{\"id\":\"b1\",\"numero_pedido\":2,\"impressora_destino\":\"bar\","
                    + "\"escpos\":\"BAR\",\"item_ids\":[\"i3\"]}]"));

            // Polling starts in the background, and the first cycle must deliver the cozinha
            // ticket within ten seconds.
            pollingService.iniciar();
            assertThat(cozinha.recebido.get(10, TimeUnit.SECONDS))
                    .isEqualTo("\u001B@PEDIDO 1".getBytes(StandardCharsets.ISO_8859_1));
            JsonNode estado = plataforma.estado();
            // Waits up to about five seconds (100 × 50 ms) for the platform to record a
            // confirmation, because it can arrive after the printer has already received the
            // bytes.
            for (int i = 0; i < 100 && estado.path("confirmacoes").size() == 0; i++) {
                Thread.sleep(50);
                estado = plataforma.estado();
            }
            JsonNode confirmacao = estado.path("confirmacoes").get(0);
            assertThat(confirmacao.path("action").asText()).isEqualTo("confirmar");
            // Both order ids are confirmed, but only the items of the printed c1 order are
            // confirmed. The bar order, whose printer refused the connection, stays pending.
            assertThat(confirmacao.path("pedido_ids").toString()).isEqualTo("[\"c1\",\"b1\"]");
            assertThat(confirmacao.path("item_ids").toString()).isEqualTo("[\"i1\",\"i2\"]");
            assertThat(estado.path("pedidos").get(0).path("pendente").asBoolean()).isFalse();
            assertThat(estado.path("pedidos").get(1).path("pendente").asBoolean()).isTrue();
        } finally {
            pollingService.parar();
            plataforma.parar();
        }
    }

    @Test
    void horarioDeFuncionamentoComViradaDeDiaEFolgas() {
        configurar(c -> {
            c.setPollHorarioHabilitado(true);
            // The 18:00–02:00 window crosses midnight, and the early hours count as the previous
            // day's shift. A day off therefore covers its own evening and the early hours of the
            // next day.
            c.setPollHorarioInicio("18:00");
            c.setPollHorarioFim("02:00");
            c.setPollDiasFolga("1"); // segunda-feira
        });
        // 2026-12-13 é domingo; 14 segunda; 15 terça.
        assertThat(pollingService.estaDentroDoHorario(LocalDateTime.of(2026, 12, 13, 23, 0))).isTrue();
        // Madrugada de segunda ainda é o turno de domingo.
        assertThat(pollingService.estaDentroDoHorario(LocalDateTime.of(2026, 12, 14, 1, 30))).isTrue();
        // The evening of the day off is outside the window, and a midday time is outside it on any
        // day.
        assertThat(pollingService.estaDentroDoHorario(LocalDateTime.of(2026, 12, 14, 19, 0))).isFalse();
        // Madrugada de terça é o turno de segunda, dia de folga.
        assertThat(pollingService.estaDentroDoHorario(LocalDateTime.of(2026, 12, 15, 1, 0))).isFalse();
        assertThat(pollingService.estaDentroDoHorario(LocalDateTime.of(2026, 12, 15, 12, 0))).isFalse();

        configurar(c -> {
            // In a same-day window the start is inclusive (08:00 is inside) and the end is
            // exclusive (18:00 is outside); the day off stays closed.
            c.setPollHorarioInicio("08:00");
            c.setPollHorarioFim("18:00");
        });
        assertThat(pollingService.estaDentroDoHorario(LocalDateTime.of(2026, 12, 15, 8, 0))).isTrue();
        assertThat(pollingService.estaDentroDoHorario(LocalDateTime.of(2026, 12, 15, 18, 0))).isFalse();
        assertThat(pollingService.estaDentroDoHorario(LocalDateTime.of(2026, 12, 14, 10, 0))).isFalse();

        // With the window disabled, every time counts as inside, including the day off.
        configurar(c -> c.setPollHorarioHabilitado(false));
        assertThat(pollingService.estaDentroDoHorario(LocalDateTime.of(2026, 12, 14, 3, 0))).isTrue();
    }
}
