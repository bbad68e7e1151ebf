/*
 * Builds and runs the desktop settings window. A dark sidebar of clickable panels switches a
 * CardLayout between pages for the serial scale, the receipt, per-destination and label printers,
 * the MGV export folder, TEF parameters, API documentation, a TEF audit table and two NFC-e
 * panels. The constructor stores the services, builds every page, installs the tray icon, copies
 * stored settings into the widgets and may start order polling, in that order, because loading
 * uses widgets that the build creates. Each save copies the manager's current ConfiguracaoBalanca,
 * overwrites only its own page's fields and stores the copy with the current TEF settings. Results
 * appear in a toast that hides itself.
 */
package br.com.garvotor.equipamentos.ui;

import br.com.garvotor.equipamentos.config.ConfiguracaoManager;
import br.com.garvotor.equipamentos.model.ConfiguracaoBalanca;
import br.com.garvotor.equipamentos.model.ConfiguracaoTef;
import br.com.garvotor.equipamentos.model.TefTransacao;
import br.com.garvotor.equipamentos.nfce.config.ConfiguracaoNfceManager;
import br.com.garvotor.equipamentos.nfce.repository.NfceDocumentoRepository;
import br.com.garvotor.equipamentos.nfce.service.NfceAuditoriaService;
import br.com.garvotor.equipamentos.nfce.service.NfceEventoService;
import br.com.garvotor.equipamentos.nfce.service.NfceFilaService;
import br.com.garvotor.equipamentos.nfce.service.NfceImpressaoService;
import br.com.garvotor.equipamentos.nfce.service.NfceSefazConfigService;
import br.com.garvotor.equipamentos.service.BalancaService;
import br.com.garvotor.equipamentos.service.ImpressaoPollingService;
import br.com.garvotor.equipamentos.service.ImpressoraService;
import br.com.garvotor.equipamentos.service.TefService;
import br.com.garvotor.equipamentos.util.ImpressaoApiLogger;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableModel;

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
    /**
     * Holds both the scale/printer settings (ConfiguracaoBalanca) and the TEF settings
     * (ConfiguracaoTef). salvar takes both objects, so every save here passes the half it is not
     * editing straight from the manager's current state, leaving that half unchanged.
     */
    private final ConfiguracaoManager configuracaoManager;
    /**
     * Lists installed printers and sends test and production prints. The printer pages read its
     * printer names into their combos and rely on it to resolve a destination key into a printer
     * name and port.
     */
    private final ImpressoraService impressoraService;
    private final TefService tefService;
    /**
     * Order-polling engine. This frame starts and stops it from the polling checkbox and the save
     * button, and receives its status text through the listener set in iniciarPollingSeHabilitado.
     * atualizarPollStatusUI accepts that text on or off the event thread.
     */
    private final ImpressaoPollingService pollingService;
    /**
     * This and the five fields below are used only to construct the two NFC-e cards in construir.
     * This frame calls none of their methods itself.
     */
    private final ConfiguracaoNfceManager nfceConfigManager;
    private final NfceSefazConfigService nfceSefazConfig;
    private final NfceEventoService nfceEventos;
    private final NfceFilaService nfceFila;
    private final NfceAuditoriaService nfceAuditoria;
    private final NfceDocumentoRepository nfceDocumentos;
    private final NfceImpressaoService nfceImpressao;

    // ── Navegação ─────────────────────────────────────────────────────────────
    private CardLayout     cardLayout;
    /**
     * Holds one card per page under a string key. navegarPara shows a card by the same key
     * construir used when adding it. Until the first navigation, CardLayout shows the first card
     * added, the scale page, which is why only the scale nav item starts highlighted.
     */
    private JPanel         contentCards;
    /**
     * Each nav panel is both the click target and the visual highlight. atualizarNavItem restyles
     * it whenever navegarPara switches pages, so these fields must stay assigned for the highlight
     * to follow the visible card.
     */
    private JPanel         navBalanca;
    private JPanel         navImpressora;
    private JPanel         navImpressao4;
    private JPanel         navEtiqueta;
    private JPanel         navBalancaMgv;
    private JPanel         navTef;
    private JPanel         navDoc;
    private JPanel         navAuditoria;
    private JPanel         navNfce;
    private JPanel         navNfceAuditoria;

    // ── Componentes — Conexão ─────────────────────────────────────────────────
    private JComboBox<String> cmbModelo;
    /**
     * Editable, so ports outside the COM1–COM10 presets can be typed. salvarConfig stores whatever
     * text the combo shows. Because the combo is editable, loading a stored port that is not a
     * preset still displays it.
     */
    private JComboBox<String> cmbPorta;
    /**
     * Milliseconds between readings, 0 to 60000 in steps of 50, starting at 200 until
     * carregarConfig replaces it. The value is read back as an Integer.
     */
    private JSpinner          spnIntervalo;
    private JSpinner          spnPortaRest;

    // ── Componentes — Serial ──────────────────────────────────────────────────
    private JComboBox<String> cmbBaud;
    /**
     * Data bits are saved as the item text, "5" to "8". Parity and stop bits are saved as the
     * selected index, which equals the number that starts each of their labels. Handshake is saved
     * as its index, 0 to 3.
     */
    private JComboBox<String> cmbData;
    private JComboBox<String> cmbParity;
    private JComboBox<String> cmbStop;
    /**
     * The three spinners below share the range 0 to 999999. The hints of the first two say 0 means
     * no limit, and the third is a gap in milliseconds.
     */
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
    /**
     * Editable, unlike the receipt and production combos, so a label printer name that is not
     * installed can be typed. It stays null until the label page is built, and the code that can
     * run earlier (the list refresh and carregarConfig) checks for that.
     */
    private JComboBox<String> cmbImpressorasEtiqueta;

    // ── Componentes — Balança MGV ─────────────────────────────────────────────
    private JTextField txtMgvDiretorio;
    /**
     * Default file name for export requests that omit one. Saving an empty value stores
     * "ITENSMGV.TXT" and writes that name back into this field.
     */
    private JTextField txtMgvArquivo;

    // ── Componentes — Impressão Multi-Setor ──────────────────────────────────
    private JComboBox<String> cmbImpCupom;
    /**
     * Per-destination port fields. Leave them empty for a printer installed on the machine. Fill
     * them with a RAW network port, for example 9100, when the paired combo holds a host or IP.
     * Values are saved trimmed.
     */
    private JTextField        txtPortaCupom;
    private JComboBox<String> cmbImpBar;
    private JTextField        txtPortaBar;
    private JComboBox<String> cmbImpDelivery;
    private JTextField        txtPortaDelivery;
    private JComboBox<String> cmbImpCozinha;
    private JTextField        txtPortaCozinha;

    // ── Componentes — Credenciais Impressora ──────────────────────────────────
    private JTextField     txtCodigoEmpresa;
    /**
     * Masked on screen. Its value is read through getPassword and stored in the config as a plain
     * String. Every printer-list refresh on this page reloads it from the stored value.
     */
    private JPasswordField txtChaveImpressaoDrmei;

    /**
     * The item text is stored verbatim as the polling platform, and loading selects by that same
     * text. Because the combo is not editable, a stored value that matches no item leaves the
     * previous selection in place.
     */
    private JComboBox<String> cmbPlataformaImpressao;
    // ── Componentes — Polling Automático ──────────────────────────────────────
    private JSpinner   spnPollIntervalo;
    /**
     * Toggling it saves this page at once and starts or stops polling, without the Save button.
     * reconciliarPolling clears it again when starting fails.
     */
    private JCheckBox  chkPollAtivar;
    /**
     * Status pill colored by atualizarPollStatusUI: grey while the engine is not running, amber
     * when running with paused or error text, green otherwise.
     */
    private JLabel     lblPollStatus;
    private JCheckBox  chkPollHorario;
    /**
     * Opening and closing times are kept as free text in HH:mm form. This class only trims them
     * and does not check the format.
     */
    private JTextField txtPollInicio;
    private JTextField txtPollFim;
    /**
     * Seven boxes, index 0 to 6 for Monday to Sunday. The stored comma list uses index + 1, so
     * checked Monday and Sunday are saved as "1,7".
     */
    private JCheckBox[] chkDias;

    // ── Componentes — TEF ─────────────────────────────────────────────────────
    private JTextField txtEnderecoSitef;
    private JTextField txtCodigoLoja;
    private JTextField txtNumeroTerminal;
    private JTextField txtCnpjLoja;
    private JTextField txtCnpjSofthouse;
    private JTextField txtPortaPinPad;
    private JTextField txtMensagemPinpad;
    /**
     * Sits in the TEF grid in place of a text field and is stored as the TEF flag
     * exibirQrCodeNaTela.
     */
    private JCheckBox  chkExibirQrCodeNaTela;

    // ── Componentes — Status Bar ──────────────────────────────────────────────
    private JLabel lblPeso;
    /**
     * Connection pill, changed only by definirStatusConectado and definirStatusDesconectado. It
     * must exist before either runs, and criarCardPeso creates it just before its first call.
     */
    private JLabel lblStatusBadge;
    private JLabel lblStatusDot;

    // ── Componentes — ação imediata ───────────────────────────────────────────
    private JToggleButton btnAtivar;

    // ── Cache ─────────────────────────────────────────────────────────────────
    private double ultimoPesoCache = Double.NaN;

    // ── Toast ─────────────────────────────────────────────────────────────────
    private JPanel toastPanel;
    private JLabel toastLabel;
    /**
     * One-shot 3.2 second timer that hides the toast. showToast restarts it, so a new message cuts
     * short the previous one's countdown and gets the full duration.
     */
    private Timer  toastTimer;

    // ── Painel avançado ───────────────────────────────────────────────────────
    private JPanel   advancedPanel;
    /**
     * Starts false to match the hidden advanced panel. toggleAdvanced flips it and derives both
     * the panel's visibility and the chevron glyph from it.
     */
    private boolean  advancedVisible = false;

    // ── Tray ──────────────────────────────────────────────────────────────────
    private TrayIcon trayIcon;

    /**
     * Port read once at construction. URL labels, the docs page, the exported collection, the
     * status bar and the tray tooltip are all built from it. salvarConfig compares the saved port
     * against it to tell the user a restart is needed, and because it is never updated, that
     * notice repeats until the application restarts.
     */
    private int restPort;
    /**
     * Takes every service the pages need. The NFC-e ones are only handed to the two NFC-e cards,
     * while the rest are called from this frame's button handlers.
     */
    public ConfiguracaoFrame(BalancaService balancaService,
                             ConfiguracaoManager configuracaoManager,
                             ImpressoraService impressoraService,
                             TefService tefService,
                             ImpressaoPollingService pollingService,
                             ConfiguracaoNfceManager nfceConfigManager,
                             NfceSefazConfigService nfceSefazConfig,
                             NfceEventoService nfceEventos,
                             NfceFilaService nfceFila,
                             NfceAuditoriaService nfceAuditoria,
                             NfceDocumentoRepository nfceDocumentos,
                             NfceImpressaoService nfceImpressao) {
        super("GarvoTor Equipamentos");
        this.balancaService         = balancaService;
        this.configuracaoManager    = configuracaoManager;
        this.impressoraService      = impressoraService;
        this.tefService             = tefService;
        this.pollingService         = pollingService;
        this.nfceConfigManager      = nfceConfigManager;
        this.nfceSefazConfig        = nfceSefazConfig;
        this.nfceEventos            = nfceEventos;
        this.nfceFila               = nfceFila;
        this.nfceAuditoria          = nfceAuditoria;
        this.nfceDocumentos         = nfceDocumentos;
        this.nfceImpressao          = nfceImpressao;

        log.info("Inicializando ConfiguracaoFrame...");
        // Must be read before construir, because building the sidebar, endpoint cards and docs
        // page bakes this port into their text.
        this.restPort = configuracaoManager.getConfiguracao().getPortaRest();
        
        // construir assigns nearly every widget field. carregarConfig below dereferences them
        // without null checks, so this order must be kept.
        construir();

        log.debug("Interface gráfica construída.");
        // When the tray is unsupported or its setup throws, configurarBandeja makes the window
        // visible right away, before the stored settings are copied into the fields by the next
        // step.
        configurarBandeja();
        carregarConfig();
        // Runs last, after carregarConfig has set the polling checkbox from the stored flag. It
        // registers the status listener and may start polling.
        iniciarPollingSeHabilitado();
        log.info("ConfiguracaoFrame pronto. Aguardando ação via bandeja do sistema.");

        // ESC oculta a janela de configuração
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), "ESC");
        // Bound on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape hides the window from
        // whichever child has focus. As with closing, it only hides the window and does not stop
        // the application.
        getRootPane().getActionMap().put("ESC", new AbstractAction() {
            public void actionPerformed(ActionEvent e) { setVisible(false); }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Construção da UI
    // ─────────────────────────────────────────────────────────────────────────

    private void construir() {
        // Closing only hides the window and the process keeps running. The application ends only
        // through the tray's exit item, behind the password dialog.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        setMinimumSize(new Dimension(780, 560));

        // Layout principal = BorderLayout com sidebar | conteúdo
        setLayout(new BorderLayout(0, 0));

        // Three renderings of the same generated icon, so the platform can pick the closest size
        // for the title bar and task switcher.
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

        // Card keys must match the strings navegarPara receives. Build order matters: the receipt
        // printer page creates cmbImpressoras before the label page, and the label page's list
        // refresh returns early while cmbImpressoras is null, so swapping them would leave the
        // label combo empty.
        contentCards.add(criarConteudo(),              "balanca");
        contentCards.add(criarPainelImpressora(),      "impressora");
        contentCards.add(criarPainelImpressao4(),          "impressao4");
        contentCards.add(criarPainelEtiqueta(),        "etiqueta");
        contentCards.add(criarPainelBalancaMgv(),      "balancamgv");
        contentCards.add(criarPainelTef(),             "tef");
        contentCards.add(criarPainelDocumentacao(),    "doc");
        contentCards.add(criarPainelAuditoria(),       "auditoria");
        // The NFC-e cards are built by their own classes from the NFC-e services and the REST
        // port. They load nothing from carregarConfig here.
        contentCards.add(new NfcePainel(nfceConfigManager, nfceSefazConfig, nfceEventos, nfceFila, restPort), "nfce");
        contentCards.add(new NfceAuditoriaPainel(nfceAuditoria, nfceDocumentos, nfceImpressao), "nfceauditoria");

        add(contentCards, BorderLayout.CENTER);

        // ── Rodapé fixo ──────────────────────────────────────────────────────
        add(criarStatusBar(), BorderLayout.SOUTH);

        // Sizes the window from the packed size: width at least 980, height at most 75% of the
        // screen. For example, a packed 900×1000 on a 1080-pixel-high screen becomes 980 wide and
        // min(1000, 810) = 810 high.
        pack();
        Dimension tela = Toolkit.getDefaultToolkit().getScreenSize();
        int largura = Math.max(getWidth(), 980);
        // Sempre usa no máximo 75% da altura da tela disponível
        int altura  = Math.min(getHeight(), (int)(tela.height * 0.75));
        setSize(largura, altura);
        setLocationRelativeTo(null);

        // Toast (layered pane)
        JLayeredPane layers = getLayeredPane();
        // The toast lives in the layered pane's POPUP_LAYER, so it floats above every card without
        // joining their layouts. It must be positioned by hand, which is why resizes call
        // posicionarToast.
        toastPanel = criarToastPanel();
        layers.add(toastPanel, JLayeredPane.POPUP_LAYER);
        posicionarToast();

        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) { posicionarToast(); }
        });
    }

    // ── Sidebar ───────────────────────────────────────────────────────────────

    private JPanel criarSidebar() {
        // Vertical BoxLayout column of brand block, separators, nav items, flexible glue and the
        // REST summary. The 200-pixel preferred width is what BorderLayout.WEST gives it.
        JPanel sidebar = new JPanel();
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
        sidebar.setBackground(C_SIDEBAR_BG);
        sidebar.setPreferredSize(new Dimension(200, 0));
        sidebar.setBorder(new EmptyBorder(0, 0, 0, 0));

        // ── Marca ────────────────────────────────────────────────────────────
        JPanel brand = new JPanel(new BorderLayout(10, 0));
        brand.setBackground(C_SIDEBAR_BG);
        // Caps the height so BoxLayout does not stretch the brand block when the window grows.
        // Each row added below sets a similar maximum for the same reason.
        brand.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));
        brand.setBorder(new EmptyBorder(20, 18, 18, 18));

        // Generated icon built by criarIconeBalancaLabel, which depends on AppIcons returning an
        // ImageIcon.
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
        navNfce       = navItem(AppIcons.payment(14, Color.WHITE),  "NFC-e",              false);
        navNfceAuditoria = navItem(AppIcons.settings(14, Color.WHITE), "Auditoria NFC-e",  false);
        navDoc        = navItem(AppIcons.info(14, Color.WHITE),      "Documentação API",   false);

        // Each listener maps its panel to a card key. These keys must match both construir and the
        // comparisons in navegarPara, or the click shows nothing and leaves every item
        // unhighlighted.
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
        navNfce.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { navegarPara("nfce"); }
        });
        navNfceAuditoria.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { navegarPara("nfceauditoria"); }
        });
        navDoc.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { navegarPara("doc"); }
        });

        // Adding order sets the on-screen order, which differs from the card order in construir.
        // Audit TEF appears before NFC-e here, and the docs item comes last.
        sidebar.add(navBalanca);
        sidebar.add(navImpressora);
        sidebar.add(navImpressao4);
        sidebar.add(navEtiqueta);
        sidebar.add(navBalancaMgv);
        sidebar.add(navTef);
        sidebar.add(navAuditoria);
        sidebar.add(navNfce);
        sidebar.add(navNfceAuditoria);
        sidebar.add(navDoc);
        // Glue absorbs the spare height, pushing the separator and REST summary to the bottom of
        // the sidebar.
        sidebar.add(Box.createVerticalGlue());

        sidebar.add(separadorH());

        // ── Rodapé sidebar ───────────────────────────────────────────────────
        JPanel serverInfo = new JPanel();
        serverInfo.setLayout(new BoxLayout(serverInfo, BoxLayout.Y_AXIS));
        serverInfo.setBackground(C_SIDEBAR_BG);
        serverInfo.setBorder(new EmptyBorder(12, 18, 12, 18));
        serverInfo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 180));

        JLabel lbServer = new JLabel("Servidor REST");
        lbServer.setFont(new Font("Segoe UI", Font.BOLD, 10));
        lbServer.setForeground(new Color(0x64, 0x74, 0x8B));
        lbServer.setAlignmentX(LEFT_ALIGNMENT);

        serverInfo.add(lbServer);
        serverInfo.add(Box.createVerticalStrut(6));

        // Shows the port captured at construction. Changing the port in the scale page does not
        // refresh this text.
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
        // One marker-and-text row. The maximum size keeps BoxLayout from stretching it across the
        // sidebar's height and width.
        JPanel dotRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        dotRow.setOpaque(false);
        dotRow.setAlignmentX(LEFT_ALIGNMENT);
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
     * Builds one nav entry. The "active" client property records only the state at creation; later
     * highlighting is done by atualizarNavItem, which does not consult it.
     */
    private JPanel navItem(Icon icon, String text, boolean active) {
        JPanel item = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        item.setBackground(active ? C_ACCENT : C_SIDEBAR_BG);
        item.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        item.setBorder(new EmptyBorder(11, 18, 11, 18));
        item.putClientProperty("active", active);

        JLabel icn = new JLabel(icon);
        JLabel lbl = new JLabel(text);
        lbl.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        lbl.setForeground(active ? Color.WHITE : new Color(0x94, 0xA3, 0xB8));

        item.add(icn);
        item.add(lbl);

        // Indicador lateral quando ativo
        if (active) {
            // The active style swaps the 18-pixel left padding for a 3-pixel accent bar plus 15
            // pixels of padding. 3 + 15 = 18, so the icon and text stay in the same place when an
            // item is highlighted.
            item.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(0, 3, 0, 0, new Color(0x93, 0xC5, 0xFD)),
                new EmptyBorder(11, 15, 11, 18)
            ));
        }

        return item;
    }

    /**
     * Thin divider for the dark sidebar. The one-pixel maximum height stops BoxLayout from giving
     * it spare vertical space.
     */
    private JSeparator separadorH() {
        JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
        sep.setForeground(new Color(0x1E, 0x29, 0x3B));
        sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        return sep;
    }

    // ── Conteúdo principal ────────────────────────────────────────────────────

    private JScrollPane criarConteudo() {
        // Scale page: a header, then the weight monitor, connection and advanced serial cards,
        // then its own save button. Everything is stacked in a vertical BoxLayout inside a scroll
        // pane.
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(C_SURFACE);
        content.setBorder(new EmptyBorder(24, 28, 24, 28));

        // Cabeçalho da página
        JLabel pageTitle = new JLabel("Configurações da Balança");
        pageTitle.setFont(new Font("Segoe UI", Font.BOLD, 20));
        pageTitle.setForeground(C_TEXT_H);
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

        // Horizontal scrolling is disabled, so the content follows the viewport width and only
        // vertical scrolling appears when the cards outgrow the window.
        JScrollPane scroll = new JScrollPane(content,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(C_SURFACE);
        // Raises the per-notch scroll step to 12 pixels; the default step moves very slowly
        // through tall content.
        scroll.getVerticalScrollBar().setUnitIncrement(12);
        return scroll;
    }


    // ── Card Peso ──────────────────────────────────────────────────────────────

    private JPanel criarCardPeso() {
        // Weight monitor card. lblStatusBadge is created before definirStatusDesconectado is
        // called, because that method writes to it.
        JPanel card = card();

        // Cabeçalho do card com título + badge de status
        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setOpaque(false);
        JLabel title = sectionTitle("Monitor de Peso");
        header.add(title, BorderLayout.WEST);

        // Badge de status
        lblStatusBadge = new JLabel();
        lblStatusBadge.setFont(F_SMALL);
        lblStatusBadge.setOpaque(true);
        lblStatusBadge.setBorder(new EmptyBorder(3, 10, 3, 10));
        definirStatusDesconectado();
        JPanel badgeWrapper = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        badgeWrapper.setOpaque(false);
        badgeWrapper.add(lblStatusBadge);
        header.add(badgeWrapper, BorderLayout.EAST);
        card.add(header);
        card.add(Box.createVerticalStrut(20));

        // Display do peso — elemento central de destaque
        JPanel pesoDisplay = new JPanel();
        pesoDisplay.setLayout(new BoxLayout(pesoDisplay, BoxLayout.Y_AXIS));
        pesoDisplay.setBackground(new Color(241, 245, 249));
        pesoDisplay.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(C_BORDER, 1, true),
                new EmptyBorder(20, 24, 20, 24)
        ));
        pesoDisplay.setAlignmentX(LEFT_ALIGNMENT);

        // Linha do peso + unidade
        JPanel pesoRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        pesoRow.setOpaque(false);
        // Placeholder until the first read; lerPeso and mostrarUltimoPeso replace the text and
        // color.
        lblPeso = new JLabel("— —");
        lblPeso.setFont(F_PESO);
        lblPeso.setForeground(C_TEXT_S);
        JLabel lblKg = new JLabel("kg");
        lblKg.setFont(F_UNIT);
        lblKg.setForeground(C_TEXT_S);
        lblKg.setVerticalAlignment(SwingConstants.BOTTOM);
        pesoRow.add(lblPeso);
        pesoRow.add(lblKg);
        JLabel hint = new JLabel("Pressione \"Ler Peso\" para capturar a leitura atual");
        hint.setFont(F_SMALL);
        hint.setForeground(C_TEXT_S);
        hint.setAlignmentX(CENTER_ALIGNMENT);
        pesoDisplay.add(pesoRow);
        pesoDisplay.add(hint);
        card.add(pesoDisplay);
        card.add(Box.createVerticalStrut(16));

        // Botões de ação
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        actions.setOpaque(false);
        actions.setAlignmentX(LEFT_ALIGNMENT);

        btnAtivar = new JToggleButton("Ativar Conexão");
        estilizarBotaoPrimario(btnAtivar);
        btnAtivar.putClientProperty("JButton.buttonType", "roundRect");
        // The toggle's new selected state is read inside toggleAtivar, so this listener passes
        // nothing.
        btnAtivar.addActionListener(e -> toggleAtivar());

        JButton btnLer = btnSecundario("Ler Peso");
        btnLer.setIcon(AppIcons.scale(14, C_TEXT_H));
        // Ler Peso runs a read on a background worker, while Último shows the service's last
        // reading synchronously. Both use the same -10.0 no-reading value.
        btnLer.addActionListener(e -> lerPeso());

        JButton btnSolicitar = btnSecundario("Solicitar");
        btnSolicitar.setIcon(AppIcons.signal(14, C_TEXT_H));
        btnSolicitar.addActionListener(e -> solicitarPeso());

        JButton btnUltimo = btnSecundario("Último");
        btnUltimo.setIcon(AppIcons.clock(14, C_TEXT_H));
        btnUltimo.addActionListener(e -> mostrarUltimoPeso());

        actions.add(btnAtivar);
        actions.add(btnLer);
        actions.add(btnSolicitar);
        actions.add(btnUltimo);
        card.add(actions);

        return card;
    }

    // ── Card Conexão ───────────────────────────────────────────────────────────

    private JPanel criarCardConexao() {
        // Connection card. The 3×2 grid receives five field groups, so its last cell stays empty.
        JPanel card = card();
        card.add(sectionTitle("Conexão"));
        card.add(Box.createVerticalStrut(16));

        JPanel grid = new JPanel(new GridLayout(3, 2, 16, 12));
        grid.setOpaque(false);
        grid.setAlignmentX(LEFT_ALIGNMENT);

        // Modelo da Balança
        JPanel gModelo = fieldGroup("Modelo da Balança", "Selecione o protocolo do equipamento");
        // The selected index is saved as the scale model number. Because each label starts with
        // its own index, the MODELOS order must stay aligned with those numbers: index 5 is saved
        // as 5.
        cmbModelo = styledCombo(MODELOS);
        gModelo.add(cmbModelo);
        grid.add(gModelo);

        // Porta Serial
        JPanel gPorta = fieldGroup("Porta Serial", "Porta COM do dispositivo");
        // Preset COM1 to COM10; the combo is editable for other names.
        cmbPorta = styledComboEditavel(new String[]{"COM1","COM2","COM3","COM4","COM5","COM6","COM7","COM8","COM9","COM10"});
        gPorta.add(cmbPorta);
        grid.add(gPorta);

        // Intervalo
        JPanel gIntervalo = fieldGroup("Intervalo (ms)", "Tempo de espera entre leituras");
        // styledSpinner builds a SpinnerNumberModel, which rejects an initial value outside
        // min..max. The 200 ms start fits the 0..60000 range.
        spnIntervalo = styledSpinner(200, 0, 60000, 50);
        gIntervalo.add(spnIntervalo);
        grid.add(gIntervalo);

        // Baud
        JPanel gBaud = fieldGroup("Taxa de Transmissão (Baud)", "Velocidade da porta serial");
        cmbBaud = styledCombo(new String[]{"110","300","600","1200","2400","4800","9600","14400","19200",
                "38400","56000","57600"});
        gBaud.add(cmbBaud);
        grid.add(gBaud);

        // Porta REST
        JPanel gPortaRest = fieldGroup("Porta REST (TCP)", "Porta do servidor HTTP (requer reinício)");
        // The default REST port must lie within 1024..65535, or building this spinner throws
        // during construction.
        spnPortaRest = styledSpinner(ConfiguracaoBalanca.PORTA_REST_PADRAO, 1024, 65535, 1);
        gPortaRest.add(spnPortaRest);
        grid.add(gPortaRest);

        card.add(grid);
        return card;
    }

    // ── Card Serial Avançado (colapsável) ──────────────────────────────────────

    private JPanel criarCardSerial() {
        // Advanced serial card. The clickable header shows or hides advancedPanel, which holds the
        // data bits, parity, stop bits, bandwidth, byte count and interval, and handshake
        // controls.
        JPanel card = card();

        // Cabeçalho clicável
        JPanel headerRow = new JPanel(new BorderLayout(0, 0));
        headerRow.setOpaque(false);
        headerRow.setAlignmentX(LEFT_ALIGNMENT);
        headerRow.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        JLabel sTitle = sectionTitle("Configurações Avançadas de Serial");
        JLabel chevron = new JLabel("›");
        chevron.setFont(new Font("Segoe UI", Font.BOLD, 18));
        chevron.setForeground(C_TEXT_S);
        headerRow.add(sTitle, BorderLayout.WEST);
        headerRow.add(chevron, BorderLayout.EAST);

        // Painel avançado (inicialmente oculto)
        advancedPanel = new JPanel();
        advancedPanel.setLayout(new BoxLayout(advancedPanel, BoxLayout.Y_AXIS));
        advancedPanel.setOpaque(false);
        advancedPanel.setAlignmentX(LEFT_ALIGNMENT);
        // Hidden at start to match advancedVisible = false. The card is therefore only its header
        // until clicked.
        advancedPanel.setVisible(false);

        advancedPanel.add(Box.createVerticalStrut(16));

        // Linha 1: Bits de dados, Paridade, Stop Bits
        JPanel row1 = new JPanel(new GridLayout(1, 3, 16, 0));
        row1.setOpaque(false);
        row1.setAlignmentX(LEFT_ALIGNMENT);

        JPanel gData = fieldGroup("Bits de Dados", "");
        cmbData = styledCombo(new String[]{"5","6","7","8"});
        // Selects "8" as the default. carregarConfig later replaces it with the stored value.
        cmbData.setSelectedIndex(3); // 8
        gData.add(cmbData);
        row1.add(gData);

        JPanel gParity = fieldGroup("Paridade", "");
        // Each parity label starts with its index, and that index is what salvarConfig stores.
        // carregarConfig clamps stored values above 4 to the last item.
        cmbParity = styledCombo(new String[]{"0 — Nenhuma","1 — Ímpar","2 — Par",
                "3 — Marcação","4 — Espaço"});
        gParity.add(cmbParity);
        row1.add(gParity);

        JPanel gStop = fieldGroup("Stop Bits", "");
        // Stop bits are stored as index 0 to 2 and clamped to 2 on load.
        cmbStop = styledCombo(new String[]{"0 — 1 bit","1 — 1,5 bits","2 — 2 bits"});
        gStop.add(cmbStop);
        row1.add(gStop);

        advancedPanel.add(row1);
        advancedPanel.add(Box.createVerticalStrut(12));

        // Linha 2: Max Bandwidth, Send Bytes Count, Send Bytes Interval
        JPanel row2 = new JPanel(new GridLayout(1, 3, 16, 0));
        row2.setOpaque(false);
        row2.setAlignmentX(LEFT_ALIGNMENT);

        JPanel gMax = fieldGroup("Max Bandwidth", "0 = sem limite");
        spnMaxBand = styledSpinner(0, 0, 999999, 1);
        gMax.add(spnMaxBand);
        row2.add(gMax);

        JPanel gCount = fieldGroup("Send Bytes Count", "0 = sem limite");
        spnBytesCount = styledSpinner(0, 0, 999999, 1);
        gCount.add(spnBytesCount);
        row2.add(gCount);

        JPanel gInterval = fieldGroup("Send Bytes Interval", "ms entre envios");
        spnBytesInterval = styledSpinner(0, 0, 999999, 1);
        gInterval.add(spnBytesInterval);
        row2.add(gInterval);

        advancedPanel.add(row2);
        advancedPanel.add(Box.createVerticalStrut(12));

        // Linha 3: HandShake, SoftFlow, HardFlow
        JPanel row3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 16, 0));
        row3.setOpaque(false);
        row3.setAlignmentX(LEFT_ALIGNMENT);

        JPanel gHs = fieldGroup("Controle de Fluxo (HandShake)", "");
        // Handshake is stored as its index, 0 to 3. SoftFlow and HardFlow are saved as separate
        // booleans, independent of this choice.
        cmbHandshake = styledCombo(new String[]{"Nenhum","XON/XOFF","RTS/CTS","DTR/DSR"});
        gHs.add(cmbHandshake);
        chkSoftFlow  = styledCheck("SoftFlow");
        chkHardFlow  = styledCheck("HardFlow");
        row3.add(gHs);
        JPanel checksPanel = new JPanel(new GridLayout(2, 1, 0, 4));
        checksPanel.setOpaque(false);
        checksPanel.add(chkSoftFlow);
        checksPanel.add(chkHardFlow);
        row3.add(checksPanel);
        advancedPanel.add(row3);

        // Toggle collapse ao clicar no header
        MouseAdapter toggle = new MouseAdapter() {
            // Calls through ConfiguracaoFrame.this because inside the anonymous MouseAdapter an
            // unqualified call would first be looked up on the adapter.
            @Override public void mouseClicked(MouseEvent e) {
                ConfiguracaoFrame.this.toggleAdvanced(chevron);
            }
        };
        headerRow.addMouseListener(toggle);

        card.add(headerRow);
        card.add(advancedPanel);
        return card;
    }

    // Alterna a visibilidade do painel avançado e o ícone do cabeçalho
    private void toggleAdvanced(JLabel chevron) {
        // Flips the stored flag, then derives the panel visibility and the chevron glyph from it,
        // so the two cannot drift apart.
        advancedVisible = !advancedVisible;
        advancedPanel.setVisible(advancedVisible);
        chevron.setText(advancedVisible ? "⌄" : "›");
        // Revalidating the frame makes the scroll pane recompute the content height after the
        // panel appears or disappears. Without it the scrollbar range would stay stale.
        revalidate();
        repaint();
    }

    // ── Botão Salvar ───────────────────────────────────────────────────────────

    private JPanel criarBotaoSalvar() {
        // Scale page save button, right-aligned, calling salvarConfig. Each page has its own save
        // because each one saves only its own fields.
        JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        row.setOpaque(false);
        row.setAlignmentX(LEFT_ALIGNMENT);
        JButton btnSalvar = new JButton("  Salvar Configurações  ");
        btnSalvar.setFont(new Font("Segoe UI", Font.BOLD, 13));
        btnSalvar.setBackground(C_ACCENT);
        btnSalvar.setForeground(Color.WHITE);
        btnSalvar.setBorder(new EmptyBorder(11, 24, 11, 24));
        btnSalvar.setFocusPainted(false);
        btnSalvar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnSalvar.putClientProperty("JButton.buttonType", "roundRect");
        btnSalvar.addActionListener(e -> salvarConfig());
        addHover(btnSalvar, C_ACCENT, C_ACCENT_DARK);
        row.add(btnSalvar);
        return row;
    }

    // ── Navegação de páginas ───────────────────────────────────────────────────

    private void navegarPara(String pagina) {
        // Guards calls made before construir has assigned the layout and card panel.
        if (cardLayout == null || contentCards == null) return;
        // CardLayout.show does nothing for an unknown key. In that case every boolean below is
        // false and all nav items end up unhighlighted.
        cardLayout.show(contentCards, pagina);
        boolean balancaAtivo     = "balanca".equals(pagina);
        boolean impressoraAtivo  = "impressora".equals(pagina);
        boolean impressao4Ativo  = "impressao4".equals(pagina);
        boolean etiquetaAtivo    = "etiqueta".equals(pagina);
        boolean balancaMgvAtivo  = "balancamgv".equals(pagina);
        boolean tefAtivo         = "tef".equals(pagina);
        boolean audAtivo         = "auditoria".equals(pagina);
        boolean docAtivo         = "doc".equals(pagina);
        boolean nfceAtivo        = "nfce".equals(pagina);
        boolean nfceAudAtivo     = "nfceauditoria".equals(pagina);

        // Restyles all ten items on each switch, not just the old and new ones, so a missed
        // deactivation cannot leave two items highlighted.
        atualizarNavItem(navBalanca,    balancaAtivo);
        atualizarNavItem(navImpressora, impressoraAtivo);
        atualizarNavItem(navImpressao4, impressao4Ativo);
        atualizarNavItem(navEtiqueta,   etiquetaAtivo);
        atualizarNavItem(navBalancaMgv, balancaMgvAtivo);
        atualizarNavItem(navTef,        tefAtivo);
        atualizarNavItem(navAuditoria,  audAtivo);
        atualizarNavItem(navDoc,        docAtivo);
        atualizarNavItem(navNfce,       nfceAtivo);
        atualizarNavItem(navNfceAuditoria, nfceAudAtivo);
    }

    /**
     * Sets the background, border and label colors for one nav item. The padding values match
     * navItem, so the text does not shift when the highlight changes.
     */
    private void atualizarNavItem(JPanel item, boolean active) {
        if (item == null) return;
        item.setBackground(active ? C_ACCENT : C_SIDEBAR_BG);
        if (active) {
            item.setBorder(BorderFactory.createCompoundBorder(
                    new MatteBorder(0, 3, 0, 0, new Color(147, 197, 253)),
                    new EmptyBorder(11, 15, 11, 18)
            ));
        } else {
            item.setBorder(new EmptyBorder(11, 18, 11, 18));
        }
        // Recolors every JLabel child. The icon label's foreground changes too, but its icon is an
        // image and is unaffected.
        for (Component c : item.getComponents()) {
            if (c instanceof JLabel) {
                ((JLabel) c).setForeground(active ? Color.WHITE : new Color(148, 163, 184));
            }
        }
        item.repaint();
    }

    // ── Página: Impressora ─────────────────────────────────────────────────────

    private JScrollPane criarPainelImpressora() {
        // Receipt printer page: selection card, static endpoint help and a save button calling
        // salvarConfigImpressora.
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(C_SURFACE);
        content.setBorder(new EmptyBorder(24, 28, 24, 28));

        JLabel pageTitle = new JLabel("Impressora ESC/POS");
        pageTitle.setFont(new Font("Segoe UI", Font.BOLD, 20));
        pageTitle.setForeground(C_TEXT_H);
        pageTitle.setAlignmentX(LEFT_ALIGNMENT);

        JLabel pageSub = new JLabel("Selecione a impressora cadastrada no Windows para impressão de cupons");
        pageSub.setFont(F_BODY);
        pageSub.setForeground(C_TEXT_S);
        pageSub.setAlignmentX(LEFT_ALIGNMENT);

        content.add(pageTitle);
        content.add(Box.createVerticalStrut(2));
        content.add(pageSub);
        content.add(Box.createVerticalStrut(20));

        content.add(criarCardImpressora());
        content.add(Box.createVerticalStrut(16));
        content.add(criarCardEndpointImprimir());
        content.add(Box.createVerticalStrut(24));
        content.add(criarBotaoSalvarImpressora());
        content.add(Box.createVerticalStrut(4));

        JScrollPane scroll = new JScrollPane(content,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(C_SURFACE);
        scroll.getVerticalScrollBar().setUnitIncrement(12);
        return scroll;
    }

    /**
     * Card with the customer-receipt printer combo, its test button, and the production printer
     * combo with its own test. Both combos are filled from the same printer listing.
     */
    private JPanel criarCardImpressora() {
        JPanel card = card();
        card.add(sectionTitle("Selecionar Impressora"));
        card.add(Box.createVerticalStrut(16));

        // ── Botão Atualizar lista ──────────────────────────────────────────────
        JButton btnAtualizar = btnSecundario("Atualizar lista");
        btnAtualizar.setIcon(AppIcons.signal(14, C_TEXT_H));
        btnAtualizar.addActionListener(e -> atualizarListaImpressoras());

        // ── Seletor de impressora ──────────────────────────────────────────────
        JPanel selRow = new JPanel(new BorderLayout(10, 0));
        selRow.setOpaque(false);
        selRow.setAlignmentX(LEFT_ALIGNMENT);

        JPanel gImpressora = fieldGroup("Impressora ESC/POS (via do cliente)",
                "Selecione a impressora instalada no Windows (Dispositivos e Impressoras)");
        // Not editable, so only listed names or the blank first entry can be chosen.
        // carregarConfigImpressora adds a stored name missing from the list so it can still be
        // selected.
        cmbImpressoras = new JComboBox<>();
        cmbImpressoras.setFont(F_BODY);
        cmbImpressoras.setAlignmentX(LEFT_ALIGNMENT);
        cmbImpressoras.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        gImpressora.add(cmbImpressoras);
        selRow.add(gImpressora, BorderLayout.CENTER);

        JPanel btnWrapper = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        btnWrapper.setOpaque(false);
        btnWrapper.add(btnAtualizar);
        selRow.add(btnWrapper, BorderLayout.EAST);
        card.add(selRow);

        card.add(Box.createVerticalStrut(12));

        // ── Botão Imprimir Teste (Cliente) ─────────────────────────────────────
        JPanel testRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        testRow.setOpaque(false);
        testRow.setAlignmentX(LEFT_ALIGNMENT);

        JButton btnTeste = new JButton("  Imprimir Cupom de Teste (Cliente)  ");
        btnTeste.setFont(new Font("Segoe UI", Font.BOLD, 13));
        btnTeste.setBackground(C_WARNING);
        btnTeste.setForeground(Color.WHITE);
        btnTeste.setBorder(new EmptyBorder(11, 24, 11, 24));
        btnTeste.setFocusPainted(false);
        btnTeste.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnTeste.putClientProperty("JButton.buttonType", "roundRect");
        btnTeste.setIcon(AppIcons.printer(14, Color.WHITE));
        btnTeste.addActionListener(e -> imprimirTeste());
        Color warningDark = new Color(217, 119, 6);
        addHover(btnTeste, C_WARNING, warningDark);
        testRow.add(btnTeste);
        card.add(testRow);

        // ── Separador ──────────────────────────────────────────────────────────
        card.add(Box.createVerticalStrut(22));
        JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
        sep.setForeground(C_BORDER);
        sep.setAlignmentX(LEFT_ALIGNMENT);
        card.add(sep);
        card.add(Box.createVerticalStrut(16));

        // ── Seletor de impressora de produção ──────────────────────────────────
        JPanel selRowProd = new JPanel(new BorderLayout(10, 0));
        selRowProd.setOpaque(false);
        selRowProd.setAlignmentX(LEFT_ALIGNMENT);

        JPanel gImpressoraProd = fieldGroup("Impressora de Produção (Cozinha / Bar)",
                "Impressora usada pelo endpoint POST /imprimir/producao — cupom da cozinha");
        // Production printer combo, also not editable. atualizarListaImpressoras refills it from
        // the same listing as the receipt combo.
        cmbImpressorasProducao = new JComboBox<>();
        cmbImpressorasProducao.setFont(F_BODY);
        cmbImpressorasProducao.setAlignmentX(LEFT_ALIGNMENT);
        cmbImpressorasProducao.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        gImpressoraProd.add(cmbImpressorasProducao);
        selRowProd.add(gImpressoraProd, BorderLayout.CENTER);
        card.add(selRowProd);

        card.add(Box.createVerticalStrut(12));

        // ── Botão Imprimir Teste (Produção) ────────────────────────────────────
        JPanel testRowProd = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        testRowProd.setOpaque(false);
        testRowProd.setAlignmentX(LEFT_ALIGNMENT);

        JButton btnTesteProducao = new JButton("  Imprimir Cupom de Teste (Cozinha)  ");
        btnTesteProducao.setFont(new Font("Segoe UI", Font.BOLD, 13));
        btnTesteProducao.setBackground(new Color(22, 163, 74));
        btnTesteProducao.setForeground(Color.WHITE);
        btnTesteProducao.setBorder(new EmptyBorder(11, 24, 11, 24));
        btnTesteProducao.setFocusPainted(false);
        btnTesteProducao.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnTesteProducao.putClientProperty("JButton.buttonType", "roundRect");
        btnTesteProducao.setIcon(AppIcons.printer(14, Color.WHITE));
        btnTesteProducao.addActionListener(e -> imprimirTesteProducao());
        addHover(btnTesteProducao, new Color(22, 163, 74), new Color(15, 118, 53));
        testRowProd.add(btnTesteProducao);
        card.add(testRowProd);

        // Popula a lista de impressoras
        atualizarListaImpressoras();

        // The refresh just above has filled both combos by now. The label combo is still null at
        // this point, so the label page's own refresh fills it later.
        return card;
    }


    private JPanel criarCardEndpointImprimir() {
        JPanel card = card();
        card.add(sectionTitle("Endpoint de Impressão"));
        card.add(Box.createVerticalStrut(12));

        JLabel desc = new JLabel(
                "<html>Envie um <b>POST</b> para o endpoint abaixo com o conteúdo ESC/POS a imprimir:</html>");
        desc.setFont(F_BODY);
        desc.setForeground(C_TEXT_S);
        desc.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(desc);
        card.add(Box.createVerticalStrut(10));

        // Uses the port captured at construction; a port saved later is not reflected until the
        // application restarts.
        JLabel urlLabel = new JLabel("POST  http://localhost:" + restPort + "/imprimir");
        urlLabel.setFont(F_MONO);
        urlLabel.setForeground(C_ACCENT);
        urlLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(urlLabel);

        card.add(Box.createVerticalStrut(10));
        JLabel exLabel = new JLabel("Corpo da requisição (JSON):");
        exLabel.setFont(new Font("Segoe UI", Font.BOLD, 11));
        exLabel.setForeground(C_TEXT_H);
        exLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(exLabel);
        card.add(Box.createVerticalStrut(4));
        JTextArea exJson = new JTextArea(
                "{\n  \"imprimir\": \"conteúdo ESC/POS aqui\"\n}");
        exJson.setFont(F_MONO);
        exJson.setForeground(C_TEXT_H);
        exJson.setBackground(new Color(241, 245, 249));
        exJson.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(C_BORDER, 1, true),
                BorderFactory.createEmptyBorder(8, 12, 8, 12)));
        exJson.setEditable(false);
        exJson.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(exJson);

        return card;
    }

    /** Botão salvar para a seção de impressoras. */
    private JPanel criarBotaoSalvarImpressora() {
        // Saves only the receipt and production printer names, through salvarConfigImpressora.
        JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton btnSalvar = new JButton("  Salvar Configurações  ");
        btnSalvar.setFont(new Font("Segoe UI", Font.BOLD, 13));
        btnSalvar.setBackground(C_ACCENT);
        btnSalvar.setForeground(Color.WHITE);
        btnSalvar.setBorder(BorderFactory.createEmptyBorder(11, 24, 11, 24));
        btnSalvar.setFocusPainted(false);
        btnSalvar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnSalvar.putClientProperty("JButton.buttonType", "roundRect");
        btnSalvar.addActionListener(e -> salvarConfigImpressora());
        addHover(btnSalvar, C_ACCENT, C_ACCENT_DARK);
        row.add(btnSalvar);
        return row;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  PAINEL — ETIQUETAS
    // ══════════════════════════════════════════════════════════════════════════

    private JScrollPane criarPainelEtiqueta() {
        // Label printer page: the printer card, static endpoint help and a shared save button that
        // runs salvarConfigEtiqueta.
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(C_SURFACE);
        content.setBorder(BorderFactory.createEmptyBorder(24, 28, 24, 28));

        JLabel pageTitle = new JLabel("Etiquetas");
        pageTitle.setFont(new Font("Segoe UI", Font.BOLD, 20));
        pageTitle.setForeground(C_TEXT_H);
        pageTitle.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel pageSub = new JLabel("Impressora usada pelo endpoint POST /etiqueta para impressão de etiquetas");
        pageSub.setFont(F_BODY);
        pageSub.setForeground(C_TEXT_S);
        pageSub.setAlignmentX(Component.LEFT_ALIGNMENT);

        content.add(pageTitle);
        content.add(Box.createVerticalStrut(2));
        content.add(pageSub);
        content.add(Box.createVerticalStrut(20));

        content.add(criarCardImpressoraEtiqueta());
        content.add(Box.createVerticalStrut(16));
        content.add(criarCardEndpointEtiqueta());
        content.add(Box.createVerticalStrut(24));
        // The reusable button takes the save action as a listener, so this page and the MGV page
        // share one builder with different handlers.
        content.add(criarBotaoSalvarGenerico(e -> salvarConfigEtiqueta()));
        content.add(Box.createVerticalStrut(4));

        JScrollPane scroll = new JScrollPane(content,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(C_SURFACE);
        scroll.getVerticalScrollBar().setUnitIncrement(12);
        return scroll;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  PAINEL — BALANÇA / MGV (pasta do arquivo de exportação)
    // ══════════════════════════════════════════════════════════════════════════

    private JScrollPane criarPainelBalancaMgv() {
        // MGV export page: folder and default file-name card, endpoint help, and a save button
        // running salvarConfigBalancaMgv.
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(C_SURFACE);
        content.setBorder(BorderFactory.createEmptyBorder(24, 28, 24, 28));

        JLabel pageTitle = new JLabel("Balança MGV");
        pageTitle.setFont(new Font("Segoe UI", Font.BOLD, 20));
        pageTitle.setForeground(C_TEXT_H);
        pageTitle.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel pageSub = new JLabel("Pasta onde os arquivos de exportação para a balança MGV serão gravados");
        pageSub.setFont(F_BODY);
        pageSub.setForeground(C_TEXT_S);
        pageSub.setAlignmentX(Component.LEFT_ALIGNMENT);

        content.add(pageTitle);
        content.add(Box.createVerticalStrut(2));
        content.add(pageSub);
        content.add(Box.createVerticalStrut(20));

        content.add(criarCardBalancaMgv());
        content.add(Box.createVerticalStrut(16));
        content.add(criarCardEndpointBalancaMgv());
        content.add(Box.createVerticalStrut(24));
        content.add(criarBotaoSalvarGenerico(e -> salvarConfigBalancaMgv()));
        content.add(Box.createVerticalStrut(4));

        JScrollPane scroll = new JScrollPane(content,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(C_SURFACE);
        scroll.getVerticalScrollBar().setUnitIncrement(12);
        return scroll;
    }

    /** Botão “Salvar Configurações” reutilizável, acionando o listener informado. */
    private JPanel criarBotaoSalvarGenerico(ActionListener acao) {
        // Same look as the other save buttons. Only the passed listener decides what is saved.
        JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton btnSalvar = new JButton("  Salvar Configurações  ");
        btnSalvar.setFont(new Font("Segoe UI", Font.BOLD, 13));
        btnSalvar.setBackground(C_ACCENT);
        btnSalvar.setForeground(Color.WHITE);
        btnSalvar.setBorder(BorderFactory.createEmptyBorder(11, 24, 11, 24));
        btnSalvar.setFocusPainted(false);
        btnSalvar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnSalvar.putClientProperty("JButton.buttonType", "roundRect");
        btnSalvar.addActionListener(acao);
        addHover(btnSalvar, C_ACCENT, C_ACCENT_DARK);
        row.add(btnSalvar);
        return row;
    }

    /** Card: seleção da impressora de etiquetas + botão de impressão de teste. */
    private JPanel criarCardImpressoraEtiqueta() {
        // Label printer card. Its combo is created editable here, and the list refresh at the end
        // fills it.
        JPanel card = card();
        card.add(sectionTitle("Impressora de Etiquetas"));
        card.add(Box.createVerticalStrut(16));

        // Botão atualizar (cria antes para injetar no layout)
        JButton btnAtualizar = btnSecundario("Atualizar lista");
        btnAtualizar.setIcon(AppIcons.signal(14, C_TEXT_H));
        btnAtualizar.addActionListener(e -> atualizarListaImpressoras());

        // ComboBox + botão atualizar em linha
        JPanel selRow = new JPanel(new BorderLayout(10, 0));
        selRow.setOpaque(false);
        selRow.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel gImpressora = fieldGroup("Impressora de Etiquetas",
                "Impressora usada pelo endpoint POST /etiqueta — padrão: ETIQUETA");
        cmbImpressorasEtiqueta = new JComboBox<>();
        // Editable so a printer name not yet installed can be typed. salvarConfigEtiqueta stores
        // whatever text the combo shows.
        cmbImpressorasEtiqueta.setEditable(true);
        cmbImpressorasEtiqueta.setFont(F_BODY);
        cmbImpressorasEtiqueta.setAlignmentX(Component.LEFT_ALIGNMENT);
        cmbImpressorasEtiqueta.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        gImpressora.add(cmbImpressorasEtiqueta);

        selRow.add(gImpressora, BorderLayout.CENTER);

        JPanel btnWrapper = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        btnWrapper.setOpaque(false);
        btnWrapper.add(btnAtualizar);
        selRow.add(btnWrapper, BorderLayout.EAST);
        card.add(selRow);

        card.add(Box.createVerticalStrut(12));

        // Botão de teste
        JPanel testRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        testRow.setOpaque(false);
        testRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton btnTeste = new JButton("  Imprimir Teste (Etiqueta)  ");
        btnTeste.setFont(new Font("Segoe UI", Font.BOLD, 13));
        btnTeste.setBackground(C_WARNING);
        btnTeste.setForeground(Color.WHITE);
        btnTeste.setBorder(BorderFactory.createEmptyBorder(11, 24, 11, 24));
        btnTeste.setFocusPainted(false);
        btnTeste.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnTeste.putClientProperty("JButton.buttonType", "roundRect");
        btnTeste.setIcon(AppIcons.printer(14, Color.WHITE));
        btnTeste.addActionListener(e -> imprimirTesteEtiqueta());
        addHover(btnTeste, C_WARNING, new Color(0xD97706));
        testRow.add(btnTeste);
        card.add(testRow);

        // This call is what first fills the label combo. It works only because cmbImpressoras,
        // which the refresh checks first, was created by the receipt page earlier in construir.
        atualizarListaImpressoras();
        return card;
    }

    /** Card: pasta onde os arquivos de exportação para a balança são salvos. */
    private JPanel criarCardBalancaMgv() {
        // Card with the export folder field, a folder picker button and the default file name
        // field. salvarConfigBalancaMgv saves both fields.
        JPanel card = card();
        card.add(sectionTitle("Exportação para Balança MGV"));
        card.add(Box.createVerticalStrut(16));

        JPanel dirRow = new JPanel(new BorderLayout(10, 0));
        dirRow.setOpaque(false);
        dirRow.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel gDir = fieldGroup("Pasta onde salvar os arquivos",
                "Diretório onde o arquivo enviado ao endpoint POST /balanca/arquivo será gravado");
        // Free text, trimmed on save. Any path can be typed; the picker just fills it.
        txtMgvDiretorio = new JTextField();
        txtMgvDiretorio.setFont(F_BODY);
        txtMgvDiretorio.setAlignmentX(Component.LEFT_ALIGNMENT);
        txtMgvDiretorio.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        gDir.add(txtMgvDiretorio);
        dirRow.add(gDir, BorderLayout.CENTER);

        JButton btnEscolher = btnSecundario("Escolher pasta...");
        btnEscolher.addActionListener(e -> escolherPastaMgv());
        JPanel btnWrapper = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        btnWrapper.setOpaque(false);
        btnWrapper.add(btnEscolher);
        dirRow.add(btnWrapper, BorderLayout.EAST);
        card.add(dirRow);

        card.add(Box.createVerticalStrut(12));

        JPanel gNome = fieldGroup("Nome padrão do arquivo",
                "Usado quando a requisição não informa o campo 'nome' — padrão: ITENSMGV.TXT");
        gNome.setAlignmentX(Component.LEFT_ALIGNMENT);
        txtMgvArquivo = new JTextField();
        txtMgvArquivo.setFont(F_BODY);
        txtMgvArquivo.setAlignmentX(Component.LEFT_ALIGNMENT);
        txtMgvArquivo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        gNome.add(txtMgvArquivo);
        card.add(gNome);
        return card;
    }

    /** Card: documentação do endpoint de etiquetas. */
    private JPanel criarCardEndpointEtiqueta() {
        // Static help for the label endpoint with a sample JSON body. Nothing in it is editable.
        JPanel card = card();
        card.add(sectionTitle("Endpoint de Etiquetas"));
        card.add(Box.createVerticalStrut(12));

        JLabel desc = new JLabel(
                "<html>Envie um <b>POST</b> para o endpoint abaixo com o conteúdo da etiqueta a imprimir:</html>");
        desc.setFont(F_BODY);
        desc.setForeground(C_TEXT_S);
        desc.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(desc);

        card.add(Box.createVerticalStrut(6));
        JLabel url = new JLabel("POST  http://localhost:" + restPort + "/etiqueta");
        url.setFont(F_MONO);
        url.setForeground(C_ACCENT);
        url.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(url);
        card.add(Box.createVerticalStrut(4));

        JTextArea exJson = new JTextArea(
                "{\n  \"imprimir\": \"conteúdo da etiqueta aqui\"\n}");
        exJson.setFont(F_MONO);
        exJson.setForeground(C_TEXT_H);
        exJson.setBackground(new Color(241, 245, 249));
        exJson.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(C_BORDER, 1, true),
                BorderFactory.createEmptyBorder(8, 12, 8, 12)));
        exJson.setEditable(false);
        exJson.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(exJson);

        return card;
    }

    /** Card: documentação do endpoint de exportação da balança. */
    private JPanel criarCardEndpointBalancaMgv() {
        // Static help for the MGV export endpoint. The sample body shows the optional name field.
        JPanel card = card();
        card.add(sectionTitle("Endpoint de Exportação"));
        card.add(Box.createVerticalStrut(12));

        JLabel desc = new JLabel(
                "<html>Envie o texto do arquivo (ex.: exportação do eGestor) e ele será gravado na pasta configurada:</html>");
        desc.setFont(F_BODY);
        desc.setForeground(C_TEXT_S);
        desc.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(desc);

        card.add(Box.createVerticalStrut(6));
        JLabel url = new JLabel("POST  http://localhost:" + restPort + "/balanca/arquivo");
        url.setFont(F_MONO);
        url.setForeground(C_ACCENT);
        url.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(url);
        card.add(Box.createVerticalStrut(4));

        JTextArea exJson = new JTextArea(
                "{\n  \"conteudo\": \"texto do arquivo aqui\",\n  \"nome\": \"ITENSMGV.TXT\"   <- opcional\n}");
        exJson.setFont(F_MONO);
        exJson.setForeground(C_TEXT_H);
        exJson.setBackground(new Color(241, 245, 249));
        exJson.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(C_BORDER, 1, true),
                BorderFactory.createEmptyBorder(8, 12, 8, 12)));
        exJson.setEditable(false);
        exJson.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(exJson);

        return card;
    }

    /** Abre um seletor de pasta e preenche o campo de diretório da balança. */
    private void escolherPastaMgv() {
        // Directory-only chooser. Cancelling leaves the field untouched.
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Escolher pasta da balança MGV");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        String atual = txtMgvDiretorio.getText().trim();
        if (!atual.isEmpty()) {
            File dir = new File(atual);
            // Opens in the typed folder only when that path exists. Otherwise the chooser starts
            // in its own default directory.
            if (dir.exists()) chooser.setCurrentDirectory(dir);
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // Writes the absolute path, so a relative folder never reaches the saved config
            // through this picker.
            txtMgvDiretorio.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  PAINEL — IMPRESSÃO POR 4 IMPRESSORAS
    // ══════════════════════════════════════════════════════════════════════════

    private JScrollPane criarPainelImpressao4() {
        // Per-destination printing page. It stacks the destination printers, the polling options,
        // the manual endpoint help and a save button that covers both the printers and the polling
        // settings.
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(C_SURFACE);
        content.setBorder(BorderFactory.createEmptyBorder(24, 28, 24, 28));

        JLabel pageTitle = new JLabel("Impressão (4 vias)");
        pageTitle.setFont(new Font("Segoe UI", Font.BOLD, 20));
        pageTitle.setForeground(C_TEXT_H);
        pageTitle.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel pageSub = new JLabel("Cadastre as impressoras por destino e (opcional) ative a consulta automática de pedidos");
        pageSub.setFont(F_BODY);
        pageSub.setForeground(C_TEXT_S);
        pageSub.setAlignmentX(Component.LEFT_ALIGNMENT);

        content.add(pageTitle);
        content.add(Box.createVerticalStrut(2));
        content.add(pageSub);
        content.add(Box.createVerticalStrut(20));

        // Order matters: the destination card's refresh runs carregarConfigImpressao4 while the
        // polling widgets below do not exist yet, which is why that loader null-checks every
        // polling field.
        content.add(criarCardImpressoras4());
        content.add(Box.createVerticalStrut(16));
        content.add(criarCardPolling());
        content.add(Box.createVerticalStrut(16));
        content.add(criarCardEndpointImpressora());
        content.add(Box.createVerticalStrut(24));
        content.add(criarBotaoSalvarImpressao4());
        content.add(Box.createVerticalStrut(4));

        JScrollPane scroll = new JScrollPane(content,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(C_SURFACE);
        scroll.getVerticalScrollBar().setUnitIncrement(12);
        return scroll;
    }

    /** Card “Impressoras por destino” — seção principal da tela de Impressão. */
    private JPanel criarCardImpressoras4() {
        // Card with one row per destination (cupom, bar, delivery, cozinha), each a combo plus a
        // RAW port field. A header button refills all four combos.
        JPanel card = card();

        // Cabeçalho com botão atualizar
        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setOpaque(false);
        header.setAlignmentX(Component.LEFT_ALIGNMENT);
        header.add(sectionTitle("Impressoras por Destino"), BorderLayout.WEST);

        JButton btnAtualizar = btnSecundario("Atualizar lista");
        btnAtualizar.setIcon(AppIcons.signal(14, C_TEXT_H));
        btnAtualizar.addActionListener(e -> atualizarListaImpressoras4());
        JPanel hr = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        hr.setOpaque(false);
        hr.add(btnAtualizar);
        header.add(hr, BorderLayout.EAST);
        card.add(header);

        card.add(Box.createVerticalStrut(8));
        JLabel hint = new JLabel(
                "<html>Para impressora <b>USB</b>: selecione a impressora e deixe a porta vazia. "
                + "Para impressora de <b>rede (RAW)</b>: informe o IP/host na impressora e a porta "
                + "(ex.: 9100).</html>");
        hint.setFont(F_SMALL);
        hint.setForeground(C_TEXT_S);
        hint.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(hint);

        card.add(Box.createVerticalStrut(14));
        // Uma linha por destino — o CUPOM também é a impressora padrão (fallback).
        cmbImpCupom = new JComboBox<>();
        txtPortaCupom = new JTextField();
        // The combos and port fields are created by the caller and passed in, so linhaImpressora
        // only styles and lays them out. The lowercase key is what its test button hands to the
        // printer service.
        card.add(linhaImpressora("CUPOM", "Pedidos gerais / cupom (também é o fallback padrão)",
                cmbImpCupom, txtPortaCupom, "cupom"));

        card.add(Box.createVerticalStrut(12));
        cmbImpBar = new JComboBox<>();
        txtPortaBar = new JTextField();
        card.add(linhaImpressora("BAR", "Pedidos destinados ao bar",
                cmbImpBar, txtPortaBar, "bar"));

        card.add(Box.createVerticalStrut(12));
        cmbImpDelivery = new JComboBox<>();
        txtPortaDelivery = new JTextField();
        card.add(linhaImpressora("DELIVERY", "Pedidos de entrega / delivery",
                cmbImpDelivery, txtPortaDelivery, "delivery"));

        card.add(Box.createVerticalStrut(12));
        cmbImpCozinha = new JComboBox<>();
        txtPortaCozinha = new JTextField();
        card.add(linhaImpressora("COZINHA", "Pedidos da cozinha",
                cmbImpCozinha, txtPortaCozinha, "cozinha"));

        // Fills the four combos and loads the saved destinations. The polling fields are still
        // null during this first call and are loaded by carregarConfig later.
        atualizarListaImpressoras4();
        return card;
    }

    // ==========================================================================
    // ABA IMPRESSORAS (por destino: nome da impressora + porta da REDE)
    // ==========================================================================

    /** Uma linha de destino: nome da impressora + porta da REDE (opcional, vazio = Windows). */
    private JPanel linhaImpressora(String titulo, String hint, JComboBox<String> combo,
                                   JTextField campoPorta, String destino) {
        // Builds one destination row: an editable printer combo in the center and, on the right,
        // the port field and a Testar button bound to this destination's key and title.
        JPanel linha = new JPanel(new BorderLayout(10, 0));
        linha.setOpaque(false);
        linha.setAlignmentX(Component.LEFT_ALIGNMENT);
        linha.setMaximumSize(new Dimension(Integer.MAX_VALUE, 70));

        JPanel gImp = fieldGroup("Impressora " + titulo, hint);
        combo.setFont(F_BODY);
        // Editable so a network printer's host or IP can be typed instead of an installed printer
        // name.
        combo.setEditable(true);
        combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        gImp.add(combo);
        linha.add(gImp, BorderLayout.CENTER);

        JPanel direita = new JPanel(new BorderLayout(8, 0));
        direita.setOpaque(false);
        JPanel gPorta = fieldGroup("Porta RAW", "nº rede (ex.: 9100)");
        campoPorta.setFont(F_BODY);
        campoPorta.setToolTipText("Só para impressora de REDE: número da porta (ex.: 9100) + IP no campo da impressora. "
                + "Para impressora USB instalada no Windows, deixe VAZIO.");
        campoPorta.setColumns(6);
        // Fixed 90-pixel width keeps the port field compact next to the flexible printer combo.
        campoPorta.setMaximumSize(new Dimension(90, 32));
        campoPorta.setPreferredSize(new Dimension(90, 32));
        gPorta.add(campoPorta);
        direita.add(gPorta, BorderLayout.CENTER);

        JButton btnTeste = btnSecundario("Testar");
        btnTeste.setIcon(AppIcons.printer(14, C_TEXT_H));
        // The destination key selects the stored pair the service resolves. The title only labels
        // messages and the test slip.
        btnTeste.addActionListener(e -> imprimirTesteDestino(destino, titulo));
        JPanel bw = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        bw.setOpaque(false);
        bw.add(btnTeste);
        JPanel bwWrap = new JPanel(new BorderLayout());
        bwWrap.setOpaque(false);
        // An 18-pixel top strut pushes the button down to roughly line up with the input fields,
        // which sit below their label and hint.
        bwWrap.add(Box.createVerticalStrut(18), BorderLayout.NORTH);
        bwWrap.add(bw, BorderLayout.CENTER);
        direita.add(bwWrap, BorderLayout.EAST);

        linha.add(direita, BorderLayout.EAST);
        return linha;
    }

    /**
     * Polling card: enable toggle, platform, company code, interval, access key, business-hours
     * options, rest days and a logs button. Every field here is saved together with the
     * destination printers.
     */
    private JPanel criarCardPolling() {
        JPanel card = card();

        // Cabeçalho com status (bolinha) à direita
        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setOpaque(false);
        header.setAlignmentX(Component.LEFT_ALIGNMENT);
        header.add(sectionTitle("Consulta Automática de Pedidos (opcional)"), BorderLayout.WEST);
        // Initial text only. atualizarPollStatusUI sets the text and colors once polling state is
        // known.
        lblPollStatus = new JLabel("  ●  Parado  ");
        lblPollStatus.setFont(F_SMALL);
        lblPollStatus.setOpaque(true);
        lblPollStatus.setBorder(new EmptyBorder(3, 10, 3, 10));
        lblPollStatus.setBackground(new Color(0xF3F4F6));
        lblPollStatus.setForeground(new Color(0x6B7280));
        JPanel sw = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        sw.setOpaque(false);
        sw.add(lblPollStatus);
        header.add(sw, BorderLayout.EAST);
        card.add(header);
        card.add(Box.createVerticalStrut(8));

        JLabel desc = new JLabel("<html>Quando ativada, o aplicativo consulta periodicamente os cupons da plataforma "
                + "escolhida e imprime automaticamente na impressora configurada.</html>");
        desc.setFont(F_SMALL);
        desc.setForeground(C_TEXT_S);
        desc.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(desc);
        card.add(Box.createVerticalStrut(12));

        // Toggle ATIVAR — controla o motor de consulta automática
        chkPollAtivar = styledCheck("Ativar consulta automática (o app inicia sozinho ao abrir)");
        chkPollAtivar.setFont(new Font("Segoe UI", Font.BOLD, 12));
        chkPollAtivar.setAlignmentX(Component.LEFT_ALIGNMENT);
        // A click saves the whole page silently and then starts or stops polling, so enabling does
        // not wait for the Save button.
        chkPollAtivar.addActionListener(e -> aplicarEstadoPolling());
        card.add(chkPollAtivar);
        card.add(Box.createVerticalStrut(14));

        JPanel gPlataforma = fieldGroup("Plataforma", "Escolha de onde o motor buscará os cupons");
        cmbPlataformaImpressao = styledCombo(new String[]{"GarvoTor", "DrMEI"});
        gPlataforma.add(cmbPlataformaImpressao);
        card.add(gPlataforma);
        card.add(Box.createVerticalStrut(12));

        JPanel grid = new JPanel(new GridLayout(1, 2, 16, 12));
        grid.setOpaque(false);
        grid.setAlignmentX(Component.LEFT_ALIGNMENT);
        grid.setMaximumSize(new Dimension(Integer.MAX_VALUE, 64));

        JPanel gCodigo = fieldGroup("Código da Empresa", "Código da loja na plataforma selecionada");
        txtCodigoEmpresa = styledTextField();
        gCodigo.add(txtCodigoEmpresa);
        grid.add(gCodigo);

        JPanel gIntervalo = fieldGroup("Intervalo de consulta (s)",
                "Frequência de verificação de novos pedidos");
        // Seconds between checks, 5 to 3600 in steps of 5. The default constant must lie in that
        // range, or this spinner throws at construction.
        spnPollIntervalo = styledSpinner(ConfiguracaoBalanca.POLL_INTERVALO_PADRAO, 5, 3600, 5);
        gIntervalo.add(spnPollIntervalo);
        grid.add(gIntervalo);
        card.add(grid);
        card.add(Box.createVerticalStrut(14));

        JPanel gChaveDrmei = fieldGroup("Chave de impressão DrMEI",
                "Copie em DrMEI > Configurações > Impressão remota; usada apenas para DrMEI");
        // 64 columns only widens the preferred size; it does not limit the length of the key.
        txtChaveImpressaoDrmei = new JPasswordField(64);
        txtChaveImpressaoDrmei.setFont(F_MONO);
        gChaveDrmei.add(txtChaveImpressaoDrmei);
        card.add(gChaveDrmei);
        card.add(Box.createVerticalStrut(14));

        JSeparator sep = new JSeparator();
        sep.setForeground(C_BORDER);
        sep.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(sep);
        card.add(Box.createVerticalStrut(12));

        // Horário comercial: fora dele o motor para de consultar
        chkPollHorario = styledCheck("Respeitar horário de funcionamento (fora dele, a consulta pausa)");
        // When checked, the stored start and end times and the rest days govern pausing. The
        // pausing itself is done by the polling service.
        chkPollHorario.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(chkPollHorario);
        card.add(Box.createVerticalStrut(10));

        JPanel horaGrid = new JPanel(new GridLayout(1, 2, 16, 12));
        horaGrid.setOpaque(false);
        horaGrid.setAlignmentX(Component.LEFT_ALIGNMENT);
        horaGrid.setMaximumSize(new Dimension(Integer.MAX_VALUE, 64));
        JPanel gInicio = fieldGroup("Início (HH:mm)", "Abertura — começa a consultar");
        txtPollInicio = styledTextField();
        gInicio.add(txtPollInicio);
        horaGrid.add(gInicio);
        JPanel gFim = fieldGroup("Fim (HH:mm)", "Fechamento — para de consultar");
        txtPollFim = styledTextField();
        gFim.add(txtPollFim);
        horaGrid.add(gFim);
        card.add(horaGrid);
        card.add(Box.createVerticalStrut(10));

        // Dias da semana em que NÃO funciona (folga)
        JLabel lblDias = new JLabel("Dias de folga (marque os dias em que NAO funciona)");
        lblDias.setFont(new Font("Segoe UI", Font.BOLD, 11));
        lblDias.setForeground(C_TEXT_H);
        lblDias.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(lblDias);
        card.add(Box.createVerticalStrut(4));
        JPanel diasRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        diasRow.setOpaque(false);
        diasRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        diasRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        String[] nomesDias = {"Seg", "Ter", "Qua", "Qui", "Sex", "Sáb", "Dom"};
        // Exactly seven boxes. csvParaDias, diasParaCsv and carregarConfigImpressao4 all loop over
        // indexes 0 to 6, so the array length must stay 7.
        chkDias = new JCheckBox[7];
        for (int i = 0; i < 7; i++) {
            chkDias[i] = styledCheck(nomesDias[i]);
            diasRow.add(chkDias[i]);
        }
        card.add(diasRow);
        card.add(Box.createVerticalStrut(16));

        // Ação: abrir a pasta de logs de impressão
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        actions.setOpaque(false);
        actions.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton btnLogs = btnSecundario("Ver logs");
        btnLogs.setIcon(AppIcons.info(14, C_TEXT_H));
        // Opens the log folder through ImpressaoApiLogger; a failure only shows an error toast.
        btnLogs.addActionListener(e -> abrirPastaLogs());
        actions.add(btnLogs);
        card.add(actions);

        return card;
    }

    /** Abre a pasta de logs de impressão. */
    private void abrirPastaLogs() {
        // Any exception from opening the folder becomes an error toast carrying the exception
        // message.
        try {
            ImpressaoApiLogger.abrirPastaLogs();
        } catch (Exception ex) {
            showToast(AppIcons.cross(14, Color.WHITE),
                    "Não foi possível abrir a pasta de logs: " + ex.getMessage(), C_ERROR);
        }
    }

    /**
     * Static help for the per-destination endpoint. Clients send only the destination key and the
     * content; the physical printer comes from the rows above.
     */
    private JPanel criarCardEndpointImpressora() {
        JPanel card = card();
        card.add(sectionTitle("Endpoint de Impressão Manual (por impressora)"));
        card.add(Box.createVerticalStrut(12));

        JLabel desc = new JLabel("<html>A API envia apenas o <b>nome do destino</b> + o conteúdo. Qual impressora "
                + "física (e porta) cada destino usa é o que você cadastra acima.</html>");
        desc.setFont(F_BODY);
        desc.setForeground(C_TEXT_S);
        desc.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(desc);
        card.add(Box.createVerticalStrut(10));

        JLabel urlLabel = new JLabel("POST  http://localhost:" + restPort + "/imprimir/impressora");
        urlLabel.setFont(F_MONO);
        urlLabel.setForeground(C_ACCENT);
        urlLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(urlLabel);
        card.add(Box.createVerticalStrut(10));

        JTextArea exJson = new JTextArea(
                "{\n  \"impressora\": \"delivery\",     // destino: cupom | bar | delivery | cozinha\n"
                        + "  \"imprimir\": \"conteúdo ESC/POS aqui\"\n}");
        exJson.setFont(F_MONO);
        exJson.setForeground(C_TEXT_H);
        exJson.setBackground(new Color(0xF1F5F9));
        exJson.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(C_BORDER, 1, true),
                new EmptyBorder(8, 12, 8, 12)));
        exJson.setEditable(false);
        exJson.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(exJson);
        return card;
    }


    /**
     * Save button for this page, calling salvarConfigImpressao4, which also reconciles polling
     * after saving.
     */
    private JPanel criarBotaoSalvarImpressao4() {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);

        JButton btnSalvar = new JButton("  Salvar Configurações  ");
        btnSalvar.setFont(new Font("Segoe UI", Font.BOLD, 13));
        btnSalvar.setBackground(C_ACCENT);
        btnSalvar.setForeground(Color.WHITE);
        btnSalvar.setBorder(new EmptyBorder(11, 24, 11, 24));
        btnSalvar.setFocusPainted(false);
        btnSalvar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnSalvar.putClientProperty("JButton.buttonType", "roundRect");
        btnSalvar.addActionListener(e -> salvarConfigImpressao4());
        addHover(btnSalvar, C_ACCENT, C_ACCENT_DARK);

        row.add(btnSalvar);
        return row;
    }

    // ------------------------------------------------------------------
    // Aba Impressoras (4 vias): ações
    // ------------------------------------------------------------------

    private void atualizarListaImpressoras4() {
        // Se a aba ainda não foi construída, ignora.
        if (cmbImpCupom == null) return;
        // Refills all four destination combos from one printer listing, then reloads every stored
        // value on this page. A click on "Atualizar lista" therefore also resets the page's
        // unsaved edits, including the polling fields. Listing failures are only logged.
        try {
            List<String> nomes = impressoraService.listarImpressoras();
            preencherCombo(cmbImpCupom, nomes);
            preencherCombo(cmbImpBar, nomes);
            preencherCombo(cmbImpDelivery, nomes);
            preencherCombo(cmbImpCozinha, nomes);
            carregarConfigImpressao4();
        } catch (Exception ex) {
            log.warn("Erro ao listar impressoras (4 vias): {}", ex.getMessage());
        }
    }

    /**
     * Rebuilds a combo with a blank first entry followed by the listed names, then restores the
     * previous selection. For example, with "Kitchen" selected and names [A, Kitchen], the result
     * is ["", A, Kitchen] with Kitchen still selected.
     */
    private void preencherCombo(JComboBox<String> combo, List<String> nomes) {
        if (combo == null) return;
        String atual = (String) combo.getSelectedItem();
        combo.removeAllItems();
        combo.addItem(""); // opcao vazia (sem impressora)
        for (String n : nomes) combo.addItem(n);
        // A blank or null previous selection is not restored, so the combo stays on its first
        // entry, the blank one.
        if (atual != null && !atual.isEmpty()) combo.setSelectedItem(atual);
    }

    /**
     * Copies the stored destination names and ports, polling options, business hours and rest days
     * into this page. Every widget is null-checked because the first call happens while the
     * polling card is not yet built.
     */
    private void carregarConfigImpressao4() {
        ConfiguracaoBalanca cfg = configuracaoManager.getConfiguracao();
        selecionar(cmbImpCupom, cfg.getImpressoraCupomNome());
        if (txtPortaCupom != null) txtPortaCupom.setText(nvlUi(cfg.getImpressoraCupomPorta()));
        selecionar(cmbImpBar, cfg.getImpressoraBarNome());
        if (txtPortaBar != null) txtPortaBar.setText(nvlUi(cfg.getImpressoraBarPorta()));
        selecionar(cmbImpDelivery, cfg.getImpressoraDeliveryNome());
        if (txtPortaDelivery != null) txtPortaDelivery.setText(nvlUi(cfg.getImpressoraDeliveryPorta()));
        selecionar(cmbImpCozinha, cfg.getImpressoraCozinhaNome());
        if (txtPortaCozinha != null) txtPortaCozinha.setText(nvlUi(cfg.getImpressoraCozinhaPorta()));
        if (txtCodigoEmpresa != null) txtCodigoEmpresa.setText(nvlUi(cfg.getCodigoEmpresa()));
        if (txtChaveImpressaoDrmei != null) txtChaveImpressaoDrmei.setText(nvlUi(cfg.getChaveImpressaoDrmei()));
        // Matches by item text; an unknown stored platform leaves the current selection.
        if (cmbPlataformaImpressao != null) cmbPlataformaImpressao.setSelectedItem(cfg.getPlataformaImpressao());
        // Relies on getPollIntervalo returning a value the SpinnerNumberModel accepts as a Number.
        if (spnPollIntervalo != null) spnPollIntervalo.setValue(cfg.getPollIntervalo());
        if (chkPollAtivar != null) chkPollAtivar.setSelected(cfg.isPollHabilitado());
        // Horário comercial + dias de folga
        if (chkPollHorario != null) chkPollHorario.setSelected(cfg.isPollHorarioHabilitado());
        if (txtPollInicio != null) txtPollInicio.setText(nvlUi(cfg.getPollHorarioInicio()));
        if (txtPollFim != null) txtPollFim.setText(nvlUi(cfg.getPollHorarioFim()));
        if (chkDias != null) {
            // Checks box i when the stored set contains i + 1. For example, "1,7" checks Monday
            // and Sunday.
            Set<Integer> folgas = csvParaDias(cfg.getPollDiasFolga());
            for (int i = 0; i < 7; i++) chkDias[i].setSelected(folgas.contains(i + 1));
        }
    }

    /** "1,7" -> {1,7} (constante do dia: 1=Seg ... 7=Dom). */
    private Set<Integer> csvParaDias(String csv) {
        // Splits on commas, trims each part and parses it. For example, "2, x ,3" gives {2, 3},
        // and empty or null input gives an empty set.
        Set<Integer> r = new HashSet<>();
        if (csv == null || csv.trim().isEmpty()) return r;
        for (String p : csv.split(",")) {
            String s = p.trim();
            if (!s.isEmpty()) {
                // Unparseable parts are skipped so one bad entry does not discard the whole list.
                // No range check is made here.
                try { r.add(Integer.parseInt(s)); } catch (NumberFormatException ignore) { }
            }
        }
        return r;
    }

    /** Constrói a string CSV dos dias de folga marcados (constante do dia: 1=Seg ... 7=Dom). */
    private String diasParaCsv() {
        // Joins the 1-based numbers of the checked boxes with commas and no spaces. Checking
        // Tuesday and Saturday yields "2,6"; nothing checked or a missing array yields "".
        StringBuilder sb = new StringBuilder();
        if (chkDias == null) return "";
        for (int i = 0; i < 7; i++) {
            if (chkDias[i].isSelected()) {
                if (sb.length() > 0) sb.append(",");
                sb.append(i + 1);
            }
        }
        return sb.toString();
    }

    /** Copia horário comercial + dias de folga dos campos da aba para o objeto de config. */
    private void aplicarHorario(ConfiguracaoBalanca novo) {
        // Copies the hours and rest days onto the given config. The times are trimmed but stored
        // as typed; format checking, if any, is left to the consumer of the config.
        novo.setPollHorarioHabilitado(chkPollHorario != null && chkPollHorario.isSelected());
        if (txtPollInicio != null) novo.setPollHorarioInicio(txtPollInicio.getText().trim());
        if (txtPollFim != null) novo.setPollHorarioFim(txtPollFim.getText().trim());
        novo.setPollDiasFolga(diasParaCsv());
    }

    /** Seleciona o nome salvo no combo; inclui como item se não estiver na lista. */
    private void selecionar(JComboBox<String> combo, String nome) {
        // Selects a stored printer name in a combo. A null or empty name selects the blank entry.
        if (combo == null) return;
        if (nome == null || nome.isEmpty()) {
            combo.setSelectedItem("");
            return;
        }
        combo.setSelectedItem(nome);
        // Needed for combos that are not editable, where setSelectedItem ignores a value missing
        // from the list: the name is appended and selected, so a stored printer that is currently
        // absent still shows up.
        if (!nome.equals(combo.getSelectedItem())) {
            combo.addItem(nome);
            combo.setSelectedItem(nome);
        }
    }

    /**
     * Turns null into "" so setText never receives null from a missing config value.
     */
    private String nvlUi(String v) {
        return v == null ? "" : v;
    }

    /** Lê o nome do combo como texto (getSelectedItem pode ser String em editable). */
    private String selOf(JComboBox<String> combo) {
        // Reads the combo's current value whether it came from the list or was typed into an
        // editable combo, trimmed. A null combo or selection gives "".
        Object v = combo == null ? null : combo.getSelectedItem();
        return v == null ? "" : String.valueOf(v).trim();
    }

    /**
     * Saves this page: copies the manager's config so fields edited elsewhere survive, overwrites
     * the destination printers, platform, key, interval, polling flag, hours and rest days, saves
     * with the current TEF config, then reconciles polling.
     */
    private void salvarConfigImpressao4() {
        // Baseia-se na config atual para preservar os campos que esta aba não edita.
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
        // Copies the masked key into a String for storage. An empty field stores "".
        novo.setChaveImpressaoDrmei(new String(txtChaveImpressaoDrmei.getPassword()));
        // The raw selected item is stored, unlike the printer names, which go through selOf.
        novo.setPlataformaImpressao((String) cmbPlataformaImpressao.getSelectedItem());
        novo.setPollIntervalo((Integer) spnPollIntervalo.getValue());
        novo.setPollHabilitado(chkPollAtivar != null && chkPollAtivar.isSelected());
        aplicarHorario(novo);
        try {
            // Salva junto com a configuração TEF atual.
            configuracaoManager.salvar(novo, configuracaoManager.getConfiguracaoTef());
            // Runs only after a successful save, so the engine starts or stops against the stored
            // settings.
            reconciliarPolling();
            showToast(AppIcons.check(14, Color.WHITE),
                    "Impressoras e consulta automática salvas!", new Color(0x16A34A));
        } catch (Exception ex) {
            showToast(AppIcons.cross(14, Color.WHITE), "Erro ao salvar: " + ex.getMessage(), new Color(0xB91C1C));
        }
    }


    /**
     * Saves the page silently first, so the service resolves the destination from what is on
     * screen, not from the last explicit save.
     */
    private void imprimirTesteDestino(String destino, String titulo) {
        salvarSilenciosoImpressao4();
        // The first element of the returned pair is the printer name. A null or blank name means
        // nothing is configured, and the test stops with a warning toast.
        String[] cfg = impressoraService.resolverDestino(destino);
        if (cfg[0] == null || cfg[0].trim().isEmpty()) {
            showToast(AppIcons.info(14, Color.WHITE), "Selecione a impressora " + titulo + " antes de testar.", C_WARNING);
            return;
        }
        try {
            // Prints by destination key, so the same stored name and port lookup used by the API
            // is tested. The second argument is passed as null.
            impressoraService.imprimirImpressora(destino, null, gerarTesteTexto(titulo));
            showToast(AppIcons.check(14, Color.WHITE), "Teste enviado para " + titulo + ": " + cfg[0], new Color(22, 163, 74));
        } catch (Exception ex) {
            showToast(AppIcons.cross(14, Color.WHITE), "Erro na impressão: " + ex.getMessage(), new Color(185, 28, 28));
        }
    }

    /**
     * Same field copy as salvarConfigImpressao4 but with no toast and no polling reconcile; a
     * failure is only logged. Both methods must be kept in step when fields are added.
     */
    private void salvarSilenciosoImpressao4() {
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
        novo.setPollIntervalo((Integer) spnPollIntervalo.getValue());
        novo.setPollHabilitado(chkPollAtivar != null && chkPollAtivar.isSelected());
        aplicarHorario(novo);
        try {
            // Saves with the manager's current TEF config, so TEF settings are untouched by this
            // page.
            configuracaoManager.salvar(novo, configuracaoManager.getConfiguracaoTef());
        } catch (Exception ex) { log.warn("Falha ao salvar config (teste impressão): {}", ex.getMessage()); }
    }

    /**
     * Builds the test slip around the title. Every escape here, including the line breaks, is
     * written with a doubled backslash, so the String holds literal backslash sequences rather
     * than control characters, and the printer service receives it in that textual form.
     */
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
        // Called when the enable checkbox changes: saves the page first so the engine reads
        // current settings, then starts or stops it.
        salvarSilenciosoImpressao4();
        reconciliarPolling();
    }

    /**
     * Brings the engine in line with the checkbox. Checked starts it if not already running and
     * shows its last status. Unchecked stops it and shows "Parado".
     */
    private void reconciliarPolling() {
        boolean ativar = chkPollAtivar != null && chkPollAtivar.isSelected();
        if (ativar) {
            try {
                // The isRunning check avoids starting a second time when the engine is already
                // active.
                if (!pollingService.isRunning()) pollingService.iniciar();
                atualizarPollStatusUI(pollingService.getUltimoStatus());
            } catch (Exception ex) {
                // On start failure the checkbox is cleared and a copy of the config with polling
                // disabled is saved, so the next launch does not try again automatically. An error
                // from that save is dropped, and the start error is shown as a toast.
                if (chkPollAtivar != null) chkPollAtivar.setSelected(false);
                ConfiguracaoBalanca cfg = new ConfiguracaoBalanca(configuracaoManager.getConfiguracao());
                cfg.setPollHabilitado(false);
                try { configuracaoManager.salvar(cfg, configuracaoManager.getConfiguracaoTef()); } catch (Exception e2) {}
                showToast(AppIcons.cross(14, Color.WHITE), ex.getMessage(), C_WARNING);
                atualizarPollStatusUI("Parado");
            }
        } else {
            // Stopping runs whether or not the engine is active, so stopping an idle engine has to
            // be acceptable to the service.
            pollingService.parar();
            atualizarPollStatusUI("Parado");
        }
    }

    /**
     * Updates the status pill from any thread. The text is msg, or "Ativo"/"Parado" from isRunning
     * when msg is null. The color follows the running state and the text.
     */
    private void atualizarPollStatusUI(String msg) {
        Runnable r = () -> {
            if (lblPollStatus == null) return;
            boolean ativo = pollingService.isRunning();
            String texto = msg == null ? (ativo ? "Ativo" : "Parado") : msg;
            lblPollStatus.setText("  ●  " + texto + "  ");
            // Case-insensitive match on the two keywords. For example, "Pausado fora do horário"
            // while running turns amber, and "Aguardando" while running stays green.
            boolean pausadoOuErro = texto.toLowerCase().contains("pausado") || texto.toLowerCase().contains("erro");
            // A stopped engine always shows grey, even when the text mentions an error.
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
        // The service's listener may call from its own thread. Swing components must be changed on
        // the event thread, so off-thread calls are queued with invokeLater.
        if (SwingUtilities.isEventDispatchThread()) r.run(); else SwingUtilities.invokeLater(r);
    }

    /** Iniciado no boot se o polling estava ativo anteriormente. */
    private void iniciarPollingSeHabilitado() {
        // The listener is registered on every startup, even when polling stays off, so a later
        // start from the checkbox can report status.
        pollingService.setStatusListener(this::atualizarPollStatusUI);
        ConfiguracaoBalanca cfg = configuracaoManager.getConfiguracao();
        // Starts at boot only when polling was saved as enabled and the print endpoint is not
        // empty.
        if (cfg.isPollHabilitado() && !cfg.getEndpointImpressao().isEmpty()) {
            try {
                pollingService.iniciar();
                // Marks the checkbox after a successful start. It is normally already checked,
                // because carregarConfig ran earlier.
                if (chkPollAtivar != null) chkPollAtivar.setSelected(true);
                atualizarPollStatusUI(pollingService.getUltimoStatus());
            } catch (Exception ex) {
                // A boot start failure is only logged, with no toast and no config change, unlike
                // a failure after clicking the checkbox.
                log.warn("Não foi possível iniciar o polling no boot: {}", ex.getMessage());
            }
        }
    }

    // ─── Barra de status inferior ─────────────────────────────────────────────
    private JPanel criarStatusBar() {
        // Fixed footer with the REST port captured at construction on the left and a fixed label
        // on the right.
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
        // Hidden toast panel holding one label. showToast sets its colors, icon and text.
        JPanel toast = new JPanel(new BorderLayout(10, 0));
        toast.setVisible(false);
        toast.setOpaque(true);
        toast.setBorder(new EmptyBorder(12, 18, 12, 18));

        toastLabel = new JLabel();
        toastLabel.setFont(F_BODY);
        toastLabel.setForeground(Color.WHITE);
        toast.add(toastLabel, BorderLayout.CENTER);

        // Non-repeating, so each message hides 3200 ms after the latest restart.
        toastTimer = new Timer(3200, ev -> toast.setVisible(false));
        toastTimer.setRepeats(false);
        return toast;
    }

    /**
     * Centers a fixed 420×46 toast horizontally, 56 pixels above the bottom of the layered pane.
     * For example, a 980×700 pane puts it at x = (980 − 420) / 2 = 280, y = 700 − 46 − 56 = 598.
     */
    private void posicionarToast() {
        if (toastPanel == null) return;
        toastPanel.setSize(420, 46);
        int x = (getLayeredPane().getWidth()  - toastPanel.getWidth()) / 2;
        int y =  getLayeredPane().getHeight() - toastPanel.getHeight() - 56;
        // Clamps to zero so a very small window does not push the toast off the top-left edge.
        toastPanel.setLocation(Math.max(0, x), Math.max(0, y));
    }

    /**
     * Shows a message with an icon and background color. It must be called on the event thread;
     * the worker callbacks that use it run in done(), which is on that thread.
     */
    private void showToast(Icon icon, String msg, Color bg) {
        toastPanel.setBackground(bg);
        toastLabel.setIcon(icon);
        toastLabel.setText(msg);
        toastPanel.setVisible(true);
        // Positioned again on every show, because the window may have changed size since the last
        // resize event.
        posicionarToast();
        toastTimer.restart();
    }

    // ─── System Tray (Bandeja do Sistema) ────────────────────────────────────

    private void configurarBandeja() {
        // Installs the tray icon and its menu. If the tray is unsupported or setup throws, it
        // shows the window instead, so the application still has a visible surface.
        if (!SystemTray.isSupported()) {
            log.warn("SystemTray não é suportado neste ambiente. Abrindo janela diretamente.");
            setVisible(true);
            return;
        }
        try {
            PopupMenu menu = new PopupMenu();

            // Disabled item used only as a label. "Ler peso agora" rewrites it with the cached
            // weight.
            MenuItem itemPeso  = new MenuItem("Último peso: —");
            itemPeso.setEnabled(false);

            MenuItem itemAbrir = new MenuItem("Abrir configurações");
            MenuItem itemLer   = new MenuItem("Ler peso agora");
            MenuItem itemSair  = new MenuItem("Fechar servidor");

            itemAbrir.addActionListener(e -> abrirJanela());
            // lerPeso finishes asynchronously, so right after it returns ultimoPesoCache still
            // holds the weight from the previously completed read. The label reflects that value,
            // and it stays untouched while the cache is NaN.
            itemLer.addActionListener(e -> {
                lerPeso();
                if (!Double.isNaN(ultimoPesoCache)) {
                    itemPeso.setLabel(String.format("Último peso: %.3f kg", ultimoPesoCache));
                }
            });
            itemSair.addActionListener(e -> {
                // The exit item asks for the password first; sair runs only when the dialog
                // confirms.
                if (solicitarSenhaMestre()) sair();
            });

            menu.add(itemPeso);
            menu.addSeparator();
            menu.add(itemAbrir);
            menu.add(itemLer);
            menu.addSeparator();
            menu.add(itemSair);

            // The tray starts from the 16-pixel generated icon. setImageAutoSize lets the tray
            // scale it to its own slot size.
            trayIcon = new TrayIcon(criarIconeTray(16), "GarvoTor Equipamentos", menu);
            trayIcon.setImageAutoSize(true);
            trayIcon.setToolTip("GarvoTor Equipamentos  •  Porta REST: " + restPort);

            // A left click opens the window; the right-button menu is handled by the PopupMenu.
            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e)) abrirJanela();
                }
            });

            SystemTray.getSystemTray().add(trayIcon);
            log.info("Ícone adicionado à bandeja do sistema. REST em localhost:{}/peso", restPort);

            // Shows a one-time info balloon 1.2 seconds after installation, announcing the REST
            // port.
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
        // Shows the window if hidden, restores it if minimized, then brings it to the front and
        // requests focus. The tray's left click and "Abrir configurações" both call it.
        log.debug("abrirJanela() chamado.");
        if (!isVisible()) setVisible(true);
        setState(Frame.NORMAL);
        toFront();
        requestFocus();
    }

    /** Encerra o aplicativo e libera o ícone da bandeja. */
    private void sair() {
        // Removes the tray icon before exiting, so no stale icon remains in the tray, then ends
        // the JVM with status 0.
        log.info("Encerrando GarvoTor Equipamentos a pedido do usuário.");
        if (trayIcon != null) SystemTray.getSystemTray().remove(trayIcon);
        System.exit(0);
    }

    /**
     * Solicita a senha mestre (ddMMyyyyHHmm) para confirmar o encerramento.
     * @return {@code true} se a senha foi digitada corretamente.
     */
    private boolean solicitarSenhaMestre() {
        // Builds a modal password dialog and returns true only when the typed value matches. The
        // expected value is the local date and time when the dialog is built, as day, month, year,
        // hour and minute with no separators, so it stops matching once the clock passes that
        // minute.
        java.time.format.DateTimeFormatter fmt = java.time.format.DateTimeFormatter.ofPattern("ddMMyyyyHHmm");
        final char[] senhaMestre = java.time.LocalDateTime.now().format(fmt).toCharArray();

        // Modal with no owner frame, so setVisible below blocks the caller until the dialog is
        // disposed or closed.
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
        // Anchors the dialog to the bottom-right above the taskbar, 8 pixels in. For example, on a
        // 1920×1080 screen with a 40-pixel bottom inset, a 320×160 dialog lands at x = 1592, y =
        // 872.
        int x = tela.width  - insets.right  - dialogo.getWidth()  - 8;
        int y = tela.height - insets.bottom - dialogo.getHeight() - 8;
        dialogo.setLocation(x, y);

        // A mutable holder is needed because the lambdas below can only capture effectively final
        // locals; it carries the result out of the modal dialog.
        final java.util.concurrent.atomic.AtomicBoolean resultado =
                new java.util.concurrent.atomic.AtomicBoolean(false);

        final Runnable confirmar = () -> {
            // Compares char arrays directly and then zeroes the typed copy, so the password is
            // never turned into a String.
            char[] digitada = campoSenha.getPassword();
            boolean senhaCorreta = java.util.Arrays.equals(senhaMestre, digitada);
            java.util.Arrays.fill(digitada, '\0');
            // Only a match sets the result and disposes the dialog. A miss keeps the dialog open
            // for another try.
            if (senhaCorreta) {
                resultado.set(true);
                dialogo.dispose();
            } else {
                log.warn("Tentativa de encerramento com senha inválida.");
                campoSenha.setText("");
                // Marks the field with an "error" outline client property while the warning is
                // shown. The modal message box blocks until dismissed, and then the marker is
                // removed.
                campoSenha.putClientProperty("JComponent.outline", "error");
                javax.swing.JOptionPane.showMessageDialog(
                        dialogo, "Senha incorreta. O servidor não será encerrado.",
                        "Senha inválida", javax.swing.JOptionPane.WARNING_MESSAGE);
                campoSenha.putClientProperty("JComponent.outline", null);
            }
        };

        btnConfirmar.addActionListener(e -> confirmar.run());
        btnCancelar.addActionListener(e -> dialogo.dispose());
        // Enter in the password field confirms the same way as the button.
        campoSenha.addActionListener(e -> confirmar.run());

        dialogo.addWindowListener(new java.awt.event.WindowAdapter() {
            // Focus is requested once the window is open; requestFocusInWindow has no effect on a
            // component that is not yet displayable.
            @Override public void windowOpened(java.awt.event.WindowEvent e) { campoSenha.requestFocusInWindow(); }
        });

        // Blocks here until the dialog closes. Cancel, the close box and a correct password all
        // end the wait, and only the last sets the result.
        dialogo.setVisible(true);

        // Zeroes the expected value after the dialog closes, whatever the outcome.
        java.util.Arrays.fill(senhaMestre, '\0');
        return resultado.get();
    }

    // ─── Ícones para a bandeja ────────────────────────────────────────────────

    private Image criarIconeTray(int size) {
        // Draws a square icon of the given size: a rounded accent square with a bold white "B"
        // centered. The corner arc is 35% of the size and the font 56%, so size 32 gives an arc of
        // 11.2 and (int) 17.92 = 17 points.
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // Fundo com cantos arredondados
        g.setColor(C_ACCENT);
        g.fill(new RoundRectangle2D.Float(0, 0, size, size, size * 0.35f, size * 0.35f));
        // Letra "B"
        g.setColor(Color.WHITE);
        g.setFont(new Font("Segoe UI", Font.BOLD, (int)(size * 0.56)));
        FontMetrics fm = g.getFontMetrics();
        String t = "B";
        // Centers the letter: x = (size − text width) / 2, and the baseline sits at the vertical
        // centering offset plus the ascent, because drawString positions by baseline.
        g.drawString(t, (size - fm.stringWidth(t)) / 2, (size - fm.getHeight()) / 2 + fm.getAscent());
        g.dispose();
        return img;
    }

    private Icon criarIconeBalancaLabel() {
        // Paints a translucent 34-pixel rounded tile and draws a 20-pixel scale icon on it, offset
        // by (34 − 20) / 2 = 7 on both axes.
        int s = 34; int iconSize = 20; int offset = (s - iconSize) / 2;
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(59, 130, 246, 40));
        g.fill(new RoundRectangle2D.Float(0, 0, s, s, 10, 10));
        g.dispose();
        Graphics2D g2 = img.createGraphics();
        Icon scaleIcon = AppIcons.scale(iconSize, C_ACCENT);
        // The cast works only if AppIcons.scale returns an ImageIcon; any other Icon type would
        // throw ClassCastException while the sidebar is being built.
        g2.drawImage(((ImageIcon)scaleIcon).getImage(), offset, offset, null);
        g2.dispose();
        return new ImageIcon(img);
    }


    // ══════════════════════════════════════════════════════════════════════════
    //  TEF (SiTef)
    // ══════════════════════════════════════════════════════════════════════════

    private JScrollPane criarPainelTef() {

        // TEF page: the parameter grid, the static endpoint help, and a row with a communication
        // test and a save button.
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(C_SURFACE);
        content.setBorder(new EmptyBorder(24, 28, 24, 28));

        JLabel pageTitle = new JLabel("Configuração TEF (SiTef)");
        pageTitle.setFont(new Font("Segoe UI", Font.BOLD, 20));
        pageTitle.setForeground(C_TEXT_H);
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
        scroll.getVerticalScrollBar().setUnitIncrement(12);
        return scroll;
    }

    /**
     * TEF parameters card. The 5×2 grid receives eight groups, so its last two cells stay empty.
     * carregarConfigTef fills the fields and salvarConfigTef reads them.
     */
    private JPanel criarCardTef() {
        JPanel card = card();
        card.add(sectionTitle("Parâmetros do Adquirente"));
        card.add(Box.createVerticalStrut(16));
        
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

        // Placed in the grid through the same field-group helper as the text fields, with its
        // label as the group heading.
        chkExibirQrCodeNaTela = new JCheckBox("Exibir QR Code PIX em Tela (JSON)");
        chkExibirQrCodeNaTela.setFont(F_BODY);
        chkExibirQrCodeNaTela.setForeground(C_TEXT_H);
        grid.add(fieldGroupConfigTef("Exibição PIX", "Onde o QRCode será exibido?", chkExibirQrCodeNaTela));

        card.add(grid);
        return card;
    }

    /**
     * Static HTML help for the three TEF transaction routes, built with the port captured at
     * construction.
     */
    private JPanel criarCardEndpointTef() {
        JPanel card = card();
        card.add(sectionTitle("Endpoints da API REST (Consultas Locais)"));
        card.add(Box.createVerticalStrut(12));
        
        JLabel desc = new JLabel("<html>A integração em background é controlada via rotas HTTP. Veja a documentação:</html>");
        desc.setFont(F_BODY);
        desc.setForeground(C_TEXT_S);
        desc.setAlignmentX(LEFT_ALIGNMENT);
        card.add(desc);
        card.add(Box.createVerticalStrut(10));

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

    /**
     * Wraps any component in a labeled group, so the checkbox and the text fields share one layout
     * helper.
     */
    private JPanel fieldGroupConfigTef(String label, String hint, JComponent field) {
        JPanel group = fieldGroup(label, hint);
        group.add(field);
        return group;
    }

    /**
     * Text field that stretches horizontally but is capped at 32 pixels high in BoxLayout, with a
     * preferred width of 200.
     */
    private JTextField styledTextField() {
        JTextField txt = new JTextField();
        txt.setFont(F_BODY);
        txt.setAlignmentX(LEFT_ALIGNMENT);
        txt.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        txt.setPreferredSize(new Dimension(200, 32));
        return txt;
    }

    /**
     * Builds the test and save buttons. The test writes the on-screen values into the manager's
     * live TEF config object before calling the service, so they take part in the test without
     * being saved to storage.
     */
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

        // Raw field text goes into the live object untrimmed, while salvarConfigTef trims. A field
        // with trailing spaces can therefore test differently from how it will be saved.
        btnTestar.addActionListener(e -> {
            try {
                configuracaoManager.getConfiguracaoTef().setEnderecoSitef(txtEnderecoSitef.getText());
                configuracaoManager.getConfiguracaoTef().setCodigoLoja(txtCodigoLoja.getText());
                configuracaoManager.getConfiguracaoTef().setNumeroTerminal(txtNumeroTerminal.getText());
                configuracaoManager.getConfiguracaoTef().setCnpjLoja(txtCnpjLoja.getText());
                configuracaoManager.getConfiguracaoTef().setCnpjSofthouse(txtCnpjSofthouse.getText());
                configuracaoManager.getConfiguracaoTef().setPortaPinPad(txtPortaPinPad.getText());
                configuracaoManager.getConfiguracaoTef().setMensagemPinpad(txtMensagemPinpad.getText());
                configuracaoManager.getConfiguracaoTef().setExibirQrCodeNaTela(chkExibirQrCodeNaTela.isSelected());

                // Any exception from the test, including one from the setters above, becomes an
                // error dialog with its message.
                tefService.testarComunicacao();
                JOptionPane.showMessageDialog(this, "Comunicação com o servidor SiTef realizada com sucesso!", "Teste de Comunicação", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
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

    /**
     * Copies the stored TEF settings into the fields. It returns early when the TEF page has not
     * been built or the manager has no TEF config.
     */
    private void carregarConfigTef() {
        ConfiguracaoTef cfg = configuracaoManager.getConfiguracaoTef();
        if (txtEnderecoSitef == null || cfg == null) return;

        txtEnderecoSitef.setText(cfg.getEnderecoSitef());
        txtCodigoLoja.setText(cfg.getCodigoLoja());
        txtNumeroTerminal.setText(cfg.getNumeroTerminal());
        txtCnpjLoja.setText(cfg.getCnpjLoja());
        txtCnpjSofthouse.setText(cfg.getCnpjSofthouse());
        txtPortaPinPad.setText(cfg.getPortaPinPad());
        // A null stored PIN pad message is shown as a fixed default, so the field is never blank
        // after loading.
        txtMensagemPinpad.setText(cfg.getMensagemPinpad() != null ? cfg.getMensagemPinpad() : "ACMEPDV");
        chkExibirQrCodeNaTela.setSelected(cfg.isExibirQrCodeNaTela());
    }

    /**
     * Saves the TEF settings: copies the current TEF config, overwrites it from the fields
     * (trimmed), saves it with the current scale/printer config, then resets the TEF client so the
     * next transaction picks up the change.
     */
    private void salvarConfigTef() {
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
            configuracaoManager.salvar(configuracaoManager.getConfiguracao(), novo);
            // The reset runs only after a successful save. The toast tells the user that
            // reinitialization happens on the next transaction.
            tefService.resetarSiTef();
            showToast(AppIcons.check(14, Color.WHITE),
                    "Configurações do TEF salvas! SiTef será reinicializado na próxima transação.",
                    new Color(22, 163, 74));
        } catch (Exception ex) {
            showToast(AppIcons.cross(14, Color.WHITE),
                    "Erro ao salvar TEF: " + ex.getMessage(), new Color(185, 28, 28));
        }
    }

    /**
     * Copies the stored scale settings into the scale page, then delegates to the loaders of the
     * other pages. Only the receipt, destination and label loaders are null-guarded; the scale and
     * serial widgets must already exist.
     */
    private void carregarConfig() {
        ConfiguracaoBalanca cfg = configuracaoManager.getConfiguracao();
        // Clamps out-of-range model numbers to the last entry. For example, stored 40 selects
        // index 34, the last of the 35 models. A negative value would make setSelectedIndex throw.
        cmbModelo.setSelectedIndex(Math.min(cfg.getModelo(), MODELOS.length - 1));
        cmbPorta    .setSelectedItem(cfg.getPorta());
        spnIntervalo.setValue(cfg.getIntervalo());
        // The baud combo is not editable, so a stored rate missing from the list leaves the
        // current selection unchanged.
        cmbBaud     .setSelectedItem(cfg.getBaud());
        cmbData     .setSelectedItem(cfg.getData());
        // Parity, stop bits and handshake are clamped to their last item in the same way: 4, 2 and
        // 3.
        cmbParity   .setSelectedIndex(Math.min(cfg.getParity(), cmbParity.getItemCount() - 1));
        cmbStop     .setSelectedIndex(Math.min(cfg.getStop(),   cmbStop.getItemCount()    - 1));
        spnMaxBand       .setValue(cfg.getMaxBandwidth());
        spnBytesCount    .setValue(cfg.getSendBytesCount());
        spnBytesInterval .setValue(cfg.getSendBytesInterval());
        cmbHandshake.setSelectedIndex(Math.min(cfg.getHandshake(), 3));
        chkSoftFlow .setSelected(cfg.isSoftFlow());
        chkHardFlow .setSelected(cfg.isHardFlow());
        spnPortaRest.setValue(cfg.getPortaRest());
        // Each loader runs only if its page's widget exists. The TEF loader does its own check.
        if (cmbImpressoras != null) carregarConfigImpressora();
        if (cmbImpCupom != null) carregarConfigImpressao4();
        if (cmbImpressorasEtiqueta != null) carregarConfigEtiqueta();
        carregarConfigTef();
    }
    /**
     * Saves the scale page and restarts the scale service with the new settings. The REST port is
     * saved too but only takes effect after a restart, which the toast says.
     */
    private void salvarConfig() {
        // This starts from a copy of the stored configuration, so the fields that other pages
        // save are kept.
        ConfiguracaoBalanca cfg = new ConfiguracaoBalanca(configuracaoManager.getConfiguracao());
        // Stores the combo index as the model number, which is why MODELOS must stay ordered by
        // that number.
        cfg.setModelo(cmbModelo.getSelectedIndex());
        cfg.setPorta       (String.valueOf(cmbPorta.getSelectedItem()));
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

        // Compared against the port captured at construction, not the previously saved value, so
        // the restart notice repeats on every save until the application is restarted.
        boolean portaRestAlterada = (cfg.getPortaRest() != restPort);
        try {
            configuracaoManager.salvar(cfg, configuracaoManager.getConfiguracaoTef());
            // Restarts the scale service only after the save succeeds, so it rereads what was just
            // stored.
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
        // Activation runs in a SwingWorker so a slow serial open does not freeze the window. The
        // button is disabled and shows "Aguarde..." until done() runs.
        if (btnAtivar.isSelected()) {
            btnAtivar.setText("Aguarde...");
            btnAtivar.setEnabled(false);

            new SwingWorker<Boolean, Void>() {
                @Override protected Boolean doInBackground() {
                    // Runs off the event thread; only done(), on the event thread, touches
                    // widgets.
                    return balancaService.ativar();
                }

                @Override protected void done() {
                    // Re-enabled first, so every outcome below leaves the button clickable.
                    btnAtivar.setEnabled(true);
                    try {
                        boolean ok = get();
                        if (ok) {
                            btnAtivar.setText("Desativar Conexão");
                            btnAtivar.setBackground(new Color(22, 163, 74));
                            definirStatusConectado();
                            showToast(AppIcons.check(14, Color.WHITE),
                    "Balança ativada com sucesso.", new Color(22, 163, 74));
                        } else {
                            // On failure the toggle is cleared and restyled, so its selected state
                            // again means disconnected.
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
            // Disconnecting is synchronous on the event thread and resets the button, badge and
            // toast without waiting for a result.
            balancaService.desativar();
            btnAtivar.setText("Ativar Conexão");
            btnAtivar.setBackground(C_ACCENT);
            definirStatusDesconectado();
            showToast(AppIcons.info(14, Color.WHITE), "Conexão encerrada.", C_TEXT_S);
        }
    }


    // ══════════════════════════════════════════════════════════════════════════
    //  LEITURA DE PESO
    // ══════════════════════════════════════════════════════════════════════════

    private void lerPeso() {
        // Shows "..." at once, then reads the weight in a SwingWorker and updates the readout in
        // done() on the event thread.
        lblPeso.setText("...");
        lblPeso.setForeground(C_TEXT_S);
        new SwingWorker<Double, Void>() {
            @Override protected Double doInBackground() { return balancaService.lerPeso(); }
            @Override protected void done() {
                try {
                    double peso = get();
                    // -10.0 sinaliza falha de leitura na balança
                    if (peso == -10.0) {
                        // -10.0 is the value balancaService.lerPeso uses for a failed read, so it
                        // shows "ERR" instead of a weight and the cache is left alone.
                        lblPeso.setText("ERR");
                        lblPeso.setForeground(C_ERROR);
                        showToast(AppIcons.cross(14, Color.WHITE),
                                "Falha ao ler peso — verifique porta, modelo e se a balança está ligada. Detalhe nos logs do console.",
                                C_ERROR);
                    } else {
                        // Only successful reads update the cache used by the tray menu.
                        ultimoPesoCache = peso;
                        // Three decimals, formatted in the default locale. For example, 1.5 shows
                        // as "1.500", or "1,500" where the decimal separator is a comma.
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
     * Shows the service's last stored reading synchronously, with no new read. The same -10.0
     * value means no reading yet and produces a warning instead of a weight.
     */
    private void mostrarUltimoPeso() {
        double peso = balancaService.ultimoPesoLido();
        if (peso == -10.0) {
            showToast(AppIcons.info(14, Color.WHITE), "Nenhum peso disponível na balança ainda.", C_WARNING);
            return;
        }
        ultimoPesoCache = peso;
        lblPeso.setText(String.format("%.3f", peso));
        lblPeso.setForeground(new Color(0x16A34A));
    }

    /**
     * Asks the scale to send a weight and reports only whether the request was sent. The weight
     * itself has to be fetched with Ler Peso or Último.
     */
    private void solicitarPeso() {
        try {
            balancaService.solicitarPeso();
            showToast(AppIcons.check(14, Color.WHITE), "Solicitação enviada à balança.", new Color(0x16A34A));
        } catch (Exception ex) {
            showToast(AppIcons.cross(14, Color.WHITE), "Erro: " + ex.getMessage(), C_ERROR);
        }
    }

    // ─── Status badge ─────────────────────────────────────────────────────────
    private void definirStatusConectado() {
        // Green pill for an active connection. Only the activation worker calls it after a
        // successful activate.
        lblStatusBadge.setText("  ●  Conectado  ");
        lblStatusBadge.setBackground(new Color(0xDC, 0xFC, 0xE7));
        lblStatusBadge.setForeground(new Color(0x15, 0x80, 0x3D));
    }

    /**
     * Grey pill. Used when the card is built and after a manual disconnect.
     */
    private void definirStatusDesconectado() {
        lblStatusBadge.setText("  ●  Desconectado  ");
        lblStatusBadge.setBackground(new Color(0xF3, 0xF4, 0xF6));
        lblStatusBadge.setForeground(new Color(0x6B, 0x72, 0x80));
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  IMPRESSORA
    // ══════════════════════════════════════════════════════════════════════════

    private void atualizarListaImpressoras() {
        // Refills the receipt, production and label combos from one printer listing, keeping each
        // current selection. It does nothing until the receipt combo exists, and failures are only
        // logged.
        if (cmbImpressoras == null) return;
        try {
            List<String> nomes = impressoraService.listarImpressoras();
            // Selections are captured before removeAllItems clears them, so they can be restored
            // after the refill.
            String atual = (String) cmbImpressoras.getSelectedItem();
            String atualProd = cmbImpressorasProducao != null ? (String) cmbImpressorasProducao.getSelectedItem() : null;
            String atualEtiq = cmbImpressorasEtiqueta != null ? (String) cmbImpressorasEtiqueta.getSelectedItem() : null;
            // Each combo is rebuilt as a blank first entry followed by every listed name.
            cmbImpressoras.removeAllItems();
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
            // Restores a previous choice only when it was not blank. A name no longer listed is
            // dropped by the non-editable receipt and production combos, while the editable label
            // combo keeps it.
            if (atual != null && !atual.isEmpty()) cmbImpressoras.setSelectedItem(atual);
            if (atualProd != null && !atualProd.isEmpty() && cmbImpressorasProducao != null) cmbImpressorasProducao.setSelectedItem(atualProd);
            if (atualEtiq != null && !atualEtiq.isEmpty() && cmbImpressorasEtiqueta != null) cmbImpressorasEtiqueta.setSelectedItem(atualEtiq);
            log.debug("Lista de impressoras atualizada: {} impressoras encontradas.", nomes.size());
        } catch (Exception ex) {
            log.warn("Erro ao listar impressoras: {}", ex.getMessage());
        }
    }

    /**
     * Selects the stored receipt and production printer names. A stored name missing from the
     * listing is appended, so the saved choice remains visible.
     */
    private void carregarConfigImpressora() {
        String nome = configuracaoManager.getConfiguracao().getImpressoraNome();
        if (nome != null && !nome.isEmpty()) {
            cmbImpressoras.setSelectedItem(nome);
            // setSelectedItem ignores a missing name on these non-editable combos, so the check
            // detects that case and adds the item.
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

    /**
     * Saves the receipt and production printer names, trimmed. A null selection is saved as "",
     * which the toast shows as "(nenhuma)".
     */
    private void salvarConfigImpressora() {
        ConfiguracaoBalanca novo = new ConfiguracaoBalanca(configuracaoManager.getConfiguracao());
        String impressora = cmbImpressoras.getSelectedItem() != null
                ? String.valueOf(cmbImpressoras.getSelectedItem()).trim() : "";
        novo.setImpressoraNome(impressora);
        String impressoraProd = cmbImpressorasProducao != null && cmbImpressorasProducao.getSelectedItem() != null
                ? String.valueOf(cmbImpressorasProducao.getSelectedItem()).trim() : "";
        novo.setImpressoraProducaoNome(impressoraProd);
        try {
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
     * Sends the service's test print to the selected receipt printer; a blank selection only shows
     * a warning.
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

    /**
     * Sets the production printer name on the manager's live config, prints a sample production
     * slip, then restores the previous name in a finally block. The test uses the on-screen choice
     * without saving it.
     */
    private void imprimirTesteProducao() {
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
                impressoraService.imprimirCupomProducao("TESTE", "Cliente Teste", "Observação de teste");
            } finally {
                // The finally block restores the stored name even when printing throws; the error
                // is then reported by the outer catch.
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
        // Selects the stored label printer, adding it if missing, and fills the MGV folder and
        // file fields. It is called only when the label combo exists, and the MGV fields are
        // null-checked separately.
        ConfiguracaoBalanca cfg = configuracaoManager.getConfiguracao();
        String nomeEtiq = cfg.getImpressoraEtiquetaNome();
        if (nomeEtiq != null && !nomeEtiq.isEmpty()) {
            cmbImpressorasEtiqueta.setSelectedItem(nomeEtiq);
            if (!nomeEtiq.equals(cmbImpressorasEtiqueta.getSelectedItem())) {
                cmbImpressorasEtiqueta.addItem(nomeEtiq);
                cmbImpressorasEtiqueta.setSelectedItem(nomeEtiq);
            }
        }
        // The MGV fields are loaded here because carregarConfig has no separate MGV loader.
        if (txtMgvDiretorio != null) txtMgvDiretorio.setText(cfg.getBalancaMgvDiretorio());
        if (txtMgvArquivo != null) txtMgvArquivo.setText(cfg.getBalancaMgvArquivoNome());
    }

    /**
     * Saves only the label printer name, trimmed; a blank entry stores "".
     */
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

    /**
     * Saves the MGV folder and default file name. An empty file name is replaced by "ITENSMGV.TXT"
     * in the config, and the field shows it only once the save succeeds.
     */
    private void salvarConfigBalancaMgv() {
        ConfiguracaoBalanca novo = new ConfiguracaoBalanca(configuracaoManager.getConfiguracao());
        String diretorio = txtMgvDiretorio.getText().trim();
        String arquivo   = txtMgvArquivo.getText().trim();
        novo.setBalancaMgvDiretorio(diretorio);
        // The default is applied before saving, so the stored name is never blank. The folder, by
        // contrast, may be saved empty.
        novo.setBalancaMgvArquivoNome(arquivo.isEmpty() ? "ITENSMGV.TXT" : arquivo);
        try {
            configuracaoManager.salvar(novo, configuracaoManager.getConfiguracaoTef());
            if (arquivo.isEmpty()) txtMgvArquivo.setText("ITENSMGV.TXT");
            showToast(AppIcons.check(14, Color.WHITE),
                    "Balança MGV salva! Pasta: " + (diretorio.isEmpty() ? "(nenhuma)" : diretorio),
                    new Color(0x16A34A));
        } catch (Exception ex) {
            showToast(AppIcons.cross(14, Color.WHITE), "Erro ao salvar: " + ex.getMessage(), new Color(0xB91C1C));
        }
    }

    /**
     * Sends the same service test print used for the receipt printer to the label printer name. A
     * blank name only warns.
     */
    private void imprimirTesteEtiqueta() {
        if (cmbImpressorasEtiqueta == null) return;
        String impressora = cmbImpressorasEtiqueta.getSelectedItem() != null
                ? String.valueOf(cmbImpressorasEtiqueta.getSelectedItem()).trim() : "";
        if (impressora.isEmpty()) {
            showToast(AppIcons.info(14, Color.WHITE), "Selecione a impressora de etiquetas antes de testar.", C_WARNING);
            return;
        }
        try {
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
        // White bordered card with a vertical BoxLayout. Callers add children top to bottom with
        // struts for spacing.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(C_CARD);
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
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

    /**
     * Label, an optional hint (skipped for null or empty), then a 4-pixel gap. Callers add the
     * input component afterwards, so it appears below the gap.
     */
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
        p.add(Box.createVerticalStrut(4));
        return p;
    }

    /**
     * Non-editable combo that stretches horizontally but is capped at 32 pixels high in BoxLayout
     * layouts.
     */
    private JComboBox<String> styledCombo(String[] items) {
        JComboBox<String> cb = new JComboBox<>(items);
        cb.setFont(F_BODY);
        cb.setAlignmentX(Component.LEFT_ALIGNMENT);
        cb.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        return cb;
    }

    private JComboBox<String> styledComboEditavel(String[] items) {
        JComboBox<String> cb = styledCombo(items);
        cb.setEditable(true);
        return cb;
    }

    /**
     * Integer spinner built on SpinnerNumberModel. Its constructor throws IllegalArgumentException
     * when value is outside min..max, so defaults passed here must fit their range.
     */
    private JSpinner styledSpinner(int value, int min, int max, int step) {
        JSpinner sp = new JSpinner(new SpinnerNumberModel(value, min, max, step));
        sp.setFont(F_BODY);
        sp.setAlignmentX(Component.LEFT_ALIGNMENT);
        sp.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        return sp;
    }

    /**
     * Transparent checkbox, so the card's white background shows through.
     */
    private JCheckBox styledCheck(String text) {
        JCheckBox cb = new JCheckBox(text);
        cb.setFont(F_BODY);
        cb.setForeground(C_TEXT_H);
        cb.setOpaque(false);
        return cb;
    }

    /**
     * Primary style used for the connection toggle; the hover listener swaps between accent and
     * dark accent.
     */
    private void estilizarBotaoPrimario(AbstractButton btn) {
        btn.setFont(new Font("Segoe UI", Font.BOLD, 12));
        btn.setBackground(C_ACCENT);
        btn.setForeground(Color.WHITE);
        btn.setBorder(new EmptyBorder(8, 18, 8, 18));
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addHover(btn, C_ACCENT, C_ACCENT_DARK);
    }

    /**
     * White outlined button with a light hover; used for the refresh, test and secondary actions.
     */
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

    /**
     * Sets fixed background colors on mouse enter and exit. Any background set elsewhere is
     * overwritten when the pointer next leaves.
     */
    private void addHover(AbstractButton btn, Color normal, Color hover) {
        btn.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { btn.setBackground(hover); }
            @Override public void mouseExited(MouseEvent e)  { btn.setBackground(normal); }
        });
    }


    /**
     * Documentation page: a read-only HTML pane listing every endpoint, with an export button
     * above. The port captured at construction is baked into the HTML once.
     */
    private JScrollPane criarPainelDocumentacao() {
        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(C_SURFACE);
        content.setBorder(new EmptyBorder(24, 28, 24, 28));

        JEditorPane editorPane = new JEditorPane();
        editorPane.setContentType("text/html");
        editorPane.setEditable(false);
        editorPane.setOpaque(false);

        // In the JSON samples, "\\r\\n" in the source appears as the text \r\n in the page, which
        // is how a client would write a line break inside the JSON string.
        String html = "<html><body style='font-family:\"Segoe UI\", sans-serif; font-size: 13px; color: #334155;'>"
                + "<h1 style='color: #0f172a; margin-top: 0;'>Documentação da API REST</h1>"
                + "<p>Este painel lista os <b>Endpoints</b> integrados no GarvoTor Equipamentos para processamento em background (<code style='color:#0f172a;'>localhost:"
                + restPort + "</code>).</p>"
                + "<hr style='border: 0; border-top: 1px solid #cbd5e1; margin-top: 10px; margin-bottom: 10px;'>"

                // Endpoint 1
                + "<h2 style='color: #0f172a; margin-top: 10px;'>1. Balança (Leitura de Peso)</h2>"
                + "<p><b>GET</b> <code style='color:#3b82f6; background-color: #f1f5f9; padding:2px 4px;'>http://localhost:"
                + restPort + "/peso</code></p>"
                + "<pre style='background-color: #f8fafc; border: 1px solid #e2e8f0; padding: 8px; font-size: 11px;'>{\n  \"peso\": 0.542\n}</pre>"

                // Endpoint 2
                + "<h2 style='color: #0f172a; margin-top: 15px;'>2. Impressora (ESC/POS)</h2>"
                + "<p><b>POST</b> <code style='color:#3b82f6; background-color: #f1f5f9; padding:2px 4px;'>http://localhost:"
                + restPort + "/imprimir</code></p>"
                + "<pre style='background-color: #f8fafc; border: 1px solid #e2e8f0; padding: 8px; font-size: 11px;'>{\n  \"imprimir\": \" === GARVOTOR ===\\r\\nTOTAL: 50.00\\r\\n\\r\\n\\r\\n\"\n}</pre>"

                // Endpoint 2.1
                + "<h2 style='color: #0f172a; margin-top: 15px;'>2.1 Impressão Direcionada (por destino/nome)</h2>"
                + "<p><b>POST</b> <code style='color:#3b82f6; background-color: #f1f5f9; padding:2px 4px;'>http://localhost:"
                + restPort + "/imprimir/impressora</code></p>"
                + "<p>A API envia só o <b>nome do destino</b> (<code>cupom/bar/delivery/cozinha</code>); a impressora física e a porta são cadastradas localmente por destino.</p>"
                + "<pre style='background-color: #f8fafc; border: 1px solid #e2e8f0; padding: 8px; font-size: 11px;'>{\n  \"impressora\": \"delivery\",\n  \"imprimir\": \"=== PEDIDO ===\\r\\n\\r\\n\\r\\n\"\n}</pre>"
                + "<p><b>GET</b> <code style='color:#3b82f6; background-color: #f1f5f9; padding:2px 4px;'>http://localhost:"
                + restPort + "/imprimir/impressoras</code> — lista as impressoras instaladas.</p>"
                + "<p style='color:#64748b; font-size:11px;'>A consulta automática (polling) é uma configuração do próprio app (aba \"Impressão (4 vias)\"): código da empresa, intervalo, horário e dias. O app liga sozinho no início se estiver habilitada — não é controlada por endpoint. Cada ciclo (busca, confirmação e pausas por horário) é gravado em <code>logs/api/AAAA-MM-DD.log</code> — use o botão \"Ver logs\" na aba.</p>"

                // Endpoint 2.2
                + "<h2 style='color: #0f172a; margin-top: 15px;'>2.2 Impressão de Etiquetas</h2>"
                + "<p><b>POST</b> <code style='color:#3b82f6; background-color: #f1f5f9; padding:2px 4px;'>http://localhost:"
                + restPort + "/etiqueta</code></p>"
                + "<p>Igual ao <code>/imprimir</code>, mas envia para a <b>impressora de etiquetas</b> configurada na aba \"Etiquetas\" (padrão: ETIQUETA).</p>"
                + "<pre style='background-color: #f8fafc; border: 1px solid #e2e8f0; padding: 8px; font-size: 11px;'>{\n  \"imprimir\": \"conteúdo da etiqueta\"\n}</pre>"

                // Endpoint 2.3
                + "<h2 style='color: #0f172a; margin-top: 15px;'>2.3 Balança MGV (Exportação de Arquivo)</h2>"
                + "<p><b>POST</b> <code style='color:#3b82f6; background-color: #f1f5f9; padding:2px 4px;'>http://localhost:"
                + restPort + "/balanca/arquivo</code></p>"
                + "<p>Recebe o texto do arquivo e grava na pasta configurada na aba \"Balança MGV\". O campo <code>nome</code> é opcional (usa o padrão configurado, ex.: ITENSMGV.TXT).</p>"
                + "<pre style='background-color: #f8fafc; border: 1px solid #e2e8f0; padding: 8px; font-size: 11px;'>{\n  \"conteudo\": \"texto do arquivo\",\n  \"nome\": \"ITENSMGV.TXT\"\n}</pre>"

                // Endpoint 3
                + "<h2 style='color: #0f172a; margin-top: 15px;'>3. TEF (SiTef)</h2>"
                + "<h3>3.1 Iniciar Transação</h3>"
                + "<p><b>POST</b> <code style='color:#3b82f6; background-color: #f1f5f9; padding:2px 4px;'>http://localhost:"
                + restPort + "/api/tef/transacao</code></p>"
                + "<pre style='background-color: #f8fafc; border: 1px solid #e2e8f0; padding: 8px; font-size: 11px;'>{\n  \"valor\": 100.50,\n  \"tipoPagamento\": \"CREDITO\"\n}</pre>"

                + "<h3>3.2 Consultar Status</h3>"
                + "<p><b>GET</b> <code style='color:#3b82f6; background-color: #f1f5f9; padding:2px 4px;'>http://localhost:"
                + restPort + "/api/tef/transacao/{ID}</code></p>"
                + "<p>Realize um pooling repetitivo neste endpoint a cada ~1 segundo.</p>"
                + "<pre style='background-color: #f8fafc; border: 1px solid #e2e8f0; padding: 8px; font-size: 11px;'>{\n  \"status\": \"PROCESSANDO\",\n  \"mensagemRetorno\": \"DIGITE A SENHA\"\n}</pre>"

                + "<h3>3.3 Cancelar/Interromper</h3>"
                + "<p><b>DELETE</b> <code style='color:#ef4444; background-color: #f1f5f9; padding:2px 4px;'>http://localhost:"
                + restPort + "/api/tef/transacao/{ID}</code></p>"
                + "<p>Interrompe e encerra o modo interativo no PIN Pad retornando <code>CANCELADA</code>.</p>"
                + "<br><br></body></html>";

        editorPane.setText(html);
        // Moves the caret to the start so the scroll pane opens at the top of the document instead
        // of its end.
        editorPane.setCaretPosition(0);

        content.add(editorPane, BorderLayout.CENTER);

        // Botão Exportar na aba de Documentação
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.setOpaque(false);
        headerPanel.setBorder(new EmptyBorder(0, 0, 16, 0));
        JButton btnExport = btnSecundario("  Baixar Collection (Postman / Insomnia)  ");
        btnExport.addActionListener(e -> exportarCollection());
        headerPanel.add(btnExport, BorderLayout.EAST);
        content.add(headerPanel, BorderLayout.NORTH);

        // Horizontal scrolling is allowed here, unlike the other pages, so wide preformatted
        // samples are not clipped.
        JScrollPane scroll = new JScrollPane(content, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(C_SURFACE);
        scroll.getVerticalScrollBar().setUnitIncrement(12);
        return scroll;
    }

    /**
     * Writes an API collection file to a user-chosen path with one request per endpoint, all
     * pointing at localhost and the port captured at construction. Cancelling the chooser does
     * nothing.
     */
    private void exportarCollection() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Salvar Collection do Postman");
        chooser.setSelectedFile(new File("GarvoTor_Equipamentos_Postman_Collection.json"));
        int userSelection = chooser.showSaveDialog(this);

        if (userSelection == JFileChooser.APPROVE_OPTION) {
            File fileToSave = chooser.getSelectedFile();
            try {
                // Quotes are escaped on two levels: the raw bodies are JSON text inside a JSON
                // string. For example, the source text \\\\r\\\\n is written as \\r\\n, which
                // decodes to the body text \r\n, which the receiving API decodes to a line break.
                String json = "{\n" +
                        "  \"info\": {\n" +
                        "    \"_postman_id\": \"garvotor-equipamentos-api\",\n" +
                        "    \"name\": \"GarvoTor Equipamentos API\",\n" +
                        "    \"schema\": \"https://schema.getpostman.com/json/collection/v2.1.0/collection.json\"\n"
                        +
                        "  },\n" +
                        "  \"item\": [\n" +
                        "    {\n" +
                        "      \"name\": \"Ler Peso\",\n" +
                        "      \"request\": { \"method\": \"GET\", \"url\": { \"raw\": \"http://localhost:" + restPort
                        + "/peso\", \"host\": [\"localhost\"], \"port\": \"" + restPort
                        + "\", \"path\": [\"peso\"] } }\n" +
                        "    },\n" +
                        "    {\n" +
                        "      \"name\": \"Imprimir Cupom\",\n" +
                        "      \"request\": { \"method\": \"POST\", \"header\": [ { \"key\": \"Content-Type\", \"value\": \"application/json\" } ], \"body\": { \"mode\": \"raw\", \"raw\": \"{\\n    \\\"imprimir\\\": \\\"   === GARVOTOR ===\\\\r\\\\nCUPOM NAO FISCAL\\\\r\\\\nTOTAL: 50.00\\\\r\\\\nVOLTE SEMPRE!\\\\r\\\\n\\\\r\\\\n\\\\r\\\\n\\\"\\n}\" }, \"url\": { \"raw\": \"http://localhost:"
                        + restPort + "/imprimir\", \"host\": [\"localhost\"], \"port\": \"" + restPort
                        + "\", \"path\": [\"imprimir\"] } }\n" +
                        "    },\n" +
                        "    {\n" +
                        "      \"name\": \"Imprimir Etiqueta\",\n" +
                        "      \"request\": { \"method\": \"POST\", \"header\": [ { \"key\": \"Content-Type\", \"value\": \"application/json\" } ], \"body\": { \"mode\": \"raw\", \"raw\": \"{\\n    \\\"imprimir\\\": \\\"conteudo da etiqueta\\\\r\\\\n\\\"\\n}\" }, \"url\": { \"raw\": \"http://localhost:"
                        + restPort + "/etiqueta\", \"host\": [\"localhost\"], \"port\": \"" + restPort
                        + "\", \"path\": [\"etiqueta\"] } }\n" +
                        "    },\n" +
                        "    {\n" +
                        "      \"name\": \"Balanca MGV: Exportar Arquivo\",\n" +
                        "      \"request\": { \"method\": \"POST\", \"header\": [ { \"key\": \"Content-Type\", \"value\": \"application/json\" } ], \"body\": { \"mode\": \"raw\", \"raw\": \"{\\n    \\\"conteudo\\\": \\\"texto do arquivo\\\",\\n    \\\"nome\\\": \\\"ITENSMGV.TXT\\\"\\n}\" }, \"url\": { \"raw\": \"http://localhost:"
                        + restPort + "/balanca/arquivo\", \"host\": [\"localhost\"], \"port\": \"" + restPort
                        + "\", \"path\": [\"balanca\", \"arquivo\"] } }\n" +
                        "    },\n" +
                        "    {\n" +
                        "      \"name\": \"TEF: Iniciar\",\n" +
                        "      \"request\": { \"method\": \"POST\", \"header\": [ { \"key\": \"Content-Type\", \"value\": \"application/json\" } ], \"body\": { \"mode\": \"raw\", \"raw\": \"{\\n    \\\"valor\\\": 10.50,\\n    \\\"tipoPagamento\\\": \\\"CREDITO\\\"\\n}\" }, \"url\": { \"raw\": \"http://localhost:"
                        + restPort + "/api/tef/transacao\", \"host\": [\"localhost\"], \"port\": \"" + restPort
                        + "\", \"path\": [\"api\", \"tef\", \"transacao\"] } }\n" +
                        "    },\n" +
                        "    {\n" +
                        "      \"name\": \"TEF: Consultar Status\",\n" +
                        "      \"request\": { \"method\": \"GET\", \"url\": { \"raw\": \"http://localhost:" + restPort
                        + "/api/tef/transacao/1\", \"host\": [\"localhost\"], \"port\": \"" + restPort
                        + "\", \"path\": [\"api\", \"tef\", \"transacao\", \"1\"] } }\n" +
                        "    },\n" +
                        "    {\n" +
                        "      \"name\": \"TEF: Cancelar\",\n" +
                        "      \"request\": { \"method\": \"DELETE\", \"url\": { \"raw\": \"http://localhost:" + restPort
                        + "/api/tef/transacao/1\", \"host\": [\"localhost\"], \"port\": \"" + restPort
                        + "\", \"path\": [\"api\", \"tef\", \"transacao\", \"1\"] } }\n" +
                        "    }\n" +
                        "  ]\n" +
                        "}";
                // Written as UTF-8; Files.write with default options creates the file or truncates
                // an existing one.
                Files.write(fileToSave.toPath(), json.getBytes(StandardCharsets.UTF_8));
                JOptionPane.showMessageDialog(this,
                        "Collection salva com sucesso em:\n" + fileToSave.getAbsolutePath(), "Sucesso",
                        JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Erro ao salvar o arquivo:\n" + ex.getMessage(), "Erro",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    // ── AUDITORIA DE TRANSAÇÕES TEF ──────────────────────────────────────────
    private JPanel criarPainelAuditoria() {
        // TEF audit page: a read-only table of all transactions with buttons to refresh, signal an
        // interrupt, start an administrative cancellation, view receipts and export CSV. The table
        // is loaded once when the page is built.
        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(C_SURFACE);
        content.setBorder(new EmptyBorder(24, 28, 24, 28));

        JLabel title = new JLabel("Auditoria de Transações TEF");
        title.setFont(new Font("Segoe UI", Font.BOLD, 20));
        title.setForeground(C_TEXT_H);

        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(false);
        header.add(title, BorderLayout.WEST);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        actions.setOpaque(false);
        JButton btnAtualizar = btnSecundario("Atualizar");
        JButton btnCancelarPend = btnSecundario("Interromper Pendente");
        JButton btnEstornar = btnSecundario("Estorno ADM");
        JButton btnVerCupom = btnSecundario("Ver Cupom");
        JButton btnExportar = btnSecundario("Exportar CSV");

        actions.add(btnAtualizar);
        actions.add(btnCancelarPend);
        actions.add(btnEstornar);
        actions.add(btnVerCupom);
        actions.add(btnExportar);
        header.add(actions, BorderLayout.EAST);
        header.setBorder(BorderFactory.createEmptyBorder(0, 0, 16, 0));

        content.add(header, BorderLayout.NORTH);

        String[] colunas = { "ID", "Data/Hora", "Valor", "Status", "Tipo", "Cupom", "Bandeira", "NSU", "Cód. Aut",
                "CNPJ Adq." };
        // All cells are read-only, so the table is for viewing and selecting only.
        DefaultTableModel model = new DefaultTableModel(colunas, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // No row sorter is installed, so getSelectedRow's view index can be used directly as the
        // model row index by the buttons below.
        JTable table = new JTable(model);
        table.setFillsViewportHeight(true);
        table.setRowHeight(28);
        table.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 12));
        table.setFont(F_BODY);

        JScrollPane scroll = new JScrollPane(table);
        content.add(scroll, BorderLayout.CENTER);

        // Carregar dados
        Runnable reload = () -> {
            // Clears the model and appends one row per transaction from the service. Null fields
            // become "" so every cell prints cleanly.
            model.setRowCount(0);
            List<TefTransacao> list = tefService
                    .listarTodasTransacoes();
            for (var t : list) {
                // Formats the timestamp as day/month/year hours:minutes:seconds; a missing
                // timestamp shows as empty.
                String dt = t.getDataHora() != null ? t.getDataHora().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")) : "";
                // Prefixes the value's own toString with "R$ ", so its scale and separator follow
                // that type. For example, a value printing as 100.5 shows as "R$ 100.5".
                String val = t.getValor() != null ? "R$ " + t.getValor().toString() : "";
                String cupom = t.getNumeroCupom() != null ? t.getNumeroCupom() : "";
                String bandeira = t.getRede() != null ? t.getRede() : "";
                String nsu = t.getNsu() != null ? t.getNsu() : "";
                String codAut = t.getCodigoAutorizacao() != null ? t.getCodigoAutorizacao() : "";
                String cnpj = t.getCnpjAdquirente() != null ? t.getCnpjAdquirente() : "";

                // Column 0 holds the id object itself, and the buttons cast it back to Long, so
                // getId must keep returning a Long.
                model.addRow(
                        new Object[] { t.getId(), dt, val, t.getStatus(), t.getTipoPagamento(), cupom, bandeira, nsu, codAut, cnpj });
            }
        };

        btnAtualizar.addActionListener(e -> reload.run());

        btnCancelarPend.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row >= 0) {
                // Sends the interrupt for the selected id and confirms that it was sent. Whether
                // the transaction is still pending is left to the service.
                Long id = (Long) model.getValueAt(row, 0);
                tefService.solicitarCancelamento(id);
                JOptionPane.showMessageDialog(this, "Sinal de interrupção enviado para a transação " + id + ".");
            } else {
                JOptionPane.showMessageDialog(this, "Selecione uma transação pendente na tabela primeiro.");
            }
        });

        // Starts an administrative cancellation with no row selected; the service runs it on its
        // own terms.
        btnEstornar.addActionListener(e -> tefService.iniciarCancelamentoAdministrativo());

        btnVerCupom.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row < 0) {
                JOptionPane.showMessageDialog(this, "Selecione uma transação na tabela primeiro.",
                        "Ver Cupom", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // Fetches the list again and looks up the id, so the receipts shown are current even
            // if the table is stale. A vanished id shows "Transação não encontrada".
            Long id = (Long) model.getValueAt(row, 0);
            var t = tefService.listarTodasTransacoes().stream()
                    .filter(x -> x.getId().equals(id))
                    .findFirst().orElse(null);
            if (t == null) {
                JOptionPane.showMessageDialog(this, "Transação não encontrada.");
                return;
            }
            String viaCliente = t.getCupomCliente() != null ? t.getCupomCliente() : "(sem dados)";
            String viaEstabelecimento = t.getCupomEstabelecimento() != null ? t.getCupomEstabelecimento()
                    : "(sem dados)";

            JTextArea areaCliente = new JTextArea(viaCliente);
            areaCliente.setFont(new Font("Courier New", Font.PLAIN, 12));
            areaCliente.setEditable(false);
            areaCliente.setBackground(C_SURFACE);
            areaCliente.setBorder(new EmptyBorder(8, 10, 8, 10));

            JTextArea areaEstab = new JTextArea(viaEstabelecimento);
            areaEstab.setFont(new Font("Courier New", Font.PLAIN, 12));
            areaEstab.setEditable(false);
            areaEstab.setBackground(C_SURFACE);
            areaEstab.setBorder(new EmptyBorder(8, 10, 8, 10));

            JTabbedPane tabs = new JTabbedPane();
            tabs.addTab("1ª Via — Cliente", new JScrollPane(areaCliente));
            tabs.addTab("2ª Via — Estabelecimento", new JScrollPane(areaEstab));
            tabs.setPreferredSize(new Dimension(480, 380));

            JOptionPane.showMessageDialog(this, tabs, "Cupom TEF — Transação #" + id,
                    JOptionPane.PLAIN_MESSAGE);
        });

        btnExportar.addActionListener(e -> {
            try {
                // Relative path, so the file lands in the process working directory and overwrites
                // any previous report there.
                File dest = new File("Relatorio_Transacoes.csv");
                PrintWriter pw = new PrintWriter(new FileWriter(dest));
                // Semicolon-separated, in the same column order as the table. Empty cells produce
                // adjacent separators, for example "7;...;;..." for a row with no cupom.
                pw.println("ID;Data;Valor;Status;Tipo;Cupom;Bandeira;NSU;Autorizacao;CNPJ_Adquirente");
                for (int i = 0; i < model.getRowCount(); i++) {
                    pw.println(model.getValueAt(i, 0) + ";" + model.getValueAt(i, 1) + ";" + model.getValueAt(i, 2) + ";"
                            + model.getValueAt(i, 3) + ";" + model.getValueAt(i, 4) + ";" + model.getValueAt(i, 5) + ";"
                            + model.getValueAt(i, 6) + ";" + model.getValueAt(i, 7) + ";" + model.getValueAt(i, 8) + ";"
                            + model.getValueAt(i, 9));
                }
                pw.close();
                JOptionPane.showMessageDialog(this, "Relatório salvo em: " + dest.getAbsolutePath());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Erro ao exportar CSV.");
            }
        });

        // Fills the table once while the page is being built. After that only the Atualizar button
        // reloads it.
        reload.run();
        return content;
    }
}
