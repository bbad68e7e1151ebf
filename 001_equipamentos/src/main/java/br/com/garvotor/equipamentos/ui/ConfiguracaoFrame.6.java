package br.com.garvotor.equipamentos.ui;

import br.com.garvotor.equipamentos.config.ConfiguracaoManager;
import br.com.garvotor.equipamentos.model.ConfiguracaoBalanca;
import br.com.garvotor.equipamentos.model.ConfiguracaoTef;
import br.com.garvotor.equipamentos.service.BalancaService;
import br.com.garvotor.equipamentos.service.TefService;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

public class ConfiguracaoFrame extends JFrame {

    private int restPort;

    // ── Paleta ────────────────────────────────────────────────────────────────
    private static final Color C_ACCENT      = new Color( 59, 130, 246);
    private static final Color C_ACCENT_DARK = new Color( 37,  99, 235);
    private static final Color C_SURFACE     = new Color(248, 250, 252);
    private static final Color C_TEXT_H      = new Color( 15,  23,  42);
    private static final Color C_TEXT_S      = new Color(100, 116, 139);
    private static final Color C_BORDER      = new Color(226, 232, 240);

    private static final Color C_ERROR       = new Color(239, 68, 68);
    private static final Font  F_BODY  = new Font("Segoe UI", Font.PLAIN, 12);

    private final BalancaService         balancaService;
    private final ConfiguracaoManager    configuracaoManager;

    private final TefService             tefService;
    private JComboBox<String> cmbModelo;
    private JComboBox<String> cmbPorta;
    private JSpinner spnIntervalo;
    private JSpinner spnPortaRest;
    private JComboBox<String> cmbBaud, cmbData, cmbParity, cmbStop;
    private JSpinner spnMaxBand, spnBytesCount, spnBytesInterval;
    private JComboBox<String> cmbHandshake;
    private JCheckBox chkSoftFlow, chkHardFlow;
    private JComboBox<String> cmbImpressoras;
    private JComboBox<String> cmbImpressorasEtiqueta;
    private JComboBox<String> cmbImpCupom;
    private JTextField txtEnderecoSitef, txtCodigoLoja, txtNumeroTerminal,
                       txtCnpjLoja, txtCnpjSofthouse, txtPortaPinPad,
                       txtMensagemPinpad;
    private JCheckBox  chkExibirQrCodeNaTela;
    private JToggleButton btnAtivar;

    // ══════════════════════════════════════════════════════════════════════════
    //  TEF (SiTef)
    // ══════════════════════════════════════════════════════════════════════════

