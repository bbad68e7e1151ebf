/*
 * Shows a borderless, always-on-top notice that an instance of the application is already running,
 * then ends the JVM. The constructor builds the whole layout and two Swing timers but shows
 * nothing. exibir makes the window visible and starts a fade-in and a one-second countdown. fechar
 * runs on a click on the button label or when the countdown reaches zero. It stops both timers,
 * fades out when translucency is available and finishes with System.exit(0). Fade-in and fade-out
 * share the opacity field, so closing during the fade-in fades out from the current value.
 */
package br.com.garvotor.equipamentos.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Tela de aviso exibida quando o aplicativo já está em execução.
 *
 * Design: painel escuro com borda sutil, ícone da bandeja grande, mensagem clara
 * e botão de fechar com contagem regressiva. Fade-in e fade-out suaves.
 */
public class JaEmExecucaoDialog extends JWindow {

	// ── Paleta ────────────────────────────────────────────────────────────────
	private static final Color C_BG        = new Color(18,  24,  38);
	private static final Color C_ACCENT    = new Color(59,  130, 246);
	private static final Color C_WARN_BG   = new Color(30,  41,  59);
	private static final Color C_WARN_RING = new Color(245, 158, 11);
	private static final Color C_TEXT_H    = Color.WHITE;
	private static final Color C_TEXT_S    = new Color(148, 163, 184);
	private static final Color C_BORDER    = new Color(30,  41,  59);
	private static final Color C_BTN_BG    = new Color(59,  130, 246);
	private static final Color C_BTN_HO    = new Color(37,  99,  235);

	private static final int WIDTH   = 420;
	private static final int HEIGHT  = 280;
	private static final int AUTO_CLOSE_SECS = 8;

