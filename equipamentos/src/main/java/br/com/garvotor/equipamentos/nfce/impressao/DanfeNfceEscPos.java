/*
 * Turns a TNFe plus a Situacao into the ESC/POS bytes of a thermal NFC-e receipt. gerar writes
 * fixed sections from top to bottom into one EscPosBuilder created per call, so only colunas and
 * linhaSeparadora are kept between calls. The width helpers direita, corta and quebrar fit each
 * text line to colunas. The static formatters turn XML decimals, documents and ISO dates into
 * receipt labels.
 */
package br.com.garvotor.equipamentos.nfce.impressao;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gera o conteudo ESC/POS do DANFE NFC-e (cupom em papel termico).
 *
 * Monta a partir da TNFe: cabecalho do emitente, itens, totais, pagamento,
 * chave de acesso, destinatario, autorizacao, QR Code e informacoes
 * adicionais de interesse do contribuinte.
 */
public class DanfeNfceEscPos {

    /**
     * Maps the two-digit tPag code to a label. It is filled once in the static block and only read
     * afterwards. It is used only when the payment has no xPag of its own, and an unknown code
     * prints as "Pagamento " plus the code.
     */
    private static final Map<String, String> FORMAS_PAGAMENTO = new HashMap<String, String>();

    static {
        FORMAS_PAGAMENTO.put("01", "Dinheiro");
        FORMAS_PAGAMENTO.put("02", "Cheque");
        FORMAS_PAGAMENTO.put("03", "Cartao de Credito");
        FORMAS_PAGAMENTO.put("04", "Cartao de Debito");
        FORMAS_PAGAMENTO.put("05", "Credito Loja");
        FORMAS_PAGAMENTO.put("10", "Vale Alimentacao");
        FORMAS_PAGAMENTO.put("11", "Vale Refeicao");
        FORMAS_PAGAMENTO.put("12", "Vale Presente");
        FORMAS_PAGAMENTO.put("13", "Vale Combustivel");
        FORMAS_PAGAMENTO.put("15", "Boleto Bancario");
        FORMAS_PAGAMENTO.put("16", "Deposito Bancario");
        FORMAS_PAGAMENTO.put("17", "PIX");
        FORMAS_PAGAMENTO.put("18", "Transferencia/Carteira Digital");
        FORMAS_PAGAMENTO.put("19", "Fidelidade/Cashback");
        FORMAS_PAGAMENTO.put("20", "PIX Estatico");
        FORMAS_PAGAMENTO.put("21", "Credito em Loja");
        FORMAS_PAGAMENTO.put("22", "Pagamento Eletronico");
        FORMAS_PAGAMENTO.put("90", "Sem Pagamento");
        FORMAS_PAGAMENTO.put("99", "Outros");
    }

    /**
     * Characters per printed line, used by every width calculation. At 48 or more the layout adds
     * the product code column and uses QR module size 5 instead of 4.
     */
    private final int colunas;
    private final String linhaSeparadora;

    /** Dados de situacao que nao vem na TNFe. */
    public static class Situacao {
        public String protocolo;        // protocolo de autorizacao
        public String dataAutorizacao;  // data no padrao ISO
        public boolean contingencia;    // emitida em contingencia
        public boolean cancelada;       // NFC-e cancelada
        public String via;              // texto da via impressa
    }

