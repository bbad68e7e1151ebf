package br.com.garvotor.equipamentos.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.io.File;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ConfiguracaoFrame extends JFrame {
    /**
     * Starts at 0 unless set before the panels are built. Each endpoint card copies the port into
     * its URL label once, so a later change is not shown until the card is rebuilt.
     */
    private int restPort;

    // ── Cores e Fontes ────────────────────────────────────────────────────────
    private static final Color C_ACCENT      = new Color(0x3B82F6);
    private static final Color C_ACCENT_DARK = new Color(0x2563EB);

    private static final Color C_SURFACE  = new Color(0xF8FAFC);

    private static final Color C_TEXT_H = new Color(0x0F172A);
    private static final Color C_TEXT_S = new Color(0x64748B);
    private static final Color C_BORDER = new Color(0xE2E8F0);

    private static final Color C_WARNING = new Color(245, 158, 11);

    /**
     * If Segoe UI or Consolas is not installed, AWT falls back to a default family, so sizes stay
     * but the look can differ.
     */
    private static final Font F_BODY  = new Font("Segoe UI", Font.PLAIN, 12);
    private static final Font F_SMALL = new Font("Segoe UI", Font.PLAIN, 11);

    private static final Font F_MONO  = new Font("Consolas",  Font.PLAIN, 12);

    // ── Impressoras ───────────────────────────────────────────────────────────
    private JComboBox<String> cmbImpressorasEtiqueta;

    private JTextField txtMgvDiretorio;
    private JTextField txtMgvArquivo;

    private JComboBox<String> cmbImpCupom;
    private JTextField txtPortaCupom;
    private JComboBox<String> cmbImpBar;
    private JTextField txtPortaBar;
    private JComboBox<String> cmbImpDelivery;
    private JTextField txtPortaDelivery;
    private JComboBox<String> cmbImpCozinha;
    private JTextField txtPortaCozinha;

    private JPanel criarCardEndpointImprimir() {
        JPanel card = card();
        card.add(sectionTitle("Endpoint de Impressão"));
        card.add(Box.createVerticalStrut(12));

        // The <html> prefix makes the label render the bold tag and wrap the text.
        JLabel desc = new JLabel(
                "<html>Envie um <b>POST</b> para o endpoint abaixo com o conteúdo ESC/POS a imprimir:</html>");
        desc.setFont(F_BODY);
        desc.setForeground(C_TEXT_S);
        // In a Y_AXIS BoxLayout every child must share one alignmentX. Mixing values shifts
        // children sideways against each other, so each item here sets LEFT_ALIGNMENT.
        desc.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(desc);
        card.add(Box.createVerticalStrut(10));

        // The URL is plain text built from the current restPort. It is display only and nothing
        // here listens on it.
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
        // Read-only sample of the request body. The text can still be selected and copied.
        exJson.setEditable(false);
        exJson.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(exJson);

        return card;
    }

    /** Botão salvar para a seção de impressoras. */
    private JPanel criarBotaoSalvarImpressora() {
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
        // This is a client property; look-and-feels that do not read it ignore it, and the button
        // keeps its normal shape.
        btnSalvar.putClientProperty("JButton.buttonType", "roundRect");
        // This button is bound to salvarConfigImpressora; otherwise it is styled the same as
        // criarBotaoSalvarGenerico.
        btnSalvar.addActionListener(e -> salvarConfigImpressora());
        // Hover swaps between the normal and darker accent. The matching pair must be passed for
        // every button styled this way.
        addHover(btnSalvar, C_ACCENT, C_ACCENT_DARK);
        row.add(btnSalvar);
        return row;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  PAINEL — ETIQUETAS
    // ══════════════════════════════════════════════════════════════════════════

    private JScrollPane criarPainelEtiqueta() {
        JPanel content = new JPanel();
        // Panels stack their cards vertically. The struts between them are the only spacing,
        // because BoxLayout adds no gaps.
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
        // Same button factory, each page binding its own save handler.
        content.add(criarBotaoSalvarGenerico(e -> salvarConfigEtiqueta()));
        content.add(Box.createVerticalStrut(4));

        JScrollPane scroll = new JScrollPane(content,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Drops the scroll pane's default border so the page sits flush with the surrounding
        // window.
        scroll.setBorder(null);
        // The viewport gets the same surface color as the content. Without it, a gap of another
        // color would show below short pages.
        scroll.getViewport().setBackground(C_SURFACE);
        // Twelve pixels per wheel step, because a unit of one pixel makes scrolling very slow.
        scroll.getVerticalScrollBar().setUnitIncrement(12);
        return scroll;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  PAINEL — BALANÇA / MGV (pasta do arquivo de exportação)
    // ══════════════════════════════════════════════════════════════════════════

    private JScrollPane criarPainelBalancaMgv() {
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
        // Saves the MGV folder and default file name fields through salvarConfigBalancaMgv.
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
        JPanel card = card();
        card.add(sectionTitle("Impressora de Etiquetas"));
        card.add(Box.createVerticalStrut(16));

        // Botão atualizar (cria antes para injetar no layout)
        JButton btnAtualizar = btnSecundario("Atualizar lista");
        btnAtualizar.setIcon(AppIcons.signal(14, C_TEXT_H));
        btnAtualizar.addActionListener(e -> atualizarListaImpressoras());

        // ComboBox + botão atualizar em linha
        JPanel selRow = new JPanel(new BorderLayout(10, 0));
        // Transparent rows let the card background show through behind the combo and button.
        selRow.setOpaque(false);
        selRow.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel gImpressora = fieldGroup("Impressora de Etiquetas",
                "Impressora usada pelo endpoint POST /etiqueta — padrão: ETIQUETA");
        cmbImpressorasEtiqueta = new JComboBox<>();
        // Editable, so a printer name not in the refreshed list can still be typed in.
        cmbImpressorasEtiqueta.setEditable(true);
        cmbImpressorasEtiqueta.setFont(F_BODY);
        cmbImpressorasEtiqueta.setAlignmentX(Component.LEFT_ALIGNMENT);
        // BoxLayout stretches a child up to its maximum size. An unbounded width with a 32 px cap
        // lets the combo fill the row without growing taller.
        cmbImpressorasEtiqueta.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        gImpressora.add(cmbImpressorasEtiqueta);

        selRow.add(gImpressora, BorderLayout.CENTER);

        // Wrapping the button in a FlowLayout keeps it at its preferred height. BorderLayout.EAST
        // alone would stretch it to the full height of the row.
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
        // The test button uses the warning color with a darker shade on hover, so it stands apart
        // from the save buttons.
        addHover(btnTeste, C_WARNING, new Color(0xD97706));
        testRow.add(btnTeste);
        card.add(testRow);

        // Must run after cmbImpressorasEtiqueta is assigned above, because the refresh fills that
        // combo. Calling it earlier would reach a combo that does not exist yet.
        atualizarListaImpressoras();
        return card;
    }

    /** Card: pasta onde os arquivos de exportação para a balança são salvos. */
    private JPanel criarCardBalancaMgv() {
        JPanel card = card();
        card.add(sectionTitle("Exportação para Balança MGV"));
        card.add(Box.createVerticalStrut(16));

        JPanel dirRow = new JPanel(new BorderLayout(10, 0));
        dirRow.setOpaque(false);
        dirRow.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel gDir = fieldGroup("Pasta onde salvar os arquivos",
                "Diretório onde o arquivo enviado ao endpoint POST /balanca/arquivo será gravado");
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
    // gDir is aligned through dirRow, but gNome goes straight into the BoxLayout card. It needs
    // LEFT_ALIGNMENT like its siblings, or it is placed off the left edge.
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
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("Escolher pasta da balança MGV");
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    // Trimmed so a field holding only spaces counts as empty and does not become a File.
    String atual = txtMgvDiretorio.getText().trim();
    if (!atual.isEmpty()) {
        File dir = new File(atual);
        // A typed path that does not exist is ignored, and the chooser opens at its default folder
        // instead.
        if (dir.exists()) chooser.setCurrentDirectory(dir);
    }
    // Cancelling or closing the dialog leaves the field as it was.
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        // Stores the absolute path, so a relative start folder is saved in full form.
        txtMgvDiretorio.setText(chooser.getSelectedFile().getAbsolutePath());
    }
}

    // ══════════════════════════════════════════════════════════════════════════
    //  PAINEL — IMPRESSÃO POR 4 IMPRESSORAS
    // ══════════════════════════════════════════════════════════════════════════

    private JScrollPane criarPainelImpressao4() {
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
        JPanel card = card();

        // Cabeçalho com botão atualizar
        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setOpaque(false);
        header.setAlignmentX(Component.LEFT_ALIGNMENT);
        header.add(sectionTitle("Impressoras por Destino"), BorderLayout.WEST);

        JButton btnAtualizar = btnSecundario("Atualizar lista");
        btnAtualizar.setIcon(AppIcons.signal(14, C_TEXT_H));
        btnAtualizar.addActionListener(e -> atualizarListaImpressoras4());
        // Same wrapping as the etiqueta card, so the refresh button keeps its own size beside the
        // title.
        JPanel hr = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        hr.setOpaque(false);
        hr.add(btnAtualizar);
        header.add(hr, BorderLayout.EAST);
        card.add(header);

        card.add(Box.createVerticalStrut(8));
        // These rules exist only as text here. An empty port means a USB printer, while a host in
        // the printer field plus a port means a network RAW printer.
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
        // Each combo and port field is stored in a field before linhaImpressora gets it, so the
        // refresh and save code can reach the same instances later.
        txtPortaCupom = new JTextField();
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

        // Runs only after all four combo/port pairs exist, so one refresh can fill every
        // destination combo.
        atualizarListaImpressoras4();
        return card;
    }

}
