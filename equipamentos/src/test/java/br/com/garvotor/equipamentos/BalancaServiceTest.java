/*
 * Tests weight reading by BalancaService through a file used as the serial port. The porta helper
 * writes the reading, points the configuration at that file and calls reinicializar so the library
 * picks it up. The tests cover a trailing newline, a decimal comma, the cached last reading, a
 * missing port, and a port change that only applies after reinicializar.
 */
package br.com.garvotor.equipamentos;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.garvotor.equipamentos.service.BalancaService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

/** Leitura de peso pelo BalancaService, através da ACBrLibBalanca stand-in (stubs/acbrlib). */
class BalancaServiceTest extends TesteAplicacao {

    @Autowired
    private BalancaService balancaService;

    @TempDir
    Path pasta;

    private Path porta(String nome, String peso) throws Exception {
        Path arquivo = pasta.resolve(nome);
        Files.writeString(arquivo, peso);
        configurar(c -> c.setPorta(arquivo.toString()));
        balancaService.reinicializar();
        return arquivo;
    }

    @Test
    void leOPesoDaPortaEGuardaOUltimoLido() throws Exception {
        Path arquivo = porta("serial", "1.250\n");
        assertThat(balancaService.lerPeso()).isEqualTo(1.25);
        // A comma decimal is parsed as well, and ultimoPesoLido returns the value of the latest
        // read.
        Files.writeString(arquivo, "0,730");
        assertThat(balancaService.lerPeso()).isEqualTo(0.73);
        assertThat(balancaService.ultimoPesoLido()).isEqualTo(0.73);
    }

    @Test
    void portaInexistenteDaPesoErroSemExcecao() throws Exception {
        configurar(c -> c.setPorta(pasta.resolve("nao-existe").toString()));
        balancaService.reinicializar();
        // With a missing port, ativar reports false and lerPeso returns -10.0 instead of throwing.
        assertThat(balancaService.ativar()).isFalse();
        assertThat(balancaService.lerPeso()).isEqualTo(-10.0);
    }

    @Test
    void reinicializarAplicaAPortaNova() throws Exception {
        porta("a", "1.000");
        assertThat(balancaService.lerPeso()).isEqualTo(1.0);
        Path b = pasta.resolve("b");
        Files.writeString(b, "2.000");
        configurar(c -> c.setPorta(b.toString()));
        // A biblioteca só recebe a porta nova ao ser reinicializada.
        assertThat(balancaService.lerPeso()).isEqualTo(1.0);
        balancaService.reinicializar();
        assertThat(balancaService.lerPeso()).isEqualTo(2.0);
    }
}
