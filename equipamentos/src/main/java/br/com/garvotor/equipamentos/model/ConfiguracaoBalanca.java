/*
 * Mutable settings holder for the scale's serial link, the printers, the MGV file location and
 * print-job polling. Every field starts from a default set in its initializer. The copy
 * constructor gives independent copies. getEndpointImpressao combines the platform choice and the
 * company code into the URL the print polling uses. Only the DrMEI key and the platform setters
 * normalize their input; every other setter stores exactly what it receives.
 */
package br.com.garvotor.equipamentos.model;

/**
 * Modelo de configuração da balança, das impressoras e do polling de impressão.
 */
public class ConfiguracaoBalanca {

    /** Porta REST padrão. */
    public static final int PORTA_REST_PADRAO = 1234;

    // --- Campos do equipamento ---
    /** Porta serial da balança, ex.: "COM1". */
    private String porta = "COM1";
    /** Índice do modelo de balança. */
    private int modelo = 1;
    /**
     * Defaults to 200 and has no range check here; the unit depends on whoever reads it.
     */
    private int intervalo = 200;
    /** Baud rate como texto, ex.: "9600". */
    private String baud = "9600";
    /** Bits de dados como texto, ex.: "8". */
    private String data = "8";
    /**
     * Parity and stop bits are stored as raw int codes starting at 0; their meaning is set by the
     * code that applies them to the port.
     */
    private int parity = 0;
    private int stop = 0;

    // --- Configuração avançada da serial ---
    private int maxBandwidth = 0;
    /**
     * Advanced serial options all default to zero or false, so a fresh instance uses no bandwidth
     * cap, no send batching, no handshake and no flow control in this model.
     */
    private int sendBytesCount = 0;
    private int sendBytesInterval = 0;
    private int handshake = 0;
    private boolean softFlow = false;
    private boolean hardFlow = false;

    // --- Controle interno ---
    private String caminhoConfig = "";
    /**
     * Starts at PORTA_REST_PADRAO (1234); setPortaRest accepts any int, including 0 or
     * out-of-range ports.
     */
    private int portaRest = PORTA_REST_PADRAO;

    // --- Impressoras ---
    private String impressoraNome = "";

    /** Impressora dedicada à produção. */
    private String impressoraProducaoNome = "";

    /** Impressora padrão para etiquetas da balança. */
    public static final String IMPRESSORA_ETIQUETA_PADRAO = "ETIQUETA";
    /** Diretório padrão do arquivo MGV. */
    public static final String BALANCA_MGV_DIRETORIO_PADRAO = "C:\\MGV";
    /** Nome padrão do arquivo MGV. */
    public static final String BALANCA_MGV_ARQUIVO_PADRAO = "ITENSMGV.TXT";
    /**
     * This is the only printer name with a non-empty default, "ETIQUETA"; the others start as "".
     */
    private String impressoraEtiquetaNome = IMPRESSORA_ETIQUETA_PADRAO;
    /** Diretório do arquivo MGV. */
    private String balancaMgvDiretorio = BALANCA_MGV_DIRETORIO_PADRAO;
    /** Nome do arquivo MGV. */
    private String balancaMgvArquivoNome = BALANCA_MGV_ARQUIVO_PADRAO;

    /** Impressora do cupom. */
    private String impressoraCupomNome = "";
    /** Porta da impressora do cupom. */
    private String impressoraCupomPorta = "";

    /** Impressora do bar. */
    private String impressoraBarNome = "";
    /** Porta da impressora do bar. */
    private String impressoraBarPorta = "";

    /** Impressora do delivery. */
    private String impressoraDeliveryNome = "";
    /**
     * Printer ports default to "" just like the names, so an unset port cannot be told apart from
     * one deliberately cleared.
     */
    private String impressoraDeliveryPorta = "";

    /** Impressora da cozinha. */
    private String impressoraCozinhaNome = "";
    /**
     * The same empty default as the other printer ports.
     */
    private String impressoraCozinhaPorta = "";

