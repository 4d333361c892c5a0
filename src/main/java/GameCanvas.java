import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen: loads the sprites from the jar, animates sequence 0 in slot 0 and draws a
 * line of text in glyph boxes. A thread of its own repaints it about ten times a second.
 */
public class GameCanvas extends Canvas implements Runnable {

	/**
	 * The game's sprites, loaded from /sprites.bin
	 */
	public static Sprite sprites[];
	/**
	 * While true, paintNextFrame draws without advancing.
	 */
	public static boolean paused;

	public GameCanvas() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// getResourceAsStream gives null for a missing resource; the exception is caught and
			// load then gets zero bytes.
			InputStream in = getClass().getResourceAsStream("/sprites.bin");
			byte buffer[] = new byte[256];
			for (int nRead; (nRead = in.read(buffer)) > 0;) {
				out.write(buffer, 0, nRead);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		sprites = new Sprite[1];
		sprites[0] = new Sprite();
		sprites[0].load(out.toByteArray(), 0);
		// every character of the text draws frame 0, the glyph box
		Sprite.charIndex = new byte[256];
		// Slot 0 plays sequence 0, which paint advances one tick per call through paintNextFrame
		// unless paused.
		sprites[0].setSequence(0, 0, true);
		new Thread(this).start();
	}

	public void run() {
		while (true) {
			repaint();
			try {
				// With one tick per paint, this 100 ms sleep sets the animation speed.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		sprites[0].paintNextFrame(g, 0, getWidth() / 2 - 12, 50, 0);
		sprites[0].drawString(g, "SPRITE", getWidth() / 2, 110, Graphics.HCENTER);
	}
}
