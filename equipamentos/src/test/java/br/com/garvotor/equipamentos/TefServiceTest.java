/*
 * Tests payments through TefService. iniciarTransacao returns a stored TefTransacao that is still
 * processing, and aguardar polls the repository until its status changes. Before each test,
 * sitefPadrao points the TEF at the local address, turns off the on-screen QR code and resets
 * SiTef. The tests cover an approved credit sale with receipts, a PIX QR code, interruption,
 * refusal while the terminal is busy, the mapping from payment type to network, and the generated
 * CliSiTef.ini and extra parameters.
 */
package br.com.garvotor.equipamentos;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import br.com.garvotor.equipamentos.model.TefTransacao;
import br.com.garvotor.equipamentos.repository.TefTransacaoRepository;
import br.com.garvotor.equipamentos.service.TefService;
import br.com.swconsultoria.clisitef.tef.ConfiguracoesTef;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;

/** Pagamentos pelo TefService, contra o CliSiTef stand-in (stubs/clisitef). */
class TefServiceTest extends TesteAplicacao {

    @Autowired
    private TefService tefService;

    @Autowired
    private TefTransacaoRepository repository;

    @BeforeEach
    void sitefPadrao() {
        configurarTef(t -> {
            t.setEnderecoSitef("127.0.0.1");
            t.setExibirQrCodeNaTela(false);
        });
        tefService.resetarSiTef();
    }

    /** Espera o fim da transação (a thread do TEF também solta o terminal ao terminar). */
    TefTransacao aguardar(Long id) throws InterruptedException {
        // Polls up to 200 times every 50 ms, about ten seconds, and throws AssertionError if the
        // status never changes. The 300 ms sleep after a change lets the terminal be released
        // before the next transaction starts.
        for (int i = 0; i < 200; i++) {
            TefTransacao t = repository.findById(id).orElseThrow();
            if (!"PROCESSANDO".equals(t.getStatus())) {
                Thread.sleep(300);
                return t;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("transação " + id + " não terminou");
    }

    @Test
    void creditoAVistaAprovadoComOsDadosDoSitef() throws Exception {
        // The amount 100.50 must appear as R$ 100,50 on both receipts, and the NSU, authorization
        // code and CNPJ must be all-digit strings of fixed length.
        TefTransacao t = aguardar(tefService.iniciarTransacao(new BigDecimal("100.50"), "CREDITO_AVISTA").getId());
        assertThat(t.getStatus()).isEqualTo("APROVADA");
        assertThat(t.getNsu()).matches("\\d{6}");
        assertThat(t.getRede()).isEqualTo("VISA CREDITO");
        assertThat(t.getCodigoAutorizacao()).matches("\\d{6}");
        assertThat(t.getCnpjAdquirente()).matches("\\d{14}");
        // O menu "A VISTA" foi respondido pelo código, e os comprovantes trazem o valor enviado.
        assertThat(t.getCupomCliente()).contains("VIA CLIENTE", "A VISTA", "R$ 100,50", t.getNsu());
        assertThat(t.getCupomEstabelecimento()).contains("VIA ESTABELECIMENTO", "R$ 100,50");
        assertThat(t.getDataHora()).isNotNull();
    }

    @Test
    void pixComQrCodeNaTelaGuardaOQrCode() throws Exception {
        configurarTef(t -> t.setExibirQrCodeNaTela(true));
        TefTransacao t = aguardar(tefService.iniciarTransacao(new BigDecimal("25"), "PIX").getId());
        assertThat(t.getStatus()).isEqualTo("APROVADA");
        // The QR code is checked only against a fixed prefix and a fragment that includes the
        // amount.
        assertThat(t.getQrCode()).startsWith("000201").contains("540525.00");
    }

    @Test
    void interrompidaTerminaNegadaEOTerminalOcupadoRecusaOutra() throws Exception {
        // While this transaction is processing, a second start and a communication test are both
        // refused with "já está em uso".
        Long id = tefService.iniciarTransacao(new BigDecimal("10"), "DEBITO").getId();
        assertThatThrownBy(() -> tefService.iniciarTransacao(BigDecimal.ONE, "DEBITO"))
                .hasMessageContaining("já está em uso");
        // O teste de comunicação também espera o terminal: não reinicia o CliSiTef no meio do fluxo.
        assertThatThrownBy(() -> tefService.testarComunicacao()).hasMessageContaining("já está em uso");
        // An interrupted transaction ends as NEGADA with no NSU stored.
        tefService.solicitarCancelamento(id);
        TefTransacao t = aguardar(id);
        assertThat(t.getStatus()).isEqualTo("NEGADA");
        assertThat(t.getNsu()).isNull();
    }

    @ParameterizedTest
    @CsvSource({"CREDITO, VISA CREDITO", "debito, MAESTRO DEBITO", "PIX, PIX", "VOUCHER, ELO"})
    void tipoDePagamentoEscolheAFuncaoDoSitef(String tipo, String bandeira) throws Exception {
        // Each type selects a different function, shown by the network it returns, and "debito" in
        // lower case is accepted like the others.
        TefTransacao t = aguardar(tefService.iniciarTransacao(BigDecimal.TEN, tipo).getId());
        assertThat(t.getRede()).isEqualTo(bandeira);
    }

    @Test
    void configuracaoSalvaViraCliSiTefIniEParametros() throws Exception {
        configurarTef(t -> {
            t.setCnpjLoja("12.345.678/0001-95");
            t.setCnpjSofthouse("98.765.432/0001-10");
            t.setPortaPinPad("USB");
            t.setMensagemPinpad("LOJA TESTE");
        });
        tefService.testarComunicacao();
        // testarComunicacao writes CliSiTef.ini in the working directory with CRLF line ends. The
        // extra parameters carry the pin pad port and both CNPJs stripped of their punctuation.
        assertThat(new String(Files.readAllBytes(Paths.get("CliSiTef.ini")), StandardCharsets.UTF_8))
                .isEqualTo("[PinPad]\r\nMensagemPadrao=LOJA TESTE\r\n");
        assertThat(ConfiguracoesTef.getInstancia().getParametrosAdicionais())
                .isEqualTo("[PortaPinPad=USB;[ParmsClient=1=12345678000195;2=98765432000110]]");

        // A blank SiTef address makes testarComunicacao fail with "TEF não configurado".
        configurarTef(t -> t.setEnderecoSitef(""));
        assertThatThrownBy(() -> tefService.testarComunicacao()).hasMessageContaining("TEF não configurado");
    }
}
