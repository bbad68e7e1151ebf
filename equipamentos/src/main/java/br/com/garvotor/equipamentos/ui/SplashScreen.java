/*
 * Builds and shows a borderless, rounded startup window with a brand header, two description
 * lines, a status line and an endless progress bar. The constructor builds the whole component
 * tree once, and only the status label is kept as a field afterwards. `setStatus` and `fechar` may
 * be called from any thread, because both queue their work on the Swing event thread with
 * `invokeLater`. A caller shows the window, updates the status as often as needed, then calls
 * `fechar` to dispose it. The header icon is drawn in memory, so no image file is needed.
 */
package br.com.garvotor.equipamentos.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * SplashScreen do GarvoTor Equipamentos.
 *
 * Design: slate fundo escuro, accent azul, tipografia limpa.
 *
 * Uso:
 * SplashScreen splash = new SplashScreen();
 * SwingUtilities.invokeLater(() -> splash.setVisible(true));
 * splash.setStatus("Carregando...");
 * splash.fechar();
 */
public class SplashScreen extends JWindow {

    // ── Paleta — slate azul escuro ──────────────────────────────────────────
    private static final Color C_BG = new Color(18,  24,  38); // #121826
    private static final Color C_ACCENT = new Color(59, 130, 246); // #3B82F6
    private static final Color C_TEXT_H = Color.WHITE;
    private static final Color C_TEXT_S = new Color(148, 163, 184);
    private static final Color C_BORDER = new Color(30,  41,  59);
    private static final Color C_PROGRESS = new Color(37,  99,  235); // #2563EB

    /**
     * `WIDTH` and `HEIGHT` feed both `setSize` and `setShape`, so the clip shape matches the
     * window only while these two values stay shared.
     */
    private static final int WIDTH = 380;
    private static final int HEIGHT = 220;
    private static final int PROGRESS_BAR_HEIGHT = 5;

    /**
     * Kept as a field because `setStatus` replaces its text after construction.
     */
    private final JLabel lblStatus;

