/*
 * Builds a scrollable Swing form for the NFC-e engine settings, fills it from the configuration
 * held by ConfiguracaoNfceManager and writes the edited values back when Salvar is pressed. The
 * constructor creates every card first, because carregar and salvar read and write the component
 * fields that the card methods assign. Saving maps combo indexes and spinner values onto a
 * ConfiguracaoNfce, imports or rechecks the A1 certificate through NfceSefazConfigService,
 * persists through the manager and then reloads the form. The status card reads the queue summary
 * from NfceFilaService on the event thread, while the SEFAZ status test runs NfceEventoService
 * inside a SwingWorker.
 */
package br.com.garvotor.equipamentos.ui;

import br.com.garvotor.equipamentos.nfce.config.ConfiguracaoNfce;
import br.com.garvotor.equipamentos.nfce.config.ConfiguracaoNfceManager;
import br.com.garvotor.equipamentos.nfce.service.NfceEventoService;
import br.com.garvotor.equipamentos.nfce.service.NfceFilaService;
import br.com.garvotor.equipamentos.nfce.service.NfceSefazConfigService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aba "NFC-e": configura o motor fiscal (SEFAZ, certificado, CSC,
 * contingência e impressão do DANFE) e mostra a situação da fila.
 */
public class NfcePainel extends JScrollPane {

    private static final Logger log = LoggerFactory.getLogger(NfcePainel.class);

    /**
     * Shared palette: every card, label and the save button take their colours from these
     * constants, and C_ERROR and C_SUCCESS also flag problems in the certificate and queue labels.
     */
    private static final Color C_SURFACE  = new Color(248, 250, 252);
    private static final Color C_CARD     = Color.WHITE;
    private static final Color C_TEXT_H   = new Color(15, 23, 42);
    private static final Color C_TEXT_S   = new Color(100, 116, 139);
    private static final Color C_BORDER   = new Color(226, 232, 240);
    private static final Color C_ACCENT   = new Color(59, 130, 246);
    private static final Color C_SUCCESS  = new Color(22, 163, 74);
    private static final Color C_ERROR    = new Color(220, 38, 38);

    private static final Font F_H2    = new Font("Segoe UI", Font.BOLD, 13);
    private static final Font F_BODY  = new Font("Segoe UI", Font.PLAIN, 12);
    private static final Font F_SMALL = new Font("Segoe UI", Font.PLAIN, 11);

    /**
     * The combo selects by item text in carregar, so a stored UF that is not in this list leaves
     * the current selection in place (the first entry on first load), and saving then writes that
     * entry back.
     */
    private static final String[] UFS = {
            "AC","AL","AM","AP","BA","CE","DF","ES","GO","MA","MG","MS","MT",
            "PA","PB","PE","PI","PR","RJ","RN","RO","RR","RS","SC","SE","SP","TO"};
    /**
     * Order matters: carregar and salvar use the index, 0 for homologation and 1 for production,
     * never the text.
     */
    private static final String[] AMBIENTES = {"2 — Homologação (testes)", "1 — Produção"};
    /**
     * Selected by exact text in carregar, so a stored destination must match one of these strings
     * to appear; otherwise the current selection stays and is what salvar writes back.
     */
    private static final String[] DESTINOS = {"cupom", "bar", "delivery", "cozinha"};

    /**
     * Source of the configuration both when the form is loaded and when it is saved.
     */
    private final ConfiguracaoNfceManager manager;
    private final NfceSefazConfigService  sefazConfig;
    private final NfceEventoService       eventos;
    private final NfceFilaService         fila;
    /**
     * Used only to build the URLs shown in the endpoints card.
     */
    private final int                     restPort;

    private JComboBox<String> cmbUf;
    private JComboBox<String> cmbAmbiente;
    private JTextField txtCnpj;
    private JTextField txtCertificado;
    private JPasswordField txtSenhaCertificado;
    private JLabel lblCertificadoInfo;
    /**
     * Non-null only after a file is approved in the chooser and until a save succeeds; it decides
     * whether salvar imports a new file or keeps the stored one.
     */
    private File certificadoSelecionado;

    private JTextField txtIdToken;
    private JPasswordField txtCsc;
    private JComboBox<String> cmbQrCode;

