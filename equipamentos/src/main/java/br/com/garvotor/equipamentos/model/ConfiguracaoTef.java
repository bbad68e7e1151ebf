/*
 * Mutable TEF settings holder in which each field starts from the matching public default
 * constant. The copy constructor creates an independent copy of all eight fields. Setters store
 * any value they receive, null included, with no format or length check.
 */
package br.com.garvotor.equipamentos.model;

/**
 * The constants are the initial field values and can also be used to reset a single field to its
 * default.
 */
public class ConfiguracaoTef {

    public static final String ENDERECO_SITEF_PADRAO = "127.0.0.1";
    public static final String CODIGO_LOJA_PADRAO = "00000000";
    public static final String NUMERO_TERMINAL_PADRAO = "SE000001";
    public static final String CNPJ_LOJA_PADRAO = "00000000000000";
    public static final String CNPJ_SOFTHOUSE_PADRAO = "00000000000000";
    public static final String PORTA_PINPAD_PADRAO = "AUTO";
    public static final String MENSAGEM_PINPAD_PADRAO = "GARVOTOR";

    private String enderecoSitef = ENDERECO_SITEF_PADRAO;
    private String codigoLoja = CODIGO_LOJA_PADRAO;
    private String numeroTerminal = NUMERO_TERMINAL_PADRAO;
    private String cnpjLoja = CNPJ_LOJA_PADRAO;
    private String cnpjSofthouse = CNPJ_SOFTHOUSE_PADRAO;
    private String portaPinPad = PORTA_PINPAD_PADRAO;
    private String mensagemPinpad = MENSAGEM_PINPAD_PADRAO;
    /**
     * The only boolean setting; it is false by default.
     */
    private boolean exibirQrCodeNaTela = false;

    public ConfiguracaoTef() {}

    /**
     * Copies all eight fields; a field added later must also be copied here. A null origem throws
     * NullPointerException.
     */
    public ConfiguracaoTef(ConfiguracaoTef origem) {
        this.enderecoSitef = origem.enderecoSitef;
        this.codigoLoja = origem.codigoLoja;
        this.numeroTerminal = origem.numeroTerminal;
        this.cnpjLoja = origem.cnpjLoja;
        this.cnpjSofthouse = origem.cnpjSofthouse;
        this.portaPinPad = origem.portaPinPad;
        this.mensagemPinpad = origem.mensagemPinpad;
        this.exibirQrCodeNaTela = origem.exibirQrCodeNaTela;
    }

    public String getEnderecoSitef() { return enderecoSitef; }
    public void setEnderecoSitef(String enderecoSitef) { this.enderecoSitef = enderecoSitef; }

    public String getCodigoLoja() { return codigoLoja; }
    public void setCodigoLoja(String codigoLoja) { this.codigoLoja = codigoLoja; }

    public String getNumeroTerminal() { return numeroTerminal; }
    public void setNumeroTerminal(String numeroTerminal) { this.numeroTerminal = numeroTerminal; }

    public String getCnpjLoja() { return cnpjLoja; }
    public void setCnpjLoja(String cnpjLoja) { this.cnpjLoja = cnpjLoja; }

    public String getCnpjSofthouse() { return cnpjSofthouse; }
    public void setCnpjSofthouse(String cnpjSofthouse) { this.cnpjSofthouse = cnpjSofthouse; }

    public String getPortaPinPad() { return portaPinPad; }
    public void setPortaPinPad(String portaPinPad) { this.portaPinPad = portaPinPad; }

    public String getMensagemPinpad() { return mensagemPinpad; }
    public void setMensagemPinpad(String mensagemPinpad) { this.mensagemPinpad = mensagemPinpad; }

    public boolean isExibirQrCodeNaTela() { return exibirQrCodeNaTela; }
    public void setExibirQrCodeNaTela(boolean exibirQrCodeNaTela) { this.exibirQrCodeNaTela = exibirQrCodeNaTela; }
}
