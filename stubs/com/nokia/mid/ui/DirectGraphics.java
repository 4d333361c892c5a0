/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
 * members that Sprite calls.
 */
package com.nokia.mid.ui;

/**
 * Draws raw pixel blocks, flipped and rotated, on a Graphics.
 */
public interface DirectGraphics {

	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int ROTATE_90 = 90;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	/**
	 * Draws width x height pixels, row r starting at offset + r * scanlength, with their top left
	 * at (x, y). manipulation ORs the flip bits with a rotation in degrees.
	 */
	public void drawPixels(short pixels[], boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