    private JCheckBox chkContingencia;
    private JSpinner spnIntervalo;
    private JSpinner spnTimeout;
    private JCheckBox chkImprimir;
    private JComboBox<String> cmbDestino;
    private JComboBox<String> cmbPapel;
    private JSpinner spnVias;

    private JTextField txtApiKey;
    private JLabel lblFila;

    /**
     * Components must exist before carregar runs, so carregar is the last step; the card order
     * here is the on-screen order, with 16-pixel struts between cards and 24 before the save row.
     */
    public NfcePainel(ConfiguracaoNfceManager manager, NfceSefazConfigService sefazConfig,
                      NfceEventoService eventos, NfceFilaService fila, int restPort) {
        // With no horizontal scroll bar, content wider than the viewport cannot be scrolled
        // sideways.
        super(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        this.manager  = manager;
        this.sefazConfig = sefazConfig;
        this.eventos  = eventos;
        this.fila     = fila;
        this.restPort = restPort;

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(C_SURFACE);
        content.setBorder(new EmptyBorder(24, 28, 24, 28));

        JLabel titulo = new JLabel("Motor Fiscal NFC-e");
        titulo.setFont(new Font("Segoe UI", Font.BOLD, 20));
        titulo.setForeground(C_TEXT_H);
        titulo.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel sub = new JLabel("Recebe o XML via API, assina, transmite, imprime e controla a contingência offline");
        sub.setFont(F_BODY);
        sub.setForeground(C_TEXT_S);
        sub.setAlignmentX(Component.LEFT_ALIGNMENT);

        content.add(titulo);
        content.add(Box.createVerticalStrut(2));
        content.add(sub);
        content.add(Box.createVerticalStrut(20));

        content.add(cardEmpresa());
        content.add(Box.createVerticalStrut(16));
        content.add(cardCertificado());
        content.add(Box.createVerticalStrut(16));
        content.add(cardCsc());
        content.add(Box.createVerticalStrut(16));
        content.add(cardContingenciaImpressao());
        content.add(Box.createVerticalStrut(16));
        content.add(cardSituacao());
        content.add(Box.createVerticalStrut(16));
        content.add(cardEndpoints());
        content.add(Box.createVerticalStrut(24));
        content.add(botoes());

        setViewportView(content);
        setBorder(null);
        getViewport().setBackground(C_SURFACE);
        // Arrow and wheel steps move 12 pixels per unit instead of the default 1.
        getVerticalScrollBar().setUnitIncrement(12);

        carregar();
    }

    // ── Cards ──

    private JPanel cardEmpresa() {
        // Three equal columns for UF, environment and CNPJ; the CNPJ may stay blank because salvar
        // can fill it from the certificate.
        JPanel card = card("Empresa e SEFAZ");
        JPanel grid = grid(1, 3);

        cmbUf = new JComboBox<>(UFS);
        cmbAmbiente = new JComboBox<>(AMBIENTES);
        txtCnpj = campoTexto();

        grid.add(grupo("UF", "Estado do emitente", cmbUf));
        grid.add(grupo("Ambiente", "Deve ser igual ao tpAmb do XML", cmbAmbiente));
        grid.add(grupo("CNPJ do emitente", "Preenchido pelo certificado", txtCnpj));

        card.add(grid);
        return card;
    }

    private JPanel cardCertificado() {
        // The left cell holds the read-only path with the chooser button and the right cell the
        // password; the label below shows the certificate summary or the pending-save hint.
        JPanel card = card("Certificado digital A1 (.pfx / .p12)");
        JPanel grid = grid(1, 2);

        JPanel linhaArquivo = new JPanel(new BorderLayout(8, 0));
        linhaArquivo.setOpaque(false);
        txtCertificado = campoTexto();
        // The path changes only through selecionarCertificado or carregar, so the text shows
        // either the stored file or the one chosen for import.
        txtCertificado.setEditable(false);
        JButton btnSelecionar = botaoSecundario("Selecionar...");
        btnSelecionar.addActionListener(e -> selecionarCertificado());
        linhaArquivo.add(txtCertificado, BorderLayout.CENTER);
        linhaArquivo.add(btnSelecionar, BorderLayout.EAST);
        grid.add(grupo("Arquivo", "Será copiado para NFCe\\Certificado", linhaArquivo));

        txtSenhaCertificado = new JPasswordField();
        // The placeholder key has effect only under a look and feel that reads it; the field is
        // cleared after each successful save, and leaving it blank keeps the stored password.
        txtSenhaCertificado.putClientProperty("JTextField.placeholderText", "(em branco = manter a atual)");
        grid.add(grupo("Senha do certificado", "Gravada cifrada no disco", txtSenhaCertificado));

        card.add(grid);
        card.add(Box.createVerticalStrut(10));
        // A single space gives the label a line height before it has real text, so the card does
        // not grow when text arrives.
        lblCertificadoInfo = new JLabel(" ");
        lblCertificadoInfo.setFont(F_SMALL);
        lblCertificadoInfo.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(lblCertificadoInfo);
        return card;
    }

    private JPanel cardCsc() {
        JPanel card = card("NFC-e — CSC e QR Code");
        JPanel grid = grid(1, 3);

        txtIdToken = campoTexto();
        txtCsc = new JPasswordField();
        // Index 1 maps to QR Code version 3 and index 0 to version 2, in both carregar and salvar.
        cmbQrCode = new JComboBox<>(new String[]{"2 — com CSC (padrão)", "3 — NT 2025.001"});

        grid.add(grupo("ID do Token (CSC)", "Ex.: 000001", txtIdToken));
        grid.add(grupo("CSC", "Código de Segurança do Contribuinte", txtCsc));
        grid.add(grupo("Versão do QR Code", "Conforme exigência da UF", cmbQrCode));

        card.add(grid);
        return card;
    }

    private JPanel cardContingenciaImpressao() {
        // The 2×4 grid gives eight equal cells: seven groups plus the empty label added at the
        // end; the API key row goes in its own half-width grid below.
        JPanel card = card("Contingência e impressão do DANFE");
        JPanel grid = grid(2, 4);

        chkContingencia = new JCheckBox("Automática");
        chkContingencia.setOpaque(false);
        // Interval defaults to 60 s in steps of 15 between 15 and 3600; timeout defaults to 15 s
        // between 3 and 120; copies range from 1 to 3.
        spnIntervalo = new JSpinner(new SpinnerNumberModel(60, 15, 3600, 15));
        spnTimeout   = new JSpinner(new SpinnerNumberModel(15, 3, 120, 1));
        chkImprimir  = new JCheckBox("Imprimir DANFE");
        chkImprimir.setOpaque(false);
        cmbDestino   = new JComboBox<>(DESTINOS);
        cmbPapel     = new JComboBox<>(new String[]{"80 mm", "58 mm"});
        spnVias      = new JSpinner(new SpinnerNumberModel(1, 1, 3, 1));

        grid.add(grupo("Contingência offline", "Se a SEFAZ não responder", chkContingencia));
        grid.add(grupo("Retransmissão (s)", "Intervalo entre tentativas", spnIntervalo));
        grid.add(grupo("Timeout SEFAZ (s)", "Espera antes da contingência", spnTimeout));
        grid.add(grupo("Vias em contingência", "Cópias do DANFE offline", spnVias));
        grid.add(grupo("Impressão automática", "Ou por requisição", chkImprimir));
        grid.add(grupo("Impressora (destino)", "Aba Impressão (4 vias)", cmbDestino));
        grid.add(grupo("Bobina", "Largura do papel", cmbPapel));

        JPanel linhaApi = new JPanel(new BorderLayout(8, 0));
        linhaApi.setOpaque(false);
        txtApiKey = campoTexto();
        JButton btnGerar = botaoSecundario("Gerar");
        // Only fills the field; the key takes effect after Salvar, which trims it.
        btnGerar.addActionListener(e -> txtApiKey.setText(gerarChave()));
        linhaApi.add(txtApiKey, BorderLayout.CENTER);
        linhaApi.add(btnGerar, BorderLayout.EAST);
        // Filler for the eighth cell so the seven groups keep their positions.
        grid.add(new JLabel());

        card.add(grid);
        card.add(Box.createVerticalStrut(12));
        // The empty label in the second column keeps the API key field at half the card width.
        JPanel gridApi = grid(1, 2);
        gridApi.add(grupo("Chave da API (header X-Api-Key)", "Em branco = endpoints /api/nfce sem autenticação", linhaApi));
        gridApi.add(new JLabel());
        card.add(gridApi);
        return card;
    }

    private JPanel cardSituacao() {
        // Shows the queue line built by atualizarSituacao plus three actions; testarSefaz also
        // writes its progress text into lblFila.
        JPanel card = card("Situação do motor");
        lblFila = new JLabel(" ");
        lblFila.setFont(F_BODY);
        lblFila.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(lblFila);
        card.add(Box.createVerticalStrut(10));

        JPanel linha = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        linha.setOpaque(false);
        linha.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton btnAtualizar = botaoSecundario("Atualizar");
        btnAtualizar.addActionListener(e -> atualizarSituacao());
        JButton btnStatus = botaoSecundario("Testar status SEFAZ");
        btnStatus.addActionListener(e -> testarSefaz());
        JButton btnRetransmitir = botaoSecundario("Retransmitir contingência agora");
        // Runs on the event thread, and the summary is read as soon as retransmitirAgora returns.
        btnRetransmitir.addActionListener(e -> { fila.retransmitirAgora(); atualizarSituacao(); });
        linha.add(btnAtualizar);
        linha.add(btnStatus);
        linha.add(btnRetransmitir);
        card.add(linha);
        return card;
    }

    private JPanel cardEndpoints() {
        // Static help text; only the port varies, and it is fixed when the panel is built.
        JPanel card = card("Endpoints da API REST");
        String base = "http://localhost:" + restPort + "/api/nfce";
        JLabel lbl = new JLabel(
            "<html><b>[POST]</b> <code style='color:#3b82f6;'>" + base + "/emitir</code> — corpo XML ou JSON {\"xml\":\"...\",\"imprimir\":true}<br>" +
            "<span style='font-size:10px;color:#475569;'>Devolve {\"ticket\":\"...\",\"status\":\"NA_FILA\"}</span><br>" +
            "<b>[GET]</b> <code style='color:#3b82f6;'>" + base + "/{ticket}</code> — AUTORIZADA (xml nfeProc) | CONTINGENCIA | REJEITADA (cStat/xMotivo) | ERRO<br>" +
            "<b>[POST]</b> <code style='color:#3b82f6;'>" + base + "/{ticket}/cancelar</code> {\"justificativa\":\"...\"}<br>" +
            "<b>[POST]</b> <code style='color:#3b82f6;'>" + base + "/inutilizar</code> {\"serie\":1,\"numeroInicial\":10,\"numeroFinal\":12,\"justificativa\":\"...\"}<br>" +
            "<b>[POST]</b> <code style='color:#3b82f6;'>" + base + "/{ticket}/imprimir</code> — reimpressão do DANFE<br>" +
            "<b>[GET]</b> <code style='color:#3b82f6;'>" + base + "/status-servico</code> · <code style='color:#3b82f6;'>/fila</code> · <code style='color:#3b82f6;'>/consultar/{chave}</code><br>" +
            "<span style='font-size:10px;color:#475569;'>Tudo em NFCe\\: Certificado · Config · XML\\MM-aaaa\\(Autorizadas|Contingencia|Canceladas|Inutilizadas)</span></html>");
        lbl.setFont(F_BODY);
        lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(lbl);
        return card;
    }

    private JPanel botoes() {
        // Right-aligned row holding the primary action.
        JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);

        JButton salvar = new JButton("  Salvar NFC-e  ");
        salvar.setFont(new Font("Segoe UI", Font.BOLD, 13));
        salvar.setBackground(C_ACCENT);
        salvar.setForeground(Color.WHITE);
        salvar.setFocusPainted(false);
        salvar.setBorder(new EmptyBorder(10, 20, 10, 20));
        salvar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        salvar.putClientProperty("JButton.buttonType", "roundRect");
        salvar.addActionListener(e -> salvar());
        row.add(salvar);
        return row;
    }

