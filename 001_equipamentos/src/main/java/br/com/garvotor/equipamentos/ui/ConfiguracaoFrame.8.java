package br.com.garvotor.equipamentos.ui;

import br.com.garvotor.equipamentos.model.TefTransacao;
import br.com.garvotor.equipamentos.service.TefService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.format.DateTimeFormatter;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Window holding the REST documentation tab and the TEF audit tab. Both are built from the fields
 * below, so restPort and tefService must be set before either builder runs.
 */
public class ConfiguracaoFrame extends JFrame {

    /**
     * Read when the documentation HTML is built and again on each collection export. The HTML
     * keeps the port it was built with, but the exported collection uses the value at click time.
     */
    private int restPort;

    // ── Cores ────────────────────────────────────────────────────────────────
    private static final Color C_SURFACE = new Color(248, 250, 252);
    private static final Color C_TEXT_H = new Color(15, 23, 42);
    /**
     * If Segoe UI is not installed, the JDK substitutes its logical default font, so the layout
     * still renders with different metrics.
     */
    private static final Font F_BODY = new Font("Segoe UI", Font.PLAIN, 12);

    // ── Services ─────────────────────────────────────────────────────────────
    private final TefService tefService;

    /**
     * Builds the read-only API reference tab. The text is static HTML with restPort spliced into
     * every URL.
     */
    private JScrollPane criarPainelDocumentacao() {
        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(C_SURFACE);
        content.setBorder(new EmptyBorder(24, 28, 24, 28));

        JEditorPane editorPane = new JEditorPane();
        editorPane.setContentType("text/html");
        editorPane.setEditable(false);
        // Non-opaque, so the C_SURFACE background of the enclosing panel shows through instead of
        // the editor's white.
        editorPane.setOpaque(false);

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
        // Moves the caret to the start so the scroll pane opens at the top of the document rather
        // than wherever setText left it.
        editorPane.setCaretPosition(0);

        content.add(editorPane, BorderLayout.CENTER);

        // Botão Exportar na aba de Documentação
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.setOpaque(false);
        headerPanel.setBorder(new EmptyBorder(0, 0, 16, 0));
        // The padding spaces are part of the label and widen the button.
        JButton btnExport = btnSecundario("  Baixar Collection (Postman / Insomnia)  ");
        btnExport.addActionListener(e -> exportarCollection());
        headerPanel.add(btnExport, BorderLayout.EAST);
        content.add(headerPanel, BorderLayout.NORTH);

        // The header panel sits inside the scrolled content, so the export button scrolls away
        // with the text.
        JScrollPane scroll = new JScrollPane(content, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(C_SURFACE);
        // Pixels per arrow click or wheel step. The default is too slow for a long page.
        scroll.getVerticalScrollBar().setUnitIncrement(12);
        return scroll;
    }

    /**
     * Writes a Postman v2.1 collection covering the same endpoints as the documentation tab, on
     * the current restPort.
     */
    private void exportarCollection() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Salvar Collection do Postman");
        chooser.setSelectedFile(new File("GarvoTor_Equipamentos_Postman_Collection.json"));
        int userSelection = chooser.showSaveDialog(this);

        // Cancel or closing the dialog returns another option, and then nothing is written.
        if (userSelection == JFileChooser.APPROVE_OPTION) {
            File fileToSave = chooser.getSelectedFile();
            try {
                // Request bodies are JSON inside a JSON string, so they are escaped twice. Java
                // "\\\"" becomes \" in the file. Java "\\\\r\\\\n" becomes \\r\\n in the file,
                // which Postman reads as \r\n, which the API reads as CR LF. The TEF status and
                // cancel requests use id 1 as a placeholder path segment.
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
                // Default Files.write options create the file or truncate an existing one with the
                // same name. The bytes are always UTF-8.
                Files.write(fileToSave.toPath(), json.getBytes(StandardCharsets.UTF_8));
                // Shown only after the write has returned. Any exception skips it and goes to the
                // error dialog with the exception message.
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
        // Builds the TEF audit tab: a read-only table of every transaction from tefService, plus
        // actions on the selected row.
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
        // No cell is editable, so column 0 always keeps the id object that the button handlers
        // cast back to Long.
        DefaultTableModel model = new DefaultTableModel(colunas, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        JTable table = new JTable(model);
        table.setFillsViewportHeight(true);
        table.setRowHeight(28);
        table.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 12));
        table.setFont(F_BODY);

        JScrollPane scroll = new JScrollPane(table);
        content.add(scroll, BorderLayout.CENTER);

        // Carregar dados
        Runnable reload = () -> {
            // Clears before refilling. Without this, each "Atualizar" would append a second copy
            // of every row.
            model.setRowCount(0);
            List<TefTransacao> list = tefService
                    .listarTodasTransacoes();
            for (var t : list) {
                // A missing date, value or text field becomes an empty string, so the table and
                // the CSV never show "null" for them.
                String dt = t.getDataHora() != null ? t.getDataHora().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")) : "";
                // The Valor cell is text with an "R$ " prefix, so the CSV export carries the
                // prefixed text, not a number.
                String val = t.getValor() != null ? "R$ " + t.getValor().toString() : "";
                String cupom = t.getNumeroCupom() != null ? t.getNumeroCupom() : "";
                String bandeira = t.getRede() != null ? t.getRede() : "";
                String nsu = t.getNsu() != null ? t.getNsu() : "";
                String codAut = t.getCodigoAutorizacao() != null ? t.getCodigoAutorizacao() : "";
                String cnpj = t.getCnpjAdquirente() != null ? t.getCnpjAdquirente() : "";

                // Order must match colunas and the CSV header. Index 0 must stay the id, because
                // it is read back as Long.
                model.addRow(
                        new Object[] { t.getId(), dt, val, t.getStatus(), t.getTipoPagamento(), cupom, bandeira, nsu, codAut, cnpj });
            }
        };

        btnAtualizar.addActionListener(e -> reload.run());

        btnCancelarPend.addActionListener(e -> {
            // Returns -1 with no selection. No row sorter is set on this table, so the view row
            // equals the model row.
            int row = table.getSelectedRow();
            if (row >= 0) {
                Long id = (Long) model.getValueAt(row, 0);
                // Only requests the interruption. The table is not reloaded, so the new status
                // appears after "Atualizar".
                tefService.solicitarCancelamento(id);
                JOptionPane.showMessageDialog(this, "Sinal de interrupção enviado para a transação " + id + ".");
            } else {
                JOptionPane.showMessageDialog(this, "Selecione uma transação pendente na tabela primeiro.");
            }
        });

        // Needs no selected row and does not refresh the table.
        btnEstornar.addActionListener(e -> tefService.iniciarCancelamentoAdministrativo());

        btnVerCupom.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row < 0) {
                JOptionPane.showMessageDialog(this, "Selecione uma transação na tabela primeiro.",
                        "Ver Cupom", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            Long id = (Long) model.getValueAt(row, 0);
            // Fetches the list again, because the receipt texts are not kept in the table model.
            // The transaction can be gone since the last reload, hence the null check.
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
            // Monospaced, so the column alignment of the receipt text is kept.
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
            // Fixes the dialog's content area at 480×380 regardless of receipt length. Longer text
            // scrolls.
            tabs.setPreferredSize(new Dimension(480, 380));

            JOptionPane.showMessageDialog(this, tabs, "Cupom TEF — Transação #" + id,
                    JOptionPane.PLAIN_MESSAGE);
        });

        btnExportar.addActionListener(e -> {
            try {
                // Relative path, resolved against the process working directory. Each export
                // replaces the previous file.
                File dest = new File("Relatorio_Transacoes.csv");
                PrintWriter pw = new PrintWriter(new FileWriter(dest));
                // Semicolon-separated. The header names differ from the table titles but follow
                // the same ten-column order.
                pw.println("ID;Data;Valor;Status;Tipo;Cupom;Bandeira;NSU;Autorizacao;CNPJ_Adquirente");
                for (int i = 0; i < model.getRowCount(); i++) {
                    // Exports the rows from the last reload, not a fresh query. An empty table
                    // yields a file with only the header line.
                    pw.println(model.getValueAt(i, 0) + ";" + model.getValueAt(i, 1) + ";" + model.getValueAt(i, 2) + ";"
                            + model.getValueAt(i, 3) + ";" + model.getValueAt(i, 4) + ";" + model.getValueAt(i, 5) + ";"
                            + model.getValueAt(i, 6) + ";" + model.getValueAt(i, 7) + ";" + model.getValueAt(i, 8) + ";"
                            + model.getValueAt(i, 9));
                }
                // Flushes the buffered writer. Until this runs, the file may hold nothing.
                pw.close();
                JOptionPane.showMessageDialog(this, "Relatório salvo em: " + dest.getAbsolutePath());
            } catch (Exception ex) {
                // Only a generic message. The exception detail is not shown.
                JOptionPane.showMessageDialog(this, "Erro ao exportar CSV.");
            }
        });

        // Initial load, so the tab opens populated without pressing "Atualizar".
        reload.run();
        return content;
    }
}
