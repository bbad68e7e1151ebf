package br.com.garvotor.equipamentos.nfce.config;

import java.io.File;

/**
 * Layout de pastas FIXO do módulo de NFC-e, sempre abaixo da pasta
 * {@code NFCe} em {@code <diretório de execução>/NFCe/...}.
 */
public final class NfcePastas {

    public static final String RAIZ = "NFCe";

    private NfcePastas() {
    }

    /** {@code <cwd>/NFCe} — raiz do módulo. */
    public static File raiz() {
        // user.dir is read on every call, so all folders follow the working directory of the
        // process.
        return new File(System.getProperty("user.dir"), RAIZ);
    }

    /** {@code <cwd>/NFCe/Certificado}. */
    public static File certificado() {
        return new File(raiz(), "Certificado");
    }

    /** {@code <cwd>/NFCe/Config} — onde {@code nfce.properties} é gravado. */
    public static File config() {
        return new File(raiz(), "Config");
    }

    /** {@code <cwd>/NFCe/Schemas}. */
    public static File schemas() {
        return new File(raiz(), "Schemas");
    }

    /** {@code <cwd>/NFCe/XML}. */
    public static File xml() {
        return new File(raiz(), "XML");
    }

    /**
     * Resolve um campo da configuração: se for relativo, fica sob a pasta
     * atual de execução; se já for um caminho absoluto, é usado como está.
     */
    public static File resolver(String caminho) {
        File arquivo = new File(caminho);
        // Example: "NFCe/Certificado/a.pfx" with user.dir /app gives /app/NFCe/Certificado/a.pfx.
        return arquivo.isAbsolute() ? arquivo : new File(System.getProperty("user.dir"), caminho);
    }

    /**
     * Caminho relativo à pasta atual de execução ({@code user.dir}). Fora da
     * pasta atual, o caminho absoluto é devolvido como está.
     */
    public static String relativo(File arquivo) {
        // The trailing separator keeps a sibling such as /app2/x from matching base /app;
        // /app/NFCe/x gives NFCe/x.
        String base = new File(System.getProperty("user.dir")).getAbsolutePath() + File.separator;
        String abs = arquivo.getAbsolutePath();
        return abs.startsWith(base) ? abs.substring(base.length()) : abs;
    }

    /** Cria a pasta (e pais) se faltar; lança erro se não conseguir. */
    public static File garantir(File pasta) {
        // An existing folder returns at once; mkdirs also creates missing parents.
        if (!pasta.exists() && !pasta.mkdirs()) {
            throw new IllegalStateException("Não foi possível criar a pasta " + pasta.getAbsolutePath());
        }
        return pasta;
    }
}
