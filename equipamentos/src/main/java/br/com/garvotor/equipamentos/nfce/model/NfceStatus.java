package br.com.garvotor.equipamentos.nfce.model;

/**
 * Ciclo de vida de uma NFC-e dentro do agente.
 *
 * NA_FILA, PROCESSANDO e CONTINGENCIA ainda têm processamento pendente;
 * os demais são finais.
 */
public enum NfceStatus {

    /** Recebida, aguardando o processamento. */
    NA_FILA,

    /** Em processamento agora. */
    PROCESSANDO,

    /** Autorizada pela SEFAZ. */
    AUTORIZADA,

    /** Emitida em contingência. */
    CONTINGENCIA,

    /** Rejeitada pela SEFAZ. */
    REJEITADA,

    /** Falha na emissão. */
    ERRO,

    /** Nota cancelada. */
    CANCELADA;

    /** Status sem processamento pendente. */
    public boolean isFinal() {
        // CONTINGENCIA is left out on purpose, alongside NA_FILA and PROCESSANDO. A new constant
        // counts as pending unless it is added here.
        return this == AUTORIZADA || this == REJEITADA
                || this == ERRO || this == CANCELADA;
    }
}