    // --- Impressão via endpoint ---
    /** Código da empresa, anexado ao endpoint de impressão. */
    private String codigoEmpresa = "";
    /** Chave de impressão da plataforma DrMEI. */
    private String chaveImpressaoDrmei = "";
    /** Plataforma de impressão: GarvoTor ou DrMEI. */
    private String plataformaImpressao = "GarvoTor";
    /**
     * The base ends in "codigo=", so getEndpointImpressao() appends the company code directly
     * after it. The system property garvotor.endpoint.impressao, when set, replaces it.
     */
    public static final String ENDPOINT_IMPRESSAO_BASE = System.getProperty("garvotor.endpoint.impressao",
            "https://www.pdv-impressao.example/impressao-termica?codigo=");
    /** Endpoint base da plataforma DrMEI (a propriedade de sistema, quando dada, vem antes). */
    public static final String ENDPOINT_IMPRESSAO_DRMEI_BASE = System.getProperty("garvotor.endpoint.impressao.drmei",
            "https://projeto-impressao.example/functions/v1/impressao-termica?modo=pdv&codigo=");
    /** Intervalo do polling de pendentes (segundos). */
    private int pollIntervalo = POLL_INTERVALO_PADRAO;

    /** Intervalo padrão do polling (segundos). */
    public static final int POLL_INTERVALO_PADRAO = 30;

    /**
     * Polling is off by default and must be switched on explicitly with setPollHabilitado.
     */
    private boolean pollHabilitado = false;
    /** Habilita a janela de horário do polling. */
    private boolean pollHorarioHabilitado = false;
    /**
     * The window bounds are kept as "HH:mm" text and are neither parsed nor validated here, so a
     * malformed time is only caught by the code that reads it.
     */
    private String pollHorarioInicio = "08:00";
    private String pollHorarioFim = "18:00";
    /** Dias de folga do polling. */
    private String pollDiasFolga = "";

    /**
     * Builds an instance that relies entirely on the field initializers, for example porta "COM1",
     * baud "9600", poll interval 30 and platform "GarvoTor".
     */
    public ConfiguracaoBalanca() {}

    /**
     * Copies every field one by one; strings are immutable, so sharing them keeps the copy
     * independent. A new field must get a line here too, or copies will silently carry its
     * default. A null origem throws NullPointerException on the first assignment.
     */
    public ConfiguracaoBalanca(ConfiguracaoBalanca origem) {
        this.porta = origem.porta;
        this.modelo = origem.modelo;
        this.intervalo = origem.intervalo;
        this.baud = origem.baud;
        this.data = origem.data;
        this.parity = origem.parity;
        this.stop = origem.stop;
        this.maxBandwidth = origem.maxBandwidth;
        this.sendBytesCount = origem.sendBytesCount;
        this.sendBytesInterval = origem.sendBytesInterval;
        this.handshake = origem.handshake;
        this.softFlow = origem.softFlow;
        this.hardFlow = origem.hardFlow;
        this.caminhoConfig = origem.caminhoConfig;
        this.portaRest = origem.portaRest;
        this.impressoraNome = origem.impressoraNome;
        this.impressoraProducaoNome = origem.impressoraProducaoNome;
        this.impressoraEtiquetaNome = origem.impressoraEtiquetaNome;
        this.balancaMgvDiretorio = origem.balancaMgvDiretorio;
        this.balancaMgvArquivoNome = origem.balancaMgvArquivoNome;
        this.impressoraCupomNome = origem.impressoraCupomNome;
        this.impressoraCupomPorta = origem.impressoraCupomPorta;
        this.impressoraBarNome = origem.impressoraBarNome;
        this.impressoraBarPorta = origem.impressoraBarPorta;
        this.impressoraDeliveryNome = origem.impressoraDeliveryNome;
        this.impressoraDeliveryPorta = origem.impressoraDeliveryPorta;
        this.impressoraCozinhaNome = origem.impressoraCozinhaNome;
        this.impressoraCozinhaPorta = origem.impressoraCozinhaPorta;
        this.codigoEmpresa = origem.codigoEmpresa;
        this.chaveImpressaoDrmei = origem.chaveImpressaoDrmei;
        this.plataformaImpressao = origem.plataformaImpressao;
        this.pollIntervalo = origem.pollIntervalo;
        this.pollHabilitado = origem.pollHabilitado;
        this.pollHorarioHabilitado = origem.pollHorarioHabilitado;
        this.pollHorarioInicio = origem.pollHorarioInicio;
        this.pollHorarioFim = origem.pollHorarioFim;
        this.pollDiasFolga = origem.pollDiasFolga;
    }

