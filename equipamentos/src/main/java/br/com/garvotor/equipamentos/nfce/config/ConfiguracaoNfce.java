/*
 * Holds the in-memory fiscal settings for the NFC-e engine: state, environment, certificate, CSC,
 * transmission, offline contingency, XSD validation and DANFCe printing, each field starting with
 * a default. Beyond plain getters and setters, it derives three values from those fields: whether
 * the minimum fiscal data is present, the receipt column count and the state's time zone.
 * ConfiguracaoNfceManager loads and saves instances, and copia lets a caller edit a detached copy
 * before handing it back for saving. Setters store whatever they receive without validation, so
 * range and format checks must happen elsewhere.
 */
package br.com.garvotor.equipamentos.nfce.config;

import java.io.File;
import java.time.ZoneId;

/**
 * Configuração única do motor NFC-e/NF-e 65. Persistida em
 * {@code <diretório de execução>/NFCe/Config/nfce.properties}.
 * <p>
 * O ambiente padrão é {@link #AMBIENTE_HOMOLOGACAO} e a validação por XSD
 * começa DESLIGADA.
 */
public class ConfiguracaoNfce {

    /** Ambiente de PRODUÇÃO da SEFAZ (NF-e/NFC-e). */
    public static final int AMBIENTE_PRODUCAO = 1;
    /** Ambiente de HOMOLOGAÇÃO da SEFAZ (NF-e/NFC-e). */
    public static final int AMBIENTE_HOMOLOGACAO = 2;
    /** Justificativa padrão da contingência offline. */
    public static final String JUSTIFICATIVA_CONTINGENCIA_PADRAO =
            "SEM COMUNICACAO COM A SEFAZ - EMISSAO EM CONTINGENCIA OFFLINE";

    // ---- DADOS FISCAIS ----
    private String uf = "MT";
    /**
     * Holds 1 or 2 per the constants above; starting in homologation means a fresh instance does
     * not target production until the value is changed.
     */
    private int ambiente = AMBIENTE_HOMOLOGACAO;
    private String cnpj = "";
    private String certificadoArquivo = "";
    /** Persistida CIFRADA (AES-GCM, chave local); em memória vem decifrada. */
    private String certificadoSenha = "";

    // ---- CSC ----
    private String idToken = "";
    /** Persistido CIFRADO (AES-GCM, chave local); em memória vem decifrado. */
    private String csc = "";
    /**
     * Version 3 is the only value isConfigurada treats as not needing idToken and csc; any other
     * number, including the default 2, requires both.
     */
    private int versaoQrCode = 2;

    // ---- PROVEDOR DE TRANSMISSÃO ----
    private String apiKey = "";
    private int timeoutSegundos = 15;

    // ---- CONTINGÊNCIA OFFLINE ----
    private boolean contingenciaAutomatica = true;
    /**
     * Starts as the default text, and loading falls back to the same text when the key is absent
     * from the file.
     */
    private String justificativaContingencia = JUSTIFICATIVA_CONTINGENCIA_PADRAO;
    private int intervaloRetransmissaoSegundos = 60;

    // ---- VALIDAÇÃO POR XSD --- desligada por padrão. ----
    private boolean validarSchema = false;
    /**
     * A relative path, so it lands under the working directory once resolved through
     * NfcePastas.resolver, while an absolute path stored here would be used as is.
     */
    private String pastaSchemas = NfcePastas.RAIZ + File.separator + "Schemas";

    // ---- IMPRESSÃO ----
    /** Imprime automaticamente o DANFCe. */
    private boolean imprimirAutomatico = true;
    /** Destino da impressão do DANFCe; padrão "cupom". */
    private String impressoraDestino = "cupom";
    /** Largura do papel do cupom DANFCe (58 → 32 colunas, demais → 48 colunas). */
    private int larguraPapel = 80;
    /** Vias impressas em contingência. */
    private int viasContingencia = 1;

    /**
     * Only the value 1 counts as production; 2 or any unexpected number is treated as not
     * production.
     */
    public boolean isProducao() {
        return ambiente == AMBIENTE_PRODUCAO;
    }

    /** Os pré-requisitos FISCAIS mínimos para emitir uma NFC-e/NF-e 65. */
    public boolean isConfigurada() {
        // Requires a non-blank state and certificate file, and the CSC pair unless versaoQrCode is
        // 3. Example: uf "MT", a certificate set, version 2 and an empty csc give false, while the
        // same data with version 3 gives true. CNPJ, password and apiKey are not checked here.
        return !vazio(uf) && !vazio(certificadoArquivo)
                && (versaoQrCode == 3 || (!vazio(idToken) && !vazio(csc)));
    }

