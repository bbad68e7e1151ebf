/*
 * Draws a fixed set of small single-colour icons with Java2D into square ARGB images. Each public
 * factory passes a drawing routine to create, which allocates a size-by-size transparent image,
 * turns on antialiasing and pure stroke control, runs the routine with the side length and colour,
 * disposes the graphics and wraps the image in an ImageIcon. The routines share no state. Each
 * sets its own colour and stroke and places its shapes as fractions of the side, so every size
 * draws the same picture scaled.
 */
package br.com.garvotor.equipamentos.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icones vetoriais em java.awt.Graphics2D para a interface Swing. Cada icone retornado e um
 * {@link ImageIcon} ARGB.
 */
public final class AppIcons {
	/**
	 * Drawing callback: receives the graphics of a fresh image, the side length s in pixels and
	 * the colour to paint with.
	 */
	@FunctionalInterface
	private interface Painter { void paint(Graphics2D g, int s, Color c); }

	private AppIcons() {}

	/**
	 * A new image is built on every call and nothing is cached. size must be positive because
	 * BufferedImage rejects zero or negative dimensions. Pixels left unpainted stay fully
	 * transparent, so only the drawn shape shows on any background.
	 */
	private static Icon create(int size, Color color, Painter painter) {
		final BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		painter.paint(g, size, color);
		// Releases the graphics context before the image is handed out, so a painter must not keep
		// g.
		g.dispose();
		return new ImageIcon(img);
	}

	/**
	 * The factories differ only in the routine passed to create. To add an icon, write a drawing
	 * method with the Painter signature and add a matching one-line factory.
	 */
	public static Icon settings(int size, Color color) { return create(size, color, AppIcons::drawSettings); }
	public static Icon scale(int size, Color color) { return create(size, color, AppIcons::drawScale); }
	public static Icon signal(int size, Color color) { return create(size, color, AppIcons::drawSignal); }
	public static Icon clock(int size, Color color) { return create(size, color, AppIcons::drawClock); }
	public static Icon lock(int size, Color color) { return create(size, color, AppIcons::drawLock); }
	public static Icon info(int size, Color color) { return create(size, color, AppIcons::drawInfo); }
	public static Icon check(int size, Color color) { return create(size, color, AppIcons::drawCheck); }
	public static Icon cross(int size, Color color) { return create(size, color, AppIcons::drawCross); }
	public static Icon printer(int size, Color color) { return create(size, color, AppIcons::drawPrinter); }
	public static Icon payment(int size, Color color) { return create(size, color, AppIcons::drawPayment); }

	// -- Desenho ----------------------------------------------------------------

	private static void drawSettings(Graphics2D g, int s, Color c) {
		g.setColor(c);
		final float cx = s * 0.5f, cy = s * 0.5f;
		// Radii are fractions of s. For s = 24 the hole is 3.6, the body 6.72 and the tooth tips
		// 11.04 pixels from the centre.
		final float rHole = s * 0.15f, rBody = s * 0.28f, rTooth = s * 0.46f;
		final int nTeeth = 6;
		// A tooth's angular half-width is 52% of half the spacing between teeth, about 0.272 rad.
		// Each tooth therefore covers slightly more than half of its 60-degree slot.
		final double halfTooth = (Math.PI / nTeeth) * 0.52;
		final Path2D path = new Path2D.Float();
		boolean first = true;
		for (int i = 0; i < nTeeth; i++) {
			final double theta = 2.0 * Math.PI * i / nTeeth;
			// Each tooth adds four points: up the leading flank from body radius to tip radius,
			// across the tip, then back down to the body. Consecutive teeth are joined by straight
			// chords that cut inside the body circle.
			final double[] angles = {
					theta - halfTooth, theta - halfTooth,
					theta + halfTooth, theta + halfTooth};
			final float[] radii = {rBody, rTooth, rTooth, rBody};
			for (int j = 0; j < 4; j++) {
				final float x = cx + radii[j] * (float) Math.cos(angles[j]);
				final float y = cy + radii[j] * (float) Math.sin(angles[j]);
				if (first) { path.moveTo(x, y); first = false; }
				else path.lineTo(x, y);
			}
		}
		path.closePath();
		final Area gear = new Area(path);
		// The union with the body disc fills the chords between teeth. The central hole is then
		// cut out, so it shows as transparent.
		gear.add(new Area(new Ellipse2D.Float(cx - rBody, cy - rBody, rBody * 2, rBody * 2)));
		gear.subtract(new Area(new Ellipse2D.Float(cx - rHole, cy - rHole, rHole * 2, rHole * 2)));
		g.fill(gear);
	}

