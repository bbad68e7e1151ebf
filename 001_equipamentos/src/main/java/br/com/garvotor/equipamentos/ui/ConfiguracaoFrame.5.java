package br.com.garvotor.equipamentos.ui;

import br.com.garvotor.equipamentos.config.ConfiguracaoManager;
import br.com.garvotor.equipamentos.model.ConfiguracaoBalanca;
import br.com.garvotor.equipamentos.service.ImpressaoPollingService;
import br.com.garvotor.equipamentos.service.ImpressoraService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfiguracaoFrame extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(ConfiguracaoFrame.class);

    private int restPort;

    // ── Cores ─────────────────────────────────────────────────────────────────
    private static final Color C_SIDEBAR_BG  = new Color(18,  24,  38);
    private static final Color C_ACCENT      = new Color(59, 130, 246);
    private static final Color C_CARD        = Color.WHITE;
    private static final Color C_TEXT_H      = new Color(15,  23,  42);
    private static final Color C_TEXT_S      = new Color(100, 116, 139);
    private static final Color C_ERROR       = new Color(239, 68,  68);
    private static final Color C_WARNING     = new Color(245, 158, 11);

    // ── Fontes ────────────────────────────────────────────────────────────────
    private static final Font F_H2    = new Font("Segoe UI",  Font.BOLD,   13);
    private static final Font F_BODY  = new Font("Segoe UI",  Font.PLAIN,  12);
    private static final Font F_SMALL = new Font("Segoe UI",  Font.PLAIN,  11);
    private static final Font F_MONO  = new Font("Consolas",  Font.PLAIN,  12);

    // ── Serviços ──────────────────────────────────────────────────────────────
    private final ConfiguracaoManager configuracaoManager;
    private final ImpressoraService impressoraService;
    private final ImpressaoPollingService pollingService;

    // ── Referências para a combo de impressora ────────────────────────────────
    /** Impressora Cupom */
    private JComboBox<String> cmbImpCupom;
    private JTextField txtPortaCupom;
    /** Impressora BAR */
    private JComboBox<String> cmbImpBar;
    private JTextField txtPortaBar;
    /** Impressora Delivery */
    private JComboBox<String> cmbImpDelivery;
    private JTextField txtPortaDelivery;
    /** Impressora Cozinha */
    private JComboBox<String> cmbImpCozinha;
    private JTextField txtPortaCozinha;
    /** Credenciais DRMei */
    private JTextField txtCodigoEmpresa;
    private JPasswordField txtChaveImpressaoDrmei;
    // ── Controles de polling da impressão ────────────────────────────
    private JComboBox<String> cmbPlataformaImpressao;
    private JSpinner           spnPollIntervalo;
    private JCheckBox          chkPollAtivar;
    private JLabel             lblPollStatus;
    // ── Estado interno ────────────────────────────────────────────────────────
    private double ultimoPesoCache = Double.NaN;

    // ── Toast discreto ───────────────────────────────────────────────────────
    private JPanel  toastPanel;
    private JLabel  toastLabel;
    private Timer   toastTimer;

    // ── Bandeja do sistema ───────────────────────────────────────────────────
    private TrayIcon trayIcon;

    private void imprimirTesteDestino(String destino, String titulo) {
        // Saves the form before resolving the destination, so a printer just picked in the combo
        // is written to the configuration first. A save failure is only logged, and the test still
        // proceeds.
        salvarSilenciosoImpressao4();
        String[] cfg = impressoraService.resolverDestino(destino);
        // A null or blank first element means no printer is set. In that case the method warns and
        // never calls the print service.
        if (cfg[0] == null || cfg[0].trim().isEmpty()) {
            showToast(AppIcons.info(14, Color.WHITE), "Selecione a impressora " + titulo + " antes de testar.", C_WARNING);
            return;
        }
        try {
            impressoraService.imprimirImpressora(destino, null, gerarTesteTexto(titulo));
            showToast(AppIcons.check(14, Color.WHITE), "Teste enviado para " + titulo + ": " + cfg[0], new Color(22, 163, 74));
        } catch (Exception ex) {
            showToast(AppIcons.cross(14, Color.WHITE), "Erro na impressão: " + ex.getMessage(), new Color(185, 28, 28));
        }
    }

    private void salvarSilenciosoImpressao4() {
        // Starts from the current configuration, so settings not edited on this screen come from
        // it.
        ConfiguracaoBalanca novo = new ConfiguracaoBalanca(configuracaoManager.getConfiguracao());
        novo.setImpressoraCupomNome(selOf(cmbImpCupom));
        novo.setImpressoraCupomPorta(txtPortaCupom.getText().trim());
        novo.setImpressoraBarNome(selOf(cmbImpBar));
        novo.setImpressoraBarPorta(txtPortaBar.getText().trim());
        novo.setImpressoraDeliveryNome(selOf(cmbImpDelivery));
        novo.setImpressoraDeliveryPorta(txtPortaDelivery.getText().trim());
        novo.setImpressoraCozinhaNome(selOf(cmbImpCozinha));
        novo.setImpressoraCozinhaPorta(txtPortaCozinha.getText().trim());
        novo.setCodigoEmpresa(txtCodigoEmpresa.getText().trim());
        novo.setChaveImpressaoDrmei(new String(txtChaveImpressaoDrmei.getPassword()));
        novo.setPlataformaImpressao((String) cmbPlataformaImpressao.getSelectedItem());
        // This cast assumes the spinner model holds Integer values. Any other number type throws
        // ClassCastException here.
        novo.setPollIntervalo((Integer) spnPollIntervalo.getValue());
        // The checkbox may not exist yet, and then polling is saved as disabled.
        novo.setPollHabilitado(chkPollAtivar != null && chkPollAtivar.isSelected());
        aplicarHorario(novo);
        try {
            // Errors are logged and not rethrown, so callers continue as if the save succeeded.
            configuracaoManager.salvar(novo, configuracaoManager.getConfiguracaoTef());
        } catch (Exception ex) { log.warn("Falha ao salvar config (teste impressão): {}", ex.getMessage()); }
    }

    private String gerarTesteTexto(String titulo) {
        return "\\x1B@\\x1Ba\\x01\\x1D\\x21\\x11\\x1B\\x45\\x01" + titulo + "\\x1B\\x45\\x00\\x1D\\x21\\x00\\n"
             + "\\x1Ba\\x00================================\\n"
             + "TESTE DE IMPRESSAO - " + titulo + "\\n"
             + "GarvoTor Equipamentos\\n"
             + "================================\\n\\n\\n"
             + "\\x1D\\x56\\x00";
    }

    /** Salva config e liga/desliga polling conforme o checkbox. */
    private void aplicarEstadoPolling() {
        salvarSilenciosoImpressao4();
        reconciliarPolling();
    }

    private void reconciliarPolling() {
        boolean ativar = chkPollAtivar != null && chkPollAtivar.isSelected();
        if (ativar) {
            try {
                // Starts the service only when it is not already running, so repeated
                // reconciliation does not start it twice.
                if (!pollingService.isRunning()) pollingService.iniciar();
                atualizarPollStatusUI(pollingService.getUltimoStatus());
            } catch (Exception ex) {
                // When start fails, the checkbox is unticked and pollHabilitado=false is saved, so
                // the screen and the configuration both show polling as off. A failure of this
                // second save is ignored.
                if (chkPollAtivar != null) chkPollAtivar.setSelected(false);
                ConfiguracaoBalanca cfg = new ConfiguracaoBalanca(configuracaoManager.getConfiguracao());
                cfg.setPollHabilitado(false);
                try { configuracaoManager.salvar(cfg, configuracaoManager.getConfiguracaoTef()); } catch (Exception e2) {}
                showToast(AppIcons.cross(14, Color.WHITE), ex.getMessage(), C_WARNING);
                atualizarPollStatusUI("Parado");
            }
        } else {
            pollingService.parar();
            atualizarPollStatusUI("Parado");
        }
    }

    /**
     * msg may be null, in which case the text comes from isRunning(). Colour rules: stopped is
     * always grey. Running with "pausado" or "erro" in the text, checked case-insensitively, is
     * amber. Any other running state is green.
     */
    private void atualizarPollStatusUI(String msg) {
        Runnable r = () -> {
            if (lblPollStatus == null) return;
            boolean ativo = pollingService.isRunning();
            String texto = msg == null ? (ativo ? "Ativo" : "Parado") : msg;
            lblPollStatus.setText("  ●  " + texto + "  ");
            boolean pausadoOuErro = texto.toLowerCase().contains("pausado") || texto.toLowerCase().contains("erro");
            if (!ativo) {
                lblPollStatus.setBackground(new Color(243, 244, 246));
                lblPollStatus.setForeground(new Color(107, 114, 128));
            } else if (pausadoOuErro) {
                lblPollStatus.setBackground(new Color(254, 243, 199));
                lblPollStatus.setForeground(new Color(180, 83, 9));
            } else {
                lblPollStatus.setBackground(new Color(220, 252, 231));
                lblPollStatus.setForeground(new Color(21, 128, 61));
            }
        };
        // Label updates always happen on the Event Dispatch Thread, because this method is also
        // used as the polling service's status listener.
        if (SwingUtilities.isEventDispatchThread()) r.run(); else SwingUtilities.invokeLater(r);
    }

    /** Iniciado no boot se o polling estava ativo anteriormente. */
    private void iniciarPollingSeHabilitado() {
        // The listener is registered even when polling is not started here, so a later start from
        // the checkbox also reports status.
        pollingService.setStatusListener(this::atualizarPollStatusUI);
        ConfiguracaoBalanca cfg = configuracaoManager.getConfiguracao();
        // Boot start requires both the saved flag and a non-empty endpoint. A failure is only
        // logged, and the checkbox keeps its current state.
        if (cfg.isPollHabilitado() && !cfg.getEndpointImpressao().isEmpty()) {
            try {
                pollingService.iniciar();
                if (chkPollAtivar != null) chkPollAtivar.setSelected(true);
                atualizarPollStatusUI(pollingService.getUltimoStatus());
            } catch (Exception ex) {
                log.warn("Não foi possível iniciar o polling no boot: {}", ex.getMessage());
            }
        }
    }

    // ─── Barra de status inferior ─────────────────────────────────────────────
    private JPanel criarStatusBar() {
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(C_SIDEBAR_BG);
        bar.setBorder(new EmptyBorder(6, 20, 6, 20));
        JLabel lft = new JLabel("● REST API | Porta: " + restPort);
        lft.setFont(F_SMALL); lft.setForeground(new Color(148, 163, 184));
        JLabel rgt = new JLabel("GarvoTor Equipamentos  v1.0");
        rgt.setFont(F_SMALL); rgt.setForeground(new Color(71, 85, 105));
        bar.add(lft, BorderLayout.WEST);
        bar.add(rgt, BorderLayout.EAST);
        return bar;
    }

    // ─── Toast discreto ───────────────────────────────────────────────────────

    /** Cria o painel de toast. */
    private JPanel criarToastPanel() {
        JPanel toast = new JPanel(new BorderLayout(10, 0));
        toast.setVisible(false);
        toast.setOpaque(true);
        toast.setBorder(new EmptyBorder(12, 18, 12, 18));

        toastLabel = new JLabel();
        toastLabel.setFont(F_BODY);
        toastLabel.setForeground(Color.WHITE);
        toast.add(toastLabel, BorderLayout.CENTER);

        // A one-shot 3.2 s timer. showToast restarts it, so each new toast gets the full time
        // instead of being hidden by an earlier toast's timer.
        toastTimer = new Timer(3200, ev -> toast.setVisible(false));
        toastTimer.setRepeats(false);
        return toast;
    }

    private void posicionarToast() {
        if (toastPanel == null) return;
        // Fixed 420x46 size, centred horizontally, 56 px above the bottom of the layered pane.
        // Example: an 800 px wide pane gives x = (800-420)/2 = 190. Negative results on small
        // windows are clamped to 0.
        toastPanel.setSize(420, 46);
        int x = (getLayeredPane().getWidth()  - toastPanel.getWidth()) / 2;
        int y =  getLayeredPane().getHeight() - toastPanel.getHeight() - 56;
        toastPanel.setLocation(Math.max(0, x), Math.max(0, y));
    }

    private void showToast(Icon icon, String msg, Color bg) {
        toastPanel.setBackground(bg);
        toastLabel.setIcon(icon);
        toastLabel.setText(msg);
        toastPanel.setVisible(true);
        // The position is recalculated on every toast, so the placement follows window resizes.
        posicionarToast();
        toastTimer.restart();
    }

    // ─── System Tray (Bandeja do Sistema) ────────────────────────────────────

    private void configurarBandeja() {
        // Without a system tray, the window is shown at once so the application stays reachable.
        // The same fallback is used if tray setup throws.
        if (!SystemTray.isSupported()) {
            log.warn("SystemTray não é suportado neste ambiente. Abrindo janela diretamente.");
            setVisible(true);
            return;
        }
        try {
            PopupMenu menu = new PopupMenu();

            MenuItem itemPeso  = new MenuItem("Último peso: —");
            itemPeso.setEnabled(false);

            MenuItem itemAbrir = new MenuItem("Abrir configurações");
            MenuItem itemLer   = new MenuItem("Ler peso agora");
            MenuItem itemSair  = new MenuItem("Fechar servidor");

            itemAbrir.addActionListener(e -> abrirJanela());
            itemLer.addActionListener(e -> {
                lerPeso();
                // ultimoPesoCache starts as NaN, so the menu label changes only after lerPeso has
                // stored a reading.
                if (!Double.isNaN(ultimoPesoCache)) {
                    itemPeso.setLabel(String.format("Último peso: %.3f kg", ultimoPesoCache));
                }
            });
            itemSair.addActionListener(e -> {
                // The application exits only after the master password is confirmed.
                if (solicitarSenhaMestre()) sair();
            });

            menu.add(itemPeso);
            menu.addSeparator();
            menu.add(itemAbrir);
            menu.add(itemLer);
            menu.addSeparator();
            menu.add(itemSair);

            trayIcon = new TrayIcon(criarIconeTray(16), "GarvoTor Equipamentos", menu);
            trayIcon.setImageAutoSize(true);
            trayIcon.setToolTip("GarvoTor Equipamentos  •  Porta REST: " + restPort);

            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e)) abrirJanela();
                }
            });

            SystemTray.getSystemTray().add(trayIcon);
            log.info("Ícone adicionado à bandeja do sistema. REST em localhost:{}/peso", restPort);

            // A one-shot timer shows the startup balloon 1.2 s after the icon is added.
            Timer balloon = new Timer(1200, ev -> trayIcon.displayMessage(
                    "GarvoTor Equipamentos",
                    "Servidor REST rodando na porta " + restPort + "\nClique aqui para configurar.",
                    TrayIcon.MessageType.INFO));
            balloon.setRepeats(false);
            balloon.start();

        } catch (Exception e) {
            log.error("Falha ao configurar bandeja do sistema: {}. Abrindo janela diretamente.", e.getMessage(), e);
            setVisible(true);
        }
    }

    /** Exibe e traz a janela principal para frente. */
    public void abrirJanela() {
        log.debug("abrirJanela() chamado.");
        if (!isVisible()) setVisible(true);
        // Restores the window if it was minimised. setVisible alone does not undo iconified state.
        setState(Frame.NORMAL);
        toFront();
        requestFocus();
    }

    /** Encerra o aplicativo e libera o ícone da bandeja. */
    private void sair() {
        log.info("Encerrando GarvoTor Equipamentos a pedido do usuário.");
        // The tray icon is removed before System.exit.
        if (trayIcon != null) SystemTray.getSystemTray().remove(trayIcon);
        System.exit(0);
    }

    /**
     * Solicita a senha mestre (ddMMyyyyHHmm) para confirmar o encerramento.
     * @return {@code true} se a senha foi digitada corretamente.
     */
    private boolean solicitarSenhaMestre() {
        java.time.format.DateTimeFormatter fmt = java.time.format.DateTimeFormatter.ofPattern("ddMMyyyyHHmm");
        // The master password is the current time formatted as ddMMyyyyHHmm (12 digits), taken
        // once when the dialog is built. Typing continues to be checked against this snapshot even
        // if the minute rolls over while the dialog is open.
        final char[] senhaMestre = java.time.LocalDateTime.now().format(fmt).toCharArray();

        final javax.swing.JDialog dialogo = new javax.swing.JDialog((java.awt.Frame) null, "GarvoTor Equipamentos — Fechar", true);
        dialogo.setUndecorated(false);
        dialogo.setResizable(false);

        javax.swing.JPanel painel = new javax.swing.JPanel(new BorderLayout(0, 12));
        painel.setBorder(new EmptyBorder(18, 20, 14, 20));
        painel.setBackground(C_CARD);

        JLabel lblTitulo = new JLabel("Confirmar encerramento");
        lblTitulo.setIcon(AppIcons.lock(16, C_TEXT_H));
        lblTitulo.setIconTextGap(8);
        lblTitulo.setFont(F_H2);
        lblTitulo.setForeground(C_TEXT_H);
        painel.add(lblTitulo, BorderLayout.NORTH);

        JLabel lblInfo = new JLabel("Digite a senha mestre para fechar o servidor.");
        lblInfo.setFont(F_SMALL);
        lblInfo.setForeground(C_TEXT_S);
        javax.swing.JPasswordField campoSenha = new javax.swing.JPasswordField(14);
        campoSenha.setFont(F_MONO);

        javax.swing.JPanel centroPainel = new javax.swing.JPanel(new BorderLayout(0, 6));
        centroPainel.setBackground(C_CARD);
        centroPainel.add(lblInfo,    BorderLayout.NORTH);
        centroPainel.add(campoSenha, BorderLayout.CENTER);
        painel.add(centroPainel, BorderLayout.CENTER);

        javax.swing.JButton btnConfirmar = new javax.swing.JButton("Fechar servidor");
        btnConfirmar.setIcon(AppIcons.cross(14, Color.WHITE));
        btnConfirmar.setFont(F_BODY);
        btnConfirmar.setBackground(C_ERROR);
        btnConfirmar.setForeground(Color.WHITE);
        btnConfirmar.setFocusPainted(false);
        btnConfirmar.putClientProperty("JButton.buttonType", "roundRect");
        javax.swing.JButton btnCancelar = new javax.swing.JButton("Cancelar");
        btnCancelar.setFont(F_BODY);
        btnCancelar.setFocusPainted(false);
        btnCancelar.putClientProperty("JButton.buttonType", "roundRect");

        javax.swing.JPanel painelBotoes = new javax.swing.JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        painelBotoes.setBackground(C_CARD);
        painelBotoes.add(btnCancelar);
        painelBotoes.add(btnConfirmar);
        painel.add(painelBotoes, BorderLayout.SOUTH);

        dialogo.setContentPane(painel);
        dialogo.pack();

        java.awt.Dimension tela = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        java.awt.Insets insets  = java.awt.Toolkit.getDefaultToolkit()
                .getScreenInsets(java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().getDefaultConfiguration());
        // Places the dialog in the bottom-right corner of the usable screen area, above the
        // taskbar insets, with an 8 px margin.
        int x = tela.width  - insets.right  - dialogo.getWidth()  - 8;
        int y = tela.height - insets.bottom - dialogo.getHeight() - 8;
        dialogo.setLocation(x, y);

        final java.util.concurrent.atomic.AtomicBoolean resultado =
                new java.util.concurrent.atomic.AtomicBoolean(false);

        final Runnable confirmar = () -> {
            char[] digitada = campoSenha.getPassword();
            boolean senhaCorreta = java.util.Arrays.equals(senhaMestre, digitada);
            // The typed characters are cleared right after the comparison, whatever the outcome.
            java.util.Arrays.fill(digitada, '\0');
            if (senhaCorreta) {
                resultado.set(true);
                dialogo.dispose();
            } else {
                log.warn("Tentativa de encerramento com senha inválida.");
                campoSenha.setText("");
                campoSenha.putClientProperty("JComponent.outline", "error");
                javax.swing.JOptionPane.showMessageDialog(
                        dialogo, "Senha incorreta. O servidor não será encerrado.",
                        "Senha inválida", javax.swing.JOptionPane.WARNING_MESSAGE);
                // The error outline stays visible while the message dialog is up, because that
                // dialog is also modal. It is removed once the message is dismissed.
                campoSenha.putClientProperty("JComponent.outline", null);
            }
        };

        btnConfirmar.addActionListener(e -> confirmar.run());
        btnCancelar.addActionListener(e -> dialogo.dispose());
        campoSenha.addActionListener(e -> confirmar.run());

        dialogo.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowOpened(java.awt.event.WindowEvent e) { campoSenha.requestFocusInWindow(); }
        });

        // The dialog is modal, so this call blocks until dispose(). resultado is set to true only
        // by the correct-password path; Cancel or closing the window leaves it false.
        dialogo.setVisible(true);

        // The expected password is wiped only after the modal dialog returns, because confirmar
        // may run several times while the dialog is open.
        java.util.Arrays.fill(senhaMestre, '\0');
        return resultado.get();
    }

    // ─── Ícones para a bandeja ────────────────────────────────────────────────

    private Image criarIconeTray(int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // Fundo com cantos arredondados
        g.setColor(C_ACCENT);
        // The corner arc is 35% of the icon size. For the 16 px tray icon that is 5.6 px.
        g.fill(new RoundRectangle2D.Float(0, 0, size, size, size * 0.35f, size * 0.35f));
        // Letra "B"
        g.setColor(Color.WHITE);
        g.setFont(new Font("Segoe UI", Font.BOLD, (int)(size * 0.56)));
        FontMetrics fm = g.getFontMetrics();
        String t = "B";
        // Centres the glyph. The baseline is (size - font height)/2 + ascent, so the text box, not
        // the baseline, is centred vertically.
        g.drawString(t, (size - fm.stringWidth(t)) / 2, (size - fm.getHeight()) / 2 + fm.getAscent());
        g.dispose();
        return img;
    }

    private Icon criarIconeBalancaLabel() {
        // offset = (34 - 20) / 2 = 7, which centres the 20 px icon on the 34 px tile.
        int s = 34; int iconSize = 20; int offset = (s - iconSize) / 2;
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // An alpha of 40/255 gives a faint tint of the accent colour behind the icon.
        g.setColor(new Color(59, 130, 246, 40));
        g.fill(new RoundRectangle2D.Float(0, 0, s, s, 10, 10));
        g.dispose();
        Graphics2D g2 = img.createGraphics();
        Icon scaleIcon = AppIcons.scale(iconSize, C_ACCENT);
        // This cast assumes AppIcons.scale returns an ImageIcon. Any other Icon type throws
        // ClassCastException.
        g2.drawImage(((ImageIcon)scaleIcon).getImage(), offset, offset, null);
        g2.dispose();
        return new ImageIcon(img);
    }

}