    /** Cópia independente desta configuração. */
    public ConfiguracaoNfce copia() {
        // Builds the copy through the setters, so any new field must be added here too or the copy
        // silently keeps its default. Strings are immutable, so sharing them is enough for
        // independence.
        ConfiguracaoNfce c = new ConfiguracaoNfce();
        c.setUf(getUf());
        c.setAmbiente(getAmbiente());
        c.setCnpj(getCnpj());
        c.setCertificadoArquivo(getCertificadoArquivo());
        c.setCertificadoSenha(getCertificadoSenha());
        c.setIdToken(getIdToken());
        c.setCsc(getCsc());
        c.setVersaoQrCode(getVersaoQrCode());
        c.setApiKey(getApiKey());
        c.setTimeoutSegundos(getTimeoutSegundos());
        c.setContingenciaAutomatica(isContingenciaAutomatica());
        c.setJustificativaContingencia(getJustificativaContingencia());
        c.setIntervaloRetransmissaoSegundos(getIntervaloRetransmissaoSegundos());
        c.setValidarSchema(isValidarSchema());
        c.setPastaSchemas(getPastaSchemas());
        c.setImprimirAutomatico(isImprimirAutomatico());
        c.setImpressoraDestino(getImpressoraDestino());
        c.setLarguraPapel(getLarguraPapel());
        c.setViasContingencia(getViasContingencia());
        return c;
    }

    /** Colunas do cupom DANFCe conforme a largura do papel (58 → 32, demais → 48). */
    public int getColunas() {
        // Only exactly 58 yields 32 columns; 80, 76 or any other width, even 0, yields 48.
        return larguraPapel == 58 ? 32 : 48;
    }

    /**
     * Fuso horário da UF; as UFs não listadas usam o fuso de São Paulo.
     */
    public ZoneId getZoneId() {
        // Null becomes an empty key and lower-case input is upper-cased, so "mt" maps to Cuiaba,
        // while null, empty or any unlisted code such as "SP" or "XX" falls through to Sao Paulo.
        switch (uf == null ? "" : uf.toUpperCase()) {
            case "MT":
            case "MS":
                return ZoneId.of("America/Cuiaba");
            case "AM":
            case "RR":
                return ZoneId.of("America/Manaus");
            case "AC":
                return ZoneId.of("America/Rio_Branco");
            case "RO":
                return ZoneId.of("America/Porto_Velho");
            default:
                return ZoneId.of("America/Sao_Paulo");
        }
    }

    /**
     * Strings made only of spaces count as empty, as does null, so isConfigurada rejects blank
     * values.
     */
    private static boolean vazio(String s) {
        return s == null || s.trim().isEmpty();
    }

    // ---- getters / setters ----

    public String getUf() { return uf; }
    public void setUf(String uf) { this.uf = uf; }

    public int getAmbiente() { return ambiente; }
    /**
     * No range check: values other than 1 and 2 are stored and persisted as given.
     */
    public void setAmbiente(int ambiente) { this.ambiente = ambiente; }

    public String getCnpj() { return cnpj; }
    public void setCnpj(String cnpj) { this.cnpj = cnpj; }

    public String getCertificadoArquivo() { return certificadoArquivo; }
    public void setCertificadoArquivo(String certificadoArquivo) { this.certificadoArquivo = certificadoArquivo; }

    public String getCertificadoSenha() { return certificadoSenha; }
    public void setCertificadoSenha(String certificadoSenha) { this.certificadoSenha = certificadoSenha; }

    public String getIdToken() { return idToken; }
    public void setIdToken(String idToken) { this.idToken = idToken; }

    public String getCsc() { return csc; }
    public void setCsc(String csc) { this.csc = csc; }

    public int getVersaoQrCode() { return versaoQrCode; }
    public void setVersaoQrCode(int versaoQrCode) { this.versaoQrCode = versaoQrCode; }

    public String getApiKey() { return apiKey; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey; }

    public int getTimeoutSegundos() { return timeoutSegundos; }
    public void setTimeoutSegundos(int timeoutSegundos) { this.timeoutSegundos = timeoutSegundos; }

    public boolean isContingenciaAutomatica() { return contingenciaAutomatica; }
    public void setContingenciaAutomatica(boolean contingenciaAutomatica) { this.contingenciaAutomatica = contingenciaAutomatica; }

    public String getJustificativaContingencia() { return justificativaContingencia; }
    public void setJustificativaContingencia(String justificativaContingencia) { this.justificativaContingencia = justificativaContingencia; }

    public int getIntervaloRetransmissaoSegundos() { return intervaloRetransmissaoSegundos; }
    public void setIntervaloRetransmissaoSegundos(int intervaloRetransmissaoSegundos) { this.intervaloRetransmissaoSegundos = intervaloRetransmissaoSegundos; }

    public boolean isValidarSchema() { return validarSchema; }
    public void setValidarSchema(boolean validarSchema) { this.validarSchema = validarSchema; }

    public String getPastaSchemas() { return pastaSchemas; }
    public void setPastaSchemas(String pastaSchemas) { this.pastaSchemas = pastaSchemas; }

    public boolean isImprimirAutomatico() { return imprimirAutomatico; }
    public void setImprimirAutomatico(boolean imprimirAutomatico) { this.imprimirAutomatico = imprimirAutomatico; }

    public String getImpressoraDestino() { return impressoraDestino; }
    public void setImpressoraDestino(String impressoraDestino) { this.impressoraDestino = impressoraDestino; }

    public int getLarguraPapel() { return larguraPapel; }
    public void setLarguraPapel(int larguraPapel) { this.larguraPapel = larguraPapel; }

    public int getViasContingencia() { return viasContingencia; }
    public void setViasContingencia(int viasContingencia) { this.viasContingencia = viasContingencia; }
}
