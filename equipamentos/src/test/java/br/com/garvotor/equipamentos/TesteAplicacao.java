/*
 * Base for the integration tests: it starts the whole Spring Boot context on a random port with an
 * in-memory H2 database that DB_CLOSE_DELAY=-1 keeps open between connections. configurar and
 * configurarTef apply one test's change to the current settings and save both parts together.
 * ImpressoraRede stands in for a network printer in tests that print over TCP.
 */
package br.com.garvotor.equipamentos;

import br.com.garvotor.equipamentos.config.ConfiguracaoManager;
import br.com.garvotor.equipamentos.model.ConfiguracaoBalanca;
import br.com.garvotor.equipamentos.model.ConfiguracaoTef;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Base dos testes: o contexto Spring do programa (banco H2 em memória), com a
 * pasta de trabalho em target/test-run, e os ajustes de configuração que os
 * testes fazem pelo próprio ConfiguracaoManager.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:h2:mem:equipamentos;DB_CLOSE_DELAY=-1")
public abstract class TesteAplicacao {

    @Autowired
    protected ConfiguracaoManager configuracaoManager;

    protected void configurar(Consumer<ConfiguracaoBalanca> ajuste) {
        // Builds a new ConfiguracaoBalanca from the current one and applies the change. salvar
        // takes both parts, so the current TEF configuration is passed back as it is.
        ConfiguracaoBalanca cfg = new ConfiguracaoBalanca(configuracaoManager.getConfiguracao());
        ajuste.accept(cfg);
        configuracaoManager.salvar(cfg, configuracaoManager.getConfiguracaoTef());
    }

    protected void configurarTef(Consumer<ConfiguracaoTef> ajuste) {
        // Same pattern for the TEF part: the current scale configuration goes back unchanged with
        // the edited TEF one.
        ConfiguracaoTef cfg = new ConfiguracaoTef(configuracaoManager.getConfiguracaoTef());
        ajuste.accept(cfg);
        configuracaoManager.salvar(configuracaoManager.getConfiguracao(), cfg);
    }

    /** Uma impressora de rede: escuta TCP local que devolve os bytes da primeira conexão. */
    protected static final class ImpressoraRede implements AutoCloseable {
        /**
         * Port 0 lets the system pick a free port. Field initializers run before the empty
         * constructor, which only exists to declare the IOException this one can throw, so
         * accepting starts on the common pool as soon as the object exists.
         */
        private final ServerSocket servidor = new ServerSocket(0);
        public final CompletableFuture<byte[]> recebido = CompletableFuture.supplyAsync(this::receber);

        public ImpressoraRede() throws Exception {
        }

        public String porta() {
            return String.valueOf(servidor.getLocalPort());
        }

        private byte[] receber() {
            // Reads until the sender closes the connection, so the future completes only then. Any
            // failure, such as the server socket closing before a client connects, completes the
            // future exceptionally.
            try (Socket s = servidor.accept(); InputStream in = s.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toByteArray();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void close() throws Exception {
            // Closing the server socket makes a pending accept fail, which ends the background
            // task.
            servidor.close();
        }
    }
}