    // ── Ações ──

    private void carregar() {
        // Pushes every stored value into the form, mapping numbers to combo indexes and clamping
        // spinner values; it runs on construction and after each successful save.
        ConfiguracaoNfce c = manager.getConfiguracao();
        cmbUf.setSelectedItem(c.getUf());
        cmbAmbiente.setSelectedIndex(c.isProducao() ? 1 : 0);
        txtCnpj.setText(c.getCnpj());
        txtCertificado.setText(c.getCertificadoArquivo());
        txtIdToken.setText(c.getIdToken());
        txtCsc.setText(c.getCsc());
        // Any version other than 3 shows as 2, so a stored 4 lands on index 0 and is saved back as
        // 2.
        cmbQrCode.setSelectedIndex(c.getVersaoQrCode() == 3 ? 1 : 0);
        chkContingencia.setSelected(c.isContingenciaAutomatica());
        // Only lower bounds are enforced for interval and timeout: a stored interval of 5 shows as
        // 15 and a timeout of 0 as 3, while copies are clamped both ways, so 0 becomes 1 and 5
        // becomes 3.
        spnIntervalo.setValue(Math.max(15, c.getIntervaloRetransmissaoSegundos()));
        spnTimeout.setValue(Math.max(3, c.getTimeoutSegundos()));
        chkImprimir.setSelected(c.isImprimirAutomatico());
        cmbDestino.setSelectedItem(c.getImpressoraDestino());
        // Any width other than 58 shows as 80 mm and is saved as 80.
        cmbPapel.setSelectedIndex(c.getLarguraPapel() == 58 ? 1 : 0);
        spnVias.setValue(Math.max(1, Math.min(3, c.getViasContingencia())));
        txtApiKey.setText(c.getApiKey());

        // The certificate summary is requested only when a path is stored; otherwise the label
        // keeps its previous text.
        if (c.getCertificadoArquivo() != null && !c.getCertificadoArquivo().isEmpty()) {
            mostrarCertificado(sefazConfig.resumoCertificado());
        }
        // Also refreshes the queue line, so a reload after saving shows whether the engine now
        // counts as configured.
        atualizarSituacao();
    }

