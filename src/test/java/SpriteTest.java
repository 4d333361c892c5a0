import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

public class SpriteTest {

	/** Module 0 is 2 x 2 red, green / blue, black; frame 0 places it at (0, 0), frame 1 turned. */
	private static Sprite square() {
		TestSprite b = new TestSprite().module(2, 2, 1, 2, 3, 0).palette(TestSprite.KRGB);
		return b.frame(0, 0, 0, 0).frame(0, 0, 0, 4).load();
	}

	/** The w x h image after paintFrame. */
	private static String paint(Sprite sprite, int nFrame, int x, int y, int nAnchor, int w, int h) {
		J2SEMutableImage image = TestSprite.image(w, h);
		sprite.paintFrame(image.getGraphics(), nFrame, x, y, nAnchor);
		return TestSprite.rows(image, 0, 0, w, h);
	}

	/**
	 * Font: module 0 (2 x 3) sets space width and line height, frame 0 places it at x 1, so every
	 * glyph is followed by 1 pixel; frame 1 is the 1 x 3 glyph of 'A', red in palette 0 and
	 * green in palette 1.
	 */
	private static Sprite font() {
		TestSprite b = new TestSprite().module(2, 3, 0, 0, 0, 0, 0, 0).module(1, 3, 1, 1, 1);
		Sprite.charIndex = new byte[256];
		Sprite.charIndex['A'] = 1;
		return b.frame(0, 1, 0, 0).frame(1, 0, 0, 0).palette(TestSprite.KRGB).palette(0, 0xf0f0, 0, 0).load();
	}

	@Test
	public void loadsAndDrawsModulesAtTheirOffsets() {
		TestSprite b = new TestSprite().module(2, 1, 1, 2).module(1, 2, 3, 3).palette(TestSprite.KRGB);
		byte bytes[] = b.frame(0, 1, 0, 0, 1, 0, 1, 0).bytes();
		Sprite sprite = new Sprite();
		sprite.load(bytes, 0);
		assertEquals("...../...../...RG/..B../..B..", paint(sprite, 0, 2, 2, 0, 5, 5));

		Sprite part = new Sprite();
		part.load(Arrays.copyOf(bytes, 20), 0);
		assertEquals(2, part.moduleCount);
		assertEquals(2, part.moduleIds.length);
		assertNull(part.palettes);
		assertNull(part.remap);
	}

	@Test
	public void decodesEveryPixelFormat() {
		Object formats[][] = {
			{ 0x5602, "RGBKBBBG", new int[] { 1, 2, 3, 0, 3, 3, 3, 2 } },
			{ 0x1600, "RGBKBBBG", new int[] { 0x12, 0x30, 0x33, 0x32 } },
			{ 0x0800, "RGBKBBBG", new int[] { 0x29, 0x86, 0xda } },
			{ 0x0400, "RGBKBBBG", new int[] { 0x6c, 0xfe } },
			{ 0x0200, "RKRRKKKR", new int[] { 0xb1 } },
			{ 0x27f1, "RGBKBBBG", new int[] { 1, 2, 3, 0, 0x83, 3, 2 } },
			{ 0x56f2, "RGBKBBBG", new int[] { 0x84, 1, 2, 3, 0, 3, 3, 1, 2 } },
			{ 0x64f0, "RGBKBBBG", new int[] { 1, 2, 3, 0, 0x0b, 2 } },
		};
		for (Object format[] : formats) {
			TestSprite b = new TestSprite().module(8, 1, (int[]) format[2]).frame(0, 0, 0, 0).palette(TestSprite.KRGB);
			b.pixelFormat = (Integer) format[0];
			assertEquals(Integer.toHexString(b.pixelFormat), format[1], paint(b.load(), 0, 0, 0, 0, 8, 1));
		}
	}

	@Test
	public void colourFormatsAndPalettes() {
		Object formats[][] = {
			{ 0x8888, ".R", new int[] { 0x00000000, 0xffff0000 } },
			{ 0x4444, ".G", new int[] { 0x0000, 0xf0f0 } },
			{ 0x6505, ".B", new int[] { 0xf81f, 0x001f } },
		};
		for (Object format[] : formats) {
			TestSprite b = new TestSprite().module(2, 1, 0, 1).frame(0, 0, 0, 0).palette((int[]) format[2]);
			b.colorFormat = (Integer) format[0];
			Sprite sprite = b.load();
			assertTrue(sprite.hasTransparency);
			assertEquals(format[1], paint(sprite, 0, 0, 0, 0, 2, 1));
		}

		TestSprite b = new TestSprite().module(1, 1, 1).frame(0, 0, 0, 0);
		Sprite sprite = b.palette(TestSprite.KRGB).palette(0, 0xf0f0, 0, 0).load();
		sprite.setPaletteIndex(1);
		sprite.setPaletteIndex(2);
		assertEquals("G", paint(sprite, 0, 0, 0, 0, 1, 1));

		sprite.setPaletteIndex(0);
		sprite.cachePalette(0, 0, -1, -1);
		sprite.imageData = null;
		assertEquals("R", paint(sprite, 0, 0, 0, 0, 1, 1));

		b = new TestSprite().module(1, 1, 1).frame(0, 0, 0, 0, 1);
		b.flags = 0x4000;
		assertEquals("G", paint(b.palette(TestSprite.KRGB).palette(0, 0xf0f0, 0, 0).load(), 0, 0, 0, 0, 1, 1));
	}

