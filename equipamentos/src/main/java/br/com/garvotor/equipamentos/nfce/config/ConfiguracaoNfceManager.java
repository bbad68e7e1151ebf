/*
 * Loads the NFC-e settings from nfce.properties once, in the constructor, and keeps them as the
 * current instance; salvar writes a new instance to disk, then makes it current and notifies
 * registered listeners. The certificate password and the CSC pass through cifrar on the way out
 * and decifrar on the way in, both using an AES key kept in a file beside the properties. Missing
 * or unreadable files, bad numbers and undecryptable secrets fall back to defaults or empty
 * values; only saving raises exceptions.
 */
package br.com.garvotor.equipamentos.nfce.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Persiste a configuração fiscal NFC-e em
 * {@code <diretório de execução>/NFCe/Config/nfce.properties} (propriedades).
 * <p>
 * <b>Segredos cifrados:</b> a senha do certificado e o código CSC nunca ficam
 * em texto puro no disco — são cifrados com AES-GCM e uma chave local
 * (gerada no primeiro uso em {@code Config/.chave}). Arquivos antigos em
 * texto puro são lidos normalmente e migrados para o formato cifrado no
 * próximo salvamento.
 */
@Component
public class ConfiguracaoNfceManager {

    private static final Logger log = LoggerFactory.getLogger(ConfiguracaoNfceManager.class);

    public static final String ARQUIVO_CONFIG = "nfce.properties";

    private static final String ARQUIVO_CHAVE = ".chave";
    /** Prefixo dos valores sensíveis cifrados no properties (texto puro legado não tem). */
    private static final String PREFIXO_CIFRADO = "enc:";

    /**
     * Volatile so threads reading getConfiguracao see the instance most recently assigned by
     * salvar without taking the lock.
     */
    private volatile ConfiguracaoNfce configuracao;
    /** Avisados após cada salvamento. */
    private final List<Runnable> ouvintes = new CopyOnWriteArrayList<>();

    public ConfiguracaoNfceManager() {
        this.configuracao = carregar();
    }

    /** Configuração vigente — mutável; editar e chamar {@link #salvar} para persistir. */
    public ConfiguracaoNfce getConfiguracao() {
        // Returns the shared instance itself, so edits made to it are seen by every caller at once
        // but reach the disk only through salvar.
        return configuracao;
    }

    /** Registra um ouvinte chamado após cada {@link #salvar} bem-sucedido. */
    public void aoAlterar(Runnable ouvinte) {
        ouvintes.add(ouvinte);
    }

    /** Persiste no disco e passa a ser a configuração vigente. */
    public synchronized void salvar(ConfiguracaoNfce c) {
        // nvl turns null fields into empty text, since Properties rejects null values.
        Properties p = new Properties();
        p.setProperty("nfce.uf", nvl(c.getUf()));
        p.setProperty("nfce.ambiente", String.valueOf(c.getAmbiente()));
        p.setProperty("nfce.cnpj", nvl(c.getCnpj()));
        p.setProperty("nfce.certificado.arquivo", nvl(c.getCertificadoArquivo()));
        // The secret is encrypted before anything touches the disk; if encryption fails, the
        // IllegalStateException leaves the old file and the current configuration untouched.
        p.setProperty("nfce.certificado.senha", cifrar(nvl(c.getCertificadoSenha())));
        p.setProperty("nfce.csc.idToken", nvl(c.getIdToken()));
        p.setProperty("nfce.csc.codigo", cifrar(nvl(c.getCsc())));
        p.setProperty("nfce.qrcode.versao", String.valueOf(c.getVersaoQrCode()));
        p.setProperty("nfce.apiKey", nvl(c.getApiKey()));
        p.setProperty("nfce.timeoutSegundos", String.valueOf(c.getTimeoutSegundos()));
        p.setProperty("nfce.contingencia.automatica", c.isContingenciaAutomatica() ? "1" : "0");
        p.setProperty("nfce.contingencia.justificativa", nvl(c.getJustificativaContingencia()));
        p.setProperty("nfce.contingencia.intervaloRetransmissao", String.valueOf(c.getIntervaloRetransmissaoSegundos()));
        p.setProperty("nfce.schema.validar", c.isValidarSchema() ? "1" : "0");
        p.setProperty("nfce.schema.pasta", nvl(c.getPastaSchemas()));
        p.setProperty("nfce.impressao.automatica", c.isImprimirAutomatico() ? "1" : "0");
        p.setProperty("nfce.impressao.destino", nvl(c.getImpressoraDestino()));
        p.setProperty("nfce.impressao.larguraPapel", String.valueOf(c.getLarguraPapel()));
        p.setProperty("nfce.impressao.viasContingencia", String.valueOf(c.getViasContingencia()));

        // Creates the Config folder when missing, unlike carregar, which only reads and returns
        // defaults when the folder or file is absent.
        File arquivo = new File(NfcePastas.garantir(NfcePastas.config()), ARQUIVO_CONFIG);
        try (FileOutputStream out = new FileOutputStream(arquivo)) {
            p.store(out, "Configuracao do motor fiscal NFC-e - Motor Equipamentos");
        } catch (IOException e) {
            throw new IllegalStateException("Não foi possível salvar " + arquivo.getAbsolutePath()
                    + ": " + e.getMessage(), e);
        }
        // Assigned only after the write succeeded, so a failed save keeps the previous
        // configuration current and notifies no one.
        this.configuracao = c;
        log.info("Configuração NFC-e salva em {}", arquivo.getAbsolutePath());
        for (Runnable ouvinte : ouvintes) {
            try {
                // Each listener runs on the saving thread while the lock is held; a
                // RuntimeException from one is logged and the remaining listeners still run.
                ouvinte.run();
            } catch (RuntimeException e) {
                log.warn("Falha ao notificar alteração da configuração NFC-e: {}", e.getMessage());
            }
        }
    }

