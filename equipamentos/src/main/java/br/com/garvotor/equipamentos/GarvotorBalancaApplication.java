/*
 * Starts the desktop equipment process in a fixed order. It first sets the AWT desktop mode, finds
 * the application directory, and publishes the log directory and the native-library search path as
 * system properties. It then installs the look-and-feel and takes a single-instance lock. Only
 * after a splash window is visible does it read the REST port from the properties file, set
 * server.port and start the Spring context. Any startup failure closes the splash, shows a modal
 * error and exits with status 1. On success it logs environment details and builds the
 * configuration window on the Swing event thread from twelve context beans, closing the splash
 * once that window exists.
 */
package br.com.garvotor.equipamentos;

import br.com.garvotor.equipamentos.config.ConfiguracaoManager;
import br.com.garvotor.equipamentos.lib.UrlParaArquivoUtil;
import br.com.garvotor.equipamentos.nfce.config.ConfiguracaoNfceManager;
import br.com.garvotor.equipamentos.nfce.repository.NfceDocumentoRepository;
import br.com.garvotor.equipamentos.nfce.service.NfceAuditoriaService;
import br.com.garvotor.equipamentos.nfce.service.NfceEventoService;
import br.com.garvotor.equipamentos.nfce.service.NfceFilaService;
import br.com.garvotor.equipamentos.nfce.service.NfceImpressaoService;
import br.com.garvotor.equipamentos.nfce.service.NfceSefazConfigService;
import br.com.garvotor.equipamentos.service.BalancaService;
import br.com.garvotor.equipamentos.service.ImpressaoPollingService;
import br.com.garvotor.equipamentos.service.ImpressoraService;
import br.com.garvotor.equipamentos.service.TefService;
import br.com.garvotor.equipamentos.ui.ConfiguracaoFrame;
import br.com.garvotor.equipamentos.ui.JaEmExecucaoDialog;
import br.com.garvotor.equipamentos.ui.SingleInstanceLock;
import br.com.garvotor.equipamentos.ui.SplashScreen;

import com.formdev.flatlaf.FlatLightLaf;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Serves both as the Spring Boot configuration root passed to SpringApplication.run and as the
 * holder of the static launcher; it keeps no instance state.
 */
@SpringBootApplication
public class GarvotorBalancaApplication {

