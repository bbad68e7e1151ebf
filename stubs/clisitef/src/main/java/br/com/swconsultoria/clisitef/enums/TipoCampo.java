package br.com.swconsultoria.clisitef.enums;

/**
 * STAND-IN do CliSiTef (não é a biblioteca real): o dado que um passo
 * SALVAR_INFORMACAO entrega no buffer.
 */
public enum TipoCampo {
    PRIMEIRA_VIA,
    SEGUNDA_VIA,
    NSU_SITEF,
    BANDEIRA,
    CODIGO_AUTORIZACAO_NFCE,
    CNPJ_CREDENCIADORA
}
