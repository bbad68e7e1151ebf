/*
 * Lists the kinds of audit events, and each constant carries a fixed short label returned by
 * getDescricao. NfceAuditoria stores the constant name rather than the label. Labels can therefore
 * change without affecting stored rows, but renaming or removing a constant cannot.
 */
package br.com.garvotor.equipamentos.nfce.model;

/**
 * Ação registrada na auditoria, com uma descrição curta em português.
 */
public enum NfceTipoAuditoria {

    SOLICITACAO_RECEBIDA("Solicitação recebida"),
    SOLICITACAO_DUPLICADA("Solicitação repetida (mesmo ticket)"),
    SOLICITACAO_RECUSADA("Solicitação recusada (XML inválido)"),
    AUTORIZADA("Autorizada pela SEFAZ"),
    REJEITADA("Rejeitada pela SEFAZ"),
    ERRO("Erro na emissão"),
    CONTINGENCIA_EMITIDA("Emitida em contingência"),
    RETRANSMISSAO_CONTINGENCIA("Retransmissão de contingência"),
    MODO_CONTINGENCIA_ATIVADO("Modo contingência ativado"),
    MODO_CONTINGENCIA_DESATIVADO("Modo contingência desativado"),
    CANCELAMENTO("Cancelamento"),
    INUTILIZACAO("Inutilização"),
    IMPRESSAO("Impressão do DANFE"),
    CONSULTA_SEFAZ("Consulta na SEFAZ"),
    CONFIGURACAO_ALTERADA("Configuração alterada");

    private final String descricao;

    NfceTipoAuditoria(String descricao) {
        this.descricao = descricao;
    }

    public String getDescricao() {
        return descricao;
    }
}