    private void selecionarCertificado() {
        // Only records the chosen file and prompts for the password; nothing is read or checked
        // until salvar.
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Selecione o certificado A1");
        fc.setFileFilter(new FileNameExtensionFilter("Certificado A1 (*.pfx, *.p12)", "pfx", "p12"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // Choosing again replaces the earlier pick; cancelling the dialog keeps it.
            certificadoSelecionado = fc.getSelectedFile();
            txtCertificado.setText(certificadoSelecionado.getAbsolutePath());
            lblCertificadoInfo.setForeground(C_TEXT_S);
            lblCertificadoInfo.setText("Informe a senha e clique em Salvar para validar o certificado.");
            txtSenhaCertificado.requestFocusInWindow();
        }
    }

    private void salvar() {
        // Builds the new configuration from the form, handles the certificate, persists, then
        // reloads. Any exception stops it before manager.salvar, leaves the form and the pending
        // certificate as they are and shows the message.
        try {
            ConfiguracaoNfce c = manager.getConfiguracao().copia();
            c.setUf((String) cmbUf.getSelectedItem());
            c.setAmbiente(cmbAmbiente.getSelectedIndex() == 1
                    ? ConfiguracaoNfce.AMBIENTE_PRODUCAO : ConfiguracaoNfce.AMBIENTE_HOMOLOGACAO);
            // Drops everything but letters and digits and upper-cases the rest, so
            // "12.abc.345/0001-90" becomes "12ABC345000190"; an empty result triggers the
            // certificate lookup below.
            c.setCnpj(txtCnpj.getText().replaceAll("[^0-9A-Za-z]", "").toUpperCase());
            c.setIdToken(txtIdToken.getText().trim());
            // CSC, token and API key are trimmed, but the certificate password is taken exactly as
            // typed.
            c.setCsc(new String(txtCsc.getPassword()).trim());
            c.setVersaoQrCode(cmbQrCode.getSelectedIndex() == 1 ? 3 : 2);
            c.setContingenciaAutomatica(chkContingencia.isSelected());
            c.setIntervaloRetransmissaoSegundos((Integer) spnIntervalo.getValue());
            c.setTimeoutSegundos((Integer) spnTimeout.getValue());
            c.setImprimirAutomatico(chkImprimir.isSelected());
            c.setImpressoraDestino((String) cmbDestino.getSelectedItem());
            c.setLarguraPapel(cmbPapel.getSelectedIndex() == 1 ? 58 : 80);
            c.setViasContingencia((Integer) spnVias.getValue());
            c.setApiKey(txtApiKey.getText().trim());

            // Certificado: só importa um arquivo se o operador escolheu um novo.
            String senha = new String(txtSenhaCertificado.getPassword());
            // The file is read whole into memory and passed with its original name and the typed
            // password, even if empty; the path returned by importarCertificado replaces the
            // stored one. When neither branch runs, the stored password is left unchanged.
            if (certificadoSelecionado != null) {
                byte[] conteudo = Files.readAllBytes(certificadoSelecionado.toPath());
                String destino = sefazConfig.importarCertificado(
                        conteudo, certificadoSelecionado.getName(), senha);
                c.setCertificadoArquivo(destino);
                c.setCertificadoSenha(senha);
            } else if (!senha.isEmpty()) {
                // Senha nova para o mesmo arquivo: valida antes de gravar.
                sefazConfig.carregarCertificado(c.getCertificadoArquivo(), senha);
                // carregarCertificado runs against the stored path; if it throws, the save is
                // abandoned and nothing is persisted.
                c.setCertificadoSenha(senha);
            }
            // Uses the password now held in c, which is the one just typed whenever a new file or
            // password was given; a null document leaves the CNPJ blank.
            if (c.getCnpj().isEmpty() && c.getCertificadoArquivo() != null
                    && !c.getCertificadoArquivo().isEmpty()) {
                // Sem CNPJ informado, usa o documento do próprio certificado.
                String doc = sefazConfig.carregarCertificado(
                        c.getCertificadoArquivo(), c.getCertificadoSenha()).getCnpjCpf();
                if (doc != null) c.setCnpj(doc);
            }

            // Order matters: persist first, then clear the pending file and password so the next
            // save neither reimports nor rechecks, then reload the form from the manager.
            manager.salvar(c);
            certificadoSelecionado = null;
            txtSenhaCertificado.setText("");
            carregar();
            // The message reflects isConfigurada on the object just saved, not on the reloaded
            // form.
            JOptionPane.showMessageDialog(this,
                    c.isConfigurada()
                            ? "Configuração NFC-e salva. O motor está pronto para emitir."
                            : "Configuração salva, mas ainda incompleta (UF, certificado, ID do token e CSC).",
                    "NFC-e", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            // Also covers the IOException from reading the file; the dialog shows only the message
            // text.
            log.error("Erro ao salvar configuração NFC-e: {}", ex.getMessage(), ex);
            JOptionPane.showMessageDialog(this, ex.getMessage(),
                    "NFC-e — erro ao salvar", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void testarSefaz() {
        // The label shows progress at once; the SEFAZ call runs off the event thread and done()
        // runs back on it.
        lblFila.setText("Consultando a SEFAZ...");
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() {
                Map<String, Object> r = eventos.statusServico();
                // Missing keys print as "null", giving "null - null" for an empty map.
                return r.get("cStat") + " - " + r.get("xMotivo");
            }
            @Override
            protected void done() {
                try {
                    JOptionPane.showMessageDialog(NfcePainel.this, get(),
                            "Status do serviço NFC-e", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    // get() wraps failures from doInBackground in an ExecutionException, so the
                    // cause holds the useful message.
                    Throwable causa = ex.getCause() != null ? ex.getCause() : ex;
                    JOptionPane.showMessageDialog(NfcePainel.this, causa.getMessage(),
                            "Status do serviço NFC-e", JOptionPane.ERROR_MESSAGE);
                }
                // Runs after either modal dialog closes, replacing the progress text in lblFila.
                atualizarSituacao();
            }
        }.execute();
    }

    private void atualizarSituacao() {
        // Reads the summary map from fila and renders one HTML line, red when contingency mode is
        // on. Only RuntimeException is caught, and the label then shows its message instead of the
        // counts.
        try {
            Map<String, Object> r = fila.resumo();
            // Only a Boolean TRUE counts; any other value, a null or a missing key shows Normal
            // mode.
            boolean contingencia = Boolean.TRUE.equals(r.get("modoContingencia"));
            lblFila.setForeground(contingencia ? C_ERROR : C_TEXT_H);
            lblFila.setText("<html>Na fila: <b>" + r.get("naFila")
                    + "</b> &nbsp;·&nbsp; Em contingência aguardando envio: <b>"
                    + r.get("contingenciaPendentes") + "</b> &nbsp;·&nbsp; Modo: <b>"
                    + (contingencia ? "CONTINGÊNCIA OFFLINE" : "Normal") + "</b>"
                    + (manager.getConfiguracao().isConfigurada() ? "" : " &nbsp;·&nbsp; <b>motor não configurado</b>")
                    + "</html>");
        } catch (RuntimeException e) {
            lblFila.setText("Situação indisponível: " + e.getMessage());
        }
    }

    private void mostrarCertificado(Map<String, Object> info) {
        // The presence of an "erro" key decides the branch, whatever its value; otherwise the
        // summary expects nome, cnpjCpf, vencimento and diasRestantes, and a missing one prints as
        // "null".
        if (info.containsKey("erro")) {
            lblCertificadoInfo.setForeground(C_ERROR);
            lblCertificadoInfo.setText(String.valueOf(info.get("erro")));
        } else {
            lblCertificadoInfo.setForeground(C_SUCCESS);
            lblCertificadoInfo.setText("✔ " + info.get("nome")
                    + " — CNPJ/CPF " + info.get("cnpjCpf")
                    + " — válido até " + info.get("vencimento")
                    + " (" + info.get("diasRestantes") + " dias)");
        }
    }

    private static String gerarChave() {
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters with no padding (24 × 4
        // / 3 = 32), so the key fits in a header as is.
        byte[] b = new byte[24];
        new SecureRandom().nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ── Helpers de layout ──

    private static JPanel card(String titulo) {
        // Each card is a vertical BoxLayout with a rounded one-pixel border, 20/22 pixel padding,
        // a title and a 14-pixel gap; callers add their content below.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(C_CARD);
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(C_BORDER, 1, true),
                new EmptyBorder(20, 22, 20, 22)));
        JLabel lbl = new JLabel(titulo);
        lbl.setFont(F_H2);
        lbl.setForeground(C_TEXT_H);
        lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(lbl);
        p.add(Box.createVerticalStrut(14));
        return p;
    }

    private static JPanel grid(int linhas, int colunas) {
        // Cells are equal in size and filled row by row, with 16-pixel horizontal and 12-pixel
        // vertical gaps; callers add filler labels to keep cells where they want them.
        JPanel g = new JPanel(new GridLayout(linhas, colunas, 16, 12));
        g.setOpaque(false);
        g.setAlignmentX(Component.LEFT_ALIGNMENT);
        return g;
    }

    private static JPanel grupo(String rotulo, String dica, JComponent campo) {
        // Stacks the bold label, an optional hint (skipped when null) and the field; the field's
        // maximum height of 32 lets BoxLayout stretch it sideways but not vertically.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        JLabel lbl = new JLabel(rotulo);
        lbl.setFont(new Font("Segoe UI", Font.BOLD, 11));
        lbl.setForeground(C_TEXT_H);
        lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(lbl);
        if (dica != null) {
            JLabel h = new JLabel(dica);
            h.setFont(F_SMALL);
            h.setForeground(C_TEXT_S);
            h.setAlignmentX(Component.LEFT_ALIGNMENT);
            p.add(h);
        }
        p.add(Box.createVerticalStrut(4));
        campo.setAlignmentX(Component.LEFT_ALIGNMENT);
        campo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        campo.setFont(F_BODY);
        p.add(campo);
        return p;
    }

    private static JTextField campoTexto() {
        // The preferred 200×32 size matches the height cap set in grupo.
        JTextField t = new JTextField();
        t.setFont(F_BODY);
        t.setPreferredSize(new Dimension(200, 32));
        return t;
    }

    private static JButton botaoSecundario(String texto) {
        // Shared style for the smaller action buttons; the roundRect property has effect only
        // under a look and feel that reads it.
        JButton b = new JButton(texto);
        b.setFont(F_BODY);
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.putClientProperty("JButton.buttonType", "roundRect");
        return b;
    }
}
