package br.com.swconsultoria.clisitef.enums;

/**
 * STAND-IN do CliSiTef (não é a biblioteca real): funções de transação
 * que o programa pede ao SiTef, com o código de função de cada uma.
 */
public enum Funcoes {
    PAGAMENTO_GENERICO(0),
    CREDITO(3),
    DEBITO(2),
    VENDA_CARTEIRA_DIGITAL(122),
    CANCELAMENTO(110);

    private final int codigo;

    Funcoes(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }
}