    /**
     * The separator is colunas dashes, so a zero or negative width gives an empty separator line.
     */
    public DanfeNfceEscPos(int colunas) {
        this.colunas = colunas;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < colunas; i++) sb.append('-');
        this.linhaSeparadora = sb.toString();
    }

    public byte[] gerar(TNFe nfe, Situacao sit) {
        TNFe.InfNFe inf = nfe.getInfNFe();
        TNFe.InfNFe.Ide ide = inf.getIde();
        TNFe.InfNFe.Emit emit = inf.getEmit();
        TNFe.InfNFe.Total.ICMSTot tot = inf.getTotal().getICMSTot();
        // Drops the first three characters of the Id; the rest is printed further down as the
        // access key in groups of four.
        String chave = inf.getId().substring(3);
        // A tpAmb of "2" marks the test environment, which adds the no-fiscal-value warning below.
        boolean homologacao = "2".equals(ide.getTpAmb());

        EscPosBuilder p = new EscPosBuilder();

        // --- Cabecalho do emitente ---
        p.centro().negrito(true);
        // Prints the trade name when present, otherwise the legal name. When a trade name exists,
        // the legal name follows on its own line.
        p.linha(corta(vazio(emit.getXFant()) ? emit.getXNome() : emit.getXFant()));
        p.negrito(false);
        if (!vazio(emit.getXFant())) {
            p.linha(corta(emit.getXNome()));
        }
        // Falls back to the CPF when the CNPJ is blank, but the label stays "CNPJ: " in both
        // cases.
        p.linha("CNPJ: " + formatarCnpjCpf(vazio(emit.getCNPJ()) ? emit.getCPF() : emit.getCNPJ())
                + (vazio(emit.getIE()) ? "" : "  IE: " + emit.getIE()));
        if (emit.getEnderEmit() != null) {
            p.linha(corta(juntar(emit.getEnderEmit().getXLgr(),
                    emit.getEnderEmit().getNro(), emit.getEnderEmit().getXBairro())));
            p.linha(corta(emit.getEnderEmit().getXMun() + " - "
                    + (emit.getEnderEmit().getUF() != null ? emit.getEnderEmit().getUF().value() : "")));
        }

        p.linha(linhaSeparadora);
        p.negrito(true).linha("DANFE NFC-e - Documento Auxiliar").linha("da Nota Fiscal de Consumidor Eletronica").negrito(false);
        p.linha("Nao permite aproveitamento de credito de ICMS");

        if (sit.cancelada) {
            // Mode 0x11 doubles width and height for the cancel notice. Resetting to 0 right after
            // keeps the rest of the receipt at normal size.
            p.tamanho(0x11).negrito(true).linha("CANCELADA").negrito(false).tamanho(0);
        }
        if (homologacao) {
            p.negrito(true).linha("EMITIDA EM AMBIENTE DE HOMOLOGACAO").linha("SEM VALOR FISCAL").negrito(false);
        }
        if (sit.contingencia) {
            p.negrito(true).linha("EMITIDA EM CONTINGENCIA").negrito(false);
        }
        p.linha(linhaSeparadora);

        // --- Itens ---
        p.esquerda();
        p.negrito(true).linha(colunas >= 48 ? "#   CODIGO   DESCRICAO" : "#  DESCRICAO");
        p.linha(direita("QTD UN x VL.UNIT", "VL.TOTAL"));
        p.negrito(false);

        int n = 1;
        for (TNFe.InfNFe.Det det : inf.getDet()) {
            TNFe.InfNFe.Det.Prod prod = det.getProd();
            // The item number is zero-padded to three digits, so item 7 starts "007 ". Numbers
            // above 999 simply grow wider.
            String cabecalho = String.format("%03d ", n++)
                    + (colunas >= 48 ? (prod.getCProd() + " ") : "")
                    + prod.getXProd();
            // The header is wrapped rather than truncated, so a long description continues on the
            // following lines.
            for (String l : quebrar(cabecalho)) p.linha(l);

            String qtd = formatarQtd(prod.getQCom()) + " " + nvl(prod.getUCom())
                    + " x " + moeda(prod.getVUnCom());
            // Four leading spaces indent the quantity line under the item header. If the line
            // overflows, direita cuts the left side so the total stays visible.
            p.linha(direita("    " + qtd, moeda(prod.getVProd())));
        }
        p.linha(linhaSeparadora);

        // --- Totais ---
        p.linha(direita("Qtd. total de itens", String.valueOf(inf.getDet().size())));
        p.linha(direita("Valor total R$", moeda(tot.getVProd())));
        // Freight, insurance and other charges are added, and blank ones count as zero. For
        // example "5.00", "" and "1.50" give 6.50, printed "6,50".
        BigDecimal acrescimos = soma(tot.getVFrete(), tot.getVSeg(), tot.getVOutro());
        if (positivo(tot.getVDesc())) {
            p.linha(direita("Desconto R$", "-" + moeda(tot.getVDesc())));
        }
        if (acrescimos.signum() > 0) {
            p.linha(direita("Acrescimos R$", moeda(acrescimos.toPlainString())));
        }
        p.negrito(true).linha(direita("Valor a pagar R$", moeda(tot.getVNF()))).negrito(false);

        // --- Pagamento ---
        p.linha(direita("FORMA PAGAMENTO", "VALOR PAGO R$"));
        if (inf.getPag() != null) {
            for (TNFe.InfNFe.Pag.DetPag pag : inf.getPag().getDetPag()) {
                // The payment's own xPag takes precedence over the code table.
                String nome = !vazio(pag.getXPag()) ? pag.getXPag()
                        : FORMAS_PAGAMENTO.getOrDefault(pag.getTPag(), "Pagamento " + pag.getTPag());
                p.linha(direita(nome, moeda(pag.getVPag())));
            }
            // Change is printed only when it is greater than zero.
            if (positivo(inf.getPag().getVTroco())) {
                p.linha(direita("Troco R$", moeda(inf.getPag().getVTroco())));
            }
        }

        p.linha(linhaSeparadora);

        // --- Chave de acesso ---
        p.centro();
        p.linha("Consulte pela Chave de Acesso em");
        if (nfe.getInfNFeSupl() != null && !vazio(nfe.getInfNFeSupl().getUrlChave())) {
            for (String l : quebrar(nfe.getInfNFeSupl().getUrlChave())) p.linha(l);
        }
        // The replaceAll puts a space after every four characters, and trim removes the last one.
        // A 44-character key becomes 11 groups.
        p.fontePequena(true).linha(chave.replaceAll("(.{4})", "$1 ").trim()).fontePequena(false);

        p.linha(linhaSeparadora);

        // --- Destinatario ---
        TNFe.InfNFe.Dest dest = inf.getDest();
        // The consumer counts as identified when any of CNPJ, CPF or foreign Id is non-blank. CNPJ
        // wins over CPF, which wins over the foreign Id.
        if (dest != null && (!vazio(dest.getCPF()) || !vazio(dest.getCNPJ()) || !vazio(dest.getIdEstrangeiro()))) {
            String doc = !vazio(dest.getCNPJ()) ? "CNPJ: " + formatarCnpjCpf(dest.getCNPJ())
                    : (!vazio(dest.getCPF()) ? "CPF: " + formatarCnpjCpf(dest.getCPF())
                    : "Id. Estrangeiro: " + dest.getIdEstrangeiro());
            p.linha("CONSUMIDOR - " + doc);
            if (!vazio(dest.getXNome())) p.linha(corta(dest.getXNome()));
        } else {
            p.linha("CONSUMIDOR NAO IDENTIFICADO");
        }

        p.linha(linhaSeparadora);

        // --- Identificacao e autorizacao ---
        p.negrito(true).linha("NFC-e n. " + ide.getNNF() + "  Serie " + ide.getSerie()).negrito(false);
        p.linha("Emissao: " + formatarData(ide.getDhEmi()));
        // Contingency without a protocol prints "pending". Once a protocol exists, the protocol
        // and its date are printed even for a contingency note.
        if (sit.contingencia && vazio(sit.protocolo)) {
            p.negrito(true).linha("EMITIDA EM CONTINGENCIA").linha("Pendente de autorizacao").negrito(false);
        } else if (!vazio(sit.protocolo)) {
            p.linha("Protocolo de autorizacao: " + sit.protocolo);
            p.linha("Data de autorizacao: " + formatarData(sit.dataAutorizacao));
        }
        if (!vazio(sit.via)) p.linha(sit.via);

        // --- QR Code ---
        if (nfe.getInfNFeSupl() != null) {
            // A blank line goes before and after the QR Code. qrCode writes nothing for null or
            // empty data.
            p.linha().qrCode(nfe.getInfNFeSupl().getQrCode(), colunas >= 48 ? 5 : 4).linha();
        }

        // --- Informacoes adicionais de interesse do contribuinte ---
        p.esquerda().fontePequena(true);
        if (positivo(tot.getVTotTrib())) {
            p.linha("Tributos Totais Incidentes (Lei Federal 12.741/2012): R$ " + moeda(tot.getVTotTrib()));
        }
        String site = null;
        if (inf.getInfAdic() != null && !vazio(inf.getInfAdic().getInfCpl())) {
            String infCpl = inf.getInfAdic().getInfCpl().trim();
            site = siteDoSistema(infCpl);
            // When infCpl ends in a www address, that address is cut off here. It is then printed
            // once, centered and bold, at the very end.
            String texto = (site == null) ? infCpl
                    // remove o site do final e os separadores (espaco, '|', '-') que o precediam
                    : infCpl.substring(0, infCpl.length() - site.length()).replaceAll("[\\s|-]+$", "");
            if (!vazio(texto)) p.linha(texto);
        }
        p.fontePequena(false);

        // --- Site do sistema (rodape, em destaque) ---
        if (site != null) {
            p.centro().negrito(true).linha(site).negrito(false);
        }

        // cortar feeds four blank lines before the cut command. bytes returns everything
        // accumulated since the printer reset.
        return p.cortar().bytes();
    }

    /** Extrai o site ("www....") do final das informacoes complementares, se houver. */
    static String siteDoSistema(String infCpl) {
        if (infCpl == null) return null;
        Matcher m = Pattern.compile("(?i)(www\\.[a-z0-9-]+(\\.[a-z0-9-]+)+)\\s*$").matcher(infCpl.trim());
        return m.find() ? m.group(1) : null;
    }

    // ---------- Formatacao de coluna ----------

    private String direita(String esquerda, String direita) {
        String e = nvl(esquerda), d = nvl(direita);
        // With colunas 48, "Valor total R$" (14 chars) and "1.234,50" (8 chars) get 26 spaces
        // between them.
        int espacos = colunas - e.length() - d.length();
        if (espacos < 1) {
            // An overlong left side is cut to leave exactly one space. If the right side alone
            // fills the width, the left side becomes empty, espacos goes negative, no spaces are
            // added and the line exceeds colunas.
            e = e.substring(0, Math.max(0, colunas - d.length() - 1));
            espacos = colunas - e.length() - d.length();
        }
        StringBuilder sb = new StringBuilder(e);
        for (int i = 0; i < espacos; i++) sb.append(' ');
        return sb.append(d).toString();
    }

    private String corta(String s) {
        String t = nvl(s);
        // Truncates to colunas characters; null becomes an empty line.
        return t.length() > colunas ? t.substring(0, colunas) : t;
    }

    private List<String> quebrar(String s) {
        List<String> linhas = new ArrayList<String>();
        String t = nvl(s);
        // Splits into chunks of colunas characters. A null or empty string gives an empty list, so
        // nothing is printed.
        while (t.length() > colunas) {
            linhas.add(t.substring(0, colunas));
            t = t.substring(colunas);
        }
        if (!t.isEmpty()) linhas.add(t);
        return linhas;
    }

    // ---------- Formatadores (XML -> rotulos de DANFE) ----------

    private static String juntar(String... partes) {
        StringBuilder sb = new StringBuilder();
        // Blank parts are skipped and the others are trimmed, so missing address fields leave no
        // stray ", ".
        for (String p : partes) {
            if (!vazio(p)) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(p.trim());
            }
        }
        return sb.toString();
    }

    /** Decimal XML ("1234.50") -> moeda do DANFE ("1.234,50"). */
    static String moeda(String valor) {
        // Blank prints "0,00". Rounding is HALF_UP to two places, so "1234.505" gives "1.234,51".
        // Non-numeric text throws NumberFormatException.
        if (vazio(valor)) return "0,00";
        DecimalFormat df = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
        return df.format(new BigDecimal(valor.trim()).setScale(2, RoundingMode.HALF_UP));
    }

    /** Quantidade: remove zeros a direita ("2.0000" -> "2"). */
    static String formatarQtd(String qtd) {
        if (vazio(qtd)) return "0";
        // "2.0000" strips to 2. "10.000" strips to 1E+1 with scale -1, and setScale(0) brings it
        // back to 10 with scale 0. The decimal point becomes a comma, so "1.5000" prints "1,5".
        BigDecimal q = new BigDecimal(qtd.trim()).stripTrailingZeros();
        if (q.scale() < 0) q = q.setScale(0);
        return q.toPlainString().replace('.', ',');
    }

    static String formatarCnpjCpf(String doc) {
        if (doc == null) return "";
        // Fourteen characters "AABBBCCCDDDDEE" become "AA.BBB.CCC/DDDD-EE", and eleven characters
        // "AAABBBCCCDD" become "AAA.BBB.CCC-DD". Any other length, including already-masked
        // values, is returned unchanged.
        if (doc.length() == 14) {
            return doc.substring(0, 2) + "." + doc.substring(2, 5) + "." + doc.substring(5, 8)
                    + "/" + doc.substring(8, 12) + "-" + doc.substring(12);
        }
        if (doc.length() == 11) {
            return doc.substring(0, 3) + "." + doc.substring(3, 6) + "." + doc.substring(6, 9)
                    + "-" + doc.substring(9);
        }
        return doc;
    }

    /** ISO ("2026-07-14T10:30:00-03:00") -> "14/07/2026 10:30:00". */
    static String formatarData(String iso) {
        // Text shorter than 19 characters is returned as is. Otherwise the fixed positions are
        // reordered to day/month/year time, and the timezone offset is dropped without conversion.
        if (iso == null || iso.length() < 19) return nvl(iso);
        return iso.substring(8, 10) + "/" + iso.substring(5, 7) + "/" + iso.substring(0, 4)
                + " " + iso.substring(11, 19);
    }

    private static BigDecimal soma(String... valores) {
        BigDecimal total = BigDecimal.ZERO;
        for (String v : valores) {
            if (!vazio(v)) total = total.add(new BigDecimal(v.trim()));
        }
        return total;
    }

    private static boolean positivo(String v) {
        // Blank, zero and negative values all count as not positive.
        return !vazio(v) && new BigDecimal(v.trim()).signum() > 0;
    }

    private static boolean vazio(String s) {
        // Whitespace-only strings count as empty, which is why blank XML fields are skipped
        // throughout.
        return s == null || s.trim().isEmpty();
    }

    private static String nvl(String s) {
        return s == null ? "" : s;
    }
}
