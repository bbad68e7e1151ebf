package br.com.garvotor.equipamentos.ui;

import br.com.garvotor.equipamentos.config.ConfiguracaoManager;
import br.com.garvotor.equipamentos.service.BalancaService;
import br.com.garvotor.equipamentos.service.ImpressaoPollingService;
import br.com.garvotor.equipamentos.service.ImpressoraService;
import br.com.garvotor.equipamentos.service.TefService;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Janela principal de configuracao do Venda Clip Equipamentos.
 */
public class ConfiguracaoFrame extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(ConfiguracaoFrame.class);

    // ── Paleta de cores ───────────────────────────────────────────────────────
    private static final Color C_SIDEBAR_BG     = new Color(0x12, 0x18, 0x26);
    private static final Color C_SIDEBAR_ITEM   = new Color(0x1E, 0x27, 0x3A);
    private static final Color C_ACCENT         = new Color(0x3B, 0x82, 0xF6);   // Azul vivo
    private static final Color C_ACCENT_DARK    = new Color(0x25, 0x63, 0xEB);
    private static final Color C_SURFACE        = new Color(0xF8, 0xFA, 0xFC);   // fundo geral
    private static final Color C_CARD           = Color.WHITE;
    private static final Color C_TEXT_H         = new Color(0x0F, 0x17, 0x2A);   // escuro
    private static final Color C_TEXT_S         = new Color(0x64, 0x74, 0x8B);   // cinza
    private static final Color C_BORDER         = new Color(0xE2, 0xE8, 0xF0);
    private static final Color C_SUCCESS        = new Color(0x22, 0xC5, 0x5E);
    private static final Color C_ERROR          = new Color(0xEF, 0x44, 0x44);
    private static final Color C_WARNING        = new Color(0xF5, 0x9E, 0x0B);
    private static final Font F_H1      = new Font("Segoe UI", Font.BOLD,  22);
    private static final Font F_H2      = new Font("Segoe UI", Font.BOLD,  13);
    private static final Font F_BODY    = new Font("Segoe UI", Font.PLAIN, 12);
    private static final Font F_SMALL   = new Font("Segoe UI", Font.PLAIN, 11);
    private static final Font F_MONO    = new Font("Consolas",  Font.PLAIN, 12);
    private static final Font F_PESO    = new Font("Segoe UI", Font.BOLD,  52);
    private static final Font F_UNIT    = new Font("Segoe UI", Font.PLAIN, 18);

    // ── Modelos de balanças ───────────────────────────────────────────────────
    private static final String[] MODELOS = {
        "0 — Nenhum",
        "1 — Filizola",
        "2 — Toledo",
        "3 — Toledo 2090",
        "4 — Toledo 2180",
        "5 — Urano",
        "6 — LucasTec",
        "7 — Magna",
        "8 — Digitron",
        "9 — Magellan",
        "10 — Urano POP",
        "11 — Líder",
        "12 — Rinnert",
        "13 — Muller",
        "14 — Saturno",
        "15 — AFTS",
        "16 — Genérica",
        "17 — Libratek",
        "18 — Micheletti",
        "19 — Alfa",
        "20 — Toledo 9091/8530/8540",
        "21 — Weightech WT-1000",
        "22 — Marel CG62XL",
        "23 — Weightech WT-3000 ABS",
        "24 — Toledo 2090N",
        "25 — Toledo BCS-21",
        "26 — Precision",
        "27 — Digitron UL",
        "28 — Libratek WT-3000IR",
        "29 — Toledo Ti420",
        "30 — Weightech WT-27R ETH",
        "31 — Capital",
        "32 — Marte",
        "33 — Lenke LK-2500",
        "34 — WeighTRUTest"
    };

    // ── Serviços ──────────────────────────────────────────────────────────────
    private final BalancaService balancaService;
    private final ConfiguracaoManager configuracaoManager;
    private final ImpressoraService impressoraService;
    private final TefService tefService;
    private final ImpressaoPollingService pollingService;

    // ── Navegação ─────────────────────────────────────────────────────────────
    private CardLayout     cardLayout;
    private JPanel         contentCards;
    private JPanel         navBalanca;
    private JPanel         navImpressora;
    private JPanel         navImpressao4;
    private JPanel         navEtiqueta;
    private JPanel         navBalancaMgv;
    private JPanel         navTef;
    private JPanel         navDoc;
    private JPanel         navAuditoria;

    // ── Componentes — Conexão ─────────────────────────────────────────────────
    private JComboBox<String> cmbModelo;
    private JComboBox<String> cmbPorta;
    private JSpinner          spnIntervalo;
    private JSpinner          spnPortaRest;

    // ── Componentes — Serial ──────────────────────────────────────────────────
    private JComboBox<String> cmbBaud;
    private JComboBox<String> cmbData;
    private JComboBox<String> cmbParity;
    private JComboBox<String> cmbStop;
    private JSpinner          spnMaxBand;
    private JSpinner          spnBytesCount;
    private JSpinner          spnBytesInterval;
    private JComboBox<String> cmbHandshake;
    private JCheckBox         chkSoftFlow;
    private JCheckBox         chkHardFlow;

    // ── Componentes — Impressoras Windows ────────────────────────────────────
    private JComboBox<String> cmbImpressoras;

    // ── Componentes — Visual 4 Impressões (principal) ────────────────────────
    private JComboBox<String> cmbImpressorasProducao;
    private JComboBox<String> cmbImpressorasEtiqueta;

    // ── Componentes — Balança MGV ─────────────────────────────────────────────
    private JTextField txtMgvDiretorio;
    private JTextField txtMgvArquivo;

    // ── Componentes — Impressão Multi-Setor ──────────────────────────────────
    private JComboBox<String> cmbImpCupom;
    private JTextField        txtPortaCupom;
    private JComboBox<String> cmbImpBar;
    private JTextField        txtPortaBar;
    private JComboBox<String> cmbImpDelivery;
    private JTextField        txtPortaDelivery;
    private JComboBox<String> cmbImpCozinha;
    private JTextField        txtPortaCozinha;

    // ── Componentes — Credenciais Impressora ──────────────────────────────────
    private JTextField     txtCodigoEmpresa;
    private JPasswordField txtChaveImpressaoDrmei;

    private JComboBox<String> cmbPlataformaImpressao;
    // ── Componentes — Polling Automático ──────────────────────────────────────
    private JSpinner   spnPollIntervalo;
    private JCheckBox  chkPollAtivar;
    private JLabel     lblPollStatus;
    private JCheckBox  chkPollHorario;
    private JTextField txtPollInicio;
    private JTextField txtPollFim;
    private JCheckBox[] chkDias;

    // ── Componentes — TEF ─────────────────────────────────────────────────────
    private JTextField txtEnderecoSitef;
    private JTextField txtCodigoLoja;
    private JTextField txtNumeroTerminal;
    private JTextField txtCnpjLoja;
    private JTextField txtCnpjSofthouse;
    private JTextField txtPortaPinPad;
    private JTextField txtMensagemPinpad;
    private JCheckBox  chkExibirQrCodeNaTela;

    // ── Componentes — Status Bar ──────────────────────────────────────────────
    private JLabel lblPeso;
    private JLabel lblStatusBadge;
    private JLabel lblStatusDot;

    // ── Componentes — ação imediata ───────────────────────────────────────────
    private JToggleButton btnAtivar;

    // ── Cache ─────────────────────────────────────────────────────────────────
    private double ultimoPesoCache = Double.NaN;

    // ── Toast ─────────────────────────────────────────────────────────────────
    private JPanel toastPanel;
    private JLabel toastLabel;
    private Timer  toastTimer;

    // ── Painel avançado ───────────────────────────────────────────────────────
    private JPanel   advancedPanel;
    private boolean  advancedVisible = false;

    // ── Tray ──────────────────────────────────────────────────────────────────
    private TrayIcon trayIcon;

    private int restPort;
    /**
     * The constructor wires the services, builds the UI and registers the tray icon. It does not
     * call setVisible(true) itself; the window is expected to be opened later from the tray.
     */
    public ConfiguracaoFrame(BalancaService balancaService,
                             ConfiguracaoManager configuracaoManager,
                             ImpressoraService impressoraService,
                             TefService tefService,
                             ImpressaoPollingService pollingService) {
        super("GarvoTor Equipamentos");
        this.balancaService         = balancaService;
        this.configuracaoManager    = configuracaoManager;
        this.impressoraService      = impressoraService;
        this.tefService             = tefService;
        this.pollingService         = pollingService;

        log.info("Inicializando ConfiguracaoFrame...");
        // restPort is read here, before construir(), because the sidebar footer concatenates it
        // into its "Porta:" label at build time. The label keeps that value for the life of the
        // frame.
        this.restPort = configuracaoManager.getConfiguracao().getPortaRest();
        
        construir();

        log.debug("Interface gráfica construída.");
        configurarBandeja();
        carregarConfig();
        iniciarPollingSeHabilitado();
        log.info("ConfiguracaoFrame pronto. Aguardando ação via bandeja do sistema.");

        // ESC oculta a janela de configuração
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), "ESC");
        getRootPane().getActionMap().put("ESC", new AbstractAction() {
            public void actionPerformed(ActionEvent e) { setVisible(false); }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Construção da UI
    // ─────────────────────────────────────────────────────────────────────────

    private void construir() {
        // Closing the window hides it instead of disposing it or exiting. The application keeps
        // running and the frame is reused when shown again.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        setMinimumSize(new Dimension(780, 560));

        // Layout principal = BorderLayout com sidebar | conteúdo
        setLayout(new BorderLayout(0, 0));

        // Three icon sizes let the platform choose a suitable one for the title bar, taskbar and
        // task switcher without scaling a single image.
        setIconImages(Arrays.asList(
            criarIconeTray(16),
            criarIconeTray(32),
            criarIconeTray(48)
        ));

        // ── Sidebar ──────────────────────────────────────────────────────────
        add(criarSidebar(), BorderLayout.WEST);

        // ── Área de conteúdo ──────────────────────────────────────────────────
        cardLayout   = new CardLayout();
        contentCards = new JPanel(cardLayout);

        // Each card name must match the string passed to navegarPara by its sidebar item, or the
        // click has no matching card. The first card added is the one CardLayout shows initially.
        // That is "balanca", which matches navBalanca being created as the active item.
        contentCards.add(criarConteudo(),              "balanca");
        contentCards.add(criarPainelImpressora(),      "impressora");
        contentCards.add(criarPainelImpressao4(),          "impressao4");
        contentCards.add(criarPainelEtiqueta(),        "etiqueta");
        contentCards.add(criarPainelBalancaMgv(),      "balancamgv");
        contentCards.add(criarPainelTef(),             "tef");
        contentCards.add(criarPainelDocumentacao(),    "doc");
        contentCards.add(criarPainelAuditoria(),       "auditoria");

        add(contentCards, BorderLayout.CENTER);

        // ── Rodapé fixo ──────────────────────────────────────────────────────
        add(criarStatusBar(), BorderLayout.SOUTH);

        // pack() must run after all cards, the sidebar and the status bar are added, so the
        // preferred size accounts for the largest card.
        pack();
        Dimension tela = Toolkit.getDefaultToolkit().getScreenSize();
        // pack() has already computed the preferred size. The width is raised to at least 980 even
        // when the cards would fit in less.
        int largura = Math.max(getWidth(), 980);
        // Sempre usa no máximo 75% da altura da tela disponível
        int altura  = Math.min(getHeight(), (int)(tela.height * 0.75));
        // Window.setSize enlarges values below the minimum set above, so the 75% cap gives way on
        // short screens. For example, a 720-pixel-tall screen gives 540, which becomes 560. On a
        // 1080-pixel screen the cap is 810.
        setSize(largura, altura);
        // Centering comes after setSize so that it uses the final dimensions, not the packed ones.
        setLocationRelativeTo(null);

        // Toast (layered pane)
        JLayeredPane layers = getLayeredPane();
        toastPanel = criarToastPanel();
        // The toast lives on POPUP_LAYER so it paints above every card and the status bar. The
        // layered pane lays nothing out by itself, so the toast's position is set by hand.
        layers.add(toastPanel, JLayeredPane.POPUP_LAYER);
        posicionarToast();

        // The toast has to be repositioned on every resize, or it stays at the coordinates
        // computed for the initial size.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) { posicionarToast(); }
        });
    }

    // ── Sidebar ───────────────────────────────────────────────────────────────

    private JPanel criarSidebar() {
        JPanel sidebar = new JPanel();
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
        sidebar.setBackground(C_SIDEBAR_BG);
        // Height 0 is enough here because BorderLayout.WEST stretches the sidebar to the frame's
        // height. Only the 200-pixel width matters.
        sidebar.setPreferredSize(new Dimension(200, 0));
        sidebar.setBorder(new EmptyBorder(0, 0, 0, 0));

        // ── Marca ────────────────────────────────────────────────────────────
        JPanel brand = new JPanel(new BorderLayout(10, 0));
        brand.setBackground(C_SIDEBAR_BG);
        // BoxLayout stretches children up to their maximum size. Capping the height at 72 keeps
        // the brand block from absorbing the free vertical space, while the width stays unbounded.
        brand.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));
        brand.setBorder(new EmptyBorder(20, 18, 18, 18));

        JLabel iconLbl = new JLabel(criarIconeBalancaLabel());
        JPanel brandText = new JPanel();
        brandText.setLayout(new BoxLayout(brandText, BoxLayout.Y_AXIS));
        brandText.setOpaque(false);
        JLabel appName = new JLabel("GarvoTor");
        appName.setFont(new Font("Segoe UI", Font.BOLD, 14));
        appName.setForeground(Color.WHITE);
        JLabel appSub  = new JLabel("Equipamentos");
        appSub.setFont(F_SMALL); appSub.setForeground(new Color(0x94,0xA3,0xB8));
        brandText.add(appName); brandText.add(appSub);

        brand.add(iconLbl,   BorderLayout.WEST);
        brand.add(brandText, BorderLayout.CENTER);
        sidebar.add(brand);

        sidebar.add(separadorH());

        // ── Nav items ─────────────────────────────────────────────────────────
        navBalanca    = navItem(AppIcons.settings(14, Color.WHITE), "Balança",           true);
        navImpressora = navItem(AppIcons.printer(14, Color.WHITE),  "Impressora ESC/POS", false);
        navImpressao4  = navItem(AppIcons.printer(14, Color.WHITE),  "Impressão (4 vias)", false);
        navEtiqueta    = navItem(AppIcons.printer(14, Color.WHITE),  "Etiquetas",          false);
        navBalancaMgv = navItem(AppIcons.settings(14, Color.WHITE), "Balança MGV",        false);
        navTef        = navItem(AppIcons.payment(14, Color.WHITE),  "TEF (SiTef)",        false);
        navAuditoria  = navItem(AppIcons.settings(14, Color.WHITE), "Auditoria TEF",      false);
        navDoc        = navItem(AppIcons.info(14, Color.WHITE),      "Documentação API",   false);

        navBalanca.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { navegarPara("balanca"); }
        });
        navImpressora.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { navegarPara("impressora"); }
        });
        navImpressao4.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { navegarPara("impressao4"); }
        });
        navEtiqueta.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { navegarPara("etiqueta"); }
        });
        navBalancaMgv.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { navegarPara("balancamgv"); }
        });
        navTef.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { navegarPara("tef"); }
        });
        navAuditoria.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { navegarPara("auditoria"); }
        });
        navDoc.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { navegarPara("doc"); }
        });

        sidebar.add(navBalanca);
        sidebar.add(navImpressora);
        sidebar.add(navImpressao4);
        sidebar.add(navEtiqueta);
        sidebar.add(navBalancaMgv);
        sidebar.add(navTef);
        sidebar.add(navAuditoria);
        sidebar.add(navDoc);
        // The glue takes up all leftover height, pushing the REST server block to the bottom of
        // the sidebar.
        sidebar.add(Box.createVerticalGlue());

        sidebar.add(separadorH());

        // ── Rodapé sidebar ───────────────────────────────────────────────────
        JPanel serverInfo = new JPanel();
        serverInfo.setLayout(new BoxLayout(serverInfo, BoxLayout.Y_AXIS));
        serverInfo.setBackground(C_SIDEBAR_BG);
        serverInfo.setBorder(new EmptyBorder(12, 18, 12, 18));
        // The height cap keeps the server block from growing when the sidebar is taller than its
        // content.
        serverInfo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 180));

        JLabel lbServer = new JLabel("Servidor REST");
        lbServer.setFont(new Font("Segoe UI", Font.BOLD, 10));
        lbServer.setForeground(new Color(0x64, 0x74, 0x8B));
        lbServer.setAlignmentX(LEFT_ALIGNMENT);

        serverInfo.add(lbServer);
        serverInfo.add(Box.createVerticalStrut(6));

        serverInfo.add(criarLabelEndpoint("Porta: " + restPort));

        serverInfo.add(Box.createVerticalStrut(4));

        // Agrupando visualmente a família de endpoints do TEF
        JPanel lbTef = criarLabelEndpoint("/api/tef/*");
        serverInfo.add(lbTef);

        serverInfo.add(Box.createVerticalStrut(2));
        serverInfo.add(criarLabelEndpoint("/peso"));
        serverInfo.add(Box.createVerticalStrut(2));
        serverInfo.add(criarLabelEndpoint("/imprimir"));
        serverInfo.add(Box.createVerticalStrut(2));
        serverInfo.add(criarLabelEndpoint("/imprimir/impressora"));
        serverInfo.add(Box.createVerticalStrut(2));
        serverInfo.add(criarLabelEndpoint("/etiqueta"));
        serverInfo.add(Box.createVerticalStrut(2));
        serverInfo.add(criarLabelEndpoint("/balanca/arquivo"));

        sidebar.add(serverInfo);

        return sidebar;
    }

    /**
     * Cria uma linha com marcador e o texto de um endpoint.
     */
    private JPanel criarLabelEndpoint(String text) {
        // The row is left-aligned with the other footer labels. Mixed alignmentX values in a
        // BoxLayout would shift components horizontally.
        JPanel dotRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        dotRow.setOpaque(false);
        dotRow.setAlignmentX(LEFT_ALIGNMENT);
        // Each endpoint row is capped so BoxLayout does not widen or heighten it beyond one line
        // of text.
        dotRow.setMaximumSize(new Dimension(170, 18));

        JLabel dot = new JLabel("●");
        dot.setFont(new Font("Segoe UI", Font.PLAIN, 9));
        dot.setForeground(C_SUCCESS);

        JLabel url = new JLabel(text);
        url.setFont(new Font("Consolas", Font.PLAIN, 11));
        url.setForeground(new Color(0x94, 0xA3, 0xB8));

        dotRow.add(dot);
        dotRow.add(url);
        return dotRow;
    }

    /**
     * Builds one sidebar entry. Only the initial look depends on the active flag; clicks are
     * attached separately by the caller.
     */
    private JPanel navItem(Icon icon, String text, boolean active) {
        JPanel item = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        item.setBackground(active ? C_ACCENT : C_SIDEBAR_BG);
        // The maximum height of 42 (11 + 11 padding plus the label row) keeps BoxLayout from
        // stretching nav items to fill the sidebar.
        item.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        item.setBorder(new EmptyBorder(11, 18, 11, 18));
        // The "active" client property records which item is highlighted, since the background
        // alone would have to be compared against the palette to tell.
        item.putClientProperty("active", active);

        JLabel icn = new JLabel(icon);
        JLabel lbl = new JLabel(text);
        lbl.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        lbl.setForeground(active ? Color.WHITE : new Color(0x94, 0xA3, 0xB8));

        item.add(icn);
        item.add(lbl);

        // Indicador lateral quando ativo
        if (active) {
            // The active item's left padding drops from 18 to 15 so that the 3-pixel stripe plus
            // padding still adds up to 18, and its text lines up with the inactive items.
            item.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(0, 3, 0, 0, new Color(0x93, 0xC5, 0xFD)),
                new EmptyBorder(11, 15, 11, 18)
            ));
        }

        return item;
    }

    private JSeparator separadorH() {
        JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
        sep.setForeground(new Color(0x1E, 0x29, 0x3B));
        // Without a one-pixel maximum height, BoxLayout would stretch the separator vertically.
        sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        return sep;
    }

    // ── Conteúdo principal ────────────────────────────────────────────────────

    private JScrollPane criarConteudo() {
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(C_SURFACE);
        content.setBorder(new EmptyBorder(24, 28, 24, 28));

        // Cabeçalho da página
        JLabel pageTitle = new JLabel("Configurações da Balança");
        pageTitle.setFont(new Font("Segoe UI", Font.BOLD, 20));
        pageTitle.setForeground(C_TEXT_H);
        // Every child of this vertical BoxLayout uses LEFT_ALIGNMENT. Mixing alignments would
        // offset the title and cards from one another.
        pageTitle.setAlignmentX(LEFT_ALIGNMENT);

        JLabel pageSub = new JLabel("Conexão serial e parâmetros do dispositivo");
        pageSub.setFont(F_BODY);
        pageSub.setForeground(C_TEXT_S);
        pageSub.setAlignmentX(LEFT_ALIGNMENT);

        content.add(pageTitle);
        content.add(Box.createVerticalStrut(2));
        content.add(pageSub);
        content.add(Box.createVerticalStrut(20));

        // Card — Leitura de Peso
        content.add(criarCardPeso());
        content.add(Box.createVerticalStrut(16));

        // Card — Conexão
        content.add(criarCardConexao());
        content.add(Box.createVerticalStrut(16));

        // Card — Parâmetros seriais
        content.add(criarCardSerial());
        content.add(Box.createVerticalStrut(24));

        // Botão salvar
        content.add(criarBotaoSalvar());
        content.add(Box.createVerticalStrut(4));

        // Horizontal scrolling is disabled, so the cards must fit the viewport width. Only the
        // vertical axis scrolls when the window is shorter than the content.
        JScrollPane scroll = new JScrollPane(content,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Removing the scroll pane's border and painting the viewport with the surface color keeps
        // the card flush with the sidebar, with no visible frame.
        scroll.setBorder(null);
        scroll.getViewport().setBackground(C_SURFACE);
        // The wheel and arrow keys move 12 pixels per step instead of the scrollbar's default
        // unit.
        scroll.getVerticalScrollBar().setUnitIncrement(12);
        return scroll;
    }

}