    /**
     * The serial setters store the value as given, with no null or range check.
     */
    public String getPorta() { return porta; }
    public void setPorta(String porta) { this.porta = porta; }

    public int getModelo() { return modelo; }
    public void setModelo(int modelo) { this.modelo = modelo; }

    public int getIntervalo() { return intervalo; }
    public void setIntervalo(int intervalo) { this.intervalo = intervalo; }

    public String getBaud() { return baud; }
    public void setBaud(String baud) { this.baud = baud; }

    public String getData() { return data; }
    public void setData(String data) { this.data = data; }

    public int getParity() { return parity; }
    public void setParity(int parity) { this.parity = parity; }

    public int getStop() { return stop; }
    public void setStop(int stop) { this.stop = stop; }

    public int getMaxBandwidth() { return maxBandwidth; }
    public void setMaxBandwidth(int maxBandwidth) { this.maxBandwidth = maxBandwidth; }

    public int getSendBytesCount() { return sendBytesCount; }
    public void setSendBytesCount(int sendBytesCount) { this.sendBytesCount = sendBytesCount; }

    public int getSendBytesInterval() { return sendBytesInterval; }
    public void setSendBytesInterval(int sendBytesInterval) { this.sendBytesInterval = sendBytesInterval; }

    public int getHandshake() { return handshake; }
    public void setHandshake(int handshake) { this.handshake = handshake; }

    public boolean isSoftFlow() { return softFlow; }
    public void setSoftFlow(boolean softFlow) { this.softFlow = softFlow; }

    public boolean isHardFlow() { return hardFlow; }
    public void setHardFlow(boolean hardFlow) { this.hardFlow = hardFlow; }

    /**
     * Starts as an empty string rather than null, so a path that was never set shows up as "".
     */
    public String getCaminhoConfig() { return caminhoConfig; }
    public void setCaminhoConfig(String caminhoConfig) { this.caminhoConfig = caminhoConfig; }

    public int getPortaRest() { return portaRest; }
    public void setPortaRest(int portaRest) { this.portaRest = portaRest; }

    public String getImpressoraNome() { return impressoraNome; }
    public void setImpressoraNome(String impressoraNome) { this.impressoraNome = impressoraNome; }

    public String getImpressoraProducaoNome() { return impressoraProducaoNome; }
    public void setImpressoraProducaoNome(String impressoraProducaoNome) { this.impressoraProducaoNome = impressoraProducaoNome; }

    public String getImpressoraEtiquetaNome() { return impressoraEtiquetaNome; }
    public void setImpressoraEtiquetaNome(String impressoraEtiquetaNome) { this.impressoraEtiquetaNome = impressoraEtiquetaNome; }

    public String getBalancaMgvDiretorio() { return balancaMgvDiretorio; }
    public void setBalancaMgvDiretorio(String balancaMgvDiretorio) { this.balancaMgvDiretorio = balancaMgvDiretorio; }

    public String getBalancaMgvArquivoNome() { return balancaMgvArquivoNome; }
    public void setBalancaMgvArquivoNome(String balancaMgvArquivoNome) { this.balancaMgvArquivoNome = balancaMgvArquivoNome; }

    public String getImpressoraCupomNome() { return impressoraCupomNome; }
    public void setImpressoraCupomNome(String impressoraCupomNome) { this.impressoraCupomNome = impressoraCupomNome; }

    public String getImpressoraCupomPorta() { return impressoraCupomPorta; }
    public void setImpressoraCupomPorta(String impressoraCupomPorta) { this.impressoraCupomPorta = impressoraCupomPorta; }

    public String getImpressoraBarNome() { return impressoraBarNome; }
    public void setImpressoraBarNome(String impressoraBarNome) { this.impressoraBarNome = impressoraBarNome; }

    public String getImpressoraBarPorta() { return impressoraBarPorta; }
    public void setImpressoraBarPorta(String impressoraBarPorta) { this.impressoraBarPorta = impressoraBarPorta; }

    public String getImpressoraDeliveryNome() { return impressoraDeliveryNome; }
    public void setImpressoraDeliveryNome(String impressoraDeliveryNome) { this.impressoraDeliveryNome = impressoraDeliveryNome; }

    public String getImpressoraDeliveryPorta() { return impressoraDeliveryPorta; }
    public void setImpressoraDeliveryPorta(String impressoraDeliveryPorta) { this.impressoraDeliveryPorta = impressoraDeliveryPorta; }

