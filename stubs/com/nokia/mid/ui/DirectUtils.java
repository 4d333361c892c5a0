/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
 * members that Sprite calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

	/**
	 * Returns a DirectGraphics that draws 4444 ARGB pixels on g through drawRGB, one opaque pixel
	 * at a time inside g's clip, since the host's drawRGB neither clips nor blends.
	 */
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawPixels(short pixels[], boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
				// Rotated counter-clockwise first, then flipped vertically, then horizontally;
				// each screen pixel undoes those steps in reverse to find its source pixel.
				boolean bTurned = (manipulation & 0x1fff) == ROTATE_90;
				int nOutWidth = bTurned ? height : width;
				int nOutHeight = bTurned ? width : height;
				int nEndX = Math.min(x + nOutWidth, g.getClipX() + g.getClipWidth());
				int nEndY = Math.min(y + nOutHeight, g.getClipY() + g.getClipHeight());
				int nPixel[] = new int[1];

				for (int nY = Math.max(y, g.getClipY()); nY < nEndY; nY++) {
					for (int nX = Math.max(x, g.getClipX()); nX < nEndX; nX++) {
						int nCol = nX - x;
						int nRow = nY - y;
						if ((manipulation & FLIP_HORIZONTAL) != 0) {
							nCol = nOutWidth - 1 - nCol;
						}
						if ((manipulation & FLIP_VERTICAL) != 0) {
							nRow = nOutHeight - 1 - nRow;
						}
						if (bTurned) {
							int nI = nCol;
							nCol = width - 1 - nRow;
							nRow = nI;
						}
						int nColor = pixels[offset + nRow * scanlength + nCol];
						// alpha 0 is not drawn; any other alpha is drawn opaque
						if (transparency && (nColor & 0xf000) == 0) {
							continue;
						}
						nPixel[0] = 0xff000000 | (nColor & 0xf00) * 0x1100 | (nColor & 0xf0) * 0x110 | (nColor & 0xf) * 0x11;
						g.drawRGB(nPixel, 0, 1, nX, nY, 1, 1, false);
					}
				}
			}
		};
	}
}
