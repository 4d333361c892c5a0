/*
 * Builds a real GameCanvas, which reads /sprites.bin from the classpath, then paints one screen
 * and checks that the resource has three modules and that red, white and black pixels appear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

public class GameCanvasTest {

	@Test
	public void loadsTheResourceAndPaintsItsColours() {
		J2SEMutableImage image = TestSprite.image(176, 176);
		GameCanvas canvas = new GameCanvas();
		assertEquals(3, GameCanvas.sprites[0].moduleCount);

		canvas.paint(image.getGraphics());
		String screen = TestSprite.rows(image, 0, 0, 176, 176);
		assertTrue(screen.indexOf('R') >= 0);
		assertTrue(screen.indexOf('.') >= 0);
		assertTrue(screen.indexOf('K') >= 0);
	}
}
