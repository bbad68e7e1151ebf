/*
 * Checks the assembled program. determinarDiretorioApp must resolve to the equipamentos module
 * folder, which holds pom.xml. imprimirBytesPorDestino must send raw bytes unchanged and fall back
 * to the cupom printer when the destination has none.
 */
package br.com.garvotor.equipamentos;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import br.com.garvotor.equipamentos.service.ImpressoraService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** O programa montado: diretório da aplicação e impressão em bytes por destino. */
class ProgramaTest extends TesteAplicacao {

    @Autowired
    private ImpressoraService impressoraService;

    @Test
    void diretorioDaAplicacaoEhAPastaDoModuloQuandoRodaDeTargetClasses() {
        File dir = GarvotorBalancaApplication.determinarDiretorioApp();
        assertThat(new File(dir, "pom.xml")).exists();
        assertThat(dir.getName()).isEqualTo("equipamentos");
    }

    @Test
    void bytesPorDestinoVaoSemConversaoEDestinoSemImpressoraCaiNoCupom() throws Exception {
        try (ImpressoraRede cupom = new ImpressoraRede()) {
            configurar(c -> {
                c.setImpressoraCupomNome("127.0.0.1");
                c.setImpressoraCupomPorta(cupom.porta());
                c.setImpressoraBarNome("");
            });
            // The escape stays as literal backslash text because bytes on this path are not
            // converted, so the printer must receive exactly these bytes.
            byte[] dados = "\\x1B@ DANFE \u00e9".getBytes(StandardCharsets.ISO_8859_1);
            impressoraService.imprimirBytesPorDestino("bar", dados);
            assertThat(cupom.recebido.get(5, TimeUnit.SECONDS)).isEqualTo(dados);
        }
        // With cupom blank as well there is nowhere to fall back, and an IllegalStateException
        // names 'cupom'.
        configurar(c -> c.setImpressoraCupomNome(""));
        assertThatThrownBy(() -> impressoraService.imprimirBytesPorDestino("bar", new byte[] {1}))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("nem para 'cupom'");
    }
}