    private JScrollPane criarPainelTef() {

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(C_SURFACE);
        content.setBorder(new EmptyBorder(24, 28, 24, 28));

        JLabel pageTitle = new JLabel("Configuração TEF (SiTef)");
        pageTitle.setFont(new Font("Segoe UI", Font.BOLD, 20));
        pageTitle.setForeground(C_TEXT_H);
        // In a Y_AXIS BoxLayout, children with different alignmentX values are offset from each
        // other, so every child here uses LEFT_ALIGNMENT.
        pageTitle.setAlignmentX(LEFT_ALIGNMENT);

        JLabel pageSub = new JLabel("Parâmetros do CliSiTef para transações de cartão e PIX");
        pageSub.setFont(F_BODY);
        pageSub.setForeground(C_TEXT_S);
        pageSub.setAlignmentX(LEFT_ALIGNMENT);

        content.add(pageTitle);
        content.add(Box.createVerticalStrut(2));
        content.add(pageSub);
        content.add(Box.createVerticalStrut(20));

        content.add(criarCardTef());
        content.add(Box.createVerticalStrut(16));
        content.add(criarCardEndpointTef());
        content.add(Box.createVerticalStrut(24));
        content.add(criarBotaoSalvarTef());
        content.add(Box.createVerticalStrut(4));

        JScrollPane scroll = new JScrollPane(content,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(C_SURFACE);
        // Without this the scroll wheel moves only a pixel or so per step.
        scroll.getVerticalScrollBar().setUnitIncrement(12);
        return scroll;
    }

    private JPanel criarCardTef() {
        JPanel card = card();
        card.add(sectionTitle("Parâmetros do Adquirente"));
        card.add(Box.createVerticalStrut(16));
        
        // With 5 rows set, GridLayout derives the column count from the component count: 8 fields
        // give (8 + 4) / 5 = 2 columns. Four rows are filled and the fifth stays empty but keeps
        // its height.
        JPanel grid = new JPanel(new GridLayout(5, 2, 16, 12));
        grid.setOpaque(false);
        grid.setAlignmentX(LEFT_ALIGNMENT);

        txtEnderecoSitef = styledTextField();
        grid.add(fieldGroupConfigTef("Endereço SiTef", "IP do servidor SiTef", txtEnderecoSitef));

        txtCodigoLoja = styledTextField();
        grid.add(fieldGroupConfigTef("Código da Loja", "Código atribuído pela adquirente", txtCodigoLoja));

        txtNumeroTerminal = styledTextField();
        grid.add(fieldGroupConfigTef("Número do Terminal", "Terminal (ex: SE000001)", txtNumeroTerminal));

        txtCnpjLoja = styledTextField();
        grid.add(fieldGroupConfigTef("CNPJ da Empresa", "CNPJ do estabelecimento", txtCnpjLoja));

        txtCnpjSofthouse = styledTextField();
        grid.add(fieldGroupConfigTef("CNPJ Software House", "CNPJ do desenvolvedor", txtCnpjSofthouse));

        txtPortaPinPad = styledTextField();
        grid.add(fieldGroupConfigTef("Porta PinPad", "AUTO, USB, COMx", txtPortaPinPad));

        txtMensagemPinpad = styledTextField();
        grid.add(fieldGroupConfigTef("Mensagem PIN Pad", "Ex: ACMEPDV GESTAO", txtMensagemPinpad));

        chkExibirQrCodeNaTela = new JCheckBox("Exibir QR Code PIX em Tela (JSON)");
        chkExibirQrCodeNaTela.setFont(F_BODY);
        chkExibirQrCodeNaTela.setForeground(C_TEXT_H);
        grid.add(fieldGroupConfigTef("Exibição PIX", "Onde o QRCode será exibido?", chkExibirQrCodeNaTela));

        card.add(grid);
        return card;
    }

    private JPanel criarCardEndpointTef() {
        JPanel card = card();
        card.add(sectionTitle("Endpoints da API REST (Consultas Locais)"));
        card.add(Box.createVerticalStrut(12));
        
        // Wrapping the text in <html> lets the label break into several lines when the card is
        // narrow.
        JLabel desc = new JLabel("<html>A integração em background é controlada via rotas HTTP. Veja a documentação:</html>");
        desc.setFont(F_BODY);
        desc.setForeground(C_TEXT_S);
        desc.setAlignmentX(LEFT_ALIGNMENT);
        card.add(desc);
        card.add(Box.createVerticalStrut(10));

        // The URLs use restPort as it is when this card is built. Saving a new REST port changes
        // neither this text nor restPort.
        JLabel lblReq = new JLabel("<html>" +
                "<b>[POST]</b> <code style='color:#3b82f6;'>http://localhost:" + restPort + "/api/tef/transacao</code><br>" +
                "<pre style='font-size:10px; color:#475569;'> { \"valor\": 100.5, \"tipoPagamento\": \"CREDITO\" }</pre>" +
                "<b>[GET]</b> <code style='color:#3b82f6;'>http://localhost:" + restPort + "/api/tef/transacao/{ID}</code><br>" +
                "<pre style='font-size:10px; color:#475569;'> Retorna: { \"status\": \"...\", \"mensagemRetorno\": \"...\" }</pre>" +
                "<b>[DELETE]</b> <code style='color:#ef4444;'>http://localhost:" + restPort + "/api/tef/transacao/{ID}</code><br>" +
                "<span style='font-size:10px; color:#475569;'> Interrompe e cancela a operação no PIN Pad.</span>" +
                "</html>");

        lblReq.setFont(F_BODY);
        lblReq.setForeground(new Color(71, 85, 105));
        lblReq.setAlignmentX(LEFT_ALIGNMENT);
        card.add(lblReq);
        return card;
    }

    private JPanel fieldGroupConfigTef(String label, String hint, JComponent field) {
        JPanel group = fieldGroup(label, hint);
        group.add(field);
        return group;
    }

    private JTextField styledTextField() {
        JTextField txt = new JTextField();
        txt.setFont(F_BODY);
        txt.setAlignmentX(LEFT_ALIGNMENT);
        // The maximum height of 32 keeps BoxLayout from stretching the field vertically while it
        // may still grow in width.
        txt.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        txt.setPreferredSize(new Dimension(200, 32));
        return txt;
    }

    private JPanel criarBotaoSalvarTef() {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        row.setOpaque(false);
        row.setAlignmentX(LEFT_ALIGNMENT);

        JButton btnTestar = new JButton("  Testar Comunicação  ");
        btnTestar.setFont(new Font("Segoe UI", Font.BOLD, 13));
        btnTestar.setBackground(Color.WHITE);
        btnTestar.setForeground(C_TEXT_H);
        btnTestar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(C_BORDER, 1, true),
                new EmptyBorder(10, 20, 10, 20)));
        btnTestar.setFocusPainted(false);
        btnTestar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnTestar.putClientProperty("JButton.buttonType", "roundRect");
        addHover(btnTestar, Color.WHITE, new Color(241, 245, 249));