	/**
	 * Checked once at class load against the default screen. It gates the rounded window shape,
	 * every setOpacity call and the fade-out, because Window rejects an opacity below 1 where
	 * translucency is unsupported.
	 */
	private static final boolean TRANSLUCENCY_SUPPORTED =
		GraphicsEnvironment.getLocalGraphicsEnvironment()
			.getDefaultScreenDevice()
			.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT);

	private final JLabel lblBotao;
	/**
	 * Starts at AUTO_CLOSE_SECS and drops by one on each countdown tick. The button text shows
	 * this value.
	 */
	private int segundosRestantes = AUTO_CLOSE_SECS;
	private Timer timerContagem;
	private Timer timerFade;
	/**
	 * Starts at 0 when fading is possible, otherwise at 1, so the fade-in timer stops on its first
	 * tick.
	 */
	private float opacidade = TRANSLUCENCY_SUPPORTED ? 0f : 1f;

	public JaEmExecucaoDialog() {
		setSize(WIDTH, HEIGHT);
		setLocationRelativeTo(null);
		setAlwaysOnTop(true);
		if (TRANSLUCENCY_SUPPORTED) {
			// Clips the window to a rounded rectangle with 24 px corners. The root panel's outline
			// uses 22 px corners inset by 1 px to follow this edge.
			setShape(new RoundRectangle2D.Double(0, 0, WIDTH, HEIGHT, 24, 24));
		}

		// The root panel paints its background normally, then strokes a 1.5 px rounded outline
		// just inside its edges.
		JPanel painel = new JPanel(new BorderLayout(0, 0)) {
			@Override protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				Graphics2D g2 = (Graphics2D) g;
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(C_BORDER);
				g2.setStroke(new BasicStroke(1.5f));
				g2.draw(new RoundRectangle2D.Double(1, 1, getWidth() - 2, getHeight() - 2, 22, 22));
			}
		};
		painel.setBackground(C_BG);
		// The padding keeps the content clear of the rounded corners.
		painel.setBorder(new EmptyBorder(32, 36, 28, 36));

		// ── Topo: ícone + textos ──────────────────────────────────────────────
		JPanel topo = new JPanel(new FlowLayout(FlowLayout.CENTER, 16, 0));
		topo.setOpaque(false);
		// A 52 px warning badge from criarIconeAviso, placed to the left of the title block.
		topo.add(new JLabel(criarIconeAviso(52)));

		JPanel textoTopo = new JPanel();
		textoTopo.setLayout(new BoxLayout(textoTopo, BoxLayout.Y_AXIS));
		textoTopo.setOpaque(false);

		JLabel lblTitulo = new JLabel("Aplicativo já está em execução");
		lblTitulo.setFont(new Font("Segoe UI", Font.BOLD, 17));
		lblTitulo.setForeground(C_TEXT_H);
		lblTitulo.setAlignmentX(Component.LEFT_ALIGNMENT);
		textoTopo.add(lblTitulo);

		textoTopo.add(Box.createVerticalStrut(4));
		JLabel lblSubtitulo = new JLabel("GarvoTor Equipamentos");
		lblSubtitulo.setFont(new Font("Segoe UI", Font.PLAIN, 12));
		lblSubtitulo.setForeground(C_ACCENT);
		lblSubtitulo.setAlignmentX(Component.LEFT_ALIGNMENT);
		textoTopo.add(lblSubtitulo);

		topo.add(textoTopo);
		painel.add(topo, BorderLayout.NORTH);

		// ── Centro: card de aviso ────────────────────────────────────────────
		JPanel centro = new JPanel();
		centro.setLayout(new BoxLayout(centro, BoxLayout.Y_AXIS));
		centro.setOpaque(false);
		centro.setBorder(new EmptyBorder(20, 4, 20, 4));

		// The card paints only its rounded fill and skips super.paintComponent. setOpaque(false)
		// keeps Swing from filling the square background behind the corners.
		JPanel cartao = new JPanel(new BorderLayout(10, 0)) {
			@Override protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(C_WARN_BG);
				g2.fill(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 12, 12));
			}
		};
		cartao.setOpaque(false);
		cartao.setBorder(new EmptyBorder(14, 16, 14, 16));

		JLabel iconeInfo = new JLabel(AppIcons.info(20, C_WARN_RING));
		iconeInfo.setVerticalAlignment(SwingConstants.TOP);
		cartao.add(iconeInfo, BorderLayout.WEST);

		// The fixed body width in the HTML makes the text wrap inside the card instead of widening
		// the window.
		JLabel lblMensagem = new JLabel(
			"<html><body style='width:260px; color:#94A3B8; font-family:Segoe UI; font-size:11pt;'>"
				+ "Já existe uma instância do aplicativo ativa na bandeja do sistema (próxima ao relógio). "
				+ "Procure o ícone <b style='color:#3B82F6'>B</b> na área de notificações e clique para "
				+ "abrir a janela de configuração.</body></html>"
		);
		lblMensagem.setVerticalAlignment(SwingConstants.TOP);
		cartao.add(lblMensagem, BorderLayout.CENTER);
		centro.add(cartao);
		painel.add(centro, BorderLayout.CENTER);

		// ── Rodapé: botão com contagem regressiva ────────────────────────────
		JPanel rodape = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		rodape.setOpaque(false);

		// The text comes from textoBotao, so the label starts by showing the full countdown.
		lblBotao = new JLabel(textoBotao());
		lblBotao.setFont(new Font("Segoe UI", Font.BOLD, 12));
		lblBotao.setForeground(C_TEXT_H);
		lblBotao.setHorizontalAlignment(SwingConstants.CENTER);
		lblBotao.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblBotao.setOpaque(false);
		lblBotao.setBorder(new EmptyBorder(8, 28, 8, 28));

		// Painel interno com o fundo arredondado do botão
		JPanel btnWrapper = new JPanel() {
			@Override protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// The fill colour depends on the label's hover client property, which the mouse
				// listener below sets. The wrapper is repainted on each enter and exit so the
				// change appears at once.
				Color bg = lblBotao.getClientProperty("hover") != null ? C_BTN_HO : C_BTN_BG;
				g2.setColor(bg);
				g2.fill(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 10, 10));
			}
		};
		btnWrapper.setOpaque(false);
		btnWrapper.setLayout(new BorderLayout());
		btnWrapper.add(lblBotao, BorderLayout.CENTER);

		// The listener is on the label, which fills the wrapper's centre. A click on it closes
		// immediately, without waiting for the countdown.
		lblBotao.addMouseListener(new MouseAdapter() {
			@Override public void mouseEntered(MouseEvent e) {
				lblBotao.putClientProperty("hover", Boolean.TRUE);
				btnWrapper.repaint();
			}
			@Override public void mouseExited(MouseEvent e) {
				lblBotao.putClientProperty("hover", null);
				btnWrapper.repaint();
			}
			@Override public void mouseClicked(MouseEvent e) { fechar(); }
		});

		rodape.add(btnWrapper);
		painel.add(rodape, BorderLayout.SOUTH);

		setContentPane(painel);

		// ── Timer de contagem regressiva ─────────────────────────────────────
		timerContagem = new Timer(1000, e -> {
			// Each tick decrements the counter and updates the label. Starting from 8, the label
			// reads 7 after one second and 0 after eight seconds, when fechar runs.
			segundosRestantes--;
			lblBotao.setText(textoBotao());
			if (segundosRestantes <= 0) fechar();
		});

		// ── Timer de fade-in ─────────────────────────────────────────────────
		if (TRANSLUCENCY_SUPPORTED) setOpacity(0f);
		// Every 20 ms the opacity rises by 0.06, capped at 1, so a full fade-in takes about 17
		// ticks, roughly 340 ms. The timer stops itself once the opacity reaches 1.
		timerFade = new Timer(20, e -> {
			opacidade = Math.min(1f, opacidade + 0.06f);
			if (TRANSLUCENCY_SUPPORTED) setOpacity(opacidade);
			if (opacidade >= 1f) ((Timer) e.getSource()).stop();
		});
	}

	/** Exibe a janela com fade-in e inicia o contador. */
	public void exibir() {
		// The window is shown first, at opacity 0 where translucency is supported, and then both
		// timers start. Call this once, after construction.
		setVisible(true);
		timerFade.start();
		timerContagem.start();
	}

	/** Fecha a janela com fade-out e encerra a aplicação. */
	public void fechar() {
		timerContagem.stop();
		timerFade.stop();
		// Without translucency there is no fade: the window is disposed and the JVM exits at once.
		if (!TRANSLUCENCY_SUPPORTED) { dispose(); System.exit(0); return; }
		// The fade-out lowers the opacity by 0.08 every 20 ms from its current value. From 1 it
		// reaches 0 in about 13 ticks, then the timer stops, disposes the window and exits.
		Timer fadeOut = new Timer(20, null);
		fadeOut.addActionListener(e -> {
			opacidade = Math.max(0f, opacidade - 0.08f);
			setOpacity(opacidade);
			if (opacidade <= 0f) {
				((Timer) e.getSource()).stop();
				dispose();
				System.exit(0);
			}
		});
		fadeOut.start();
	}

	private String textoBotao() {
		return "Entendido  (" + segundosRestantes + ")";
	}

	// ── Ícone da bandeja renderizado como aviso ─────────────────────────────

	private static ImageIcon criarIconeAviso(int size) {
		// Builds the badge image: a rounded square in the accent colour with a centred white B,
		// overlaid in the lower-right corner by a C_WARN_RING circle holding a white exclamation
		// mark.
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		// Fundo azul arredondado
		g.setColor(C_ACCENT);
		g.fill(new RoundRectangle2D.Float(0, 0, size, size, size * 0.32f, size * 0.32f));

		// Letra B
		g.setColor(Color.WHITE);
		g.setFont(new Font("Segoe UI", Font.BOLD, (int)(size * 0.50)));
		FontMetrics fm = g.getFontMetrics();
		String b = "B";
		// Horizontal centring uses the string width. Vertically, the full line height is centred
		// and the baseline is placed ascent pixels below its top.
		int bx = (size - fm.stringWidth(b)) / 2;
		int by = (size - fm.getHeight()) / 2 + fm.getAscent();
		g.drawString(b, bx, by);

		// Badge amarelo "!" no canto inferior direito
		int bs = (int)(size * 0.46f);
		// For size 52, bs = (int) 23.92 = 23, so the circle covers 29 to 52 on both axes.
		int ax = size - bs, ay = size - bs;
		g.setColor(C_BG);
		// A C_BG disc 2 px larger on every side is painted first as a separating ring. The part
		// beyond the image edge is clipped.
		g.fill(new Ellipse2D.Float(ax - 2, ay - 2, bs + 4, bs + 4));
		g.setColor(C_WARN_RING);
		g.fill(new Ellipse2D.Float(ax, ay, bs, bs));

		// "!" no badge
		g.setColor(Color.WHITE);
		// The exclamation mark is measured from the badge top: the stem runs from 22% to 62% of bs
		// and the dot is centred at 74%.
		float cx = ax + bs * 0.5f;
		float exPad = bs * 0.22f;
		float exBot = bs * 0.62f;
		float exDot = bs * 0.74f;
		float sw = Math.max(1.5f, bs * 0.14f);
		g.setStroke(new BasicStroke(sw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// haste do ponto de exclamação
		g.draw(new Line2D.Float(cx, ay + exPad, cx, ay + exBot));
		// ponto do "!"
		float dr = sw * 0.85f;
		g.fill(new Ellipse2D.Float(cx - dr, ay + exDot - dr, dr * 2, dr * 2));

		g.dispose();
		return new ImageIcon(img);
	}
}