    private ConfiguracaoNfce carregar() {
        ConfiguracaoNfce c = new ConfiguracaoNfce();
        File arquivo = new File(NfcePastas.config(), ARQUIVO_CONFIG);
        if (!arquivo.exists()) {
            log.info("{} não encontrado. Motor NFC-e aguardando configuração.", arquivo.getAbsolutePath());
            return c;
        }
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(arquivo)) {
            p.load(in);
        } catch (IOException e) {
            log.error("Erro ao ler {}: {}", arquivo.getAbsolutePath(), e.getMessage(), e);
            return c;
        }
        // Each key falls back to the value of a fresh instance or to empty text when absent, so
        // files lacking newer keys still load.
        c.setUf(p.getProperty("nfce.uf", c.getUf()));
        c.setAmbiente(parseInt(p.getProperty("nfce.ambiente"), c.getAmbiente()));
        c.setCnpj(p.getProperty("nfce.cnpj", ""));
        c.setCertificadoArquivo(p.getProperty("nfce.certificado.arquivo", ""));
        c.setCertificadoSenha(decifrar(p.getProperty("nfce.certificado.senha", "")));
        c.setIdToken(p.getProperty("nfce.csc.idToken", ""));
        c.setCsc(decifrar(p.getProperty("nfce.csc.codigo", "")));
        c.setVersaoQrCode(parseInt(p.getProperty("nfce.qrcode.versao"), c.getVersaoQrCode()));
        c.setApiKey(p.getProperty("nfce.apiKey", ""));
        c.setTimeoutSegundos(parseInt(p.getProperty("nfce.timeoutSegundos"), c.getTimeoutSegundos()));
        // Anything other than exactly "0", including "true" or a typo, keeps automatic contingency
        // on.
        c.setContingenciaAutomatica(!"0".equals(p.getProperty("nfce.contingencia.automatica", "1")));
        c.setJustificativaContingencia(p.getProperty("nfce.contingencia.justificativa",
                ConfiguracaoNfce.JUSTIFICATIVA_CONTINGENCIA_PADRAO));
        c.setIntervaloRetransmissaoSegundos(parseInt(p.getProperty("nfce.contingencia.intervaloRetransmissao"),
                c.getIntervaloRetransmissaoSegundos()));
        // The opposite rule: validation turns on only for exactly "1", so "true" or "yes" leave it
        // off.
        c.setValidarSchema("1".equals(p.getProperty("nfce.schema.validar", "0")));
        c.setPastaSchemas(p.getProperty("nfce.schema.pasta", c.getPastaSchemas()));
        c.setImprimirAutomatico(!"0".equals(p.getProperty("nfce.impressao.automatica", "1")));
        c.setImpressoraDestino(p.getProperty("nfce.impressao.destino", c.getImpressoraDestino()));
        c.setLarguraPapel(parseInt(p.getProperty("nfce.impressao.larguraPapel"), c.getLarguraPapel()));
        c.setViasContingencia(parseInt(p.getProperty("nfce.impressao.viasContingencia"), c.getViasContingencia()));
        log.info("Configuração NFC-e carregada de {}", arquivo.getAbsolutePath());
        return c;
    }

    // ---- cifragem de segredos em repouso (AES-GCM + chave local) ----

    /** Cifra para o disco (formato {@code enc:<base64 iv+cifrado>}); vazio fica vazio. */
    private String cifrar(String texto) {
        if (texto.isEmpty()) {
            return "";
        }
        try {
            // A fresh random 12-byte IV per call, so saving the same password twice produces
            // different text; the IV is stored in front of the ciphertext because decryption needs
            // it.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(chaveLocal(), "AES"), new GCMParameterSpec(128, iv));
            // doFinal appends the 128-bit GCM tag. Example: an 8-byte UTF-8 secret gives 8 + 16 =
            // 24 bytes, plus the 12-byte IV makes 36, which Base64 turns into 48 characters, 52
            // with the prefix.
            byte[] cifrado = cipher.doFinal(texto.getBytes(StandardCharsets.UTF_8));
            byte[] saida = new byte[iv.length + cifrado.length];
            System.arraycopy(iv, 0, saida, 0, iv.length);
            System.arraycopy(cifrado, 0, saida, iv.length, cifrado.length);
            return PREFIXO_CIFRADO + Base64.getEncoder().encodeToString(saida);
        } catch (Exception e) {
            throw new IllegalStateException("Falha ao cifrar dado sensível da NFC-e: " + e.getMessage(), e);
        }
    }

    /**
     * Decifra o valor lido do disco. Valores sem o prefixo {@code enc:} são
     * texto puro legado e retornam como estão. Chave removida/alterada ou dado
     * corrompido NÃO derruba o carregamento: loga o erro e devolve vazio.
     */
    private String decifrar(String valor) {
        // Null becomes empty, and any value without the prefix, such as an older plain-text entry,
        // is returned as written; the next salvar then stores it encrypted.
        if (valor == null || !valor.startsWith(PREFIXO_CIFRADO)) {
            return valor == null ? "" : valor;
        }
        try {
            byte[] dados = Base64.getDecoder().decode(valor.substring(PREFIXO_CIFRADO.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV and the remainder is ciphertext plus tag; a wrong key
            // or altered bytes make doFinal fail the tag check, which lands in the catch below.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(chaveLocal(), "AES"),
                    new GCMParameterSpec(128, dados, 0, 12));
            return new String(cipher.doFinal(dados, 12, dados.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.error("Não foi possível decifrar dado sensível da NFC-e (chave local ausente/alterada?): {}",
                    e.getMessage());
            // Returning empty lets loading continue, but that setting then reads as blank; for the
            // CSC, this makes isConfigurada false unless the QR code version is 3.
            return "";
        }
    }

    /** Chave AES local, criada no primeiro uso e persistida em Config/.chave. */
    private synchronized byte[] chaveLocal() throws IOException {
        // Shares the manager's lock with salvar, so two threads cannot both find the file missing
        // and write different keys.
        File arquivo = new File(NfcePastas.config(), ARQUIVO_CHAVE);
        if (arquivo.exists()) {
            return Base64.getDecoder().decode(new String(
                    Files.readAllBytes(arquivo.toPath()), StandardCharsets.US_ASCII).trim());
        }
        NfcePastas.garantir(NfcePastas.config());
        // 32 random bytes select AES-256. If this file is deleted, a new key is made and every
        // value encrypted with the old one decrypts to empty.
        byte[] chave = new byte[32];
        new SecureRandom().nextBytes(chave);
        Files.write(arquivo.toPath(),
                Base64.getEncoder().encode(chave));
        return chave;
    }

    private static int parseInt(String v, int padrao) {
        // Null or non-numeric text returns the given default; " 15 " parses as 15 after trim,
        // while "15s" falls back.
        if (v == null) return padrao;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return padrao;
        }
    }

    private static String nvl(String v) {
        return v == null ? "" : v;
    }
}