    public static void main(String[] args) {
        // Deve ser setado ANTES de qualquer operação com AWT/Swing
        System.setProperty("java.awt.headless", "false");

        // --- Detecta o diretório da aplicação ---
        File appDir = determinarDiretorioApp();
        // A null directory leaves user.dir untouched and also skips the JNA path change below, and
        // the log directory then falls back to the user's home.
        if (appDir != null) {
            System.setProperty("user.dir", appDir.getAbsolutePath());
        }

        // Configura o diretório de log ANTES do logging ser inicializado.
        String logDir = (appDir != null) ? appDir.getAbsolutePath() : System.getProperty("user.home");
        // Holds appDir, or user.home when no directory was found, as a property for the logging
        // setup; logStartupInfo reports the same value.
        System.setProperty("GARVOTOR_LOG_DIR", logDir);

        // Adiciona o diretório da aplicação ao início do jna.library.path para que
        // bibliotecas nativas colocadas ao lado da aplicação sejam encontradas.
        if (appDir != null) {
            String existingJnaPath = System.getProperty("jna.library.path", "");
            String appPath = appDir.getAbsolutePath();
            // Prepending makes the application folder win over earlier entries: with an existing
            // /usr/lib and appDir /opt/app on Linux the result is /opt/app:/usr/lib, and with no
            // existing value it is just /opt/app.
            String newPath = existingJnaPath.isEmpty() ? appPath : appPath + File.pathSeparator + existingJnaPath;
            System.setProperty("jna.library.path", newPath);
        }

        // FlatLaf: tema claro
        FlatLightLaf.setup();

        // --- Instância única: tenta adquirir o lock ---
        final SingleInstanceLock instanceLock = SingleInstanceLock.tryAcquire();
        // A null lock means tryAcquire did not obtain it; the notice is queued on the event thread
        // and main returns before any splash, Spring context or port binding happens.
        if (instanceLock == null) {
            // Há outra instância em execução — exibe mensagem e encerra sem iniciar nada
            SwingUtilities.invokeLater(() -> new JaEmExecucaoDialog().exibir());
            return;
        }

        // --- Splash screen: exibida imediatamente, antes de carregar o Spring Boot ---
        final SplashScreen splash = new SplashScreen();
        try {
            // invokeAndWait blocks until the splash is shown, so it is on screen during the slow
            // Spring startup; either failure is only logged and startup goes on without it.
            SwingUtilities.invokeAndWait(() -> splash.setVisible(true));
        } catch (InvocationTargetException e) {
            LoggerFactory.getLogger(GarvotorBalancaApplication.class)
                    .warn("Não foi possível exibir o splash screen: {}", e.getMessage());
        } catch (InterruptedException e) {
            LoggerFactory.getLogger(GarvotorBalancaApplication.class)
                    .warn("Exibição do splash screen interrompida: {}", e.getMessage());
            // Restores the interrupt flag that catching the exception cleared, so later blocking
            // code can still see it.
            Thread.currentThread().interrupt();
        }

        // Lê a porta ANTES de iniciar o Spring Boot e seta antes de qualquer coisa
        final int portaRest = ConfiguracaoManager.lerPortaRest();
        // Must happen before SpringApplication.run so the embedded server binds to the configured
        // port; portaRest is also kept for the error text below.
        System.setProperty("server.port", String.valueOf(portaRest));
        // Declared final outside the try so the event-thread lambda at the end can capture it.
        final ConfigurableApplicationContext ctx;
        try {
            ctx = SpringApplication.run(GarvotorBalancaApplication.class, args);
        } catch (Exception ex) {
            // Verifica se a causa raiz é BindException (porta em uso)
            Throwable causa = ex;
            // Walks the cause chain because the bind failure can arrive wrapped in other
            // exceptions; causa ends as null when no BindException is found.
            while (causa != null && !(causa instanceof BindException)) {
                causa = causa.getCause();
            }

            if (causa instanceof BindException) {
                splash.fechar();
                // Modal e síncrono: o System.exit abaixo só roda depois que o usuário fecha o aviso.
                JOptionPane.showMessageDialog(null,
                                "Não foi possível iniciar o servidor REST.\n" +
                                "A porta " + portaRest + " já está em uso por outro processo.\n\n" +
                                "Solução: edite o arquivo configuracoes.properties e altere\n" +
                                "a linha  server.port=" + portaRest + "  para outro número\n" +
                                "(ex.: server.port=1235) e reinicie o aplicativo.",
                                "GarvoTor Equipamentos — Erro de Inicialização",
                                JOptionPane.ERROR_MESSAGE);
            } else {
                splash.fechar();
                // Any other failure shows only the exception message, which can itself be null for
                // some exceptions.
                JOptionPane.showMessageDialog(null,
                                "Falha ao iniciar o aplicativo:\n" + ex.getMessage(),
                                "GarvoTor Equipamentos — Erro",
                                JOptionPane.ERROR_MESSAGE);
            }
            System.exit(1);
            // Never reached at run time, but the compiler does not know System.exit does not
            // return, so this return is needed for ctx to count as definitely assigned after the
            // try.
            return;
        }

        final Logger log = LoggerFactory.getLogger(GarvotorBalancaApplication.class);
        logStartupInfo(log, appDir, logDir);

        // Cria a interface gráfica no EDT (Event Dispatch Thread)
        SwingUtilities.invokeLater(() -> {
            log.info("Criando interface gráfica (EDT)...");
            // Every bean lookup runs on the event thread after main has returned; if one throws,
            // the exception surfaces there and the splash.fechar call below is not reached.
            ConfiguracaoFrame frame = new ConfiguracaoFrame(
                    ctx.getBean(BalancaService.class),
                    ctx.getBean(ConfiguracaoManager.class),
                    ctx.getBean(ImpressoraService.class),
                    ctx.getBean(TefService.class),
                    ctx.getBean(ImpressaoPollingService.class),
                    ctx.getBean(ConfiguracaoNfceManager.class),
                    ctx.getBean(NfceSefazConfigService.class),
                    ctx.getBean(NfceEventoService.class),
                    ctx.getBean(NfceFilaService.class),
                    ctx.getBean(NfceAuditoriaService.class),
                    ctx.getBean(NfceDocumentoRepository.class),
                    ctx.getBean(NfceImpressaoService.class)
            );
            // The frame is not stored anywhere; this reference serves only the debug line.
            log.debug("ConfiguracaoFrame criado: {}", frame.getClass().getSimpleName());
            // Closing the splash last keeps it visible until the configuration window has been
            // constructed.
            splash.fechar();
        });
    }

