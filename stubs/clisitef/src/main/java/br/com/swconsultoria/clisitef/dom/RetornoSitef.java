package br.com.swconsultoria.clisitef.dom;

import br.com.swconsultoria.clisitef.enums.TipoCampo;
import br.com.swconsultoria.clisitef.enums.TipoRetorno;

/**
 * STAND-IN do CliSiTef (não é a biblioteca real): um passo do fluxo
 * interativo, com o texto do buffer e, conforme o tipo, as opções de menu
 * ou o campo salvo.
 */
public class RetornoSitef {

    private final boolean continua;
    private final TipoRetorno tipoRetorno;
    private final String buffer;
    private final String[] opcoes;
    private final TipoCampo tipoCampo;

    public RetornoSitef(boolean continua, TipoRetorno tipoRetorno, String buffer, String[] opcoes, TipoCampo tipoCampo) {
        this.continua = continua;
        this.tipoRetorno = tipoRetorno;
        this.buffer = buffer;
        this.opcoes = opcoes;
        this.tipoCampo = tipoCampo;
    }

    public boolean isContinua() { return continua; }
    public TipoRetorno getTipoRetorno() { return tipoRetorno; }
    public String getBuffer() { return buffer; }
    public String[] getOpcoes() { return opcoes; }
    public TipoCampo getTipoCampo() { return tipoCampo; }
}
