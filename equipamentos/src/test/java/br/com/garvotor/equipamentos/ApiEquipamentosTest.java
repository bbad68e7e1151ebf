/*
 * Exercises the program's REST endpoints end to end through a TestRestTemplate against the server
 * started on a random port. The tests cover the scale weight, directed and named printing,
 * installed printers, refusals for receipt, production and label printing, the MGV scale file, the
 * Save action of the configuration window, and TEF transactions. Most tests first change the
 * shared configuration through the inherited configurar or configurarTef helpers and set the
 * fields they depend on. Network printers are simulated by ImpressoraRede, and responses are read
 * as raw Maps, which is why rawtypes and unchecked warnings are suppressed.
 */
package br.com.garvotor.equipamentos;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.garvotor.equipamentos.service.BalancaService;
import br.com.garvotor.equipamentos.ui.ConfiguracaoFrame;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import javax.swing.SwingUtilities;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** Os endpoints REST dos equipamentos, pelo servidor HTTP do programa. */
@SuppressWarnings({"rawtypes", "unchecked"})
class ApiEquipamentosTest extends TesteAplicacao {

    @Autowired
    private TestRestTemplate http;

    @TempDir
    Path pasta;

    // Sends the map as the JSON body and returns the reply as a Map whatever its status.
    // TestRestTemplate does not throw on 4xx replies, so tests assert codes such as 400 and 422 on
    // the returned entity.
    private ResponseEntity<Map> post(String url, Map<String, ?> body) {
        return http.postForEntity(url, body, Map.class);
    }

    @Autowired
    private BalancaService balancaService;

    @Test
    void pesoDaBalanca() throws Exception {
        // The scale port is a plain file holding the reading, so writing "0.542" into it makes the
        // endpoint report the number 0.542.
        Path porta = pasta.resolve("serial");
        Files.writeString(porta, "0.542");
        configurar(c -> c.setPorta(porta.toString()));
        // A porta nova só vale depois que a biblioteca é reinicializada (como ao salvar na tela).
        balancaService.reinicializar();
        assertThat(http.getForObject("/peso", Map.class)).containsEntry("peso", 0.542);
    }

