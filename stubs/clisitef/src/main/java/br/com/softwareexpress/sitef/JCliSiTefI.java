package br.com.softwareexpress.sitef;

/**
 * STAND-IN do CliSiTef (não é a biblioteca real): guarda a resposta da
 * automação ao passo corrente (navegação e buffer) e as transações pendentes
 * de confirmação do terminal configurado.
 */
public class JCliSiTefI {

    private final String enderecoSitef;
    private final String codigoLoja;
    private final String numeroTerminal;
    private final String parametrosAdicionais;
    private int continuaNavegacao;
    private String buffer;
    private int transacoesPendentes;

    public JCliSiTefI(String enderecoSitef, String codigoLoja, String numeroTerminal, String parametrosAdicionais) {
        this.enderecoSitef = enderecoSitef;
        this.codigoLoja = codigoLoja;
        this.numeroTerminal = numeroTerminal;
        this.parametrosAdicionais = parametrosAdicionais;
    }

    /** 0 continua; -1 encerra a navegação (cancelamento pelo operador). */
    public void setContinuaNavegacao(int continuaNavegacao) { this.continuaNavegacao = continuaNavegacao; }
    public int getContinuaNavegacao() { return continuaNavegacao; }

    /** Resposta ao menu ou à pergunta do passo corrente. */
    public void setBuffer(String buffer) { this.buffer = buffer; }
    public String getBuffer() { return buffer; }

    public int obtemQuantidadeTransacoesPendentes() { return transacoesPendentes; }
    public void setTransacoesPendentes(int transacoesPendentes) { this.transacoesPendentes = transacoesPendentes; }

    public String getEnderecoSitef() { return enderecoSitef; }
    public String getCodigoLoja() { return codigoLoja; }
    public String getNumeroTerminal() { return numeroTerminal; }
    public String getParametrosAdicionais() { return parametrosAdicionais; }
}
