package br.com.swconsultoria.clisitef.enums;

/**
 * STAND-IN do CliSiTef (não é a biblioteca real): o que cada passo do
 * fluxo interativo pede à automação.
 */
public enum TipoRetorno {
    MSG,
    MSG_RODAPE,
    TITULO_MENU,
    APAGAR_TEXTO,
    APAGAR_TITULO,
    MENU_SIM_NAO,
    MENU_OPCOES,
    PEGAR_INFORMACAO,
    PEGAR_INFORMACAO_MONETARIA,
    SALVAR_INFORMACAO,
    EXIBIR_QRCODE,
    REMOVER_QRCODE,
    FIM
}
