/*
 * Builds a Swing panel that audits NFC-e processing in two tabs, each a table paged by the server.
 * Filter changes, navigation buttons and refreshes call TabelaPaginada.irPara. That calls the
 * tab's query method (consultarLinhaDoTempo or consultarNotas), which reads the filter widgets,
 * asks NfceAuditoriaService for one page, fills the table through preencher and hands the Page
 * back so irPara can update the paging state. A double click passes that row's stored reference to
 * a detail dialog, where the note can be reprinted or saved. Changing tabs, showing the panel and
 * calling atualizar each reload the current page of both tables.
 */
package br.com.garvotor.equipamentos.ui;

import br.com.garvotor.equipamentos.nfce.model.NfceAuditoria;
import br.com.garvotor.equipamentos.nfce.model.NfceDocumento;
import br.com.garvotor.equipamentos.nfce.model.NfceStatus;
import br.com.garvotor.equipamentos.nfce.model.NfceTipoAuditoria;
import br.com.garvotor.equipamentos.nfce.repository.NfceDocumentoRepository;
import br.com.garvotor.equipamentos.nfce.service.NfceAuditoriaService;
import br.com.garvotor.equipamentos.nfce.service.NfceImpressaoService;
import br.com.garvotor.equipamentos.nfce.util.NfceXmlUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Auditoria operacional da NFC-e em duas visões paginadas: linha do tempo de
 * eventos do motor (inclusas falhas, cStat e identificação da nota) e lista das
 * notas com situação. Paginação no servidor — a tabela carrega uma página por vez.
 * Duplo clique abre o detalhe de qualquer nota e permite reimpressão do DANFE.
 */
