package br.com.swconsultoria.clisitef.tef;

import br.com.softwareexpress.sitef.JCliSiTefI;

/**
 * STAND-IN do CliSiTef (não é a biblioteca real): configura o terminal
 * (loja, endereço do SiTef, terminal) e guarda a instância em uso.
 */
public final class ConfiguracoesTef {

    private static JCliSiTefI instancia;

    private ConfiguracoesTef() {
    }

    public static synchronized void configuraTef(String codigoLoja, String enderecoSitef,
                                                 String numeroTerminal, String parametrosAdicionais) throws Exception {
        if (enderecoSitef == null || enderecoSitef.trim().isEmpty()) {
            throw new Exception("ConfiguraIntSiTefInterativo retornou 1: endereço do SiTef não informado.");
        }
        instancia = new JCliSiTefI(enderecoSitef.trim(), codigoLoja, numeroTerminal, parametrosAdicionais);
    }

    public static synchronized JCliSiTefI getInstancia() {
        return instancia;
    }
}