        // This runs on the event dispatch thread, so the window is unresponsive until
        // testarComunicacao returns or throws.
        btnTestar.addActionListener(e -> {
            try {
                // The typed values go into the object from getConfiguracaoTef() without trim(),
                // unlike salvarConfigTef. Nothing here writes them to disk.
                configuracaoManager.getConfiguracaoTef().setEnderecoSitef(txtEnderecoSitef.getText());
                configuracaoManager.getConfiguracaoTef().setCodigoLoja(txtCodigoLoja.getText());
                configuracaoManager.getConfiguracaoTef().setNumeroTerminal(txtNumeroTerminal.getText());
                configuracaoManager.getConfiguracaoTef().setCnpjLoja(txtCnpjLoja.getText());
                configuracaoManager.getConfiguracaoTef().setCnpjSofthouse(txtCnpjSofthouse.getText());
                configuracaoManager.getConfiguracaoTef().setPortaPinPad(txtPortaPinPad.getText());
                configuracaoManager.getConfiguracaoTef().setMensagemPinpad(txtMensagemPinpad.getText());
                configuracaoManager.getConfiguracaoTef().setExibirQrCodeNaTela(chkExibirQrCodeNaTela.isSelected());

                tefService.testarComunicacao();
                JOptionPane.showMessageDialog(this, "Comunicação com o servidor SiTef realizada com sucesso!", "Teste de Comunicação", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                // Any exception from the setters or the test ends here. Only its message is shown,
                // which may be null.
                JOptionPane.showMessageDialog(this, "Falha ao comunicar com o SiTef:\n" + ex.getMessage(), "Erro de Comunicação", JOptionPane.ERROR_MESSAGE);
            }
        });

        JButton btnSalvar = new JButton("  Salvar Configurações TEF  ");
        btnSalvar.setFont(new Font("Segoe UI", Font.BOLD, 13));
        btnSalvar.setBackground(C_ACCENT);
        btnSalvar.setForeground(Color.WHITE);
        btnSalvar.setBorder(new EmptyBorder(11, 24, 11, 24));
        btnSalvar.setFocusPainted(false);
        btnSalvar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnSalvar.putClientProperty("JButton.buttonType", "roundRect");
        btnSalvar.addActionListener(e -> salvarConfigTef());
        addHover(btnSalvar, C_ACCENT, C_ACCENT_DARK);

        row.add(btnTestar);
        row.add(btnSalvar);
        return row;
    }

    private void carregarConfigTef() {
        ConfiguracaoTef cfg = configuracaoManager.getConfiguracaoTef();
        // All TEF fields are created together in criarCardTef, so checking one of them tells
        // whether the TEF panel exists yet.
        if (txtEnderecoSitef == null || cfg == null) return;

        txtEnderecoSitef.setText(cfg.getEnderecoSitef());
        txtCodigoLoja.setText(cfg.getCodigoLoja());
        txtNumeroTerminal.setText(cfg.getNumeroTerminal());
        txtCnpjLoja.setText(cfg.getCnpjLoja());
        txtCnpjSofthouse.setText(cfg.getCnpjSofthouse());
        txtPortaPinPad.setText(cfg.getPortaPinPad());
        // Only null falls back to "ACMEPDV". An empty saved message stays empty.
        txtMensagemPinpad.setText(cfg.getMensagemPinpad() != null ? cfg.getMensagemPinpad() : "ACMEPDV");
        chkExibirQrCodeNaTela.setSelected(cfg.isExibirQrCodeNaTela());
    }

