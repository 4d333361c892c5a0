/*
 * Tests sequence playback on a small two-frame sprite: how loop counts end a sequence and hand
 * over to a queued one, how paintNextFrame holds its place while GameCanvas.paused is set, and
 * where a sequence starts when it follows a long one.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

public class AnimationTest {

	/** Sequence 0: frame 0 (red) for 2 ticks, frame 1 (green) for 1; sequence 1: frame 0. */
	private static Sprite animated() {
		TestSprite b = new TestSprite().module(1, 1, 1).module(1, 1, 2).frame(0, 0, 0, 0).frame(1, 0, 0, 0);
		// Module 0 is palette colour 1 (red) and module 1 is colour 2 (green), so frame 0 draws
		// red and frame 1 draws green.
		return b.sequence(0, 2, 0, 0, 0, 1, 1, 0, 0, 0).sequence(0, 1, 0, 0, 0).palette(TestSprite.KRGB).load();
	}

	@Test
	public void loopCountsThenTheQueuedSequence() {
		Sprite sprite = animated();
		sprite.playSequence(0, 0, 2);
		String trace = "";
		for (int nTick = 1; nTick <= 7; nTick++) {
			trace += sprite.nextFrame(0);
			// With two loops, ticks 1 to 5 give frames 0,1,0,0,1; from tick 6 the sequence is
			// finished and holds frame 1.
			assertEquals("tick " + nTick, nTick >= 6, sprite.isSequenceFinished(0));
		}
		assertEquals("0100111", trace);

		sprite.playSequence(0, 0, 3);
		sprite.queueSequence(0, 1);
		trace = "";
		for (int nTick = 1; nTick <= 10; nTick++) {
			sprite.nextFrame(0);
			trace += sprite.getSequence(0) + ":" + sprite.getFrame(0) + " ";
		}
		// Three loops take eight ticks; the queued sequence 1 starts on tick 9.
		assertEquals("0:0 0:1 0:0 0:0 0:1 0:0 0:0 0:1 1:0 1:0 ", trace);
		assertEquals(-1, sprite.loopCount[0]);
	}

	@Test
	public void paintNextFrameHoldsWhilePaused() {
		Sprite sprite = animated();
		J2SEMutableImage image = TestSprite.image(1, 1);
		sprite.playSequence(0, 0, 2);
		// The flag is static, so the finally block resets it for the other tests.
		GameCanvas.paused = true;
		try {
			for (int nTick = 0; nTick < 3; nTick++) {
				assertEquals(-1, sprite.paintNextFrame(image.getGraphics(), 0, 0, 0, 0));
			}
		} finally {
			GameCanvas.paused = false;
		}
		assertEquals("R", TestSprite.rows(image, 0, 0, 1, 1));
		assertEquals(0, sprite.getFrame(0));

		String trace = "";
		for (int nTick = 0; nTick < 7; nTick++) {
			trace += sprite.paintNextFrame(image.getGraphics(), 0, 0, 0, 0);
		}
		assertEquals("0100111", trace);
		assertEquals("G", TestSprite.rows(image, 0, 0, 1, 1));
	}

	@Test
	public void aSequenceAfterALongOneStartsAfterIt() {
		TestSprite b = new TestSprite().module(1, 1, 1).module(1, 1, 2).frame(0, 0, 0, 0).frame(1, 0, 0, 0);
		// Holds 130 entries of five values, each showing frame 0 for one tick.
		int longSequence[] = new int[130 * 5];
		for (int nI = 0; nI < longSequence.length; nI += 5) {
			longSequence[nI + 1] = 1;
		}
		Sprite sprite = b.sequence(longSequence).sequence(1, 1, 0, 0, 0).palette(TestSprite.KRGB).load();
		sprite.setSequence(0, 1, true);
		// Image 1 is frame 1, the first entry of sequence 1, found only past all 130 entries of
		// sequence 0.
		assertEquals(1, sprite.getCurrentImageIndex(0));
	}
}
