/*
 * Unlike the real CliSiTef, whose steps come through the native library from a SiTef server and
 * the PIN pad, this stub builds every step itself in static fields. inicializaTefInterativo resets
 * them and queues steps in PASSOS. continuaTefInterativo hands the buffer answer to the pending
 * question and returns the next step after a fixed sleep. finalizaTefInterativo records or removes
 * the NSU. Sales are always approved unless the operator ends navigation; only a cancellation can
 * be refused, on a bad option, no confirmation, or an NSU and value not confirmed earlier.
 */
package br.com.swconsultoria.clisitef.tef;

import br.com.softwareexpress.sitef.JCliSiTefI;
import br.com.swconsultoria.clisitef.dom.RetornoSitef;
import br.com.swconsultoria.clisitef.enums.Funcoes;
import br.com.swconsultoria.clisitef.enums.TipoCampo;
import br.com.swconsultoria.clisitef.enums.TipoRetorno;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN do CliSiTef, do servidor SiTef e do PIN pad (não é a biblioteca
 * real). Joga o fluxo interativo a partir do que recebe: função, valor em
 * centavos, cupom, data/hora e os dados da automação. Cada passo espera
 * {@code clisitef.passo.ms} milissegundos (padrão 800), o tempo do cliente no
 * PIN pad. Uma transação aprovada fica pendente até
 * {@link #finalizaTefInterativo}; {@code setContinuaNavegacao(-1)} encerra o
 * fluxo sem nada pendente. Os NSUs confirmados ficam em memória para o
 * cancelamento administrativo.
 */
public final class TransacaoTef {

    /** CNPJ da credenciadora deste stand-in. */
    private static final String CNPJ_CREDENCIADORA = "11222333000181";

    private static final Map<String, Long> NSUS_CONFIRMADOS = new ConcurrentHashMap<>();
    private static final Deque<RetornoSitef> PASSOS = new ArrayDeque<>();
    private static int proximoNsu = (int) (System.currentTimeMillis() / 1000 % 800000) + 100000;

    private static Funcoes funcao;
    private static long centavos;
    private static String cupom;
    private static String data;
    private static String hora;
    private static String dadosAutomacao;
    /** Passo que espera resposta da automação (menu ou pergunta), ou null. */
    private static RetornoSitef pergunta;
    private static String formaPagamento;
    private static String nsuCancelar;
    private static String nsuEmAndamento;

    private TransacaoTef() {
    }

    public static synchronized RetornoSitef inicializaTefInterativo(Funcoes funcaoTef, String valor, String cupomFiscal,
                                                                   String dataFiscal, String horaFiscal, String operador,
                                                                   String dados, String restricoes) throws Exception {
        JCliSiTefI sitef = sitef();
        funcao = funcaoTef;
        centavos = valor == null || valor.isEmpty() ? 0 : Long.parseLong(valor);
        cupom = cupomFiscal;
        data = dataFiscal;
        hora = horaFiscal;
        dadosAutomacao = dados == null ? "" : dados;
        pergunta = null;
        formaPagamento = null;
        nsuCancelar = null;
        nsuEmAndamento = null;
        PASSOS.clear();
        sitef.setTransacoesPendentes(0);
        sitef.setContinuaNavegacao(0);
        sitef.setBuffer(null);

        msg("Conectando ao SiTef " + sitef.getEnderecoSitef() + "...");
        switch (funcao) {
            case CANCELAMENTO:
                pergunta(TipoRetorno.MENU_OPCOES, "Selecione a transacao a cancelar",
                        "1:Cancelamento de cartao de credito", "2:Cancelamento de cartao de debito",
                        "3:Cancelamento de carteira digital");
                break;
            case CREDITO:
                pergunta(TipoRetorno.MENU_OPCOES, "Forma de pagamento",
                        "1:Parcelado pelo estabelecimento", "2:A vista");
                break;
            case VENDA_CARTEIRA_DIGITAL:
                if (dadosAutomacao.contains("{DevolveStringQRCode=1}")) {
                    PASSOS.add(new RetornoSitef(true, TipoRetorno.EXIBIR_QRCODE, payloadPix(), null, null));
                    msg("Aguardando pagamento PIX...");
                    PASSOS.add(new RetornoSitef(true, TipoRetorno.REMOVER_QRCODE, "", null, null));
                } else {
                    msg("Leia o QR Code exibido no PIN pad");
                }
                aprovar();
                break;
            default:
                cartao();
                break;
        }
        return passo(sitef);
    }

    public static synchronized RetornoSitef continuaTefInterativo() throws Exception {
        JCliSiTefI sitef = sitef();
        if (sitef.getContinuaNavegacao() == -1) {
            PASSOS.clear();
            pergunta = null;
            sitef.setTransacoesPendentes(0);
            sitef.setContinuaNavegacao(0);
            return fim("Operacao cancelada pelo operador");
        }
        if (pergunta != null) {
            RetornoSitef feita = pergunta;
            pergunta = null;
            responder(feita, sitef.getBuffer());
        }
        sitef.setBuffer(null);
        return passo(sitef);
    }

    public static synchronized void finalizaTefInterativo(boolean confirma, String cupomFiscal, String dataFiscal,
                                                          String horaFiscal, String parametros) throws Exception {
        JCliSiTefI sitef = sitef();
        if (confirma && sitef.obtemQuantidadeTransacoesPendentes() > 0 && nsuEmAndamento != null) {
            if (funcao == Funcoes.CANCELAMENTO) {
                NSUS_CONFIRMADOS.remove(nsuCancelar);
            } else {
                NSUS_CONFIRMADOS.put(nsuEmAndamento, centavos);
            }
        }
        sitef.setTransacoesPendentes(0);
    }

    // ------------------------------------------------------------ fluxo

    private static void responder(RetornoSitef feita, String resposta) {
        String r = resposta == null ? "" : resposta.trim();
        if (funcao == Funcoes.CREDITO) {
            formaPagamento = "2".equals(r) ? "A VISTA"
                    : "1".equals(r) ? "PARCELADO PELO ESTABELECIMENTO" : "ESCOLHIDA NO PIN PAD";
            cartao();
            return;
        }
        // Cancelamento: menu -> NSU -> valor -> confirmação.
        switch (feita.getTipoRetorno()) {
            case MENU_OPCOES:
                if (!r.matches("[123]")) {
                    fimSemPendencia("Opcao invalida");
                } else {
                    pergunta(TipoRetorno.PEGAR_INFORMACAO, "Forneca o NSU da transacao original");
                }
                break;
            case PEGAR_INFORMACAO:
                nsuCancelar = r;
                pergunta(TipoRetorno.PEGAR_INFORMACAO_MONETARIA, "Forneca o valor da transacao original (ex.: 100,50)");
                break;
            case PEGAR_INFORMACAO_MONETARIA:
                centavos = paraCentavos(r);
                pergunta(TipoRetorno.MENU_SIM_NAO, "Confirma o cancelamento do NSU " + nsuCancelar
                        + " no valor " + reais(centavos) + "?");
                break;
            case MENU_SIM_NAO:
                Long original = NSUS_CONFIRMADOS.get(nsuCancelar);
                if (!"0".equals(r)) {
                    fimSemPendencia("Cancelamento nao confirmado");
                } else if (original == null || original != centavos) {
                    fimSemPendencia("Transacao original nao encontrada: NSU " + nsuCancelar + " " + reais(centavos));
                } else {
                    formaPagamento = "CANCELAMENTO DO NSU " + nsuCancelar;
                    aprovar();
                }
                break;
            default:
                break;
        }
    }

    private static void cartao() {
        msg("Insira ou passe o cartao");
        if (funcao != Funcoes.CREDITO) {
            msg("Digite a senha no PIN pad");
        }
        aprovar();
    }

    private static void aprovar() {
        JCliSiTefI sitef = ConfiguracoesTef.getInstancia();
        // The NSU comes from a local counter seeded from the clock, and the authorization code is
        // a hash of the NSU, the amount and the cupom, not values from a server; counter 123456
        // gives NSU 123456.
        String nsu = String.format("%06d", proximoNsu++);
        String autorizacao = String.format("%06d", Math.floorMod((nsu + centavos + cupom).hashCode(), 1000000));
        String bandeira = bandeira();
        nsuEmAndamento = nsu;
        msg("Processando transacao...");
        salvar(TipoCampo.NSU_SITEF, nsu);
        salvar(TipoCampo.BANDEIRA, bandeira);
        salvar(TipoCampo.CODIGO_AUTORIZACAO_NFCE, autorizacao);
        salvar(TipoCampo.CNPJ_CREDENCIADORA, CNPJ_CREDENCIADORA);
        for (String via : new String[] {"VIA CLIENTE", "VIA ESTABELECIMENTO"}) {
            String texto = "COMPROVANTE " + (funcao == Funcoes.CANCELAMENTO ? "DE CANCELAMENTO" : "DE PAGAMENTO") + "\n"
                    + via + "\n"
                    + "LOJA " + sitef.getCodigoLoja() + "  TERMINAL " + sitef.getNumeroTerminal() + "\n"
                    + bandeira + (formaPagamento != null ? " - " + formaPagamento : "") + "\n"
                    + "VALOR: " + reais(centavos) + "\n"
                    + "CUPOM: " + cupom + "  NSU: " + nsu + "\n"
                    + "AUTORIZACAO: " + autorizacao + "\n"
                    + "DATA: " + dataHora();
            salvar("VIA CLIENTE".equals(via) ? TipoCampo.PRIMEIRA_VIA : TipoCampo.SEGUNDA_VIA, texto);
        }
        msg(funcao == Funcoes.CANCELAMENTO ? "Cancelamento aprovado" : "Transacao aprovada");
        PASSOS.add(new RetornoSitef(false, TipoRetorno.FIM, "PENDENTE", null, null));
    }

    private static RetornoSitef passo(JCliSiTefI sitef) throws InterruptedException {
        Thread.sleep(Long.getLong("clisitef.passo.ms", 800));
        RetornoSitef r = PASSOS.poll();
        if (r == null) {
            return fim("Fim da transacao");
        }
        if (r.getTipoRetorno() == TipoRetorno.FIM) {
            // Só o fim de uma aprovação deixa a transação pendente de confirmação.
            sitef.setTransacoesPendentes("PENDENTE".equals(r.getBuffer()) ? 1 : 0);
            return fim(sitef.obtemQuantidadeTransacoesPendentes() > 0 ? "Transacao pendente de confirmacao" : r.getBuffer());
        }
        if (r.getTipoRetorno() == TipoRetorno.MENU_OPCOES || r.getTipoRetorno() == TipoRetorno.MENU_SIM_NAO
                || r.getTipoRetorno() == TipoRetorno.PEGAR_INFORMACAO
                || r.getTipoRetorno() == TipoRetorno.PEGAR_INFORMACAO_MONETARIA) {
            pergunta = r;
        }
        return r;
    }

    private static JCliSiTefI sitef() throws Exception {
        JCliSiTefI sitef = ConfiguracoesTef.getInstancia();
        if (sitef == null) {
            throw new Exception("CliSiTef não configurado: chame ConfiguracoesTef.configuraTef antes.");
        }
        return sitef;
    }

    // ---------------------------------------------------------- helpers

    private static void msg(String texto) {
        PASSOS.add(new RetornoSitef(true, TipoRetorno.MSG, texto, null, null));
    }

    private static void pergunta(TipoRetorno tipo, String texto, String... opcoes) {
        PASSOS.add(new RetornoSitef(true, tipo, texto, opcoes.length == 0 ? null : opcoes, null));
    }

    private static void salvar(TipoCampo campo, String valor) {
        PASSOS.add(new RetornoSitef(true, TipoRetorno.SALVAR_INFORMACAO, valor, null, campo));
    }

    private static void fimSemPendencia(String motivo) {
        msg(motivo);
        PASSOS.add(new RetornoSitef(false, TipoRetorno.FIM, motivo, null, null));
    }

    private static RetornoSitef fim(String texto) {
        return new RetornoSitef(false, TipoRetorno.FIM, texto, null, null);
    }

    private static String bandeira() {
        switch (funcao) {
            case CREDITO: return "VISA CREDITO";
            case DEBITO: return "MAESTRO DEBITO";
            case VENDA_CARTEIRA_DIGITAL: return "PIX";
            case CANCELAMENTO: return "CANCELAMENTO";
            default: return "ELO";
        }
    }

    /** Copia-e-cola PIX (EMV) montado com o valor e o cupom, com o CRC16 do formato. */
    private static String payloadPix() {
        String valor = new BigDecimal(centavos).movePointLeft(2).toPlainString();
        String conta = "0014BR.GOV.BCB.PIX0136" + "garvotor-stand-in-" + String.format("%018d", Math.abs((long) cupom.hashCode()));
        String txid = ("CUPOM" + cupom).replaceAll("[^A-Za-z0-9]", "");
        String semCrc = campo("00", "01") + campo("26", conta) + campo("52", "0000") + campo("53", "986")
                + campo("54", valor) + campo("58", "BR") + campo("59", "LOJA TESTE") + campo("60", "CUIABA")
                + campo("62", campo("05", txid)) + "6304";
        return semCrc + String.format("%04X", crc16(semCrc));
    }

    private static String campo(String id, String valor) {
        return id + String.format("%02d", valor.length()) + valor;
    }

    private static int crc16(String s) {
        int crc = 0xFFFF;
        for (char c : s.toCharArray()) {
            crc ^= c << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static long paraCentavos(String texto) {
        try {
            return new BigDecimal(texto.replace(".", "").replace(",", ".")).movePointRight(2).longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            return -1;
        }
    }

    private static String reais(long c) {
        return "R$ " + new BigDecimal(c).movePointLeft(2).toPlainString().replace('.', ',');
    }

    private static String dataHora() {
        if (data == null || data.length() != 8 || hora == null || hora.length() != 6) {
            return data + " " + hora;
        }
        return data.substring(6) + "/" + data.substring(4, 6) + "/" + data.substring(0, 4) + " "
                + hora.substring(0, 2) + ":" + hora.substring(2, 4);
    }
}