    @Test
    void impressaoDirecionadaConverteEscapesEEnviaAoDestino() throws Exception {
        try (ImpressoraRede rede = new ImpressoraRede()) {
            configurar(c -> {
                c.setImpressoraDeliveryNome("127.0.0.1");
                c.setImpressoraDeliveryPorta(rede.porta());
            });
            // The request carries the escape as literal text, a backslash followed by x1B and a
            // backslash followed by n. The assertion below expects the printer to receive the real
            // ESC and newline bytes, encoded as ISO-8859-1.
            ResponseEntity<Map> r = post("/imprimir/impressora",
                    Map.of("impressora", "delivery", "imprimir", "\\x1B@PEDIDO 7\\n"));
            assertThat(r.getStatusCode()).isEqualTo(HttpStatus.OK);
            // Waits up to five seconds for the first connection's bytes; get throws a
            // TimeoutException if nothing arrives, and the try block closes the listening socket
            // either way.
            assertThat(rede.recebido.get(5, TimeUnit.SECONDS))
                    .isEqualTo("\u001B@PEDIDO 7\n".getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    void impressaoPorNomeComPortaRawInvalidaEDestinoSemImpressora() {
        // A non-numeric "porta" for a printer given by host name is rejected with 422 and a
        // message about the invalid RAW port.
        ResponseEntity<Map> r = post("/imprimir/impressora",
                Map.of("impressora", "127.0.0.1", "porta", "nove", "imprimir", "x"));
        assertThat(r.getStatusCodeValue()).isEqualTo(422);
        assertThat((String) r.getBody().get("erro")).contains("Porta RAW inválida");

        // With the bar printer name blank, printing to destination "bar" fails with 422 and status
        // "erro" in the body.
        configurar(c -> c.setImpressoraBarNome(""));
        r = post("/imprimir/impressora", Map.of("impressora", "bar", "imprimir", "x"));
        assertThat(r.getStatusCodeValue()).isEqualTo(422);
        assertThat(r.getBody()).containsEntry("status", "erro");
    }

    @Test
    void impressorasInstaladas() {
        // The list depends on the printers installed on the machine running the test, so only its
        // type is checked.
        ResponseEntity<Map> r = http.getForEntity("/imprimir/impressoras", Map.class);
        assertThat(r.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(r.getBody().get("impressoras")).isInstanceOf(List.class);
    }

    @Test
    void cupomProducaoEEtiquetaRecusamImpressoraNaoConfiguradaOuAusente() {
        // Blank receipt and production names and a label printer name that does not exist lead to
        // three distinct 422 messages. A body without "imprimir" gets 400 with the exact message
        // asserted at the end.
        configurar(c -> {
            c.setImpressoraNome("");
            c.setImpressoraProducaoNome("");
            c.setImpressoraEtiquetaNome("ETIQUETA-INEXISTENTE");
        });
        ResponseEntity<Map> r = post("/imprimir", Map.of("imprimir", "TOTAL 50,00"));
        assertThat(r.getStatusCodeValue()).isEqualTo(422);
        assertThat((String) r.getBody().get("erro")).contains("Nenhuma impressora ESC/POS configurada");
        r = post("/imprimir/producao", Map.of("imprimir", "COZINHA"));
        assertThat((String) r.getBody().get("erro")).contains("Nenhuma impressora de produção configurada");
        r = post("/etiqueta", Map.of("imprimir", "^XA^XZ"));
        assertThat(r.getStatusCodeValue()).isEqualTo(422);
        assertThat((String) r.getBody().get("erro")).contains("não encontrada: 'ETIQUETA-INEXISTENTE'");
        r = post("/imprimir", Map.of("outro", "x"));
        assertThat(r.getStatusCodeValue()).isEqualTo(400);
        assertThat(r.getBody()).containsEntry("erro", "Campo 'imprimir' obrigatório.");
    }

    @Test
    void arquivoDaBalancaMgvNaPastaConfiguradaSemCaminhoNoNome() throws Exception {
        configurar(c -> {
            c.setBalancaMgvDiretorio(pasta.resolve("mgv").toString());
            c.setBalancaMgvArquivoNome("ITENSMGV.TXT");
        });
        // The file lands in the configured MGV folder under the configured name, and the reply
        // returns its full path. The content is written as ISO-8859-1, so the Ã is stored as a
        // single byte.
        ResponseEntity<Map> r = post("/balanca/arquivo", Map.of("conteudo", "0001 PÃO"));
        assertThat(r.getStatusCode()).isEqualTo(HttpStatus.OK);
        Path gravado = pasta.resolve("mgv").resolve("ITENSMGV.TXT");
        assertThat(r.getBody()).containsEntry("arquivo", gravado.toString());
        assertThat(Files.readAllBytes(gravado)).isEqualTo("0001 PÃO".getBytes(StandardCharsets.ISO_8859_1));

        // A name with "../" is refused with 422, and nothing is written one level up. A body
        // without "conteudo" gets 400.
        r = post("/balanca/arquivo", Map.of("conteudo", "x", "nome", "../x.txt"));
        assertThat(r.getStatusCodeValue()).isEqualTo(422);
        assertThat(pasta.resolve("x.txt")).doesNotExist();
        assertThat(post("/balanca/arquivo", Map.of("nome", "A.TXT")).getStatusCodeValue()).isEqualTo(400);
    }

    @Test
    void salvarAPaginaBalancaMantemOQueAsOutrasPaginasSalvaram(@Autowired ApplicationContext ctx) throws Exception {
        // Seeds fields that belong to other pages of the configuration window; saving only the
        // Balança page must keep every one of them.
        Path mgv = pasta.resolve("mgv");
        configurar(c -> {
            c.setBalancaMgvDiretorio(mgv.toString());
            c.setImpressoraEtiquetaNome("ZEBRA");
            c.setImpressoraCozinhaNome("10.1.1.9");
            c.setImpressoraCozinhaPorta("9101");
            c.setCodigoEmpresa("77");
            c.setPollDiasFolga("DOMINGO");
        });
        // A janela montada com os beans do programa, e o "Salvar" da página Balança.
        SwingUtilities.invokeAndWait(() -> {
            // Builds the frame by constructor autowiring from the application context, on the
            // Swing event thread through invokeAndWait. It then calls the private salvarConfig by
            // reflection, and dispose in the finally block releases the window even if the call
            // fails.
            ConfiguracaoFrame frame = (ConfiguracaoFrame) ctx.getAutowireCapableBeanFactory()
                    .autowire(ConfiguracaoFrame.class, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
            try {
                Method salvar = ConfiguracaoFrame.class.getDeclaredMethod("salvarConfig");
                salvar.setAccessible(true);
                salvar.invoke(frame);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                frame.dispose();
            }
        });
        assertThat(configuracaoManager.getConfiguracao())
                .extracting("balancaMgvDiretorio", "impressoraEtiquetaNome", "impressoraCozinhaNome",
                        "impressoraCozinhaPorta", "codigoEmpresa", "pollDiasFolga")
                .containsExactly(mgv.toString(), "ZEBRA", "10.1.1.9", "9101", "77", "DOMINGO");
        // The saved MGV folder is the one used, with ITENSMGV.TXT as the file name although this
        // test sets no name and the request gives none.
        assertThat(post("/balanca/arquivo", Map.of("conteudo", "0001 teste")).getBody())
                .containsEntry("arquivo", mgv.resolve("ITENSMGV.TXT").toString());
    }

    @Test
    void transacaoTefIniciaConsultaEInterrompe() throws Exception {
        configurarTef(t -> t.setEnderecoSitef("127.0.0.1"));
        // Starting a transaction returns at once with an id and status PROCESSANDO, while
        // processing continues in the background.
        ResponseEntity<Map> r = post("/api/tef/transacao", Map.of("valor", 100.50, "tipoPagamento", "CREDITO"));
        assertThat(r.getStatusCode()).isEqualTo(HttpStatus.OK);
        Object id = r.getBody().get("id");
        assertThat(r.getBody()).containsEntry("status", "PROCESSANDO");

        // DELETE asks for an interruption. The loop then polls up to 100 times at 50 ms, about
        // five seconds, until the status leaves PROCESSANDO; the expected end state is NEGADA with
        // a return message.
        ResponseEntity<Map> del = http.exchange("/api/tef/transacao/" + id, HttpMethod.DELETE, null, Map.class);
        assertThat(del.getBody()).containsEntry("status", "ok");
        Map t = null;
        for (int i = 0; i < 100; i++) {
            t = http.getForObject("/api/tef/transacao/" + id, Map.class);
            if (!"PROCESSANDO".equals(t.get("status"))) break;
            Thread.sleep(50);
        }
        assertThat(t).containsEntry("status", "NEGADA").containsKey("mensagemRetorno");
        // Like the pause in TefServiceTest.aguardar, this gives the TEF thread time to release the
        // terminal after the status has changed.
        Thread.sleep(200);

        // An unknown id answers 404, and a non-numeric "valor" answers 400.
        assertThat(http.getForEntity("/api/tef/transacao/999999", Map.class).getStatusCodeValue()).isEqualTo(404);
        assertThat(post("/api/tef/transacao", Map.of("valor", "abc")).getStatusCodeValue()).isEqualTo(400);
    }
}
