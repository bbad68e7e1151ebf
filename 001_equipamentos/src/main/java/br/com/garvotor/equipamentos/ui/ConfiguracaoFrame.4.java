package br.com.garvotor.equipamentos.ui;

import br.com.garvotor.equipamentos.config.ConfiguracaoManager;
import br.com.garvotor.equipamentos.model.ConfiguracaoBalanca;
import br.com.garvotor.equipamentos.service.ImpressoraService;
import br.com.garvotor.equipamentos.util.ImpressaoApiLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfiguracaoFrame extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(ConfiguracaoFrame.class);

    private static final Color C_ACCENT = new Color(0x3B82F6);
    private static final Color C_ACCENT_DARK = new Color(0x2563EB);
    private static final Color C_TEXT_H = new Color(0x0F172A);
    private static final Color C_TEXT_S = new Color(0x64748B);
    private static final Color C_BORDER = new Color(0xE2E8F0);
    private static final Color C_ERROR = new Color(0xEF4444);

    private static final Font F_BODY = new Font("Segoe UI", Font.PLAIN, 12);
    private static final Font F_SMALL = new Font("Segoe UI", Font.PLAIN, 11);
    private static final Font F_MONO = new Font("Consolas", Font.PLAIN, 12);

    private final ConfiguracaoManager configuracaoManager;

    private final ImpressoraService impressoraService;

    private int restPort;

    // Aba Impressoras — por destino: nome da impressora + porta da REDE (opcional)
    private JComboBox<String> cmbImpCupom;
    private JTextField txtPortaCupom;
    private JComboBox<String> cmbImpBar;
    private JTextField txtPortaBar;
    private JComboBox<String> cmbImpDelivery;
    private JTextField txtPortaDelivery;
    private JComboBox<String> cmbImpCozinha;
    private JTextField txtPortaCozinha;

    private JTextField txtCodigoEmpresa;
    private JPasswordField txtChaveImpressaoDrmei;
    private JComboBox<String> cmbPlataformaImpressao;
    private JSpinner spnPollIntervalo;
    private JCheckBox chkPollAtivar;
    private JLabel lblPollStatus;     // bolinha de status da consulta automática
    private JCheckBox chkPollHorario;        // ativa horário comercial
    private JTextField txtPollInicio;        // HH:mm de abertura
    private JTextField txtPollFim;           // HH:mm de fechamento
    private JCheckBox[] chkDias;             // 7 checkboxes (Seg=1 ... Dom=7)
    // ==========================================================================
    // ABA IMPRESSORAS (por destino: nome da impressora + porta da REDE)
    // ==========================================================================

    /** Uma linha de destino: nome da impressora + porta da REDE (opcional, vazio = Windows). */
    private JPanel linhaImpressora(String titulo, String hint, JComboBox<String> combo,
                                   JTextField campoPorta, String destino) {
        JPanel linha = new JPanel(new BorderLayout(10, 0));
        linha.setOpaque(false);
        linha.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The height is capped at 70 so the row does not grow vertically in a parent layout that
        // honours maximum size.
        linha.setMaximumSize(new Dimension(Integer.MAX_VALUE, 70));

        JPanel gImp = fieldGroup("Impressora " + titulo, hint);
        combo.setFont(F_BODY);
        // The combo is editable so an IP can be typed for a network printer that is not in the
        // system list.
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
        // Fixed at 90 px wide, which is enough for a port number such as 9100.
        campoPorta.setMaximumSize(new Dimension(90, 32));
        campoPorta.setPreferredSize(new Dimension(90, 32));
        gPorta.add(campoPorta);
        direita.add(gPorta, BorderLayout.CENTER);

        JButton btnTeste = btnSecundario("Testar");
        btnTeste.setIcon(AppIcons.printer(14, C_TEXT_H));
        // The destination key is captured per row, so each "Testar" button prints only to its own
        // destination.
        btnTeste.addActionListener(e -> imprimirTesteDestino(destino, titulo));
        JPanel bw = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        bw.setOpaque(false);
        bw.add(btnTeste);
        JPanel bwWrap = new JPanel(new BorderLayout());
        bwWrap.setOpaque(false);
        // The strut pushes the button down past the caption of the neighbouring field group so it
        // lines up with the input.
        bwWrap.add(Box.createVerticalStrut(18), BorderLayout.NORTH);
        bwWrap.add(bw, BorderLayout.CENTER);
        direita.add(bwWrap, BorderLayout.EAST);

        linha.add(direita, BorderLayout.EAST);
        return linha;
    }

    private JPanel criarCardPolling() {
        JPanel card = card();

        // Cabeçalho com status (bolinha) à direita
        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setOpaque(false);
        header.setAlignmentX(Component.LEFT_ALIGNMENT);
        header.add(sectionTitle("Consulta Automática de Pedidos (opcional)"), BorderLayout.WEST);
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
        // Toggling applies the polling state at once, before the settings are saved.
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
        spnPollIntervalo = styledSpinner(30, 5, 3600, 5);
        gIntervalo.add(spnPollIntervalo);
        grid.add(gIntervalo);
        card.add(grid);
        card.add(Box.createVerticalStrut(14));

        JPanel gChaveDrmei = fieldGroup("Chave de impressão DrMEI",
                "Copie em DrMEI > Configurações > Impressão remota; usada apenas para DrMEI");
        // A password field keeps the key masked on screen; 64 is only the preferred column width.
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
        // Array position follows the day constant minus one: 0 = Seg through 6 = Dom.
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
        btnLogs.addActionListener(e -> abrirPastaLogs());
        actions.add(btnLogs);
        card.add(actions);

        return card;
    }

    /** Abre a pasta de logs de impressão. */
    private void abrirPastaLogs() {
        try {
            // A failure to open the folder is shown as a toast instead of being thrown.
            ImpressaoApiLogger.abrirPastaLogs();
        } catch (Exception ex) {
            showToast(AppIcons.cross(14, Color.WHITE),
                    "Não foi possível abrir a pasta de logs: " + ex.getMessage(), C_ERROR);
        }
    }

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

        // The port is read once when the card is built; a later change to restPort does not update
        // this label.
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
        // This is a look-and-feel hint for a rounded button. Looks that do not know the property
        // ignore it.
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
        try {
            List<String> nomes = impressoraService.listarImpressoras();
            // Refilling clears each combo's items. The saved configuration is reloaded right after
            // so every destination gets its stored printer back, even one the system no longer
            // lists.
            preencherCombo(cmbImpCupom, nomes);
            preencherCombo(cmbImpBar, nomes);
            preencherCombo(cmbImpDelivery, nomes);
            preencherCombo(cmbImpCozinha, nomes);
            carregarConfigImpressao4();
        } catch (Exception ex) {
            // Only the message is logged; the combos may be left partly refilled.
            log.warn("Erro ao listar impressoras (4 vias): {}", ex.getMessage());
        }
    }

    private void preencherCombo(JComboBox<String> combo, List<String> nomes) {
        if (combo == null) return;
        // Read the current choice before removeAllItems drops it, so a name the user already
        // picked survives a list refresh.
        String atual = (String) combo.getSelectedItem();
        combo.removeAllItems();
        // The blank first item means "no printer"; selecionar picks it for a null or empty saved
        // name.
        combo.addItem(""); // opcao vazia (sem impressora)
        for (String n : nomes) combo.addItem(n);
        if (atual != null && !atual.isEmpty()) combo.setSelectedItem(atual);
    }

    private void carregarConfigImpressao4() {
        // Every field is null-checked, so loading works even if only part of the tab has been
        // created.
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
        // If the stored platform is not one of the combo's items, a non-editable combo keeps its
        // previous selection.
        if (cmbPlataformaImpressao != null) cmbPlataformaImpressao.setSelectedItem(cfg.getPlataformaImpressao());
        if (spnPollIntervalo != null) spnPollIntervalo.setValue(cfg.getPollIntervalo());
        if (chkPollAtivar != null) chkPollAtivar.setSelected(cfg.isPollHabilitado());
        // Horário comercial + dias de folga
        if (chkPollHorario != null) chkPollHorario.setSelected(cfg.isPollHorarioHabilitado());
        if (txtPollInicio != null) txtPollInicio.setText(nvlUi(cfg.getPollHorarioInicio()));
        if (txtPollFim != null) txtPollFim.setText(nvlUi(cfg.getPollHorarioFim()));
        if (chkDias != null) {
            Set<Integer> folgas = csvParaDias(cfg.getPollDiasFolga());
            // Checkbox index i is day i + 1. For "1,7", Seg (index 0) and Dom (index 6) are
            // checked. Numbers outside 1..7 match no box and are dropped on the next save.
            for (int i = 0; i < 7; i++) chkDias[i].setSelected(folgas.contains(i + 1));
        }
    }

    /** "1,7" -> {1,7} (constante do dia: 1=Seg ... 7=Dom). */
    private Set<Integer> csvParaDias(String csv) {
        Set<Integer> r = new HashSet<>();
        if (csv == null || csv.trim().isEmpty()) return r;
        // Each token is trimmed, and blanks or non-numbers are skipped. For example, " 2, ,x,5"
        // gives {2,5}, and null or blank input gives an empty set.
        for (String p : csv.split(",")) {
            String s = p.trim();
            if (!s.isEmpty()) {
                try { r.add(Integer.parseInt(s)); } catch (NumberFormatException ignore) { }
            }
        }
        return r;
    }

    /** Constrói a string CSV dos dias de folga marcados (constante do dia: 1=Seg ... 7=Dom). */
    private String diasParaCsv() {
        StringBuilder sb = new StringBuilder();
        // With no checkboxes this returns "", the same as no day off.
        if (chkDias == null) return "";
        for (int i = 0; i < 7; i++) {
            if (chkDias[i].isSelected()) {
                // The comma goes only between entries. Sáb and Dom checked gives "6,7".
                if (sb.length() > 0) sb.append(",");
                sb.append(i + 1);
            }
        }
        return sb.toString();
    }

    /** Copia horário comercial + dias de folga dos campos da aba para o objeto de config. */
    private void aplicarHorario(ConfiguracaoBalanca novo) {
        // If the checkbox was never built, business hours are stored as disabled.
        novo.setPollHorarioHabilitado(chkPollHorario != null && chkPollHorario.isSelected());
        // The times are stored as typed after trimming; no HH:mm check happens here.
        if (txtPollInicio != null) novo.setPollHorarioInicio(txtPollInicio.getText().trim());
        if (txtPollFim != null) novo.setPollHorarioFim(txtPollFim.getText().trim());
        // This is always written, so an unbuilt row of day checkboxes stores "" and replaces any
        // saved days off.
        novo.setPollDiasFolga(diasParaCsv());
    }

    /** Seleciona o nome salvo no combo; inclui como item se não estiver na lista. */
    private void selecionar(JComboBox<String> combo, String nome) {
        if (combo == null) return;
        if (nome == null || nome.isEmpty()) {
            combo.setSelectedItem("");
            return;
        }
        combo.setSelectedItem(nome);
        // A non-editable combo ignores a value that is not in its list. Adding the item and
        // selecting again keeps the saved name visible instead of silently showing another
        // printer.
        if (!nome.equals(combo.getSelectedItem())) {
            combo.addItem(nome);
            combo.setSelectedItem(nome);
        }
    }

    private String nvlUi(String v) {
        // Turns null into "" so text fields never receive null.
        return v == null ? "" : v;
    }

    /** Lê o nome do combo como texto (getSelectedItem pode ser String em editable). */
    private String selOf(JComboBox<String> combo) {
        Object v = combo == null ? null : combo.getSelectedItem();
        // An editable combo can hold typed text as its selected item. Null becomes "" and
        // surrounding spaces are removed.
        return v == null ? "" : String.valueOf(v).trim();
    }

    private void salvarConfigImpressao4() {
        // Baseia-se na config atual para preservar os campos que esta aba não edita.
        ConfiguracaoBalanca novo = new ConfiguracaoBalanca(configuracaoManager.getConfiguracao());
        novo.setImpressoraCupomNome(selOf(cmbImpCupom));
        // These reads have no null checks, unlike the loader. This method must only run after the
        // tab's fields exist, or it throws before anything is saved.
        novo.setImpressoraCupomPorta(txtPortaCupom.getText().trim());
        novo.setImpressoraBarNome(selOf(cmbImpBar));
        novo.setImpressoraBarPorta(txtPortaBar.getText().trim());
        novo.setImpressoraDeliveryNome(selOf(cmbImpDelivery));
        novo.setImpressoraDeliveryPorta(txtPortaDelivery.getText().trim());
        novo.setImpressoraCozinhaNome(selOf(cmbImpCozinha));
        novo.setImpressoraCozinhaPorta(txtPortaCozinha.getText().trim());
        novo.setCodigoEmpresa(txtCodigoEmpresa.getText().trim());
        // getPassword returns a char array, which is turned into a String for the config object.
        novo.setChaveImpressaoDrmei(new String(txtChaveImpressaoDrmei.getPassword()));
        novo.setPlataformaImpressao((String) cmbPlataformaImpressao.getSelectedItem());
        // This cast expects the spinner model to hold Integer values.
        novo.setPollIntervalo((Integer) spnPollIntervalo.getValue());
        novo.setPollHabilitado(chkPollAtivar != null && chkPollAtivar.isSelected());
        aplicarHorario(novo);
        try {
            // Salva junto com a configuração TEF atual.
            configuracaoManager.salvar(novo, configuracaoManager.getConfiguracaoTef());
            // Runs only when the save did not throw, so the polling engine is brought in line with
            // the settings that were stored. If the save fails, the engine keeps its old state and
            // only the error toast appears.
            reconciliarPolling();
            showToast(AppIcons.check(14, Color.WHITE),
                    "Impressoras e consulta automática salvas!", new Color(0x16A34A));
        } catch (Exception ex) {
            showToast(AppIcons.cross(14, Color.WHITE), "Erro ao salvar: " + ex.getMessage(), new Color(0xB91C1C));
        }
    }

}
