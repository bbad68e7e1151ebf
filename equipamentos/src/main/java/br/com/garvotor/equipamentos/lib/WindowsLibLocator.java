package br.com.garvotor.equipamentos.lib;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Localiza a DLL da biblioteca ACBrLibBalanca para Windows, considerando a
 * arquitetura da JVM (32 ou 64 bits).
 * <p>
 * Ordem de pesquisa:
 * <ol>
 * <li>Diretório de trabalho atual (user.dir)</li>
 * <li>Diretório do código fonte (CodeSource Location)</li>
 * <li>Caminhos adicionais via propriedade jna.library.path</li>
 * </ol>
 * <p>
 * Em cada diretório são procurados apenas os nomes de DLL compatíveis com a JVM.
 */
public final class WindowsLibLocator {

    private static final Logger log = LoggerFactory.getLogger(WindowsLibLocator.class);

    /**
     * Must stay declared above NOMES_DLL and NOME_JNA_PADRAO, which read it during static
     * initialization. It is computed once per class load.
     */
    private static final boolean IS_64BIT = is64BitJvm();

    /**
     * Within one directory the first name listed wins, but directory order still outranks name
     * order.
     */
    private static final String[] NOMES_DLL =
            IS_64BIT
                    ? new String[]{"ACBrBAL64.dll", "ACBrLibBalanca64.dll"}
                    : new String[]{"ACBrBAL32.dll", "ACBrLibBalanca.dll"};

    private static final String NOME_JNA_PADRAO =
            IS_64BIT ? "ACBrBAL64" : "ACBrBAL32";

    private WindowsLibLocator() {
    }

    /**
     * Retorna o caminho absoluto para a DLL compatível com a JVM.
     * Se não encontrada, retorna {@code null}.
     */
    public static String localizar() {
        List<String> dirs = montarListaDiretorios();
        log.debug("Pesquisando DLL ACBrLibBalanca nos diretórios: {} (JVM {})",
                dirs, IS_64BIT ? "64-bit" : "32-bit");

        for (String dir : dirs) {
            for (String nomeDll : NOMES_DLL) {
                File arquivo = new File(dir, nomeDll);
                log.debug("Verificando: {}", arquivo.getAbsolutePath());
                // A directory that happens to carry a DLL name is skipped.
                if (arquivo.exists() && arquivo.isFile()) {
                    log.info("ACBrLibBalanca encontrada: {}", arquivo.getAbsolutePath());
                    return arquivo.getAbsolutePath();
                }
            }
        }

        log.warn("ACBrLibBalanca não encontrada em nenhum dos diretórios pesquisados: {}. "
                + "Tentando carregar pelo nome via PATH do sistema.", dirs);
        // Null is the only signal that nothing was found. No exception is thrown.
        return null;
    }

    /**
     * Retorna o nome da biblioteca, sem extensão, compatível com a JVM.
     */
    public static String nomePadrao() {
        return NOME_JNA_PADRAO;
    }

    private static List<String> montarListaDiretorios() {
        List<String> dirs = new ArrayList<>();

        // 1. Diretório de trabalho atual
        adicionarSeDiferente(dirs, System.getProperty("user.dir", "."));

        // 2. Diretório do código fonte (onde o JAR está ou classes compiladas)
        String codeSourceDir = obterDiretorioCodeSource();
        if (codeSourceDir != null) {
            adicionarSeDiferente(dirs, codeSourceDir);
        }

        // 3. Caminhos adicionais do jna.library.path
        String jnaPath = System.getProperty("jna.library.path", "");
        // On Windows the separator is ";". Entries are trimmed, and blank ones, including the
        // single entry from an unset property, are skipped.
        for (String p : jnaPath.split(File.pathSeparator)) {
            if (!p.trim().isEmpty()) {
                adicionarSeDiferente(dirs, p.trim());
            }
        }

        return dirs;
    }

    private static String obterDiretorioCodeSource() {
        try {
            // A null CodeSource makes this chain throw, which is caught below and turned into
            // null.
            URL location = WindowsLibLocator.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation();
            if (location == null) {
                return null;
            }
            File f = UrlParaArquivoUtil.converter(location);
            if (f == null) {
                return null;
            }
            // A JAR file yields its parent directory, while a classes directory is used as is.
            File dir = f.isDirectory() ? f : f.getParentFile();
            if (dir == null || !dir.exists()) {
                return null;
            }
            return dir.getCanonicalPath();
        } catch (Exception e) {
            log.debug("Não foi possível determinar o diretório via CodeSource: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Adds dir unchanged, not its canonical form, unless an entry with the same canonical path is
     * already present. If dir itself cannot be canonicalized, only an exact string match counts as
     * a duplicate.
     */
    private static void adicionarSeDiferente(List<String> lista, String dir) {
        // Evita duplicatas comparando caminhos canônicos
        File f = new File(dir);
        try {
            String canonical = f.getCanonicalPath();
            for (String existing : lista) {
                try {
                    if (new File(existing).getCanonicalPath().equals(canonical)) {
                        return; // já está na lista
                    }
                } catch (Exception e) {
                    // não considera duplicata se não conseguir comparar
                    log.debug("Não foi possível comparar caminhos '{}' e '{}': {}", existing, dir, e.getMessage());
                }
            }
            lista.add(dir);
        } catch (Exception e) {
            // fallback: compara direto pela string
            log.debug("Não foi possível canonicalizar '{}', usando comparação literal: {}", dir, e.getMessage());
            if (!lista.contains(dir)) {
                lista.add(dir);
            }
        }
    }

    /**
     * Detecta a arquitetura da JVM em execução.
     * Usa a property {@code sun.arch.data.model} quando disponível
     * e faz fallback para análise de {@code os.arch}.
     */
    private static boolean is64BitJvm() {
        String dataModel = System.getProperty("sun.arch.data.model", "");
        if ("64".equals(dataModel)) {
            return true;
        }
        if ("32".equals(dataModel)) {
            return false;
        }
        // Fallback: analisa os.arch
        String osArch = System.getProperty("os.arch", "").toLowerCase();
        // Reached only when sun.arch.data.model is absent or holds another value. Any architecture
        // not listed, such as "x86", counts as 32-bit.
        return osArch.equals("amd64")
                || osArch.equals("x86_64")
                || osArch.equals("aarch64")
                || osArch.equals("ppc64")
                || osArch.equals("ppc64le")
                || osArch.equals("s390x");
    }
}