    /**
     * Determina o diretório real da aplicação.
     * <p>
     * Procura o diretório via CodeSource (JAR/classes), com fallback por classpath,
     * e depois por {@code user.dir} como último recurso.
     *
     * @return diretório da aplicação, ou null se indeterminado.
     */
    static File determinarDiretorioApp() {
        // A local logger, because this method runs before main has set the log directory property.
        Logger startupLog = LoggerFactory.getLogger(GarvotorBalancaApplication.class);
        // 1. Via CodeSource (JAR ou pasta de classes resolvida)
        try {
            URL location = GarvotorBalancaApplication.class
                    .getProtectionDomain().getCodeSource().getLocation();
            if (location != null) {
                File f = UrlParaArquivoUtil.converter(location);
                if (f != null) {
                    // A JAR location yields its parent folder and a directory location is used
                    // as-is: /opt/app/app.jar gives /opt/app.
                    File dir = f.isDirectory() ? f : f.getParentFile();
                    if (dir != null && dir.exists()) {
                        File canonical = dir.getCanonicalFile();
                        String absPath = canonical.getAbsolutePath();
                        // Quando executado a partir de target/classes, usa a raiz do
                        // projeto (pai de target/) como "diretório da app".
                        if (absPath.endsWith(File.separator + "classes")
                                && canonical.getParentFile() != null
                                && canonical.getParentFile().getName().equals("target")) {
                            // Example: /home/u/proj/target/classes canonicalizes, matches the
                            // check above and returns /home/u/proj.
                            return canonical.getParentFile().getParentFile();
                        }
                        // A location that is the target folder itself maps to its parent; any
                        // other directory is returned unchanged.
                        if (canonical.getName().equals("target")) {
                            return canonical.getParentFile();
                        }
                        return canonical;
                    }
                }
            }
        } catch (SecurityException | IOException e) {
            // Only SecurityException and IOException fall through to the classpath and
            // working-directory strategies.
            startupLog.debug("Detecção de diretório via CodeSource falhou: {}", e.getMessage());
        }

        // 2. Via primeiro JAR no classpath
        String classpath = System.getProperty("java.class.path", "");
        // Takes the first entry that is an existing file ending in .jar, matched
        // case-insensitively; a bare name such as app.jar has no parent File and is skipped.
        for (String entry : classpath.split(File.pathSeparator)) {
            File f = new File(entry);
            if (f.isFile() && entry.toLowerCase().endsWith(".jar")) {
                File dir = f.getParentFile();
                if (dir != null && dir.exists()) {
                    try {
                        return dir.getCanonicalFile();
                    } catch (IOException e) {
                        startupLog.debug("Não foi possível canonicalizar o diretório do classpath: {}", e.getMessage());
                        // If canonicalization fails, the absolute form is returned rather than
                        // trying later entries.
                        return dir.getAbsoluteFile();
                    }
                }
            }
        }

        // 3. Fallback: diretório de trabalho atual
        File userDir = new File(System.getProperty("user.dir", "."));
        // Returns null only when the working directory, or "." when user.dir is unset, does not
        // exist.
        return userDir.exists() ? userDir.getAbsoluteFile() : null;
    }

    /**
     * Registra no log informações essenciais do ambiente para diagnóstico de suporte.
     */
    private static void logStartupInfo(Logger log, File appDir, String logDir) {
        // Values are read at call time, so user.dir and jna.library.path show what main set
        // earlier; the log-file line only joins logDir with a fixed file name.
        log.info("=================================================================");
        log.info("  GarvoTor Equipamentos — Inicialização");
        log.info("=================================================================");
        log.info("Versão Java         : {}", System.getProperty("java.version"));
        log.info("Java Home           : {}", System.getProperty("java.home"));
        log.info("S.O.                : {} {} ({})",
                System.getProperty("os.name"),
                System.getProperty("os.version"),
                System.getProperty("os.arch"));
        log.info("Usuário             : {}", System.getProperty("user.name"));
        log.info("user.dir            : {}", System.getProperty("user.dir"));
        log.info("user.home           : {}", System.getProperty("user.home"));
        log.info("Diretório da app    : {}", appDir != null ? appDir.getAbsolutePath() : "(não determinado)");
        log.info("Arquivo de log      : {}/garvotor-equipamentos.log", logDir);
        log.info("jna.library.path    : {}", System.getProperty("jna.library.path", "(não definido)"));
        log.info("java.library.path   : {}", System.getProperty("java.library.path", "(não definido)"));
        log.info("=================================================================");
    }
}