	@Test
	public void transformsAndClip() {
		Sprite sprite = square();
		assertEquals("..../.RG./.BK./....", paint(sprite, 0, 1, 1, 0, 4, 4));
		assertEquals("GR/KB", paint(sprite, 0, 2, 0, 1, 2, 2));
		assertEquals("BK/RG", paint(sprite, 0, 0, 2, 2, 2, 2));
		assertEquals("GK/RB", paint(sprite, 1, 0, 0, 0, 2, 2));
		assertEquals("G./K.", paint(sprite, 0, -1, 0, 0, 2, 2));

		Sprite.decodeBuffer[0] = 0x7777;
		assertEquals("../..", paint(sprite, 0, 3, 0, 0, 2, 2));
		assertEquals(0x7777, Sprite.decodeBuffer[0]);
	}

	@Test
	public void remapDrawsTheReplacementModule() {
		TestSprite b = new TestSprite().module(1, 1, 1).module(1, 1, 2).frame(0, 0, 0, 0);
		Sprite sprite = b.palette(TestSprite.KRGB).load();
		sprite.setRemap(0, new byte[] { 0, 0, 1, 0 });
		sprite.remapIndex = 0;
		assertEquals("G", paint(sprite, 0, 0, 0, 0, 1, 1));
		sprite.remapIndex = -1;
		assertEquals("R", paint(sprite, 0, 0, 0, 0, 1, 1));
	}

	@Test
	public void bounds() {
		TestSprite b = new TestSprite().module(2, 2, 1, 1, 1, 1).module(1, 1, 2).frame(0, -3, 1, 0, 1, 2, 4, 0);
		Sprite sprite = b.sequence(0, 1, 5, 7, 0).palette(TestSprite.KRGB).load();
		assertEquals(6, sprite.getWidth(0));
		assertEquals(4, sprite.getHeight(0));
		assertEquals(-3, sprite.getMinX(0));
		assertEquals(1, sprite.getMinY(0));

		int bounds[] = new int[4];
		sprite.getBounds(bounds, 0, 0, 10, 20, 0);
		assertArrayEquals(new int[] { 12, 28, 18, 32 }, bounds);
		sprite.setSequence(0, 0, true);
		sprite.getCurrentBounds(bounds, 0, 0);
		assertArrayEquals(new int[] { 2, 8, 8, 12 }, bounds);

		J2SEMutableImage image = TestSprite.image(6, 6);
		sprite.paintAligned(image.getGraphics(), 0, 9, 5, 0, Graphics.RIGHT | Graphics.BOTTOM);
		assertEquals("RR..../RR..../....../.....G", TestSprite.rows(image, 0, 2, 6, 4));
	}

	@Test
	public void drawsAndMeasuresText() {
		Sprite sprite = font();
		J2SEMutableImage image = TestSprite.image(7, 1);
		sprite.drawString(image.getGraphics(), "A\u0001\u0001A\u0001\u00ff\u0002\u0001", 6, 0, Graphics.RIGHT);
		assertEquals(".R.G.R.", TestSprite.rows(image, 0, 0, 7, 1));

		sprite.measureText("AA\nA A");
		assertEquals(6, Sprite.maxLineWidth);
		assertEquals(6, Sprite.textHeight);
	}

	@Test
	public void breaksLines() {
		Sprite sprite = font();
		short breaks[] = sprite.computeLineBreaks("AA AA AA", 8);
		assertArrayEquals(new short[] { 3, 3, 4, 6, 4, 8, 4 }, Arrays.copyOf(breaks, 7));

		J2SEMutableImage image = TestSprite.image(4, 9);
		Sprite.setGraphics(image.getGraphics());
		sprite.drawTextWithBreaks("AA AA AA", breaks, 0, 0, 0, -1, 0);
		assertEquals("R.R./R.R./R.R./R.R./R.R./R.R./R.R./R.R./R.R.", TestSprite.rows(image, 0, 0, 4, 9));
	}

	@Test
	public void wrapsWords() {
		Sprite sprite = font();
		J2SEMutableImage image = TestSprite.image(4, 9);
		sprite.drawWrappedText(image.getGraphics(), "AA AA AA", 0, 0, 8, 3, 0, 0, 1);
		assertEquals("R.R./R.R./R.R./R.R./R.R./R.R./R.R./R.R./R.R.", TestSprite.rows(image, 0, 0, 4, 9));

		image = TestSprite.image(2, 6);
		assertEquals(2, sprite.drawWrappedText(image.getGraphics(), "A|A", 0, 0, 100, 3, 0, 0, 5));
		assertEquals("R./R./R./R./R./R.", TestSprite.rows(image, 0, 0, 2, 6));

		image = TestSprite.image(4, 9);
		Sprite.scrollPos = 0;
		Sprite.scrollStep = 2;
		StringBuffer trace = new StringBuffer();
		for (int nI = 0; nI < 5; nI++) {
			sprite.drawWrappedText(image.getGraphics(), "AA AA AA", 0, 0, 8, 3, 0, 0, 2);
			trace.append(Sprite.scrollPos).append(Sprite.scrollWrapped ? "! " : " ");
			if (nI == 0) {
				assertEquals("R.../R.../R.../..../..../....", TestSprite.rows(image, 0, 0, 4, 6));
			}
		}
		assertEquals("1 3 5 7 8! ", trace.toString());

		assertEquals(2, sprite.drawWrappedText(image.getGraphics(), "AA AA AA", 0, 0, 8, 2, 0, 0, 3));
	}

	@Test
	public void aChangedCheckCodeGivesTheNeutralResult() {
		int nCode = Sprite.checkCode12;
		Sprite.checkCode12 = nCode + 1;
		try {
			Sprite sprite = new TestSprite().module(1, 1, 1).frame(0, 0, 0, 0).palette(TestSprite.KRGB).load();
			assertEquals(0, sprite.moduleCount);
			assertNull(sprite.moduleWidth);
		} finally {
			Sprite.checkCode12 = nCode;
		}
	}
}