public class NfceAuditoriaPainel extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(NfceAuditoriaPainel.class);

    private static final Color C_SURFACE = new Color(248, 250, 252);
    private static final Color C_TEXT_H = new Color(15, 23, 42);
    private static final Color C_TEXT_S = new Color(100, 116, 139);
    private static final Color C_SUCCESS = new Color(22, 163, 74);
    private static final Color C_ERROR = new Color(220, 38, 38);
    private static final Color C_WARNING = new Color(217, 119, 6);
    private static final Font F_BODY = new Font("Segoe UI", Font.PLAIN, 12);
    /**
     * Day comes first and the clock is 24-hour; data() uses this for every date shown in tables
     * and dialogs.
     */
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    private final NfceAuditoriaService auditoria;
    private final NfceDocumentoRepository documentos;
    private final NfceImpressaoService impressao;

    /**
     * Filter widgets for this table are the three fields below; their current values are read
     * again on every query, not captured once.
     */
    private final TabelaPaginada linhaDoTempo;
    private final JComboBox<String> cmbEvento;
    private final JComboBox<String> cmbResultado;
    private final JTextField txtBuscaEventos;

    /**
     * Same pattern for the notes tab: one combo plus a search field, read on each query.
     */
    private final TabelaPaginada notas;
    private final JComboBox<String> cmbSituacao;
    private final JTextField txtBuscaNotas;

    public NfceAuditoriaPainel(NfceAuditoriaService auditoria, NfceDocumentoRepository documentos,
                               NfceImpressaoService impressao) {
        super(new BorderLayout());
        this.auditoria = auditoria;
        this.documentos = documentos;
        this.impressao = impressao;
        setBackground(C_SURFACE);
        setBorder(new EmptyBorder(24, 28, 24, 28));

        JLabel titulo = new JLabel("Auditoria NFC-e");
        titulo.setFont(new Font("Segoe UI", Font.BOLD, 20));
        titulo.setForeground(C_TEXT_H);
        JLabel sub = new JLabel("Tudo que passou pelo motor, da mais recente para a mais antiga — duplo clique para ver detalhes");
        sub.setFont(F_BODY);
        sub.setForeground(C_TEXT_S);
        JPanel cab = new JPanel();
        cab.setLayout(new BoxLayout(cab, BoxLayout.Y_AXIS));
        cab.setOpaque(false);
        cab.add(titulo);
        cab.add(sub);
        cab.setBorder(new EmptyBorder(0, 0, 14, 0));
        add(cab, BorderLayout.NORTH);

        // --- aba Linha do tempo (eventos do motor) ---
        String[] eventos = new String[NfceTipoAuditoria.values().length + 1];
        // Index 0 is the catch-all entry, so enum value i sits at combo index i+1;
        // consultarLinhaDoTempo subtracts 1 to map back, and the two orders must stay in step.
        eventos[0] = "Todos os eventos";
        for (int i = 0; i < NfceTipoAuditoria.values().length; i++) {
            eventos[i + 1] = NfceTipoAuditoria.values()[i].getDescricao();
        }
        cmbEvento = new JComboBox<>(eventos);
        // consultarLinhaDoTempo maps the entries by position: index 1 means sucesso true, index 2
        // means false, and index 0 leaves the filter unset.
        cmbResultado = new JComboBox<>(new String[]{"Todos", "Somente sucesso", "Somente falhas"});
        txtBuscaEventos = campoBusca();
        // The widths array must not be longer than the column array, because TabelaPaginada looks
        // up one column per width.
        linhaDoTempo = new TabelaPaginada(
                new String[]{"Data/Hora", "Evento", "Resultado", "Origem", "Número", "Série", "cStat", "Mensagem", "Chave"},
                new int[]{130, 190, 70, 55, 70, 45, 50, 380, 330},
                this::consultarLinhaDoTempo, this::abrirDetalheEvento,
                filtros(cmbEvento, cmbResultado, txtBuscaEventos));
        // Column 2 is Resultado and holds the "OK"/"FALHA" text that RendererResultado compares.
        linhaDoTempo.tabela.getColumnModel().getColumn(2).setCellRenderer(new RendererResultado());

        // --- aba Notas (lista por situação) ---
        String[] situacoes = new String[NfceStatus.values().length + 1];
        // Same +1 offset as the events combo; consultarNotas maps back with
        // NfceStatus.values()[index - 1].
        situacoes[0] = "Todas as situações";
        for (int i = 0; i < NfceStatus.values().length; i++) {
            situacoes[i + 1] = NfceStatus.values()[i].name();
        }
        cmbSituacao = new JComboBox<>(situacoes);
        txtBuscaNotas = campoBusca();
        // Passing null as the second combo makes filtros give the search field the wider 350-pixel
        // width.
        notas = new TabelaPaginada(
                new String[]{"ID", "Recebida em", "Número", "Série", "Situação", "Contingência", "cStat", "Motivo", "Protocolo", "Chave"},
                new int[]{50, 130, 70, 45, 110, 85, 50, 330, 120, 330},
                this::consultarNotas, this::abrirDetalheNota,
                filtros(cmbSituacao, null, txtBuscaNotas));
        // Column 4 holds NfceStatus.name(), which is the string RendererSituacao matches against.
        notas.tabela.getColumnModel().getColumn(4).setCellRenderer(new RendererSituacao());

        JTabbedPane abas = new JTabbedPane();
        abas.addTab("Linha do tempo", linhaDoTempo);
        abas.addTab("Notas", notas);
        // A tab change reloads both tables, not only the tab being shown.
        abas.addChangeListener(e -> atualizar());
        add(abas, BorderLayout.CENTER);

        // componentShown fires when this panel's own visibility changes; the hierarchy listener
        // below also catches the panel becoming visible because an ancestor was shown. Both can
        // fire, and each causes a reload.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                atualizar();
            }
        });
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                atualizar();
            }
        });
    }

    /**
     * Each table reloads its current page rather than page 0, so the user keeps their position;
     * irPara steps back if that page no longer exists.
     */
    public void atualizar() {
        linhaDoTempo.carregar();
        notas.carregar();
    }

    // ---------- consultas paginadas ----------

    private org.springframework.data.domain.Page<?> consultarLinhaDoTempo(int pagina, int tamanho) {
        // Fields that no filter sets keep the defaults of Filtro.
        NfceAuditoriaService.Filtro f = new NfceAuditoriaService.Filtro();
        if (cmbEvento.getSelectedIndex() > 0) {
            f.tipo = NfceTipoAuditoria.values()[cmbEvento.getSelectedIndex() - 1];
        }
        if (cmbResultado.getSelectedIndex() == 1) f.sucesso = true;
        if (cmbResultado.getSelectedIndex() == 2) f.sucesso = false;
        // The search text is passed as typed and may be empty.
        f.busca = txtBuscaEventos.getText();

        org.springframework.data.domain.Page<NfceAuditoria> p = auditoria.listar(f, pagina, tamanho);
        List<Object[]> linhas = new ArrayList<>();
        List<Object> chaves = new ArrayList<>();
        // Rows and references are built in the same order, so row i of the table maps to entry i
        // of the reference list used on double click.
        for (NfceAuditoria a : p.getContent()) {
            linhas.add(new Object[]{
                    data(a.getDataHora()), a.getTipo().getDescricao(), a.isSucesso() ? "OK" : "FALHA",
                    nvl(a.getOrigem()), nvl(a.getNumero()), nvl(a.getSerie()), nvl(a.getCStat()),
                    nvl(a.getMensagem()), nvl(a.getChave())});
            // The whole audit entity is kept as the reference, so abrirDetalheEvento can build its
            // dialog without a lookup.
            chaves.add(a);
        }
        // The table is filled inside the callback, before irPara sees the page. When irPara
        // queries again after overshooting the end, that second call replaces these rows.
        linhaDoTempo.preencher(linhas, chaves);
        return p;
    }

    private org.springframework.data.domain.Page<?> consultarNotas(int pagina, int tamanho) {
        // A null status means no filter on situation.
        NfceStatus status = cmbSituacao.getSelectedIndex() > 0 ? NfceStatus.values()[cmbSituacao.getSelectedIndex() - 1] : null;
        org.springframework.data.domain.Page<NfceDocumento> p = auditoria.listarDocumentos(status, txtBuscaNotas.getText(),
                null, null, pagina, tamanho);
        List<Object[]> linhas = new ArrayList<>();
        List<Object> chaves = new ArrayList<>();
        for (NfceDocumento d : p.getContent()) {
            linhas.add(new Object[]{
                    d.getId(), data(d.getDataRecebimento()), nvl(d.getNumero()), nvl(d.getSerie()),
                    d.getStatus().name(), d.isContingencia() ? "Sim" : "",
                    nvl(d.getCStat()), nvl(d.getXMotivo()), nvl(d.getProtocolo()), nvl(d.getChave())});
            // Only the id is kept; abrirDetalheNota reloads the document from the repository, so
            // the dialog shows its state at the time of the click.
            chaves.add(d.getId());
        }
        notas.preencher(linhas, chaves);
        return p;
    }

    // ---------- detalhes ----------

    private void abrirDetalheEvento(Object ref) {
        // The cast holds because consultarLinhaDoTempo stores NfceAuditoria objects as references.
        NfceAuditoria a = (NfceAuditoria) ref;
        // An event linked to a document opens that note's detail instead, so only unlinked events
        // get this plain dialog.
        if (a.getDocumentoId() != null) {
            abrirDetalheNota(a.getDocumentoId());
            return;
        }
        // Key, number/series and cStat lines appear only when present; the message follows after a
        // blank line.
        JTextArea area = areaTexto(
                "Data/hora: " + data(a.getDataHora()) + "\n"
                        + "Evento: " + a.getTipo().getDescricao() + "\n"
                        + "Resultado: " + (a.isSucesso() ? "OK" : "FALHA") + "\n"
                        + "Origem: " + nvl(a.getOrigem())
                        + (a.getChave() != null ? "\nChave: " + a.getChave() : "")
                        + (a.getNumero() != null ? "\nNúmero/Série: " + a.getNumero() + " / " + nvl(a.getSerie()) : "")
                        + (a.getCStat() != null ? "\ncStat: " + a.getCStat() : "")
                        + "\n\n" + nvl(a.getMensagem()));
        JScrollPane sp = new JScrollPane(area);
        sp.setPreferredSize(new Dimension(620, 280));
        JOptionPane.showMessageDialog(this, sp, "Evento de auditoria #" + a.getId(), JOptionPane.PLAIN_MESSAGE);
    }

    private void abrirDetalheNota(Object ref) {
        // Both callers pass a Long id: notes pass d.getId() and events pass getDocumentoId(). A
        // note removed since the list was loaded gets the not-found message.
        NfceDocumento d = documentos.findById((Long) ref).orElse(null);
        if (d == null) {
            JOptionPane.showMessageDialog(this, "Nota não encontrada.");
            return;
        }
        // xml may be null. It drives both the text fallback below and whether Salvar is enabled.
        String xml = NfceXmlUtil.xmlParaEntrega(d);
        StringBuilder sb = new StringBuilder();
        sb.append("Situação: ").append(d.getStatus())
                .append(d.isContingencia() ? " (emitida em contingência)" : "").append("\n");
        sb.append("Ticket: ").append(d.getTicket()).append("\n");
        sb.append("Número/Série: ").append(nvl(d.getNumero())).append(" / ").append(nvl(d.getSerie())).append("\n");
        sb.append("Chave: ").append(nvl(d.getChave())).append("\n");
        // The original key is shown only when it exists and differs from the current one.
        if (d.getChaveOriginal() != null && !d.getChaveOriginal().equals(d.getChave())) {
            sb.append("Chave original: ").append(d.getChaveOriginal()).append("\n");
        }
        sb.append("Emissão: ").append(nvl(d.getDataEmissao())).append("\n");
        sb.append("Recebida em: ").append(data(d.getDataRecebimento())).append("\n");
        sb.append("Tentativas: ").append(d.getTentativas()).append("\n");
        if (d.getProtocolo() != null) sb.append("Protocolo: ").append(d.getProtocolo())
                .append(" em ").append(nvl(d.getDataAutorizacao())).append("\n");
        if (d.getProtocoloCancelamento() != null) {
            sb.append("Protocolo de cancelamento: ").append(d.getProtocoloCancelamento()).append("\n");
        }
        if (d.getCStat() != null || d.getXMotivo() != null) {
            sb.append("Retorno: ").append(nvl(d.getCStat())).append(" - ").append(nvl(d.getXMotivo())).append("\n");
        }
        sb.append("\n").append(xml != null ? xml : "(sem XML assinado/autorizado nesta situação)");

        JTextArea area = areaTexto(sb.toString());
        JScrollPane sp = new JScrollPane(area);
        sp.setPreferredSize(new Dimension(760, 420));

        JButton btnImprimir = new JButton("Reimprimir DANFE");
        // Reprint depends on the submission XML being present, not on the delivery xml above, so
        // it can be enabled while Salvar is disabled.
        btnImprimir.setEnabled(d.getXmlEnvio() != null);
        btnImprimir.addActionListener(e -> {
            try {
                // Prints one copy with origin "TELA". atualizar below runs whether printing
                // succeeded or failed.
                impressao.imprimir(d, 1, "TELA");
                JOptionPane.showMessageDialog(this, "DANFE enviado para a impressora.");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Falha ao imprimir: " + ex.getMessage(), "Impressão", JOptionPane.ERROR_MESSAGE);
            }
            atualizar();
        });
        JButton btnSalvar = new JButton("Salvar XML...");
        // Saving needs the delivery XML, so the button stays disabled when xmlParaEntrega returned
        // null.
        btnSalvar.setEnabled(xml != null);
        btnSalvar.addActionListener(e -> salvarXml(d, xml));
        JButton btnCopiar = new JButton("Copiar chave");
        // Puts an empty string on the clipboard when the note has no key.
        btnCopiar.addActionListener(e -> java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new java.awt.datatransfer.StringSelection(nvl(d.getChave())), null));

        JPanel botoes = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        botoes.add(btnImprimir);
        botoes.add(btnSalvar);
        botoes.add(btnCopiar);

        JPanel conteudo = new JPanel(new BorderLayout(0, 10));
        conteudo.add(sp, BorderLayout.CENTER);
        conteudo.add(botoes, BorderLayout.SOUTH);
        // The dialog is modal; the buttons act while it stays open.
        JOptionPane.showMessageDialog(this, conteudo, "NFC-e " + nvl(d.getNumero()) + " — " + d.getStatus(),
                JOptionPane.PLAIN_MESSAGE);
    }

    private void salvarXml(NfceDocumento d, String xml) {
        JFileChooser fc = new JFileChooser();
        // The suggested name concatenates the key, so a null key gives "NFCenull.xml".
        fc.setSelectedFile(new File("NFCe" + d.getChave() + ".xml"));
        // Cancelling or closing the chooser writes nothing.
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        try {
            // Writes UTF-8 with the default Files.write options, which create the file or truncate
            // an existing one with no prompt.
            Files.write(fc.getSelectedFile().toPath(), xml.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            log.error("Falha ao salvar XML: {}", ex.getMessage(), ex);
            JOptionPane.showMessageDialog(this, "Falha ao salvar: " + ex.getMessage(), "XML", JOptionPane.ERROR_MESSAGE);
        }
    }

    // ---------- helpers de UI ----------

    private JPanel filtros(JComboBox<String> combo1, JComboBox<String> combo2, JTextField busca) {
        // TabelaPaginada adds a go-to-page-0 listener to every JTextField and JComboBox in this
        // panel, so any such widget added here becomes a filter.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        p.setOpaque(false);
        combo1.setPreferredSize(new Dimension(210, 30));
        p.add(combo1);
        if (combo2 != null) {
            combo2.setPreferredSize(new Dimension(140, 30));
            p.add(combo2);
        }
        // The search field gets the space of the missing second combo: 200 pixels with two combos,
        // 350 with one.
        busca.setPreferredSize(new Dimension(combo2 != null ? 200 : 350, 30));
        p.add(busca);
        return p;
    }

    private static JTextField campoBusca() {
        JTextField t = new JTextField(16);
        // Look-and-feel client properties; under a look and feel that does not read these keys
        // they have no effect.
        t.putClientProperty("JTextField.placeholderText", "Buscar chave, número ou ticket");
        t.putClientProperty("JTextField.showClearButton", true);
        return t;
    }

    private static JTextArea areaTexto(String texto) {
        JTextArea area = new JTextArea(texto);
        area.setFont(new Font("Consolas", Font.PLAIN, 12));
        area.setEditable(false);
        area.setLineWrap(true);
        // Resets the caret to the start so the scroll pane opens at the top of long text such as
        // the XML.
        area.setCaretPosition(0);
        return area;
    }

    private static String data(LocalDateTime dt) {
        // Null becomes an empty cell instead of the text "null".
        return dt == null ? "" : dt.format(DATA_HORA);
    }

    private static String nvl(String s) {
        return s == null ? "" : s;
    }

    // ---------- tabela paginada reutilizável ----------

    private static final class TabelaPaginada extends JPanel {

        /**
         * Package-visible so the outer panel can set per-column renderers.
         */
        final JTable tabela;
        private final DefaultTableModel modelo;
        /**
         * Kept in step with the model rows by preencher. The click handler indexes it with
         * getSelectedRow, a view index, which equals the model index only because no row sorter is
         * installed.
         */
        private final List<Object> referencias = new ArrayList<>();
        /**
         * Takes a zero-based page number and a page size, and returns the page the query actually
         * ran.
         */
        private final java.util.function.BiFunction<Integer, Integer, org.springframework.data.domain.Page<?>> consulta;
        private final JLabel lblPagina = new JLabel();
        private final JButton btnPrimeira = new JButton("«");
        private final JButton btnAnterior = new JButton("‹ Anterior");
        private final JButton btnProxima = new JButton("Próxima ›");
        private final JButton btnUltima = new JButton("»");
        private final JComboBox<Integer> cmbTamanho = new JComboBox<>(new Integer[]{25, 50, 100, 200});
        /**
         * Zero-based, copied from Page.getNumber after each successful load.
         */
        private int pagina;
        private int totalPaginas;

        TabelaPaginada(String[] colunas, int[] larguras,
                       java.util.function.BiFunction<Integer, Integer, org.springframework.data.domain.Page<?>> consulta,
                       Consumer<Object> aoAbrir, JPanel filtros) {
            super(new BorderLayout(0, 8));
            setOpaque(false);
            setBorder(new EmptyBorder(10, 0, 0, 0));
            this.consulta = consulta;

            // Every cell is read-only, so a double click opens the detail instead of starting an
            // edit.
            modelo = new DefaultTableModel(colunas, 0) {
                @Override
                public boolean isCellEditable(int r, int c) {
                    return false;
                }
            };
            tabela = new JTable(modelo);
            tabela.setRowHeight(26);
            tabela.setFont(F_BODY);
            tabela.setFillsViewportHeight(true);
            // With auto-resize off the preferred widths are kept and wide tables scroll sideways.
            tabela.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            tabela.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 12));
            tabela.getTableHeader().setReorderingAllowed(false);
            for (int i = 0; i < larguras.length; i++) {
                tabela.getColumnModel().getColumn(i).setPreferredWidth(larguras[i]);
            }
            tabela.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    int linha = tabela.getSelectedRow();
                    // The bounds check skips clicks on rows that have no matching reference.
                    if (e.getClickCount() == 2 && linha >= 0 && linha < referencias.size()) {
                        aoAbrir.accept(referencias.get(linha));
                    }
                }
            });

            // Enter no campo de busca ou troca de filtro aplica a consulta (volta à página 1)
            for (Component c : filtros.getComponents()) {
                // Enter in a text field fires its action event, which restarts from page 0.
                if (c instanceof JTextField jtf) jtf.addActionListener(e -> irPara(0));
                // A combo fires on any change of selection, including a programmatic one, and each
                // change triggers a query.
                if (c instanceof JComboBox<?> cb) cb.addActionListener(e -> irPara(0));
            }

            add(filtros, BorderLayout.NORTH);
            add(new JScrollPane(tabela), BorderLayout.CENTER);

            // The default size is set before the listener is added, so this does not trigger a
            // query. If TAMANHO_PADRAO is not one of the listed sizes, the non-editable combo
            // keeps 25.
            cmbTamanho.setSelectedItem(NfceAuditoriaService.TAMANHO_PADRAO);
            cmbTamanho.addActionListener(e -> irPara(0));
            btnPrimeira.addActionListener(e -> irPara(0));
            // From page 0 this asks for -1, which irPara clamps to 0.
            btnAnterior.addActionListener(e -> irPara(pagina - 1));
            btnProxima.addActionListener(e -> irPara(pagina + 1));
            // With no pages totalPaginas is 0, so this asks for -1 and gets page 0.
            btnUltima.addActionListener(e -> irPara(totalPaginas - 1));

            JPanel barra = new JPanel(new BorderLayout());
            barra.setOpaque(false);
            JPanel nav = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
            nav.setOpaque(false);
            nav.add(new JLabel("Por página:"));
            nav.add(cmbTamanho);
            nav.add(btnPrimeira);
            nav.add(btnAnterior);
            nav.add(btnProxima);
            nav.add(btnUltima);
            lblPagina.setFont(F_BODY);
            lblPagina.setForeground(C_TEXT_S);
            JButton btnAtualizar = new JButton("Atualizar");
            btnAtualizar.addActionListener(e -> carregar());
            JPanel esquerda = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            esquerda.setOpaque(false);
            esquerda.add(btnAtualizar);
            esquerda.add(lblPagina);
            btnPrimeira.setToolTipText("Primeira página (mais recentes)");
            btnUltima.setToolTipText("Última página (mais antigos)");
            barra.add(esquerda, BorderLayout.NORTH);
            barra.add(nav, BorderLayout.SOUTH);
            add(barra, BorderLayout.SOUTH);
        }

        void carregar() {
            irPara(pagina);
        }

        void irPara(int destino) {
            try {
                int tamanho = (int) cmbTamanho.getSelectedItem();
                org.springframework.data.domain.Page<?> p = consulta.apply(Math.max(0, destino), tamanho);
                // se o destino ficou além do fim, recua para a última página
                if (p.getTotalPages() > 0 && destino >= p.getTotalPages()) {
                    p = consulta.apply(p.getTotalPages() - 1, tamanho);
                }
                // Paging state comes from the returned page, not from the destination asked for.
                pagina = p.getNumber();
                totalPaginas = p.getTotalPages();
                lblPagina.setText(p.getTotalElements() == 0 ? "Nenhum registro"
                        : "Página " + (pagina + 1) + " de " + totalPaginas
                        + " · " + p.getTotalElements() + " registro(s) · mais recentes primeiro");
                // First/previous are enabled only past page 0, and next/last only before the final
                // page; with zero pages all four are disabled.
                btnPrimeira.setEnabled(pagina > 0);
                btnAnterior.setEnabled(pagina > 0);
                btnProxima.setEnabled(pagina + 1 < totalPaginas);
                btnUltima.setEnabled(pagina + 1 < totalPaginas);
            } catch (RuntimeException e) {
                log.error("Falha ao consultar auditoria NFC-e: {}", e.getMessage(), e);
                lblPagina.setText("Falha ao consultar: " + e.getMessage());
            }
        }

        void preencher(List<Object[]> linhas, List<Object> refs) {
            // Model and references are cleared and refilled together so row indexes and references
            // stay aligned.
            modelo.setRowCount(0);
            referencias.clear();
            referencias.addAll(refs);
            for (Object[] l : linhas) {
                modelo.addRow(l);
            }
        }
    }

    // ---------- renderers ----------

    private static final class RendererResultado extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean foco, int r, int c) {
            Component comp = super.getTableCellRendererComponent(t, v, sel, foco, r, c);
            // Selected rows keep the selection colour set by super; otherwise "OK" is green and
            // any other value red. Bold is applied in both cases.
            if (!sel) comp.setForeground("OK".equals(v) ? C_SUCCESS : C_ERROR);
            setFont(getFont().deriveFont(Font.BOLD));
            return comp;
        }
    }

    private static final class RendererSituacao extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean foco, int r, int c) {
            Component comp = super.getTableCellRendererComponent(t, v, sel, foco, r, c);
            if (!sel) {
                String s = String.valueOf(v);
                // AUTORIZADA is green, the three in-progress states are amber, CANCELADA is grey,
                // and any other value, including a status not listed here, is red. The strings
                // must match NfceStatus names.
                comp.setForeground("AUTORIZADA".equals(s) ? C_SUCCESS
                        : "CONTINGENCIA".equals(s) || "NA_FILA".equals(s) || "PROCESSANDO".equals(s) ? C_WARNING
                        : "CANCELADA".equals(s) ? C_TEXT_S : C_ERROR);
            }
            // The renderer component is reused for every cell, so the bold font is set on each
            // call.
            setFont(getFont().deriveFont(Font.BOLD));
            return comp;
        }
    }
}
