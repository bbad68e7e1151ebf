package br.com.garvotor.equipamentos.util;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger dedicado para log de integração de impressão com a API web.
 *
 * Grava em um arquivo de log por dia: logs/api/YYYY-MM-DD.log
 */
public class ImpressaoApiLogger {

    private static final Logger log = LoggerFactory.getLogger(ImpressaoApiLogger.class);

    private static final String LOG_DIR_NAME = "logs/api";
    /**
     * SimpleDateFormat is not thread-safe, so every use of these two shared formatters is
     * synchronized on the formatter itself.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd");

    private static final String SEPARATOR = "=====================================\n";

    private final File logDirectory;
    /**
     * Serialises appends through this instance only. Other instances write to the same directory
     * but hold their own lock.
     */
    private final Object fileLock = new Object();

    public ImpressaoApiLogger() {
        this.logDirectory = new File(getBaseLogDirectory());
        // A failed mkdirs only logs a warning. Later appends then fail with IOException, and the
        // log methods swallow it.
        if (!logDirectory.exists() && !logDirectory.mkdirs()) {
            log.warn("Não foi possível criar o diretório de logs de API: {}", logDirectory.getAbsolutePath());
        }
    }

    /**
     * Loga uma chamada GET para o servidor.
     *
     * @param endpoint  nome do endpoint chamado
     * @param respostaJson resposta recebida (JSON serializado)
     */
    public void logGet(String endpoint, String respostaJson) {
        // Every log method catches all exceptions and only records the message, so a logging
        // failure never reaches the caller. A null argument is written as "null".
        try {
            Date now = new Date();
            String entry = "[" + ts(now) + "] GET REQUEST\n" +
                    "Endpoint: " + endpoint + "\n" +
                    "--- Resposta ---\n" +
                    respostaJson + "\n" +
                    SEPARATOR;
            append(now, entry);
        } catch (Exception e) {
            log.error("Falha ao logar GET de impressão: {}", e.getMessage());
        }
    }

    /**
     * Loga uma chamada POST para o servidor.
     *
     * @param endpoint     nome do endpoint chamado
     * @param corpoJson    corpo enviado (JSON serializado)
     * @param respostaJson resposta recebida (JSON serializado)
     */
    public void logPost(String endpoint, String corpoJson, String respostaJson) {
        try {
            Date now = new Date();
            String entry = "[" + ts(now) + "] POST REQUEST\n" +
                    "Endpoint: " + endpoint + "\n" +
                    "--- Requisição ---\n" +
                    corpoJson + "\n" +
                    "--- Resposta ---\n" +
                    respostaJson + "\n" +
                    SEPARATOR;
            append(now, entry);
        } catch (Exception e) {
            log.error("Falha ao logar POST de impressão: {}", e.getMessage());
        }
    }

    /**
     * Loga um erro de conectividade.
     *
     * @param endpoint endpoint que falhou
     * @param mensagem mensagem de erro
     */
    public void logErro(String endpoint, String mensagem) {
        try {
            Date now = new Date();
            String entry = "[" + ts(now) + "] ERRO DE CONEXAO\n" +
                    "Endpoint: " + endpoint + "\n" +
                    "Detalhe: " + mensagem + "\n" +
                    SEPARATOR;
            append(now, entry);
        } catch (Exception e) {
            log.error("Falha ao logar erro de impressao: {}", e.getMessage());
        }
    }

    /**
     * Loga quando o polling foi ignorado por estar fora do horário configurado.
     *
     * @param endpoint nome do endpoint que seria chamado
     */
    public void logPollIgnorado(String endpoint) {
        try {
            Date now = new Date();
            String entry = "[" + ts(now) + "] POLL IGNORADO\n" +
                    "Endpoint: " + endpoint + "\n" +
                    "Motivo: Fora do horário de funcionamento configurado\n" +
                    SEPARATOR;
            append(now, entry);
        } catch (Exception e) {
            log.error("Falha ao logar poll ignorado: {}", e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Infra interna
    // -------------------------------------------------------------------------

    private void append(Date date, String content) throws IOException {
        String filename;
        synchronized (DATE_FORMAT) {
            // The file is chosen from the same Date as the entry's timestamp, so an entry always
            // lands in the file for its own day.
            filename = DATE_FORMAT.format(date) + ".log";
        }

        File logFile = new File(logDirectory, filename);

        synchronized (fileLock) {
            // Opens in append mode and closes after each entry, using the platform default
            // charset.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
                writer.write(content);
            }
        }
    }

    private String ts(Date date) {
        synchronized (TIMESTAMP_FORMAT) {
            return TIMESTAMP_FORMAT.format(date);
        }
    }

    public String getLogDirectory() {
        return logDirectory.getAbsolutePath();
    }

    public static String getBaseLogDirectory() {
        // Resolved against the working directory ("user.dir", or "." if unset), so the location
        // depends on where the process was started.
        return new File(System.getProperty("user.dir", "."), LOG_DIR_NAME).getAbsolutePath();
    }

    public static void abrirPastaLogs() throws IOException {
        File dir = new File(getBaseLogDirectory());
        // mkdirs' result is ignored. Desktop.getDesktop throws UnsupportedOperationException where
        // desktop actions are unavailable.
        if (!dir.exists()) dir.mkdirs();
        Desktop.getDesktop().open(dir);
    }
}
