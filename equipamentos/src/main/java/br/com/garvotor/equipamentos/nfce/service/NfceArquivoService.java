package br.com.garvotor.equipamentos.nfce.service;

import br.com.garvotor.equipamentos.nfce.config.NfcePastas;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Gravação física dos XMLs da NFC-e no layout {@code {MM-yyyy}/{Tipo}/{arquivo}}, com tipos
 * Autorizadas, Contingencia, Canceladas e Inutilizadas.
 * A pasta raiz vem de {@link NfcePastas}.
 */
@Service
public class NfceArquivoService {

    private static final Logger log = LoggerFactory.getLogger(NfceArquivoService.class);

    /**
     * Month folder name: an ISO date in month 03 yields the folder "03-" followed by the
     * four-digit year.
     */
    private static final DateTimeFormatter MES_ANO = DateTimeFormatter.ofPattern("MM-yyyy");

    /**
     * These are the literal subfolder names on disk; renaming one sends new files to a different
     * folder than existing ones.
     */
    public static final String AUTORIZADAS = "Autorizadas";
    public static final String CONTINGENCIA = "Contingencia";
    public static final String CANCELADAS = "Canceladas";
    public static final String INUTILIZADAS = "Inutilizadas";

    /** Raiz das pastas NFC-e. */
    public File pastaRaiz() {
        return NfcePastas.xml();
    }

    /**
     * Grava {@code conteudo} em {@code {MM-yyyy}/{tipo}/{nomeArquivo}}, agrupando pela data de referência.
     *
     * @param tipo          subpasta do tipo (ex.: {@link #AUTORIZADAS})
     * @param dataReferencia data iniciando em {@code yyyy-MM-dd} ou {@code null} para usar hoje
     * @return o arquivo gravado, ou {@code null} se não houver conteúdo ou ocorrer falha de IO
     */
    public File gravar(String tipo, String dataReferencia, String nomeArquivo, String conteudo) {
        // Null content writes nothing and returns null, the same as an IO failure; an empty string
        // still creates an empty file.
        if (conteudo == null) return null;
        File pasta = new File(new File(pastaRaiz(), mesAno(dataReferencia)), tipo);
        // Existing folders are reused; only a failed creation aborts, and it returns null instead
        // of throwing.
        if (!pasta.exists() && !pasta.mkdirs()) {
            log.error("Não foi possível criar a pasta {}", pasta.getAbsolutePath());
            return null;
        }
        File arquivo = new File(pasta, nomeArquivo);
        try {
            // Files.write truncates an existing file of the same name, so saving again replaces
            // the previous XML.
            Files.write(arquivo.toPath(), conteudo.getBytes(StandardCharsets.UTF_8));
            log.info("XML gravado: {}", arquivo.getAbsolutePath());
            return arquivo;
        } catch (IOException e) {
            log.error("Falha ao gravar {}: {}", arquivo.getAbsolutePath(), e.getMessage(), e);
            return null;
        }
    }

    /** Remove um XML de determinado tipo/mês. */
    public void remover(String tipo, String dataReferencia, String nomeArquivo) {
        // Builds the same path as gravar, so the caller must pass the same dataReferencia or a
        // different month folder is checked.
        File arquivo = new File(new File(new File(pastaRaiz(), mesAno(dataReferencia)), tipo), nomeArquivo);
        // A missing file is ignored without a log; a failed delete only logs a warning.
        if (arquivo.exists() && !arquivo.delete()) {
            log.warn("Não foi possível remover {}", arquivo.getAbsolutePath());
        }
    }

    /** Extrai {@code MM-yyyy} da data ISO; usa o mês atual se a data vier nula ou inválida. */
    static String mesAno(String dataIso) {
        // Only the first ten characters are parsed, so a full timestamp like yyyy-MM-ddTHH:mm:ss
        // also works; shorter or unparsable input falls back to the current month.
        if (dataIso != null && dataIso.length() >= 10) {
            try {
                return LocalDate.parse(dataIso.substring(0, 10)).format(MES_ANO);
            } catch (RuntimeException ignored) {
                // data fora do padrão ISO — cai no mês atual
            }
        }
        return LocalDate.now().format(MES_ANO);
    }
}