    public SplashScreen() {
        setSize(WIDTH, HEIGHT);
        // Passing null centres the window on the screen; this must follow `setSize`, since
        // centring uses the current size.
        setLocationRelativeTo(null);
        setShape(new RoundRectangle2D.Double(0, 0, WIDTH, HEIGHT, 20, 20));

        JPanel painel = new JPanel(new BorderLayout(0, 0)) {
            @Override protected void paintComponent(Graphics g) {
                // The super call fills the opaque panel with `C_BG`; the border outline is then
                // drawn over that fill.
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(C_BORDER);
                g2.setStroke(new BasicStroke(1.5f));
                // The 1.5 px stroke is centred on its path, so insetting the rectangle by 1 px and
                // shrinking it by 2 keeps the line inside the panel. The 18 px arc sits just
                // inside the window's 20 px corner clip.
                g2.draw(new RoundRectangle2D.Double(1, 1, getWidth() - 2, getHeight() - 2, 18, 18));
            }
        };
        painel.setBackground(C_BG);
        // Inner padding is 32 px at the top, 36 px on each side and 28 px at the bottom.
        painel.setBorder(new EmptyBorder(32, 36, 28, 36));

        // ── Topo: icone + nome da marca ──────────────────────────────────────
        JPanel topo = new JPanel(new FlowLayout(FlowLayout.CENTER, 14, 0));
        // Non-opaque sub-panels let the dark background painted by `painel` show through.
        topo.setOpaque(false);

        JLabel icone = new JLabel(criarIcone(48));
        topo.add(icone);

        JPanel textoMarca = new JPanel();
        textoMarca.setLayout(new BoxLayout(textoMarca, BoxLayout.Y_AXIS));
        textoMarca.setOpaque(false);

        JLabel lblNome = new JLabel("GarvoTor Equipamentos");
        lblNome.setFont(new Font("Segoe UI", Font.BOLD, 20));
        lblNome.setForeground(C_TEXT_H);
        // Both brand labels use left alignment so that `BoxLayout` lines them up on a common left
        // edge.
        lblNome.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel lblSub = new JLabel("Integração de equipamentos");
        lblSub.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        lblSub.setForeground(C_TEXT_S);
        lblSub.setAlignmentX(Component.LEFT_ALIGNMENT);

        textoMarca.add(lblNome);
        textoMarca.add(Box.createVerticalStrut(2));
        textoMarca.add(lblSub);
        topo.add(textoMarca);

        painel.add(topo, BorderLayout.NORTH);

        // ── Centro: descrição ────────────────────────────────────────────────
        JPanel centro = new JPanel();
        centro.setLayout(new BoxLayout(centro, BoxLayout.Y_AXIS));
        centro.setOpaque(false);
        centro.setBorder(new EmptyBorder(18, 0, 18, 0));

        JLabel desc1 = new JLabel("Aplicativo central de automação de hardware.");
        desc1.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        desc1.setForeground(new Color(203, 213, 225));
        desc1.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel desc2 = new JLabel("Sincroniza Balanças, Impressoras Térmicas e PinPads (TEF).");
        desc2.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        desc2.setForeground(C_TEXT_S);
        desc2.setAlignmentX(Component.CENTER_ALIGNMENT);

        // The glue above and below the two labels centres them vertically in whatever height the
        // centre region receives.
        centro.add(Box.createVerticalGlue());
        centro.add(desc1);
        centro.add(Box.createVerticalStrut(6));
        centro.add(desc2);
        centro.add(Box.createVerticalGlue());

        painel.add(centro, BorderLayout.CENTER);

        // ── Rodape: status + barra ───────────────────────────────────────────
        JPanel rodape = new JPanel();
        rodape.setLayout(new BoxLayout(rodape, BoxLayout.Y_AXIS));
        rodape.setOpaque(false);

        lblStatus = new JLabel("Iniciando serviço...");
        lblStatus.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        lblStatus.setForeground(C_TEXT_S);
        lblStatus.setAlignmentX(Component.LEFT_ALIGNMENT);

        rodape.add(lblStatus);
        rodape.add(Box.createVerticalStrut(8));

        JProgressBar barra = new JProgressBar();
        // Indeterminate mode animates on its own, and no progress value is ever set.
        barra.setIndeterminate(true);
        // A width of `Integer.MAX_VALUE` lets `BoxLayout` stretch the bar across the footer, while
        // the height stays capped at 5 px.
        barra.setMaximumSize(new Dimension(Integer.MAX_VALUE, PROGRESS_BAR_HEIGHT));
        barra.setPreferredSize(new Dimension(Integer.MAX_VALUE, PROGRESS_BAR_HEIGHT));
        barra.setBorderPainted(false);
        barra.setForeground(C_ACCENT);
        barra.setBackground(C_BORDER);
        // Left alignment matches `lblStatus`; mixed alignments in a `BoxLayout` would shift one of
        // the two sideways.
        barra.setAlignmentX(Component.LEFT_ALIGNMENT);

        rodape.add(barra);
        painel.add(rodape, BorderLayout.SOUTH);

        setContentPane(painel);
    }

    /** Atualiza a mensagem de status exibida no rodapé. */
    public void setStatus(String mensagem) {
        // The text change runs on the event thread, so worker threads can report progress; queued
        // calls apply in order, and the last one wins.
        SwingUtilities.invokeLater(() -> lblStatus.setText(mensagem));
    }

    /** Fecha o splash. */
    public void fechar() {
        // `dispose` is queued behind any pending `setStatus` updates, so those updates run before
        // the window closes.
        SwingUtilities.invokeLater(this::dispose);
    }

    // ── Ícone gerado por código (sem depender de arquivo) ─────────────────────
    private static ImageIcon criarIcone(int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,   RenderingHints.VALUE_RENDER_QUALITY);

        // Fundo quadrado arredondado azul
        g.setColor(C_ACCENT);
        // The corner arc is 35% of the size; for 48 px that is 16.8 px.
        g.fill(new RoundRectangle2D.Float(0, 0, size, size, size * 0.35f, size * 0.35f));

        // Letra "V" estilizada
        g.setColor(Color.WHITE);
        // The font size is 56% of the icon size, truncated; for 48 px this gives 26 pt.
        g.setFont(new Font("Segoe UI", Font.BOLD, (int)(size * 0.56)));
        FontMetrics fm = g.getFontMetrics();
        String letra = "V";
        int cx = (size - fm.stringWidth(letra)) / 2;
        // `(size - height) / 2` places the top of the text line, and adding the ascent moves it
        // down to the baseline, so the letter is centred vertically.
        int cy = (size - fm.getHeight()) / 2 + fm.getAscent();
        g.drawString(letra, cx, cy);

        // Releases the graphics context once drawing ends; the image itself stays valid for the
        // icon.
        g.dispose();
        return new ImageIcon(img);
    }
}
