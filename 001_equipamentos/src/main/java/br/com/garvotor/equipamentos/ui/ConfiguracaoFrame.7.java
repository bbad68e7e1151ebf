package br.com.garvotor.equipamentos.ui;

import br.com.garvotor.equipamentos.config.ConfiguracaoManager;
import br.com.garvotor.equipamentos.model.ConfiguracaoBalanca;
import br.com.garvotor.equipamentos.service.BalancaService;
import br.com.garvotor.equipamentos.service.ImpressoraService;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration window for scale reading, the customer, production and label printers, and the MGV
 * scale file. Each section saves through ConfiguracaoManager independently.
 */
public class ConfiguracaoFrame extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(ConfiguracaoFrame.class);

    // ─── Paleta de cores ──────────────────────────────────────────────────────
    private static final Color C_ACCENT      = new Color(0x3B, 0x82, 0xF6);
    private static final Color C_ACCENT_DARK = new Color(0x25, 0x63, 0xEB);
    private static final Color C_CARD        = Color.WHITE;
    private static final Color C_TEXT_H      = new Color(0x0F, 0x17, 0x2A);
    private static final Color C_TEXT_S      = new Color(0x64, 0x74, 0x8B);
    private static final Color C_BORDER      = new Color(0xE2, 0xE8, 0xF0);
    private static final Color C_ERROR       = new Color(0xEF, 0x44, 0x44);
    private static final Color C_WARNING     = new Color(0xF5, 0x9E, 0x0B);

    private static final Font F_H2    = new Font("Segoe UI", Font.BOLD, 13);
    private static final Font F_BODY  = new Font("Segoe UI", Font.PLAIN, 12);
    private static final Font F_SMALL = new Font("Segoe UI", Font.PLAIN, 11);

    // ─── Serviços e estado ────────────────────────────────────────────────────
    private final BalancaService balancaService;
    private final ConfiguracaoManager configuracaoManager;
    private final ImpressoraService impressoraService;

    private JComboBox<String> cmbImpressoras;
    private JComboBox<String> cmbImpressorasProducao;
    private JComboBox<String> cmbImpressorasEtiqueta;
    private JTextField txtMgvDiretorio;
    private JTextField txtMgvArquivo;
    private JLabel lblPeso;
    private JLabel lblStatusBadge;
    /**
     * NaN until the first successful read or the first available last weight.
     */
    private double ultimoPesoCache = Double.NaN;

    // ══════════════════════════════════════════════════════════════════════════
    //  LEITURA DE PESO
    // ══════════════════════════════════════════════════════════════════════════

    private void lerPeso() {
        lblPeso.setText("...");
        lblPeso.setForeground(C_TEXT_S);
        // The scale read runs off the event thread so the window stays responsive. done() runs
        // back on the event thread, where the label can be updated.
        new SwingWorker<Double, Void>() {
            @Override protected Double doInBackground() { return balancaService.lerPeso(); }
            @Override protected void done() {
                try {
                    // get() rethrows any exception from lerPeso wrapped in an ExecutionException.
                    // That case is handled by the catch below, separately from the -10.0 result.
                    double peso = get();
                    // -10.0 sinaliza falha de leitura na balança
                    if (peso == -10.0) {
                        lblPeso.setText("ERR");
                        lblPeso.setForeground(C_ERROR);
                        showToast(AppIcons.cross(14, Color.WHITE),
                                "Falha ao ler peso — verifique porta, modelo e se a balança está ligada. Detalhe nos logs do console.",
                                C_ERROR);
                    } else {
                        // The cache changes only on a successful read. A failed read keeps the
                        // previous value.
                        ultimoPesoCache = peso;
                        lblPeso.setText(String.format("%.3f", peso));
                        lblPeso.setForeground(new Color(0x16A34A));
                    }
                } catch (Exception ex) {
                    lblPeso.setText("ERR");
                    lblPeso.setForeground(C_ERROR);
                    showToast(AppIcons.cross(14, Color.WHITE), "Erro: " + ex.getMessage(), C_ERROR);
                }
            }
        }.execute();
    }

    /**
     * Shows the last weight without waiting for the scale. The call runs synchronously on the
     * calling thread.
     */
    private void mostrarUltimoPeso() {
        // Uses the value the service already holds instead of reading the scale. Here -10.0 means
        // no weight has been read yet.
        double peso = balancaService.ultimoPesoLido();
        if (peso == -10.0) {
            showToast(AppIcons.info(14, Color.WHITE), "Nenhum peso disponível na balança ainda.", C_WARNING);
            return;
        }
        ultimoPesoCache = peso;
        lblPeso.setText(String.format("%.3f", peso));
        lblPeso.setForeground(new Color(0x16A34A));
    }

    private void solicitarPeso() {
        try {
            // A success toast only means the request call returned without an exception. It does
            // not mean a weight has arrived.
            balancaService.solicitarPeso();
            showToast(AppIcons.check(14, Color.WHITE), "Solicitação enviada à balança.", new Color(0x16A34A));
        } catch (Exception ex) {
            showToast(AppIcons.cross(14, Color.WHITE), "Erro: " + ex.getMessage(), C_ERROR);
        }
    }

    // ─── Status badge ─────────────────────────────────────────────────────────
    private void definirStatusConectado() {
        lblStatusBadge.setText("  ●  Conectado  ");
        lblStatusBadge.setBackground(new Color(0xDC, 0xFC, 0xE7));
        lblStatusBadge.setForeground(new Color(0x15, 0x80, 0x3D));
    }

    private void definirStatusDesconectado() {
        lblStatusBadge.setText("  ●  Desconectado  ");
        lblStatusBadge.setBackground(new Color(0xF3, 0xF4, 0xF6));
        lblStatusBadge.setForeground(new Color(0x6B, 0x72, 0x80));
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  IMPRESSORA
    // ══════════════════════════════════════════════════════════════════════════

    private void atualizarListaImpressoras() {
        // The customer combo is required. The production and label combos are optional and are
        // null-checked on every use.
        if (cmbImpressoras == null) return;
        try {
            List<String> nomes = impressoraService.listarImpressoras();
            // Selections are captured before removeAllItems, because clearing the model drops
            // them.
            String atual = (String) cmbImpressoras.getSelectedItem();
            String atualProd = cmbImpressorasProducao != null ? (String) cmbImpressorasProducao.getSelectedItem() : null;
            String atualEtiq = cmbImpressorasEtiqueta != null ? (String) cmbImpressorasEtiqueta.getSelectedItem() : null;
            cmbImpressoras.removeAllItems();
            // The blank first entry stands for "no printer" and is saved as an empty name.
            cmbImpressoras.addItem("");
            if (cmbImpressorasProducao != null) {
                cmbImpressorasProducao.removeAllItems();
                cmbImpressorasProducao.addItem("");
            }
            if (cmbImpressorasEtiqueta != null) {
                cmbImpressorasEtiqueta.removeAllItems();
                cmbImpressorasEtiqueta.addItem("");
            }
            for (String nome : nomes) {
                cmbImpressoras.addItem(nome);
                if (cmbImpressorasProducao != null) cmbImpressorasProducao.addItem(nome);
                if (cmbImpressorasEtiqueta != null) cmbImpressorasEtiqueta.addItem(nome);
            }
            // On a non-editable combo, selecting a printer that is no longer listed has no effect,
            // so the blank entry stays selected.
            if (atual != null && !atual.isEmpty()) cmbImpressoras.setSelectedItem(atual);
            if (atualProd != null && !atualProd.isEmpty() && cmbImpressorasProducao != null) cmbImpressorasProducao.setSelectedItem(atualProd);
            if (atualEtiq != null && !atualEtiq.isEmpty() && cmbImpressorasEtiqueta != null) cmbImpressorasEtiqueta.setSelectedItem(atualEtiq);
            log.debug("Lista de impressoras atualizada: {} impressoras encontradas.", nomes.size());
        } catch (Exception ex) {
            // A listing failure is only logged and no toast is shown.
            log.warn("Erro ao listar impressoras: {}", ex.getMessage());
        }
    }

    private void carregarConfigImpressora() {
        String nome = configuracaoManager.getConfiguracao().getImpressoraNome();
        if (nome != null && !nome.isEmpty()) {
            cmbImpressoras.setSelectedItem(nome);
            // The saved printer may not be in the current list. It is appended so the saved name
            // is still shown and is written back unchanged on the next save.
            if (!nome.equals(cmbImpressoras.getSelectedItem())) {
                cmbImpressoras.addItem(nome);
                cmbImpressoras.setSelectedItem(nome);
            }
        }
        if (cmbImpressorasProducao != null) {
            String nomeProd = configuracaoManager.getConfiguracao().getImpressoraProducaoNome();
            if (nomeProd != null && !nomeProd.isEmpty()) {
                cmbImpressorasProducao.setSelectedItem(nomeProd);
                if (!nomeProd.equals(cmbImpressorasProducao.getSelectedItem())) {
                    cmbImpressorasProducao.addItem(nomeProd);
                    cmbImpressorasProducao.setSelectedItem(nomeProd);
                }
            }
        }
    }

    private void salvarConfigImpressora() {
        // Starts from the current configuration so fields not edited on this screen are carried
        // into the save.
        ConfiguracaoBalanca novo = new ConfiguracaoBalanca(configuracaoManager.getConfiguracao());
        // A null selection becomes "" (no printer). The value is trimmed so whitespace typed into
        // an editable combo is not saved.
        String impressora = cmbImpressoras.getSelectedItem() != null
                ? String.valueOf(cmbImpressoras.getSelectedItem()).trim() : "";
        novo.setImpressoraNome(impressora);
        String impressoraProd = cmbImpressorasProducao != null && cmbImpressorasProducao.getSelectedItem() != null
                ? String.valueOf(cmbImpressorasProducao.getSelectedItem()).trim() : "";
        novo.setImpressoraProducaoNome(impressoraProd);
        try {
            // salvar takes both configurations. The current TEF one is passed back as is, so only
            // these fields change.
            configuracaoManager.salvar(novo, configuracaoManager.getConfiguracaoTef());
            showToast(AppIcons.check(14, Color.WHITE),
                    "Impressoras salvas! Cliente: " + (impressora.isEmpty() ? "(nenhuma)" : impressora)
                            + "  |  Cozinha: " + (impressoraProd.isEmpty() ? "(nenhuma)" : impressoraProd),
                    new Color(0x16A34A));
        } catch (Exception ex) {
            showToast(AppIcons.cross(14, Color.WHITE), "Erro ao salvar: " + ex.getMessage(), new Color(0xB91C1C));
        }
    }

    /**
     * A test print needs a non-empty selection. Blank or null shows a warning and prints nothing.
     */
    private void imprimirTeste() {
        String impressora = cmbImpressoras.getSelectedItem() != null
                ? String.valueOf(cmbImpressoras.getSelectedItem()).trim() : "";
        if (impressora.isEmpty()) {
            showToast(AppIcons.info(14, Color.WHITE), "Selecione uma impressora antes de testar.", C_WARNING);
            return;
        }
        try {
            impressoraService.imprimirTeste(impressora);
            showToast(AppIcons.check(14, Color.WHITE), "Cupom de teste enviado para: " + impressora, new Color(0x16A34A));
        } catch (Exception ex) {
            showToast(AppIcons.cross(14, Color.WHITE), "Erro na impressão: " + ex.getMessage(), new Color(0xB91C1C));
        }
    }

    private void imprimirTesteProducao() {
        // The production combo is optional. Without it the test does nothing.
        if (cmbImpressorasProducao == null) return;
        String impressora = cmbImpressorasProducao.getSelectedItem() != null
                ? String.valueOf(cmbImpressorasProducao.getSelectedItem()).trim() : "";
        if (impressora.isEmpty()) {
            showToast(AppIcons.info(14, Color.WHITE), "Selecione a impressora de produção antes de testar.", C_WARNING);
            return;
        }
        try {
            // troca temporariamente a impressora de produção para imprimir o teste
            String nomeAtual = configuracaoManager.getConfiguracao().getImpressoraProducaoNome();
            configuracaoManager.getConfiguracao().setImpressoraProducaoNome(impressora);
            try {
                // The production print call takes no printer name, which is why the configured
                // name is swapped above.
                impressoraService.imprimirCupomProducao("TESTE", "Cliente Teste", "Observação de teste");
            } finally {
                // Restored in finally so the test printer never stays in the live configuration,
                // even when printing throws. The swap is never saved.
                configuracaoManager.getConfiguracao().setImpressoraProducaoNome(nomeAtual);
            }
            showToast(AppIcons.check(14, Color.WHITE), "Cupom de produção enviado para: " + impressora, new Color(0x16A34A));
        } catch (Exception ex) {
            showToast(AppIcons.cross(14, Color.WHITE), "Erro na impressão: " + ex.getMessage(), new Color(0xB91C1C));
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  ETIQUETA
    // ══════════════════════════════════════════════════════════════════════════

    private void carregarConfigEtiqueta() {
        ConfiguracaoBalanca cfg = configuracaoManager.getConfiguracao();
        String nomeEtiq = cfg.getImpressoraEtiquetaNome();
        if (nomeEtiq != null && !nomeEtiq.isEmpty()) {
            cmbImpressorasEtiqueta.setSelectedItem(nomeEtiq);
            if (!nomeEtiq.equals(cmbImpressorasEtiqueta.getSelectedItem())) {
                cmbImpressorasEtiqueta.addItem(nomeEtiq);
                cmbImpressorasEtiqueta.setSelectedItem(nomeEtiq);
            }
        }
        // The MGV fields are optional. Each is filled only if it exists.
        if (txtMgvDiretorio != null) txtMgvDiretorio.setText(cfg.getBalancaMgvDiretorio());
        if (txtMgvArquivo != null) txtMgvArquivo.setText(cfg.getBalancaMgvArquivoNome());
    }

    private void salvarConfigEtiqueta() {
        ConfiguracaoBalanca novo = new ConfiguracaoBalanca(configuracaoManager.getConfiguracao());
        String impressora = cmbImpressorasEtiqueta.getSelectedItem() != null
                ? String.valueOf(cmbImpressorasEtiqueta.getSelectedItem()).trim() : "";
        novo.setImpressoraEtiquetaNome(impressora);
        try {
            configuracaoManager.salvar(novo, configuracaoManager.getConfiguracaoTef());
            showToast(AppIcons.check(14, Color.WHITE),
                    "Impressora de etiquetas salva: " + (impressora.isEmpty() ? "(nenhuma)" : impressora),
                    new Color(0x16A34A));
        } catch (Exception ex) {
            showToast(AppIcons.cross(14, Color.WHITE), "Erro ao salvar: " + ex.getMessage(), new Color(0xB91C1C));
        }
    }

    private void salvarConfigBalancaMgv() {
        ConfiguracaoBalanca novo = new ConfiguracaoBalanca(configuracaoManager.getConfiguracao());
        String diretorio = txtMgvDiretorio.getText().trim();
        String arquivo   = txtMgvArquivo.getText().trim();
        novo.setBalancaMgvDiretorio(diretorio);
        // An empty file name is saved as ITENSMGV.TXT. The directory may stay empty.
        novo.setBalancaMgvArquivoNome(arquivo.isEmpty() ? "ITENSMGV.TXT" : arquivo);
        try {
            configuracaoManager.salvar(novo, configuracaoManager.getConfiguracaoTef());
            // The field shows the default only after a successful save. A failed save leaves it
            // blank.
            if (arquivo.isEmpty()) txtMgvArquivo.setText("ITENSMGV.TXT");
            showToast(AppIcons.check(14, Color.WHITE),
                    "Balança MGV salva! Pasta: " + (diretorio.isEmpty() ? "(nenhuma)" : diretorio),
                    new Color(0x16A34A));
        } catch (Exception ex) {
            showToast(AppIcons.cross(14, Color.WHITE), "Erro ao salvar: " + ex.getMessage(), new Color(0xB91C1C));
        }
    }

    private void imprimirTesteEtiqueta() {
        // The label combo is optional. Without it the test does nothing.
        if (cmbImpressorasEtiqueta == null) return;
        String impressora = cmbImpressorasEtiqueta.getSelectedItem() != null
                ? String.valueOf(cmbImpressorasEtiqueta.getSelectedItem()).trim() : "";
        if (impressora.isEmpty()) {
            showToast(AppIcons.info(14, Color.WHITE), "Selecione a impressora de etiquetas antes de testar.", C_WARNING);
            return;
        }
        try {
            // The label printer test uses the same generic test print as the customer printer.
            impressoraService.imprimirTeste(impressora);
            showToast(AppIcons.check(14, Color.WHITE), "Teste enviado para: " + impressora, new Color(0x16A34A));
        } catch (Exception ex) {
            showToast(AppIcons.cross(14, Color.WHITE), "Erro na impressão: " + ex.getMessage(), new Color(0xB91C1C));
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  HELPERS DE UI
    // ══════════════════════════════════════════════════════════════════════════

    private JPanel card() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(C_CARD);
        // BoxLayout lines children up by alignmentX. Mixing values among siblings shifts
        // components sideways, so every helper uses LEFT_ALIGNMENT.
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        // A 1 px rounded line border plus 20/22 px padding. The inner border sets the gap between
        // the line and the content.
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(C_BORDER, 1, true),
                new EmptyBorder(20, 22, 20, 22)));
        return p;
    }

    private JLabel sectionTitle(String text) {
        JLabel lbl = new JLabel(text);
        lbl.setFont(F_H2);
        lbl.setForeground(C_TEXT_H);
        lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        return lbl;
    }

    private JPanel fieldGroup(String labelText, String hint) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        JLabel lbl = new JLabel(labelText);
        lbl.setFont(new Font("Segoe UI", Font.BOLD, 11));
        lbl.setForeground(C_TEXT_H);
        lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(lbl);
        if (hint != null && !hint.isEmpty()) {
            JLabel h = new JLabel(hint);
            h.setFont(F_SMALL);
            h.setForeground(C_TEXT_S);
            h.setAlignmentX(Component.LEFT_ALIGNMENT);
            p.add(h);
        }
        // Leaves a 4 px gap between the label block and the input the caller places after it.
        p.add(Box.createVerticalStrut(4));
        return p;
    }

    private JComboBox<String> styledCombo(String[] items) {
        JComboBox<String> cb = new JComboBox<>(items);
        cb.setFont(F_BODY);
        cb.setAlignmentX(Component.LEFT_ALIGNMENT);
        // BoxLayout grows components up to their maximum size. An unbounded width with a height of
        // 32 lets the combo fill the row without stretching vertically.
        cb.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        return cb;
    }

    /**
     * Editable combos accept names not in the list, such as a printer that is not currently
     * installed.
     */
    private JComboBox<String> styledComboEditavel(String[] items) {
        JComboBox<String> cb = styledCombo(items);
        cb.setEditable(true);
        return cb;
    }

    private JSpinner styledSpinner(int value, int min, int max, int step) {
        JSpinner sp = new JSpinner(new SpinnerNumberModel(value, min, max, step));
        sp.setFont(F_BODY);
        sp.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Same sizing rule as the combos: full width, at most 32 px high.
        sp.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        return sp;
    }

    private JCheckBox styledCheck(String text) {
        JCheckBox cb = new JCheckBox(text);
        cb.setFont(F_BODY);
        cb.setForeground(C_TEXT_H);
        cb.setOpaque(false);
        return cb;
    }

    private void estilizarBotaoPrimario(AbstractButton btn) {
        btn.setFont(new Font("Segoe UI", Font.BOLD, 12));
        btn.setBackground(C_ACCENT);
        btn.setForeground(Color.WHITE);
        btn.setBorder(new EmptyBorder(8, 18, 8, 18));
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Hover switches between C_ACCENT and the darker accent.
        addHover(btn, C_ACCENT, C_ACCENT_DARK);
    }

    private JButton btnSecundario(String text) {
        JButton btn = new JButton(text);
        btn.setFont(F_BODY);
        btn.setBackground(Color.WHITE);
        btn.setForeground(C_TEXT_H);
        btn.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(C_BORDER, 1, true),
                new EmptyBorder(7, 14, 7, 14)));
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.putClientProperty("JButton.buttonType", "roundRect");
        Color hover = new Color(0xF1, 0xF5, 0xF9);
        addHover(btn, Color.WHITE, hover);
        return btn;
    }

    private void addHover(AbstractButton btn, Color normal, Color hover) {
        // Each call adds another listener. Calling it twice on one button stacks handlers, and the
        // last one added sets the colour.
        btn.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { btn.setBackground(hover); }
            // Exit always restores the given normal colour, overwriting any background set on the
            // button in the meantime.
            @Override public void mouseExited(MouseEvent e)  { btn.setBackground(normal); }
        });
    }

}
