package br.com.garvotor.equipamentos.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class ConfiguracaoFrame extends JFrame {

    // ── Design tokens ──────────────────────────────────────────────────────────
    private static final Color C_SIDEBAR_BG = new Color(18,  24,  38);
    private static final Color C_ACCENT     = new Color(59,  130, 246);
    private static final Color C_ACCENT_DARK= new Color(37,   99, 235);
    private static final Color C_SURFACE    = new Color(248, 250, 252);
    private static final Color C_TEXT_H     = new Color(15,  23,  42);
    private static final Color C_TEXT_S     = new Color(100, 116, 139);
    private static final Color C_BORDER     = new Color(226, 232, 240);
    private static final Color C_WARNING    = new Color(245, 158,  11);

    private static final Font F_BODY  = new Font("Segoe UI", Font.PLAIN,  12);
    private static final Font F_SMALL = new Font("Segoe UI", Font.PLAIN,  11);
    private static final Font F_PESO  = new Font("Segoe UI", Font.BOLD,   52);
    private static final Font F_UNIT  = new Font("Segoe UI", Font.PLAIN,  18);

    // ── Navegação ──────────────────────────────────────────────────────────────
    private CardLayout   cardLayout;
    private JPanel       contentCards;
    private JPanel       navBalanca;
    private JPanel       navImpressora;
    private JPanel       navImpressao4;
    private JPanel       navEtiqueta;
    private JPanel       navBalancaMgv;
    private JPanel       navTef;
    private JPanel       navDoc;
    private JPanel       navAuditoria;

    // ── Campos ─────────────────────────────────────────────────────────────────
    private JComboBox<String>   cmbModelo;
    private JComboBox<String>   cmbPorta;
    private JSpinner            spnIntervalo;
    private JSpinner            spnPortaRest;
    private JComboBox<String>   cmbBaud;
    private JComboBox<String>   cmbData;
    private JComboBox<String>   cmbParity;
    private JComboBox<String>   cmbStop;
    private JSpinner            spnMaxBand;
    private JSpinner            spnBytesCount;
    private JSpinner            spnBytesInterval;
    private JComboBox<String>   cmbHandshake;
    private JCheckBox           chkSoftFlow;
    private JCheckBox           chkHardFlow;
    private JComboBox<String>   cmbImpressoras;
    private JComboBox<String>   cmbImpressorasProducao;
    private JLabel lblPeso, lblStatusBadge;
    private JToggleButton btnAtivar;
    private JPanel advancedPanel;
    private boolean advancedVisible = false;

    // ── Card Peso ──────────────────────────────────────────────────────────────

    private JPanel criarCardPeso() {
        JPanel card = card();

        // Cabeçalho do card com título + badge de status
        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setOpaque(false);
        JLabel title = sectionTitle("Monitor de Peso");
        header.add(title, BorderLayout.WEST);

        // Badge de status
        lblStatusBadge = new JLabel();
        lblStatusBadge.setFont(F_SMALL);
        // JLabel is transparent by default, so without this the badge background color would not
        // be painted.
        lblStatusBadge.setOpaque(true);
        lblStatusBadge.setBorder(new EmptyBorder(3, 10, 3, 10));
        // Runs only after lblStatusBadge is assigned and styled, so the initial status is applied
        // to this label.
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
        // BoxLayout lines children up by alignmentX. Every child of the card uses LEFT_ALIGNMENT
        // so they share a single left edge.
        pesoDisplay.setAlignmentX(LEFT_ALIGNMENT);

        // Linha do peso + unidade
        JPanel pesoRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        pesoRow.setOpaque(false);
        // Placeholder shown until a weight is displayed.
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
        // Must match the other card children's LEFT_ALIGNMENT, or BoxLayout offsets this row
        // horizontally.
        actions.setAlignmentX(LEFT_ALIGNMENT);

        // A toggle button stays pressed between clicks, and the listener fires on every press and
        // release.
        btnAtivar = new JToggleButton("Ativar Conexão");
        estilizarBotaoPrimario(btnAtivar);
        // Look and feels that do not read this client property ignore it.
        btnAtivar.putClientProperty("JButton.buttonType", "roundRect");
        btnAtivar.addActionListener(e -> toggleAtivar());

        JButton btnLer = btnSecundario("Ler Peso");
        btnLer.setIcon(AppIcons.scale(14, C_TEXT_H));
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
        JPanel card = card();
        card.add(sectionTitle("Conexão"));
        card.add(Box.createVerticalStrut(16));

        // Three rows by two columns, filled row by row: Modelo | Porta, Intervalo | Baud, Porta
        // REST | empty. Adding a sixth field fills the empty cell; a seventh makes GridLayout add
        // another column and regroup everything.
        JPanel grid = new JPanel(new GridLayout(3, 2, 16, 12));
        grid.setOpaque(false);
        grid.setAlignmentX(LEFT_ALIGNMENT);

        // Modelo da Balança
        JPanel gModelo = fieldGroup("Modelo da Balança", "Selecione o protocolo do equipamento");
        cmbModelo = styledCombo(MODELOS);
        gModelo.add(cmbModelo);
        grid.add(gModelo);

        // Porta Serial
        JPanel gPorta = fieldGroup("Porta Serial", "Porta COM do dispositivo");
        // Editable, so ports beyond COM10 can be typed in.
        cmbPorta = styledComboEditavel(new String[]{"COM1","COM2","COM3","COM4","COM5","COM6","COM7","COM8","COM9","COM10"});
        gPorta.add(cmbPorta);
        grid.add(gPorta);

        // Intervalo
        JPanel gIntervalo = fieldGroup("Intervalo (ms)", "Tempo de espera entre leituras");
        // Starts at 200 ms; the range 0–60000 allows at most one minute, in steps of 50.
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
        // Starts at 1234; the range keeps the port above the well-known ports below 1024 and
        // within the 65535 TCP limit.
        spnPortaRest = styledSpinner(1234, 1024, 65535, 1);
        gPortaRest.add(spnPortaRest);
        grid.add(gPortaRest);

        card.add(grid);
        return card;
    }

    // ── Card Serial Avançado (colapsável) ──────────────────────────────────────

    private JPanel criarCardSerial() {
        JPanel card = card();

        // Cabeçalho clicável
        JPanel headerRow = new JPanel(new BorderLayout(0, 0));
        headerRow.setOpaque(false);
        headerRow.setAlignmentX(LEFT_ALIGNMENT);
        // The header's child labels set no cursor of their own, so they take this hand cursor from
        // their parent.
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
        // Starts hidden to agree with advancedVisible = false. Only toggleAdvanced changes either
        // one, and it flips both together.
        advancedPanel.setVisible(false);

        // This strut sits inside the collapsible panel, so the gap below the header disappears
        // when the panel is hidden.
        advancedPanel.add(Box.createVerticalStrut(16));

        // Linha 1: Bits de dados, Paridade, Stop Bits
        JPanel row1 = new JPanel(new GridLayout(1, 3, 16, 0));
        row1.setOpaque(false);
        row1.setAlignmentX(LEFT_ALIGNMENT);

        JPanel gData = fieldGroup("Bits de Dados", "");
        cmbData = styledCombo(new String[]{"5","6","7","8"});
        // Index 3 is "8" only while the list stays 5, 6, 7, 8.
        cmbData.setSelectedIndex(3); // 8
        gData.add(cmbData);
        row1.add(gData);

        JPanel gParity = fieldGroup("Paridade", "");
        // Each item's leading number equals its index. Reordering or inserting items breaks that
        // match for any code that uses the selected index as the value.
        cmbParity = styledCombo(new String[]{"0 — Nenhuma","1 — Ímpar","2 — Par",
                "3 — Marcação","4 — Espaço"});
        gParity.add(cmbParity);
        row1.add(gParity);

        JPanel gStop = fieldGroup("Stop Bits", "");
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
        // 0 is both the default and the lower bound; the hint text reads it as "no limit".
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
        cmbHandshake = styledCombo(new String[]{"Nenhum","XON/XOFF","RTS/CTS","DTR/DSR"});
        gHs.add(cmbHandshake);
        chkSoftFlow  = styledCheck("SoftFlow");
        chkHardFlow  = styledCheck("HardFlow");
        row3.add(gHs);
        // Two rows stack SoftFlow above HardFlow next to the handshake selector.
        JPanel checksPanel = new JPanel(new GridLayout(2, 1, 0, 4));
        checksPanel.setOpaque(false);
        checksPanel.add(chkSoftFlow);
        checksPanel.add(chkHardFlow);
        row3.add(checksPanel);
        advancedPanel.add(row3);

        // Toggle collapse ao clicar no header
        MouseAdapter toggle = new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                ConfiguracaoFrame.this.toggleAdvanced(chevron);
            }
        };
        // The listener is on the header row only. The title and chevron labels register no mouse
        // listeners, so clicks on them reach this row.
        headerRow.addMouseListener(toggle);

        card.add(headerRow);
        card.add(advancedPanel);
        return card;
    }

    // Alterna a visibilidade do painel avançado e o ícone do cabeçalho
    private void toggleAdvanced(JLabel chevron) {
        advancedVisible = !advancedVisible;
        advancedPanel.setVisible(advancedVisible);
        chevron.setText(advancedVisible ? "⌄" : "›");
        // Showing or hiding the panel changes the card's preferred height, so the layout must be
        // recomputed and the old area repainted.
        revalidate();
        repaint();
    }

    // ── Botão Salvar ───────────────────────────────────────────────────────────

    private JPanel criarBotaoSalvar() {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        row.setOpaque(false);
        row.setAlignmentX(LEFT_ALIGNMENT);
        // The surrounding spaces add extra width on top of the EmptyBorder padding.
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
        // Returns quietly if called before the card layout and its container exist, so early
        // navigation calls do nothing.
        if (cardLayout == null || contentCards == null) return;
        // A name that matches no card leaves the current card showing, yet every nav item below is
        // drawn inactive, because none of the comparisons match.
        cardLayout.show(contentCards, pagina);
        boolean balancaAtivo     = "balanca".equals(pagina);
        boolean impressoraAtivo  = "impressora".equals(pagina);
        boolean impressao4Ativo  = "impressao4".equals(pagina);
        boolean etiquetaAtivo    = "etiqueta".equals(pagina);
        boolean balancaMgvAtivo  = "balancamgv".equals(pagina);
        boolean tefAtivo         = "tef".equals(pagina);
        boolean audAtivo         = "auditoria".equals(pagina);
        boolean docAtivo         = "doc".equals(pagina);

        atualizarNavItem(navBalanca,    balancaAtivo);
        atualizarNavItem(navImpressora, impressoraAtivo);
        atualizarNavItem(navImpressao4, impressao4Ativo);
        atualizarNavItem(navEtiqueta,   etiquetaAtivo);
        atualizarNavItem(navBalancaMgv, balancaMgvAtivo);
        atualizarNavItem(navTef,        tefAtivo);
        atualizarNavItem(navAuditoria,  audAtivo);
        atualizarNavItem(navDoc,        docAtivo);
    }

    private void atualizarNavItem(JPanel item, boolean active) {
        // Items that were never built stay null and are skipped.
        if (item == null) return;
        item.setBackground(active ? C_ACCENT : C_SIDEBAR_BG);
        if (active) {
            // The 3 px accent bar plus 15 px left padding adds up to the 18 px left inset of the
            // inactive border, so the label text does not shift sideways when an item becomes
            // active.
            item.setBorder(BorderFactory.createCompoundBorder(
                    new MatteBorder(0, 3, 0, 0, new Color(147, 197, 253)),
                    new EmptyBorder(11, 15, 11, 18)
            ));
        } else {
            item.setBorder(new EmptyBorder(11, 18, 11, 18));
        }
        // Only direct JLabel children are recolored; labels nested inside sub-panels keep their
        // colors.
        for (Component c : item.getComponents()) {
            if (c instanceof JLabel) {
                ((JLabel) c).setForeground(active ? Color.WHITE : new Color(148, 163, 184));
            }
        }
        item.repaint();
    }

    // ── Página: Impressora ─────────────────────────────────────────────────────

    private JScrollPane criarPainelImpressora() {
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
        // Removes the scroll pane's default border so the page merges with the surrounding surface
        // color.
        scroll.setBorder(null);
        scroll.getViewport().setBackground(C_SURFACE);
        // With 12 px per unit step, the mouse wheel moves the page at a usable speed.
        scroll.getVerticalScrollBar().setUnitIncrement(12);
        return scroll;
    }

    private JPanel criarCardImpressora() {
        JPanel card = card();
        card.add(sectionTitle("Selecionar Impressora"));
        card.add(Box.createVerticalStrut(16));

        // ── Botão Atualizar lista ──────────────────────────────────────────────
        JButton btnAtualizar = btnSecundario("Atualizar lista");
        btnAtualizar.setIcon(AppIcons.signal(14, C_TEXT_H));
        // The listener runs only on click, after the combo boxes below have been created.
        btnAtualizar.addActionListener(e -> atualizarListaImpressoras());

        // ── Seletor de impressora ──────────────────────────────────────────────
        JPanel selRow = new JPanel(new BorderLayout(10, 0));
        selRow.setOpaque(false);
        selRow.setAlignmentX(LEFT_ALIGNMENT);

        JPanel gImpressora = fieldGroup("Impressora ESC/POS (via do cliente)",
                "Selecione a impressora instalada no Windows (Dispositivos e Impressoras)");
        cmbImpressoras = new JComboBox<>();
        cmbImpressoras.setFont(F_BODY);
        cmbImpressoras.setAlignmentX(LEFT_ALIGNMENT);
        // The 32 px height cap stops BoxLayout from stretching the combo vertically, while the
        // unbounded width lets it fill the row.
        cmbImpressoras.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 32));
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
        // Darker shade of C_WARNING, used as the hover color.
        Color warningDark = new Color(217, 119, 6);
        addHover(btnTeste, C_WARNING, warningDark);
        testRow.add(btnTeste);
        card.add(testRow);

        // ── Separador ──────────────────────────────────────────────────────────
        card.add(Box.createVerticalStrut(22));
        javax.swing.JSeparator sep = new javax.swing.JSeparator(javax.swing.SwingConstants.HORIZONTAL);
        sep.setForeground(C_BORDER);
        sep.setAlignmentX(LEFT_ALIGNMENT);
        card.add(sep);
        card.add(Box.createVerticalStrut(16));

        // ── Seletor de impressora de produção ──────────────────────────────────
        JPanel selRowProd = new JPanel(new BorderLayout(10, 0));
        selRowProd.setOpaque(false);
        selRowProd.setAlignmentX(LEFT_ALIGNMENT);

        JPanel gImpPressoraProd = fieldGroup("Impressora de Produção (Cozinha / Bar)",
                "Impressora usada pelo endpoint POST /imprimir/producao — cupom da cozinha");
        cmbImpressorasProducao = new JComboBox<>();
        cmbImpressorasProducao.setFont(F_BODY);
        cmbImpressorasProducao.setAlignmentX(LEFT_ALIGNMENT);
        // Same height cap as the customer printer combo, so both selectors line up.
        cmbImpressorasProducao.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 32));
        gImpPressoraProd.add(cmbImpressorasProducao);
        selRowProd.add(gImpPressoraProd, BorderLayout.CENTER);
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
        // The second color is a darker shade of the button's green background, used while
        // hovering.
        addHover(btnTesteProducao, new Color(22, 163, 74), new Color(15, 118, 53));
        testRowProd.add(btnTesteProducao);
        card.add(testRowProd);

        // Popula a lista de impressoras
        atualizarListaImpressoras();

        return card;
    }

}