	private static void drawScale(Graphics2D g, int s, Color c) {
		g.setColor(c);
		// Stroke width is 10% of s but never less than 1.2 px, so tiny icons keep visible lines: s
		// = 10 gives 1.2 and s = 20 gives 2.0.
		final float sw = Math.max(1.2f, s * 0.10f);
		g.setStroke(new BasicStroke(sw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// The layout uses a 14-unit grid scaled by k, so the coordinates below read as grid units.
		// For s = 28, k = 2.
		final float k = s / 14f;
		// vara vertical central
		g.draw(new Line2D.Float(7f * k, 1.5f * k, 7f * k, 12.5f * k));
		// travessa horizontal superior
		g.draw(new Line2D.Float(1.5f * k, 3.5f * k, 12.5f * k, 3.5f * k));
		// base inferior
		g.draw(new Line2D.Float(2f * k, 12.5f * k, 12f * k, 12.5f * k));
		// pratos: ramo esquerdo
		g.draw(new Line2D.Float(1.5f * k, 3.5f * k + sw, 1.5f * k, 8f * k));
		// The pan is the lower half of a 3k by 1.5k ellipse. Start 0 with extent -180 sweeps
		// clockwise on screen through the bottom. It is centred under the string at x = 1.5k. The
		// strings start one stroke width below the beam so they don't merge with it.
		g.draw(new Arc2D.Float(0, 7.5f * k, 3f * k, 1.5f * k, 0, -180, Arc2D.OPEN));
		// pratos: ramo direito
		g.draw(new Line2D.Float(12.5f * k, 3.5f * k + sw, 12.5f * k, 8f * k));
		g.draw(new Arc2D.Float(11f * k, 7.5f * k, 3f * k, 1.5f * k, 0, -180, Arc2D.OPEN));
	}

	private static void drawSignal(Graphics2D g, int s, Color c) {
		g.setColor(c);
		final float sw = Math.max(1.2f, s * 0.12f);
		g.setStroke(new BasicStroke(sw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// The waves start near the lower-left corner. Each arc runs from 22 to 90 degrees, so the
		// three concentric waves spread up and to the right.
		final float ox = s * 0.20f, oy = s * 0.82f;
		final float[] radii = {s * 0.22f, s * 0.40f, s * 0.58f};
		for (final float r : radii) {
			g.draw(new Arc2D.Float(ox - r, oy - r, r * 2, r * 2, 22, 68, Arc2D.OPEN));
		}
		// The dot radius follows the stroke width, so the dot stays in proportion to the arcs at
		// any size.
		final float dr = sw * 0.9f;
		g.fill(new Ellipse2D.Float(ox - dr, oy - dr, dr * 2, dr * 2));
	}

	private static void drawClock(Graphics2D g, int s, Color c) {
		g.setColor(c);
		final float sw = Math.max(1.2f, s * 0.10f);
		g.setStroke(new BasicStroke(sw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		final float cx = s * 0.5f, cy = s * 0.5f, r = s * 0.42f;
		g.draw(new Ellipse2D.Float(cx - r, cy - r, r * 2, r * 2));
		// ponteiro das horas (esquerda)
		g.draw(new Line2D.Float(cx, cy, cx - r * 0.45f, cy));
		// ponteiro dos minutos (cima)
		g.draw(new Line2D.Float(cx, cy, cx, cy - r * 0.6f));
		// The hub is drawn last so it covers the round caps where both hands meet at the centre.
		final float dr = sw * 0.9f;
		g.fill(new Ellipse2D.Float(cx - dr, cy - dr, dr * 2, dr * 2));
	}

	private static void drawLock(Graphics2D g, int s, Color c) {
		g.setColor(c);
		// The body is filled from 48% to 94% of the height. The shackle is then stroked as the
		// upper half (0 to 180 degrees) of an ellipse spanning 0.28s to 0.72s across.
		final float bx = s * 0.18f, by = s * 0.48f, bw = s * 0.64f, bh = s * 0.46f;
		g.fill(new RoundRectangle2D.Float(bx, by, bw, bh, s * 0.14f, s * 0.14f));
		final float sw = Math.max(1.5f, s * 0.12f);
		g.setStroke(new BasicStroke(sw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		final float ax = s * 0.28f, ay = s * 0.10f, aw = s * 0.44f, ah = s * 0.52f;
		g.draw(new Arc2D.Float(ax, ay, aw, ah, 0, 180, Arc2D.OPEN));
	}

	private static void drawInfo(Graphics2D g, int s, Color c) {
		g.setColor(c);
		final float sw = Math.max(1.2f, s * 0.10f);
		g.setStroke(new BasicStroke(sw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		final float cx = s * 0.5f, cy = s * 0.5f, r = s * 0.42f;
		g.draw(new Ellipse2D.Float(cx - r, cy - r, r * 2, r * 2));
		// ponto do "i"
		final float dr = sw * 0.95f;
		// The dot's centre sits 0.52r above the centre, while the stem runs from 0.2r above to
		// 0.46r below, leaving a gap between them.
		g.fill(new Ellipse2D.Float(cx - dr, cy - r * 0.52f - dr, dr * 2, dr * 2));
		// haste do "i"
		g.draw(new Line2D.Float(cx, cy - r * 0.20f, cx, cy + r * 0.46f));
	}

	private static void drawCheck(Graphics2D g, int s, Color c) {
		g.setColor(c);
		final float sw = Math.max(1.5f, s * 0.14f);
		g.setStroke(new BasicStroke(sw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		final Path2D path = new Path2D.Float();
		// Three points form the tick: start on the left at mid-height, go down to the lowest
		// corner at (0.40s, 0.78s), then up to the upper right.
		path.moveTo(s * 0.12f, s * 0.50f);
		path.lineTo(s * 0.40f, s * 0.78f);
		path.lineTo(s * 0.88f, s * 0.22f);
		g.draw(path);
	}

	private static void drawCross(Graphics2D g, int s, Color c) {
		g.setColor(c);
		final float sw = Math.max(1.5f, s * 0.14f);
		g.setStroke(new BasicStroke(sw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// A 20% inset on every side keeps the round caps inside the image. For s = 20 the lines
		// run from (4,4) to (16,16) and from (16,4) to (4,16).
		final float p = s * 0.20f;
		g.draw(new Line2D.Float(p, p, s - p, s - p));
		g.draw(new Line2D.Float(s - p, p, p, s - p));
	}

	private static void drawPrinter(Graphics2D g, int s, Color c) {
		g.setColor(c);
		final float sw = Math.max(1.2f, s * 0.09f);
		g.setStroke(new BasicStroke(sw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// Papel saindo
		final float px = s * 0.28f, py = s * 0.05f, pw = s * 0.44f, ph = s * 0.24f;
		// The incoming paper is drawn before the body, so the filled body, which starts at 0.25s,
		// covers the lower 0.04s of it.
		g.draw(new RoundRectangle2D.Float(px, py, pw, ph, s * 0.06f, s * 0.06f));
		// Corpo da impressora
		final float bx = s * 0.10f, by = s * 0.25f, bw = s * 0.80f, bh = s * 0.42f;
		g.fill(new RoundRectangle2D.Float(bx, by, bw, bh, s * 0.12f, s * 0.12f));
		// Detalhe do corpo
		g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 80));
		// The strip uses the same colour at alpha 80 of 255 and is inset 0.15s from each side of
		// the body.
		g.fill(new RoundRectangle2D.Float(bx + s * 0.15f, by + s * 0.10f, bw - s * 0.30f, s * 0.14f, s * 0.04f, s * 0.04f));
		// Papel impresso
		g.setColor(c);
		// The output paper starts at 0.67s, exactly where the body ends (0.25s + 0.42s). The
		// colour has been reset to full alpha just before.
		final float ox = s * 0.28f, oy = s * 0.67f, ow = s * 0.44f, oh = s * 0.28f;
		g.draw(new RoundRectangle2D.Float(ox, oy, ow, oh, s * 0.06f, s * 0.06f));
		// Linhas de texto
		g.draw(new Line2D.Float(ox + ow * 0.15f, oy + oh * 0.45f, ox + ow * 0.85f, oy + oh * 0.45f));
	}

	private static void drawPayment(Graphics2D g, int s, Color c) {
		g.setColor(c);
		final float sw = Math.max(1.2f, s * 0.09f);
		g.setStroke(new BasicStroke(sw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		final float px = s * 0.1f, py = s * 0.25f, pw = s * 0.8f, ph = s * 0.5f;
		// The card outline spans 0.1s to 0.9s across and 0.25s to 0.75s down. It has one filled
		// stripe across its full width and a small filled block below that stripe.
		g.draw(new RoundRectangle2D.Float(px, py, pw, ph, s * 0.1f, s * 0.1f));
		// Listras/detalhes
		g.fill(new Rectangle2D.Float(px, py + s * 0.15f, pw, s * 0.1f));
		g.fill(new Rectangle2D.Float(px + s * 0.15f, py + s * 0.35f, s * 0.2f, s * 0.05f));
	}
}