    private void salvarConfigTef() {
        // This starts from the current TEF configuration rather than a blank one. Only the eight
        // fields below are replaced, each text trimmed.
        ConfiguracaoTef novo = new ConfiguracaoTef(configuracaoManager.getConfiguracaoTef());
        novo.setEnderecoSitef(txtEnderecoSitef.getText().trim());
        novo.setCodigoLoja(txtCodigoLoja.getText().trim());
        novo.setNumeroTerminal(txtNumeroTerminal.getText().trim());
        novo.setCnpjLoja(txtCnpjLoja.getText().trim());
        novo.setCnpjSofthouse(txtCnpjSofthouse.getText().trim());
        novo.setPortaPinPad(txtPortaPinPad.getText().trim());
        novo.setMensagemPinpad(txtMensagemPinpad.getText().trim());
        novo.setExibirQrCodeNaTela(chkExibirQrCodeNaTela.isSelected());

        try {
            // The scale configuration is passed back unchanged, so this save touches only the TEF
            // part.
            configuracaoManager.salvar(configuracaoManager.getConfiguracao(), novo);
            // This runs only after salvar succeeds. If saving throws, SiTef is not reset and the
            // error toast is shown.
            tefService.resetarSiTef();
            showToast(AppIcons.check(14, Color.WHITE),
                    "Configurações do TEF salvas! SiTef será reinicializado na próxima transação.",
                    new Color(22, 163, 74));
        } catch (Exception ex) {
            showToast(AppIcons.cross(14, Color.WHITE),
                    "Erro ao salvar TEF: " + ex.getMessage(), new Color(185, 28, 28));
        }
    }   private void carregarConfig() {
        ConfiguracaoBalanca cfg = configuracaoManager.getConfiguracao();
        // Math.min caps only the upper end. For example, a saved modelo of 9 with 5 MODELOS
        // selects index 4. A value below -1 would make setSelectedIndex throw.
        cmbModelo.setSelectedIndex(Math.min(cfg.getModelo(), MODELOS.length - 1));
        // In a non-editable combo, a value that is not in the list leaves the current selection
        // unchanged.
        cmbPorta    .setSelectedItem(cfg.getPorta());
        spnIntervalo.setValue(cfg.getIntervalo());
        cmbBaud     .setSelectedItem(cfg.getBaud());
        cmbData     .setSelectedItem(cfg.getData());
        cmbParity   .setSelectedIndex(Math.min(cfg.getParity(), cmbParity.getItemCount() - 1));
        cmbStop     .setSelectedIndex(Math.min(cfg.getStop(),   cmbStop.getItemCount()    - 1));
        spnMaxBand       .setValue(cfg.getMaxBandwidth());
        spnBytesCount    .setValue(cfg.getSendBytesCount());
        spnBytesInterval .setValue(cfg.getSendBytesInterval());
        // The cap of 3 assumes cmbHandshake has exactly four entries.
        cmbHandshake.setSelectedIndex(Math.min(cfg.getHandshake(), 3));
        chkSoftFlow .setSelected(cfg.isSoftFlow());
        chkHardFlow .setSelected(cfg.isHardFlow());
        spnPortaRest.setValue(cfg.getPortaRest());
        // These sections load only if their panels were built, which the null checks on their
        // combos detect.
        if (cmbImpressoras != null) carregarConfigImpressora();
        if (cmbImpCupom != null) carregarConfigImpressao4();
        if (cmbImpressorasEtiqueta != null) carregarConfigEtiqueta();
        carregarConfigTef();
    }
    private void salvarConfig() {
        // This starts from a blank object. Anything kept from the stored configuration must be
        // copied explicitly, as the printer names are below.
        ConfiguracaoBalanca cfg = new ConfiguracaoBalanca();
        cfg.setModelo(cmbModelo.getSelectedIndex());
        // String.valueOf turns an empty selection into the text "null", which is then saved.
        cfg.setPorta       (String.valueOf(cmbPorta.getSelectedItem()));
        // These casts require the spinner models to hold Integer values. Any other number type
        // throws ClassCastException.
        cfg.setIntervalo   ((Integer) spnIntervalo.getValue());
        cfg.setBaud        (String.valueOf(cmbBaud.getSelectedItem()));
        cfg.setData        (String.valueOf(cmbData.getSelectedItem()));
        cfg.setParity      (cmbParity.getSelectedIndex());
        cfg.setStop        (cmbStop .getSelectedIndex());
        cfg.setMaxBandwidth      ((Integer) spnMaxBand       .getValue());
        cfg.setSendBytesCount    ((Integer) spnBytesCount    .getValue());
        cfg.setSendBytesInterval ((Integer) spnBytesInterval .getValue());
        cfg.setHandshake   (cmbHandshake.getSelectedIndex());
        cfg.setSoftFlow    (chkSoftFlow.isSelected());
        cfg.setHardFlow    (chkHardFlow.isSelected());
        cfg.setPortaRest   ((Integer) spnPortaRest.getValue());
        // preserva as impressoras já configuradas
        cfg.setImpressoraNome(configuracaoManager.getConfiguracao().getImpressoraNome());
        cfg.setImpressoraProducaoNome(configuracaoManager.getConfiguracao().getImpressoraProducaoNome());

        // restPort is not changed here. Every save with a port different from the startup one
        // shows the restart message again.
        boolean portaRestAlterada = (cfg.getPortaRest() != restPort);
        try {
            // The TEF configuration currently held is saved alongside, so this save leaves TEF
            // untouched.
            configuracaoManager.salvar(cfg, configuracaoManager.getConfiguracaoTef());
            // The scale is reinitialized only after a successful save. A failure skips it and
            // shows the error toast.
            balancaService.reinicializar();
                if (portaRestAlterada) {
                    showToast(AppIcons.check(14, Color.WHITE),
                            "Salvo! Reinicie o aplicativo para aplicar a nova porta REST.",
                            new Color(22, 163, 74));
                } else {
                    showToast(AppIcons.check(14, Color.WHITE),
                "Configurações salvas com sucesso!", new Color(22, 163, 74));
                }
        } catch (Exception ex) {
            showToast(AppIcons.cross(14, Color.WHITE),
                    "Erro ao salvar: " + ex.getMessage(), new Color(185, 28, 28));
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  ATIVAÇÃO
    // ══════════════════════════════════════════════════════════════════════════

    private void toggleAtivar() {
        // The toggle is already selected by the click when this runs. The button is disabled so a
        // second click cannot start another activation while this one is pending.
        if (btnAtivar.isSelected()) {
            btnAtivar.setText("Aguarde...");
            btnAtivar.setEnabled(false);

            new SwingWorker<Boolean, Void>() {
                @Override protected Boolean doInBackground() {
                    // This runs off the event dispatch thread so a slow serial port does not
                    // freeze the window.
                    return balancaService.ativar();
                }

                @Override protected void done() {
                    // done() runs on the event dispatch thread. The button is re-enabled before
                    // anything can throw, so every path leaves it usable.
                    btnAtivar.setEnabled(true);
                    try {
                        // get() rethrows anything thrown by ativar() wrapped in
                        // ExecutionException, which the catch below reports.
                        boolean ok = get();
                        if (ok) {
                            btnAtivar.setText("Desativar Conexão");
                            btnAtivar.setBackground(new Color(22, 163, 74));
                            definirStatusConectado();
                            showToast(AppIcons.check(14, Color.WHITE),
                    "Balança ativada com sucesso.", new Color(22, 163, 74));
                        } else {
                            // The toggle goes back to unselected so the next click tries
                            // activation again instead of deactivating.
                            btnAtivar.setSelected(false);
                            btnAtivar.setText("Ativar Conexão");
                            btnAtivar.setBackground(C_ACCENT);
                            showToast(AppIcons.cross(14, Color.WHITE),
                    "Falha ao ativar — verifique porta serial e modelo nos logs do console.", C_ERROR);
                        }
                    } catch (Exception ex) {
                        btnAtivar.setSelected(false);
                        btnAtivar.setText("Ativar Conexão");
                        btnAtivar.setBackground(C_ACCENT);
                        showToast(AppIcons.cross(14, Color.WHITE),
                    "Erro: " + ex.getMessage(), C_ERROR);
                    }
                }
            }.execute();

        } else {
            // Unlike activation, this call runs on the event dispatch thread.
            balancaService.desativar();
            btnAtivar.setText("Ativar Conexão");
            btnAtivar.setBackground(C_ACCENT);
            definirStatusDesconectado();
            showToast(AppIcons.info(14, Color.WHITE), "Conexão encerrada.", C_TEXT_S);
        }
    }
}
