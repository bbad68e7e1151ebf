package br.com.garvotor.equipamentos.lib;

/**
 * Erro devolvido por uma função da ACBrLibBalanca (código de retorno negativo).
 */
public class ACBrLibException extends RuntimeException {

    private final int codigoErro;

    public ACBrLibException(int codigo, String mensagem) {
        super(mensagem);
        this.codigoErro = codigo;
    }

    public int getCodigoErro() {
        return codigoErro;
    }
}