    public String getImpressoraCozinhaNome() { return impressoraCozinhaNome; }
    public void setImpressoraCozinhaNome(String impressoraCozinhaNome) { this.impressoraCozinhaNome = impressoraCozinhaNome; }

    public String getImpressoraCozinhaPorta() { return impressoraCozinhaPorta; }
    public void setImpressoraCozinhaPorta(String impressoraCozinhaPorta) { this.impressoraCozinhaPorta = impressoraCozinhaPorta; }

    /**
     * The code is stored untrimmed; getEndpointImpressao trims it only when building the URL.
     */
    public String getCodigoEmpresa() { return codigoEmpresa; }
    public void setCodigoEmpresa(String codigoEmpresa) { this.codigoEmpresa = codigoEmpresa; }

    /**
     * Chave de impressão da plataforma DrMEI.
     */
    public String getChaveImpressaoDrmei() { return chaveImpressaoDrmei; }

    /**
     * A null key becomes "" and surrounding spaces are removed, so the stored key is never null.
     */
    public void setChaveImpressaoDrmei(String chaveImpressaoDrmei) {
        this.chaveImpressaoDrmei = chaveImpressaoDrmei == null ? "" : chaveImpressaoDrmei.trim();
    }

    /** GarvoTor (padrão) ou DrMEI. */
    public String getPlataformaImpressao() {
        // Applies the same rule as the setter, so callers only ever see "DrMEI" or "GarvoTor".
        return "DrMEI".equals(plataformaImpressao) ? "DrMEI" : "GarvoTor";
    }

    /**
     * Any value other than exactly "DrMEI", including null or "drmei", is stored as "GarvoTor",
     * so the field only holds one of the two.
     */
    public void setPlataformaImpressao(String plataformaImpressao) {
        this.plataformaImpressao = "DrMEI".equals(plataformaImpressao) ? "DrMEI" : "GarvoTor";
    }

    /**
     * Accepts any int, including 0 or negative values; the class does not check the interval.
     */
    public int getPollIntervalo() { return pollIntervalo; }
    public void setPollIntervalo(int pollIntervalo) { this.pollIntervalo = pollIntervalo; }

    public boolean isPollHabilitado() { return pollHabilitado; }
    public void setPollHabilitado(boolean pollHabilitado) { this.pollHabilitado = pollHabilitado; }

    public boolean isPollHorarioHabilitado() { return pollHorarioHabilitado; }
    public void setPollHorarioHabilitado(boolean pollHorarioHabilitado) { this.pollHorarioHabilitado = pollHorarioHabilitado; }

    public String getPollHorarioInicio() { return pollHorarioInicio; }
    public void setPollHorarioInicio(String pollHorarioInicio) { this.pollHorarioInicio = pollHorarioInicio; }

    public String getPollHorarioFim() { return pollHorarioFim; }
    public void setPollHorarioFim(String pollHorarioFim) { this.pollHorarioFim = pollHorarioFim; }

    public String getPollDiasFolga() { return pollDiasFolga; }
    public void setPollDiasFolga(String pollDiasFolga) { this.pollDiasFolga = pollDiasFolga; }

    /**
     * Returns "" when the company code is null or blank; otherwise it appends the trimmed code to
     * the base for the current platform. For example, code " 42 " on GarvoTor gives
     * ENDPOINT_IMPRESSAO_BASE + "42". Both bases are read from system properties once, when the
     * class initializes, so setting those properties later has no effect here.
     */
    public String getEndpointImpressao() {
        if (codigoEmpresa != null && !codigoEmpresa.trim().isEmpty()) {
            String base = "DrMEI".equals(getPlataformaImpressao())
                    ? ENDPOINT_IMPRESSAO_DRMEI_BASE
                    : ENDPOINT_IMPRESSAO_BASE;
            return base + codigoEmpresa.trim();
        }
        return "";
    }

    @Override
    public String toString() {
        // Prints only porta, modelo, intervalo, baud and parity; the printer, polling, endpoint
        // and DrMEI key fields are left out of the text.
        return "ConfiguracaoBalanca{porta='" + porta + "', modelo=" + modelo +
               ", intervalo=" + intervalo + ", baud='" + baud + "', parity=" + parity + "}";
    }
}
