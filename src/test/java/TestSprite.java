import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: the emulator's off-screen device, pixels read back as letters, and sprite
 * resources written byte by byte in the layout that Sprite.load reads.
 */
final class TestSprite {

	static {
		// Runs once when the class loads, so DeviceFactory has a device before image() makes any
		// image.
		final DisplayComponent display = new NoUiDisplayComponent();
		final InputMethod input = new J2SEInputMethod();
		final FontManager fonts = new J2SEFontManager();
		EmulatorContext context = new EmulatorContext() {
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return null; }
			public boolean platformRequest(String url) { return false; }
		};
		J2SEDevice device = new J2SEDevice();
		device.init(context);
		DeviceFactory.setDevice(device);
	}

	/** A new white off-screen image. */
	static J2SEMutableImage image(int w, int h) {
		return new J2SEMutableImage(w, h);
	}

	/**
	 * The pixels of a region as rows joined by '/': '.' white, 'K' black, 'R' red, 'G' green,
	 * 'B' blue, '?' anything else.
	 */
	static String rows(J2SEMutableImage image, int x, int y, int w, int h) {
		int pixels[] = new int[w * h];
		image.getRGB(pixels, 0, w, x, y, w, h);
		StringBuffer out = new StringBuffer();
		for (int nI = 0; nI < pixels.length; nI++) {
			if (nI > 0 && nI % w == 0) {
				out.append('/');
			}
			// Each name takes 9 characters with its space, so nAt / 9 picks the letter: ffff0000
			// is found at 18, giving 'R'.
			int nAt = "ffffffff ff000000 ffff0000 ff00ff00 ff0000ff".indexOf(Integer.toHexString(pixels[nI]));
			out.append(nAt < 0 ? '?' : ".KRGB".charAt(nAt / 9));
		}
		return out.toString();
	}

	/** Palette of 4444 colours: 0 black, 1 red, 2 green, 3 blue. */
	static final int KRGB[] = { 0xf000, 0xff00, 0xf0f0, 0xf00f };

	int flags;
	int colorFormat = 0x4444;
	int pixelFormat = 0x5602;
	private final List<int[]> modules = new ArrayList<int[]>();
	private final List<byte[]> pixels = new ArrayList<byte[]>();
	private final List<int[]> frames = new ArrayList<int[]>();
	private final List<int[]> sequences = new ArrayList<int[]>();
	private final List<int[]> palettes = new ArrayList<int[]>();

	/** A w x h module whose data bytes, in pixelFormat, are the given values. */
	TestSprite module(int w, int h, int... data) {
		modules.add(new int[] { w, h });
		byte bytes[] = new byte[data.length];
		for (int nI = 0; nI < data.length; nI++) {
			// The cast keeps the low 8 bits, so values like 0x83 stay the same byte.
			bytes[nI] = (byte) data[nI];
		}
		pixels.add(bytes);
		return this;
	}

	/** A frame of placed modules: module id, x, y, flags (and the bank with flag 0x4000) each. */
	TestSprite frame(int... placed) {
		frames.add(placed);
		return this;
	}

	/** A sequence of frames: frame index, delay, dx, dy, attribute each. */
	TestSprite sequence(int... timed) {
		sequences.add(timed);
		return this;
	}

	/** A palette of colours in colorFormat. */
	TestSprite palette(int... colors) {
		palettes.add(colors);
		return this;
	}

	byte[] bytes() {
		int nStride = (flags & 0x4000) != 0 ? 5 : 4;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The order of these writes is the layout Sprite.load reads; moving one shifts every later
		// field.
		write(out, 4, flags);
		// Field by field: modules (2, 1) and (1, 2) give count 2, then widths 2, 1, then heights
		// 1, 2.
		section(out, modules, 2, new int[] { 0, 1 });
		// ids, x, y, banks, flags
		section(out, frames, nStride, nStride == 5 ? new int[] { 0, 1, 2, 4, 3 } : new int[] { 0, 1, 2, 3 });
		lengths(out, frames, nStride);
		section(out, sequences, 5, new int[] { 0, 1, 2, 3, 4 });
		lengths(out, sequences, 5);
		// Without palettes nothing follows this word, neither palette nor pixel data.
		write(out, 4, palettes.isEmpty() ? 0 : 0x1000000);
		if (!palettes.isEmpty()) {
			write(out, 2, colorFormat);
			out.write(palettes.size());
			// One colour count for all palettes, taken from the first, so every palette must be
			// that long.
			out.write(palettes.get(0).length);
			for (int[] palette : palettes) {
				for (int color : palette) {
					write(out, colorFormat == 0x8888 ? 4 : 2, color);
				}
			}
			write(out, 2, pixelFormat);
			for (byte[] data : pixels) {
				write(out, 2, data.length);
				out.write(data, 0, data.length);
			}
		}
		return out.toByteArray();
	}

	/** Loads bytes() into a new sprite. */
	Sprite load() {
		Sprite sprite = new Sprite();
		sprite.load(bytes(), 0);
		return sprite;
	}

	/** A u16 entry count, then the entries' bytes field by field, nStride values an entry. */
	private static void section(ByteArrayOutputStream out, List<int[]> lists, int nStride, int fields[]) {
		List<Integer> values = new ArrayList<Integer>();
		for (int[] list : lists) {
			for (int value : list) {
				values.add(value);
			}
		}
		// Every list's length must be a multiple of nStride, or later entries shift.
		write(out, 2, values.size() / nStride);
		for (int nField : fields) {
			for (int nI = nField; nI < values.size(); nI += nStride) {
				// write keeps the low byte, so x -3 is stored as 0xfd.
				out.write(values.get(nI));
			}
		}
	}

	private static void lengths(ByteArrayOutputStream out, List<int[]> lists, int nStride) {
		write(out, 2, lists.size());
		for (int[] list : lists) {
			// One byte per frame or sequence: its entry count, so at most 255.
			out.write(list.length / nStride);
		}
	}

	private static void write(ByteArrayOutputStream out, int nBytes, int value) {
		for (int nI = 0; nI < nBytes; nI++) {
			// Little-endian: write(out, 2, 0x5602) gives 0x02, then 0x56.
			out.write(value >> (8 * nI));
		}
	}
}
