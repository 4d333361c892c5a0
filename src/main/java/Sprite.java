/*
 * Loads a packed little-endian sprite resource into parallel arrays of modules (rectangular pixel
 * blocks), frames (lists of placed modules) and sequences (timed lists of frames), and draws them
 * as 4444 ARGB shorts through the Nokia DirectGraphics API. Drawing runs paintSequenceFrame, then
 * paintFrameModules, paintModule, drawModule and decodeModule, with each step adding offsets and
 * flip or rotate bits. The same chain measures instead of drawing while drawMode is 1, widening
 * the static minX..maxY box. Per-slot animation state in 40-entry arrays is stepped by nextFrame
 * or paintNextFrame, and a bitmap-font layer maps characters to frames through charIndex to
 * measure, wrap and draw text. Graphics, the decode buffer, the text range and the bounds are
 * static and shared by all sprites, so calls must not overlap.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Most methods first compare one checkCode field with the matching Integrity.codes entry and, on a
 * mismatch, return at once with 0, null, false or no effect.
 */
public final class Sprite {

	/**
	 * Graphics used by the current paint call for all sprites
	 */
	private static Graphics	graphics;
	
	/**
	 * Derived from graphics in setGraphics; the two are always replaced together.
	 */
	private static DirectGraphics directGraphics;

	/**
	 * paintModule skips any frame module whose flag byte shares a bit with this mask; while it is
	 * 0 every module is painted.
	 */
	private static int hiddenMask;
	/**
	 * Per-slot animation state for slots 0..39: the sequence, the frame within it, and the ticks
	 * spent on that frame; a negative sequence means the slot is idle.
	 */
	public int sequenceIndex[] = new int[40];
	public int frameIndex[] = new int[40];
	public int frameTicks[] = new int[40];
	/**
	 * Queued sequence per slot, where -2 means none, and the loop count handed to playSequence
	 * when it starts.
	 */
	public int nextSequence[] = new int[40];
	public int nextLoops[] = new int[40];
	/**
	 * -1 loops forever, 0 plays the current pass and then holds the last frame, and n above 0
	 * allows n more passes.
	 */
	public byte loopCount[] = new byte[40];

	/**
	 * widest line of the last measured text
	 */
	public static int maxLineWidth;

	/**
	 * Height of the last measured text: one line of module 0's height, plus lineSpacing and that
	 * height again per newline.
	 */
	public static int textHeight;
	/**
	 * Maps a character byte to the frame drawn for it; load does not fill it, and the text methods
	 * index it for printable characters, so it must be assigned before any text call.
	 */
	public static byte charIndex[];
	public int lineSpacing = 0;
	/**
	 * Layout after computeLineBreaks: index 0 holds the line count, then each line has a pair (end
	 * position in the string, pixel width), starting at index 1.
	 */
	public static short lineBreaks[] = new short[100];

	/**
	 * start and end positions of partial strings
	 */
	public static int textStart = -1;
	/**
	 * When either is -1 the text methods use the whole string; drawTextLines and drawWrappedText
	 * set them for each line and reset both to -1 afterwards.
	 */
	public static int textEnd = -1;

	/**
	 * Palette restored after text drawing and by the palette marker 1 followed by 0xff.
	 */
	public int savedPalette;
	/**
	 * When false, the next drawStringLayout leaves palette changes from markers in place after it
	 * returns; it then sets the flag, so later calls save the palette and restore it around
	 * themselves.
	 */
	public boolean paletteLocked;

	// characters added to the scrolling text per update
	public static int scrollStep = 0;
	// characters of the scrolling text shown so far
	public static int scrollPos = 0;
	/**
	 * Set when scrollPos has been clamped to the end of the last visible line.
	 */
	public static boolean scrollWrapped = false;
	/**
	 * Shared output of decodeModule, 5120 shorts; a module of more than 5120 pixels overruns it,
	 * and decodeModule then catches the exception.
	 */
	public static short[] decodeBuffer = new short[64 * 80];

	public int moduleCount;
	/**
	 * Filled with one unsigned byte per module under flag 0x02, or one little-endian 16-bit value
	 * under flag 0x20.
	 */
	public short moduleX[];
	public short moduleY[];

	/**
	 * Stored as bytes and always read with & 0xff, giving 0..255.
	 */
	public byte moduleWidth[];
	public byte moduleHeight[];

	/**
	 * Present only with flag 0x80; modules with a nonzero type are neither drawn nor cached.
	 */
	public byte moduleType[];

	/**
	 * Frame f uses the frame-module entries frameStart[f] up to frameStart[f] plus count minus 1,
	 * in moduleIds, the offset arrays, moduleBank and moduleFlags.
	 */
	public byte frameModuleCount[];
	public short frameStart[];
	/**
	 * Low 8 bits of the module id; bits 6 and 7 of the matching moduleFlags entry supply bits 8
	 * and 9.
	 */
	public byte moduleIds[];
	/**
	 * Position of each frame module relative to the frame origin: one signed byte, or two bytes
	 * when flag 0x400 is set.
	 */
	public short moduleOffsetX[];
	public short moduleOffsetY[];
	/**
	 * Present only with flag 0x4000: the palette index each frame module switches to in
	 * paintModule.
	 */
	public byte moduleBank[];
	/**
	 * Bits 0, 1 and 2 flip horizontally, flip vertically and rotate; bits 6 and 7 extend the
	 * module id; every bit is also tested against hiddenMask.
	 */
	public byte moduleFlags[];
	/**
	 * Sequence s covers the frame entries sequenceStart[s] up to sequenceStart[s] plus the
	 * unsigned length minus 1, in frameImage and its sibling arrays.
	 */
	public byte sequenceLength[];
	public short sequenceStart[];
	/**
	 * One entry per sequence frame: the frame it shows, its delay in ticks, its offset and its
	 * flip, rotate and index bits.
	 */
	public byte frameImage[];
	public byte frameDelay[];
	public byte frameDx[];
	public byte frameDy[];
	public byte frameAttr[];

	/**
	 * Four optional tables from module id to replacement id; remapIndex picks the active one, and
	 * -1 turns remapping off.
	 */
	public short remap[][];
	public int remapIndex;

	/**
	 * Header flags, later OR'ed with the colour flags word. The bits tested are 0x02, 0x20, 0x80,
	 * 0x400, 0x4000 and 0x1000000.
	 */
	public int flags;

	/**
	 * Up to 5 tables of 4444 ARGB colours, of which paletteCount are filled by load.
	 */
	public short palettes[][];
	public int paletteCount;
	public int paletteSize;
	public int currentPalette;
	/**
	 * True when any palette entry has an alpha nibble other than 0xf; it is passed straight to
	 * drawPixels.
	 */
	public boolean hasTransparency;
	/**
	 * Code that selects the pixel decoder in decodeModule; an unmatched code leaves the buffer
	 * unchanged.
	 */
	public short pixelFormat;
	/**
	 * Used only by format 0x64F0: the low paletteShift bits of each byte index the palette and the
	 * remaining high bits give the run length.
	 */
	public int paletteMask;
	public int paletteShift;

	/**
	 * All modules' encoded pixels placed end to end; imageOffset[m] is where module m starts.
	 */
	public byte imageData[];
	public int imageOffset[];
	/**
	 * Indexed by palette and then by module: pixels decoded ahead of time by cachePalette, which
	 * drawModule prefers over decoding again.
	 */
	public short paletteCache[][][];

	/**
	 * 0 draws; 1 only grows minX..maxY. The bounds methods set it to 1 and then back to 0.
	 */
	public static int drawMode = 0;

	/**
	 * Bounding box built up by drawModule while drawMode is 1, read back by the bounds methods.
	 */
	public static int minX;
	public static int minY;
	public static int maxX;
	public static int maxY;

	public static int checkCode8 = 47196;
	public static int checkCode9 = 2314;
	public static int checkCode10 = 38661;
	public static int checkCode11 = 25036;
	public static int checkCode12 = 39273;
	public static int checkCode13 = 27044;

	/**
	 * Returns this sprite's position in GameCanvas.sprites for assert messages, or -1 when the
	 * array is null or lacks it.
	 */
	private static int findIndex(Sprite sSrc) {
		int nI;

		if (checkCode10 != Integrity.codes[10]) {
			return 0;
		}
		if (GameCanvas.sprites == null)
			return -1;
		for (nI = 0; nI < GameCanvas.sprites.length; nI++) {
			if (sSrc == GameCanvas.sprites[nI])
				return nI;
		}
		return -1;
	}

	/**
	 * Reads, in this order: 4-byte flags, module count, module positions, widths, heights and
	 * types, then frame-module, frame, sequence-frame and sequence sections (each led by a 2-byte
	 * count), a 4-byte colour flags word and, only under flag 0x1000000, the palettes, pixel
	 * format and size-prefixed module data. Any exception ends loading quietly and leaves the
	 * arrays read so far.
	 */
	public final void load(byte sResource[], int nOff) {
		int nSize, nI, nJ;
		short nWord1;
		int nOff2, nSecOff;
		int subImageCount;

		if (checkCode12 != Integrity.codes[12])
			return;

		try {
			// These asserts only print; loading continues and fails later inside the catch.
			if( sResource == null ) System. out.println("ASSERT FAILED: ASprite Load: null file"); 

			if (nOff < 0)
				System. out.println("ASSERT FAILED: ASprite Load: invalid offset");
			{
			flags = ((sResource[nOff++] & 0xff)) | (((sResource[nOff++] & 0xff)) << 8) | ((sResource[nOff++] & 0xff) << 16) | ((sResource[nOff++] & 0xff) << 24);
			this. moduleCount = (( sResource[ nOff++] & 0xff) ) | (( sResource[ nOff++] & 0xff) << 8); 
			if( moduleCount > 0) { 
			// One array serves both position encodings, so it is made when either flag is set.
			if ((flags & 0x20) != 0 || (flags & 0x02) != 0) { 
			this. moduleX = new short[moduleCount]; 
			this. moduleY = new short[moduleCount]; 
			}

			if ((flags & 0x02) != 0) {
				for (int nM = 0; nM < moduleCount; nM++) {
					nWord1 = (short) ( sResource[ nOff++] & 0xff); 
					this. moduleX[nM] = nWord1; 
				}
				for (int nM = 0; nM < moduleCount; nM++) {
					nWord1 = (short) ( sResource[ nOff++] & 0xff); 
					this. moduleY[nM] = nWord1; 
				}
			}

			if ((flags & 0x20) != 0) {
				for (int nM = 0; nM < moduleCount; nM++) {
					// Two little-endian bytes cast to short, so values above 0x7fff become
					// negative.
					nWord1 = (short) ((( sResource[ nOff++] & 0xff)) | (( sResource[ nOff++] & 0xff) << 8)); 
						
					this. moduleX[nM] = nWord1; 
				}
				for (int nM = 0; nM < moduleCount; nM++) {
					nWord1 = (short) ((( sResource[ nOff++] & 0xff)) | (( sResource[ nOff++] & 0xff) << 8)); 
						
					this. moduleY[nM] = nWord1; 
				}
			}

			this. moduleWidth = new byte[moduleCount];
			for (int nM = 0; nM < moduleCount; nM++) {
				this. moduleWidth[nM] = (byte) ( sResource[ nOff++] & 0xff); 
			}
				
			this. moduleHeight = new byte[moduleCount];
			for (int nM = 0; nM < moduleCount; nM++) {
				this. moduleHeight[nM] = (byte) ( sResource[ nOff++] & 0xff); 
			}
			
			if ((flags & 0x80) != 0) {
				this. moduleType = new byte[moduleCount];
				for (int nM = 0; nM < moduleCount; nM++) {
					this. moduleType[nM] = sResource[ nOff++]; 
				}
			}
 
		}
			}

			// Number of frame-module entries; every per-entry array below is sized by it.
			subImageCount = ((  sResource[ nOff++] & 0xff)) | (( sResource[ nOff++] & 0xff) << 8);

			if (subImageCount > 0) {
				this. moduleIds = new byte[subImageCount];
				for (int s = 0; s < subImageCount; s++) {
					this. moduleIds[s] = sResource[ nOff++]; 
				}

				 this.moduleOffsetX = new short[subImageCount];
				
				for (int s = 0; s < subImageCount; s++) {
					// With flag 0x400 each offset takes two little-endian bytes; otherwise one
					// signed byte, giving -128..127.
					if ((flags & 0x400) != 0) {
						nWord1 = (short) ((( sResource[ nOff++] & 0xff)) + (( sResource[ nOff++] & 0xff) << 8)); 
					} else {
						nWord1 = (short)  sResource[ nOff++]; 
					}
					this.moduleOffsetX[s] = nWord1;
				}

				this. moduleOffsetY = new short[subImageCount];
				
				for (int s = 0; s < subImageCount; s++) {
					if ((flags & 0x400) != 0) {
						nWord1 = (short) ((( sResource[ nOff++] & 0xff)) + (( sResource[ nOff++] & 0xff) << 8)); 
					} else {
						nWord1 = (short)  sResource[ nOff++]; 
					}
					this. moduleOffsetY[s] = nWord1;
				}

				if ((flags & 0x4000) != 0) {
					this. moduleBank = new byte[subImageCount];
					for (int s = 0; s < subImageCount; s++) {
						this. moduleBank[s] = sResource[ nOff++]; 
					}
				}
				this.moduleFlags = new byte[subImageCount];
				
				for (int s = 0; s < subImageCount; s++) {
					this.moduleFlags[s] = sResource[ nOff++]; 
				}
			}

			// Number of frames.
			subImageCount = ((  sResource[ nOff++] & 0xff)) | (( sResource[ nOff++] & 0xff) << 8);

			// init frames
			if (subImageCount > 0) {
				this. frameModuleCount = new byte[subImageCount];
				this. frameStart = new short[subImageCount];
				// Starts are running sums of the unsigned counts: counts 3, 2 and 4 give starts 0,
				// 3 and 5.
				nWord1 = 0;
				for (int nFid = 0; nFid < subImageCount; nFid++) {
					this. frameModuleCount[nFid] = sResource[ nOff++]; 
					this. frameStart[nFid] = nWord1;
					nWord1 += (this. frameModuleCount[nFid] & 0xff);
				}
			}
				// init animation frames
			subImageCount = ((  sResource[ nOff++] & 0xff)) | (( sResource[ nOff++] & 0xff) << 8);

			if (subImageCount > 0) {
				this. frameImage = new byte[subImageCount];
				for (int nFid = 0; nFid < subImageCount; nFid++) {
					this. frameImage[nFid] = sResource[ nOff++]; 
				}

				this. frameDelay = new byte[subImageCount];
				for (int nFid = 0; nFid < subImageCount; nFid++) {
					this. frameDelay[nFid] = sResource[ nOff++]; 
				}

				this. frameDx = new byte[subImageCount];
				for (int s = 0; s < subImageCount; s++) {
					this. frameDx[s] = sResource[ nOff++]; 
				}

				this. frameDy = new byte[subImageCount];
				for (int s = 0; s < subImageCount; s++) {
					this. frameDy[s] = sResource[ nOff++]; 
				}

				this. frameAttr = new byte[subImageCount];
				for (int s = 0; s < subImageCount; s++) {
					this. frameAttr[s] = sResource[ nOff++]; 
				}
			}

			// Number of sequences.
			subImageCount = ((  sResource[ nOff++] & 0xff)) | (( sResource[ nOff++] & 0xff) << 8);

			// init sequences
			if (subImageCount > 0) {
				this. sequenceLength = new byte[subImageCount];
			this. sequenceStart = new short[subImageCount];
			nWord1 = 0;
			for (int nSid = 0; nSid < subImageCount; nSid++) {
				this. sequenceLength[nSid] = sResource[ nOff++]; 
				// Sequence start is the running sum of unsigned sequence lengths, like frame starts.
				this. sequenceStart[nSid] = nWord1;
				nWord1 += (sequenceLength[nSid] & 0xff);
			}
			} 
			if (!(this. moduleCount > 0)) System. out.println("ASSERT FAILED: " + "sprite with num modules = " + this. moduleCount); 
			// color data flag
			flags |= (( sResource[ nOff++] & 0xff) | (( sResource[ nOff++] & 0xff) << 8) | ((sResource[nOff++] & 0xff) << 16) | ((sResource[nOff++] & 0xff) << 24)); 

			// color group data
			if ((flags & 0x1000000) != 0) {
				// Colour encoding code compared below; any other value leaves each palette filled
				// with zeros.
				nWord1 = (short)((( sResource[ nOff++] & 0xff)) | (( sResource[ nOff++] & 0xff) << 8)); 
				// Both are single unsigned bytes; a size of 0 means 256 entries.
				paletteCount = sResource[nOff++] & 0xff;
				paletteSize = sResource[nOff++] & 0xff;

				if( paletteSize == 0) { paletteSize = 256; } 
				 // Only 5 slots exist; a paletteCount above 5 throws inside the loop and the catch
				 // ends the load.
				 this.palettes = new short[5][];
				
			        // read each group
				for( nI = 0; nI < paletteCount; nI++) {
						this. palettes[nI] = new short[paletteSize];

					// Four bytes per colour, keeping the top nibble of each and putting the first
					// byte lowest: bytes 0x10, 0x20, 0x30, 0xF0 give 0xF321, which is opaque
					// because its alpha nibble is 0xf.
					if (nWord1 == (short) 0x8888) {
						for (nJ = 0; nJ < paletteSize; nJ++) {
							int nColor = (sResource[ nOff++] & 0xf0) >> 4; 
							nColor += sResource[nOff++] & 0xf0;
							nColor += (sResource[nOff++] & 0xf0) << 4;
							nColor += (sResource[nOff++] & 0xf0) << 8;
							if ((nColor & 0xf000) != 0xf000) {
								hasTransparency = true;
							}
							this.palettes[nI][nJ] = (short) (nColor & 0xffff);
						}
					} else if (nWord1 == 0x4444) {
						for (nJ = 0; nJ < paletteSize; nJ++) {
							// Two little-endian bytes stored unchanged as a 4444 colour.
							int nColor = (sResource[ nOff++] & 0xff) + ((sResource[ nOff++] & 0xff) << 8); 
							if ((nColor & 0xf000) != 0xf000) {
								this.hasTransparency = true;
							}
							this.palettes[nI][nJ] = (short) (nColor & 0xffff);
						}
					} else if (nWord1 == 0x6505) {
						for (nJ = 0; nJ < paletteSize; nJ++) {
							// The 16-bit value holds red in bits 11-15, green in 5-10 and blue in
							// 0-4; each channel is widened to 8 bits, then cut to its top nibble.
							// Pure green 0x07E0 becomes 0xF0F0, and only 0xf81f gets alpha 0.
							int nRaw = (sResource[ nOff++] & 0xff) + ((sResource[ nOff++] & 0xff) << 8); 
							int nAlpha = 0xff000000;
							// magenta marks transparent pixels
							if (nRaw == 0xf81f) {
								nAlpha = 0x00000000;
								this.hasTransparency = true;
							}
							int nColor = nAlpha | ((nRaw & 0xf800) << 8) | ((nRaw & 0x7e0) << 5) | ((nRaw & 0x1f) << 3);
							this.palettes[nI][nJ] = (short) (((nColor >> 24) & 0xf0) << 8 | ((nColor >> 16) & 0xf0) << 4 | ((nColor >> 8) & 0xf0) | ((nColor & 0xf0) >> 4));
						}
					}
				}
			this. pixelFormat = (short) (( sResource[ nOff++] & 0xff) + (( sResource[ nOff++] & 0xff) << 8)); 
			// mask and shift that split a byte into palette index and run length
			if (this. pixelFormat == 0x64F0) {
				// Finds the bit width of the largest index: size 16 gives nI 15, four shifts, mask
				// 15 and shift 4; size 256 gives mask 255, shift 8 and runs of one pixel.
				nI = paletteSize - 1;
				this. paletteMask = 1;
				this. paletteShift = 0;
				while (nI != 0) {
					nI >>= 1;
					this. paletteMask = (this. paletteMask << 1);
					paletteShift = paletteShift + 1;
				}
				this. paletteMask = (this. paletteMask - 1);
			}

			// section data
			 if (moduleCount > 0) {
				// The first pass only walks the size prefixes to find each module's start and the
				// total, so one array can hold all the data; the second pass copies the blocks.
				// Sizes 10 and 6 give offsets 0 and 10 and a 16-byte array.
				this.imageOffset = new int[moduleCount];
				nOff2 = 0;
				nSecOff = nOff;
				for (nI = 0; nI < moduleCount; nI++) {
					nSize = (( sResource[ nSecOff++] & 0xff) + (( sResource[ nSecOff++] & 0xff) << 8)); 
					this.imageOffset[nI] = nOff2;
					nSecOff += nSize;
					nOff2 += nSize;
				}

				this.imageData = new byte[nOff2];

				for (nI = 0; nI < moduleCount; nI++) {
					nSize = (( sResource[ nOff++] & 0xff) + (( sResource[ nOff++] & 0xff) << 8)); 
					 System. arraycopy(sResource, nOff, this.imageData, this.imageOffset[nI], nSize);
					nOff += nSize;
				}
			} 
			}

			// Each load clears every remap table and turns remapping off.
			this. remap = new short[4][];
			this. remapIndex = (-1);

			System.gc();
		} catch (Exception ex) {
			// a malformed resource leaves the sprite partially loaded
		}
	}

	/**
	 * Decodes modules nFirstModule..nLastModule (-1 means the last) with palette nPaletteIndex and
	 * stores copies, or, when nCopyPalette is 0 or more, shares that palette's arrays. Does
	 * nothing unless palettes were loaded under flag 0x1000000.
	 */
	public final void cachePalette(int nPaletteIndex, int nFirstModule, int nLastModule, int nCopyPalette) {
		
		int nSavedPal;
		short nSrc[];
		int nWidth, nHeight;

		if (checkCode9 != Integrity.codes[9]) {
			return;
		}
		if (moduleCount == 0) {
			return;
		}
		if (nLastModule == -1) {
			nLastModule = moduleCount - 1;
		}
		if (this. paletteCache == null) {
			// Sized by paletteCount when first made and never resized, so cache only palettes
			// loaded before the first call.
			this. paletteCache = new short[paletteCount][][];
		}
		if ((flags & 0x1000000) != 0) {
			if (this. paletteCache[nPaletteIndex] == null) {
				this. paletteCache[nPaletteIndex] = new short[moduleCount][];
			}

			// copy an existing palette cache
			if (nCopyPalette >= 0) {
				for (int nM = nFirstModule; nM <= nLastModule; nM++) {
					// Both palettes then hold the same arrays, so no new pixels are decoded.
					this. paletteCache[nPaletteIndex][nM] = paletteCache[nCopyPalette][nM];
				}
			} else {
				nSavedPal = currentPalette;
				// decodeModule reads currentPalette, so it is switched for the loop and restored
				// afterwards.
				currentPalette = nPaletteIndex;
				System.gc();
				for (int nM = nFirstModule; nM <= nLastModule; nM++) {

					// Typed modules are never drawn, so they get no cache entry and stay null.
					if ((flags & 0x80) != 0 && this. moduleType[nM] != 0) {
						continue;
					}
					nWidth = this. moduleWidth[nM] & 0xff;
					nHeight = this. moduleHeight[nM] & 0xff;

					if (nWidth <= 0 || nHeight <= 0) {
						continue;
					}
					// decode in place
					nSrc = decodeModule(nM);
					if (nSrc == null) {
						continue;
					}
					// decodeModule returns the shared decodeBuffer, which the next decode
					// overwrites, so each module needs its own copy.
					int nSize = nWidth * nHeight;
					paletteCache[nPaletteIndex][nM] = new short[nSize];
					System.arraycopy(nSrc, 0, paletteCache[nPaletteIndex][nM], 0, nSize);
				}
				System.gc();
				currentPalette = nSavedPal;
			}
		}
	System.gc();
	}

	/**
	 * rMap holds 4-byte entries of two little-endian 16-bit ids (source, replacement): bytes 03 00
	 * 07 00 draw module 3 as module 7. A table starts as the identity, its length must be a
	 * multiple of 4, and only remapIndex makes it active.
	 */
	public final void setRemap(int nIndex, byte[] rMap) {
		if( checkCode10 != Integrity.codes[10]) return;
			
		if (rMap == null) return;
		if (this. remap[nIndex] == null) {
			this. remap[nIndex] = new short[this. moduleCount];
			for (int nI = 0; nI < this. moduleCount; nI++) {
				this. remap[nIndex][nI] = (short) nI;
			}
		}
		for (int nOff = 0; nOff < rMap.length;) {
			int nSrc = (( rMap[ nOff++] & 0xff)) + (( rMap[ nOff++] & 0xff) << 8); 
					
			int nDest = (( rMap[ nOff++] & 0xff)) + (( rMap[ nOff++] & 0xff) << 8); 
					
			this. remap[nIndex][nSrc] = (short) nDest;
		}
	}

	public final int getSequenceLength(int nSeq) {
		if( checkCode13 != Integrity.codes[13]) return 0;
		return this. sequenceLength[nSeq] & 0xff;
	}

	/**
	 * Each of these four measures the frame at the origin with anchor 0 through getFrameBounds and
	 * keeps one side of the box.
	 */
	public final int getMinX(int nFrame) {
		 int[] ret = new int[4]; 
		if( checkCode11 != Integrity.codes[11]) return 0;

		getFrameBounds(ret, nFrame, 0, 0, 0);
		return ret[0];
	}

	public final int getMinY(int nFrame) {
		int[] ret = new int[4];
		if (checkCode8 != Integrity.codes[8]) return 0;

		getFrameBounds(ret, nFrame, 0, 0, 0);
		return ret[1];
	}

	/**
	 * A frame with no nonempty module keeps the starting values, giving -52428800 here.
	 */
	public final int getWidth(int nFrame) {
		int[] ret = new int[4];
		if( checkCode11 != Integrity.codes[11]) return 0;

		getFrameBounds(ret, nFrame, 0, 0, 0);
		return ret[2] - ret[0];
	}

	public final int getHeight(int nFrame) {
		int[] ret = new int[4];
		if( checkCode8 != Integrity.codes[8]) return 0;

		getFrameBounds(ret, nFrame, 0, 0, 0);
		return ret[3] - ret[1];
	}

	/**
	 * Y offset of the nModule-th module within frame nFrame.
	 */
	public final int getOffsetY(int nFrame, int nModule) {
		if( checkCode10 != Integrity.codes[10]) return 0;

		return this. moduleOffsetY[this. frameStart[nFrame] + nModule];
	}

	/**
	 * Sends one sequence frame through the paint chain in measuring mode; if nothing with area is
	 * reached, the starting values of plus or minus 102400 come back.
	 */
	public final void getBounds(int rBounds[], int nSeq, int nFrame, int nX, int nY, int nAnchor) {
		if( checkCode12 != Integrity.codes[12]) return;

		minX = 102400;
		minY = 102400;
		maxX = -102400;
		maxY = -102400;
		drawMode = 1;
		paintSequenceFrame(nSeq, nFrame, nX, nY, nAnchor);
		drawMode = 0;

		rBounds[0] = minX;
		rBounds[1] = minY;
		rBounds[2] = maxX;
		rBounds[3] = maxY;
	}

	/**
	 * Same as getBounds for a single frame, but starting from plus or minus 26214400.
	 */
	public final void getFrameBounds(int rBounds[], int nFid, int nX, int nY, int nAnchor) {
		if( checkCode9 != Integrity.codes[9]) return;

		minX = 0x01900000;
		minY = 0x01900000;
		maxX = 0xfe700000;
		maxY = 0xfe700000;
		drawMode = 1;
		paintFrameModules(nFid, nX, nY, nAnchor);
		drawMode = 0;

		rBounds[0] = minX;
		rBounds[1] = minY;
		rBounds[2] = maxX;
		rBounds[3] = maxY;
	}

	/**
	 * Measures one module placed by frame nFrame.
	 */
	public final void getPaintBounds(int rBounds[], int nFrame, int nModule, int nX, int nY, int nTransform) {
		if( checkCode13 != Integrity.codes[13]) return;

		minX = 102400;
		minY = 102400;
		maxX = -102400;
		maxY = -102400;
		drawMode = 1;
		paintModule(nFrame, nModule, nX, nY, nTransform);
		drawMode = 0;

		rBounds[0] = minX;
		rBounds[1] = minY;
		rBounds[2] = maxX;
		rBounds[3] = maxY;
	}

	/**
	 * Drops bits 6 and 7, which belong to the frame index, leaving the flip and rotate bits.
	 */
	public final int getFrameFlags(int nSeq, int nFi) {
		if( checkCode10 != Integrity.codes[10]) return 0;

		nFi = this. sequenceStart[nSeq] + nFi;
		return this. frameAttr[nFi] & ~0xc0;
	}

	private int getFrameImageIndex(int nSeq, int nFi) {
		if( checkCode11 != Integrity.codes[11]) return 0;

		nFi = this. sequenceStart[nSeq] + nFi;
		// Attribute bits 6 and 7 supply bits 8 and 9 of the frame index: image 0x10 with attribute
		// 0x40 gives 0x110, which is 272. getFrameFlags masks those two bits out.
		return (this. frameImage[nFi]&0xff) | ((this. frameAttr[nFi] & 0xc0) << 2);
	}

	public final int getFrameDx(int nSeq, int nFi, int nTransform) {
		if( checkCode11 != Integrity.codes[11]) return 0;

		nFi = this. sequenceStart[nSeq] + nFi;

		// A horizontal flip mirrors the frame offset; getFrameDy does the same for bit 2.
		if ((nTransform & 1) != 0) {
			return -this. frameDx[nFi];
		}
		return this. frameDx[nFi];
	}

	public final int getFrameDy(int nSeq, int nFi, int nTransform) {
		if( checkCode9 != Integrity.codes[9]) return 0;

		nFi = this. sequenceStart[nSeq] + nFi;

		if ((nTransform & 2) != 0) {
			return -this. frameDy[nFi];
		}
		return this. frameDy[nFi];
	}

	/**
	 * Static, so every sprite paints to whatever was set last.
	 */
	public static void setGraphics(Graphics g) {
		if( checkCode9 != Integrity.codes[9]) return;

		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(graphics);
	}

	/**
	 * Restarts the slot at frame 0 and clears any queued sequence; bLoop true loops forever, false
	 * plays once and holds the last frame.
	 */
	public final void setSequence(int iSprite, int nSeq, boolean bLoop) {
		if( checkCode8 != Integrity.codes[8]) return;

		this. sequenceIndex[iSprite] = nSeq;
		this. frameIndex[iSprite] = 0;
		this. frameTicks[iSprite] = 0;
		this. loopCount[iSprite] = (byte) (bLoop ? -1 : 0);
		this. nextSequence[iSprite] = -2;
	}

	public final void playSequence(int iSprite, int iAnim, int loopCount) {
		if( checkCode10 != Integrity.codes[10]) return;

		this. sequenceIndex[iSprite] = iAnim;
		this. frameIndex[iSprite] = 0;
		this. frameTicks[iSprite] = 0;
		// The count is stored minus one: 1 becomes 0 (play once), 3 becomes 2 further passes, and
		// 0 becomes -1 (forever).
		this. loopCount[iSprite] = (byte) (loopCount - 1);
		this. nextSequence[iSprite] = -2;
	}

	/**
	 * When the slot already plays iAnim only the loop mode changes, so the animation keeps its
	 * place.
	 */
	public final void setSequenceReset(int iSprite, int iAnim, boolean loop) {
		if( checkCode8 != Integrity.codes[8]) return;

		if (this. sequenceIndex[iSprite] == iAnim) {
			this. loopCount[iSprite] = (byte) (loop ? -1 : 0);
			return;
		}
		this. sequenceIndex[iSprite] = iAnim;
		this. frameIndex[iSprite] = 0;
		this. frameTicks[iSprite] = 0;
		this. loopCount[iSprite] = (byte) (loop ? -1 : 0);
		this. nextSequence[iSprite] = -2;
	}

	public final void queueSequence(int nSprite, int nSeq) {
		if( checkCode12 != Integrity.codes[12]) return;

		this. nextSequence[nSprite] = nSeq;
		// nextLoops 0 is passed to playSequence as the loop count when the queued sequence
		// starts, so it repeats forever.
		this. nextLoops[nSprite] = 0;
	}

	/**
	 * nLoops follows playSequence's rule: 1 plays once and 0 loops forever.
	 */
	public final void queueSequenceLooped(int nSprite, int nSeq, int nLoops) {
		if( checkCode11 != Integrity.codes[11]) return;

		this. nextSequence[nSprite] = nSeq;
		this. nextLoops[nSprite] = nLoops;
	}

	public final int getSequence(int iSprite) {
		if( checkCode10 != Integrity.codes[10]) return 0;

		return this. sequenceIndex[iSprite];
	}

	public final void getCurrentBounds(int rBounds[], int nSprite, int nAnchor) {
		int nFi;
		if( checkCode8 != Integrity.codes[8]) return;

		// Builds the frame index, transform and offset the same way paintSequenceFrame does, then
		// XORs the transform into the anchor.
		nFi = this. sequenceStart[this. sequenceIndex[nSprite]] + this. frameIndex[nSprite];
		int nFrame = (this. frameImage[nFi]&0xff) | ((this. frameAttr[nFi] & 0xc0) << 2);
		int nTrans = this. frameAttr[nFi] & ~0xc0;
		int nX = this. frameDx[nFi];
		int nY = this. frameDy[nFi];
		if ((nTrans & 1) != 0) {
			nX = -nX;
		}
		if ((nTrans & 2) != 0) {
			nY = -nY;
		}
		getFrameBounds(rBounds, nFrame, nX, nY, nAnchor ^ nTrans);
	}

	/**
	 * Draws the slot's current frame without advancing it; returns that frame index, or -1 for an
	 * idle slot.
	 */
	public final int paintSequence(Graphics g, int iIndex, int screenX, int screenY, int nAnchor) {
		if( checkCode12 != Integrity.codes[12]) return 0;

		if (sequenceIndex[iIndex] < 0) {
			return -1;
		}
		setGraphics(g);
		paintSequenceFrame(sequenceIndex[iIndex], frameIndex[iIndex], screenX, screenY, nAnchor);
		return frameIndex[iIndex];
	}

	/**
	 * Advances the slot by one tick. A frame stays up for its delay in ticks: with delay 2 the
	 * first call leaves it and the second moves on, while delays 0 and 1 move on every call.
	 */
	public final int nextFrame(int iSprite) {
	
		int nFi;
		if( checkCode9 != Integrity.codes[9]) return 0;

		if (this. sequenceIndex[iSprite] < 0) {
			return -1;
		}
		nFi = this. sequenceStart[this. sequenceIndex[iSprite]] + this. frameIndex[iSprite];

		if (++this. frameTicks[iSprite] >= (this. frameDelay[nFi] & 0xff)) {
			if (++this. frameIndex[iSprite] >= (this. sequenceLength[this. sequenceIndex[iSprite]] & 0xff)) {

				// At the end of the sequence a queued sequence starts once the loops are used up
				// or when looping forever; otherwise remaining loops rewind to frame 0.
				// play next sequence
				if (this. loopCount[iSprite] <= 0 && this. nextSequence[iSprite] != -2) {
					playSequence(iSprite, this. nextSequence[iSprite], this. nextLoops[iSprite]);
					this. nextSequence[iSprite] = -2;
					// no more frames
				} else if (this. loopCount[iSprite] == 0) {
					// Steps back onto the last frame without resetting the ticks, so every later
					// call comes here again and the frame holds.
					this. frameIndex[iSprite] = (this. frameIndex[iSprite] - 1);
				} else {
					// Rewinds to frame 0 and uses up one pass unless looping forever.
					this. frameTicks[iSprite] = 0;
					this. frameIndex[iSprite] = 0;
					if (this. loopCount[iSprite] != -1) {
						this. loopCount[iSprite] = (byte) (this. loopCount[iSprite] - 1);
					}
				}
			} else {
				this. frameTicks[iSprite] = 0;
			}
		}
		return this. frameIndex[iSprite];
	}

	/**
	 * Draws the current frame, then advances it by nextFrame's rules; while GameCanvas.paused is
	 * set it draws but returns -1 and leaves the state alone. Exceptions are printed and give -1.
	 */
	public final int paintNextFrame(Graphics g, int iIndex, int screenX, int screenY, int nAnchor) {

		if( checkCode12 != Integrity.codes[12]) return 0;
		int nFi;

		try { if (sequenceIndex[iIndex] < 0) {
			return -1;
		}
		nFi = sequenceStart[sequenceIndex[iIndex]] + frameIndex[iIndex];

		setGraphics(g);
		paintSequenceFrame(sequenceIndex[iIndex], frameIndex[iIndex], screenX, screenY, nAnchor);

		if (GameCanvas.paused) {
			return -1;
		}
		if (++frameTicks[iIndex] >= (frameDelay[nFi] & 0xff)) {
			if (++frameIndex[iIndex] >= (sequenceLength[sequenceIndex[iIndex]] & 0xff)) {

				if (loopCount[iIndex] <= 0 && nextSequence[iIndex] != -2) {
					playSequence(iIndex, nextSequence[iIndex], nextLoops[iIndex]);
					nextSequence[iIndex] = -2;
					// no more frames
				} else if (loopCount[iIndex] == 0) {
					frameIndex[iIndex]--;
				} else {
					frameTicks[iIndex] = 0;
					frameIndex[iIndex] = 0;
					if (loopCount[iIndex] != -1) {
						loopCount[iIndex]--;
					}
				}
			} else {
				frameTicks[iIndex] = 0;
			}
		}
		}
		catch (Exception e)
        {
			e.printStackTrace();
			return -1;
        }

	return frameIndex[iIndex];
	}

	/**
	 * True for an idle slot, or on the last frame of a last pass once its delay has elapsed.
	 */
	public final boolean isSequenceFinished(int iIndex) {

		int nFi;
		if( checkCode10 != Integrity.codes[10]) return false;

		if (sequenceIndex[iIndex] < 0) {
			return true;
		}
		nFi = sequenceStart[sequenceIndex[iIndex]] + frameIndex[iIndex];
		if (loopCount[iIndex] == 0 && (frameIndex[iIndex] + 1) >= (sequenceLength[sequenceIndex[iIndex]] & 0xff)
				&& frameTicks[iIndex] >= (frameDelay[nFi] & 0xff)) {
			return true;
		}
		return false;
	}

	public final int getFrame(int iSprite) {
		// get current frame index
		if( checkCode13 != Integrity.codes[13]) return 0;
		return this. frameIndex[iSprite];
	}

	public final int getCurrentImageIndex(int iIndex) {
		if( checkCode10 != Integrity.codes[10]) return 0;

		return getFrameImageIndex(this. sequenceIndex[iIndex], this. frameIndex[iIndex]);
	}

	/**
	 * nFi must stay below the sequence's length, since later lookups index sequenceStart plus nFi.
	 */
	public final void setFrame(int iSprite, int nFi) {
		// Set the frame index without changing the current sequence or repeat count.
		if( checkCode10 != Integrity.codes[10]) return;

		this. frameIndex[iSprite] = nFi;
		this. frameTicks[iSprite] = 0;
	}

	/**
	 * Adds the frame's offset to the anchor point, subtracting it on any axis whose flip bit (1 or
	 * 2) is set in the anchor.
	 */
	private void paintSequenceFrame(int nSeq, int nFi, int aX, int aY, int nAnchor) {
		int nPaintX, nPaintY;
		int nOM, nImage;

		if( checkCode9 != Integrity.codes[9]) return;
	
		nOM = sequenceStart[nSeq] + nFi;
		nImage = (frameImage[nOM]&0xff) | ((frameAttr[nOM] & 0xc0) << 2);

		if ((nAnchor & 4) != 0) {
			nPaintX = ((nAnchor & 1) != 0) ? (aX - frameDx[nOM]) : (aX + frameDx[nOM]);
			nPaintY = ((nAnchor & 2) != 0) ? (aY - frameDy[nOM]) : (aY + frameDy[nOM]);
		} else {
			nPaintX = ((nAnchor & 1) != 0) ? (aX - frameDx[nOM]) : (aX + frameDx[nOM]);
			nPaintY = ((nAnchor & 2) != 0) ? (aY - frameDy[nOM]) : (aY + frameDy[nOM]);
		}

		int nAttr = frameAttr[nOM];
		int nTrans = nAttr & 0xf;

		// Attribute bit 4 rotates the frame, so x moves by the frame's height: left without a
		// vertical flip, right with it.
		if ((nTrans & 4) != 0) {
			final int h = getHeight(nImage);
			nPaintX = ((nTrans & 2) == 0) ? (nPaintX - h) : (nPaintX + h);
		}

		// & binds tighter than ^, so this is nAnchor ^ (nAttr & 0xf); a flip in both the anchor
		// and the frame cancels out.
		paintFrameModules(nImage, nPaintX, nPaintY, nAnchor ^ nAttr & 0xf);
	}

	public final void paintFrame(Graphics g, int iFrame, int nX, int nY, int nAnchor) {
		if( checkCode13 != Integrity.codes[13]) return;

		setGraphics(g);
		paintFrameModules(iFrame, nX, nY, nAnchor);
	}

	/**
	 * Paints the frame's modules in stored order, so later modules cover earlier ones; the asserts
	 * only print, and any exception is printed and swallowed.
	 */
	private void paintFrameModules(int iFrame, int nX, int nY, int nAnchor) {
		int nM;

		if( checkCode13 != Integrity.codes[13]) return;
		try{

		if (this. frameModuleCount == null) {
			System. out.println("ASSERT FAILED: " + "PaintFrame: sprite " + findIndex(this) + " has no frames");
		}

		if (iFrame >= this. frameModuleCount.length) {
			System. out.println("ASSERT FAILED: " + "PaintFrame: frame " + iFrame + " not defined in sprite " + findIndex(this));
		}
		int size  = this. frameModuleCount[iFrame] &0xff;
		for (nM = 0; nM < size ; nM++) {
			{
				paintModule(iFrame, nM, nX, nY, nAnchor);
			}
		}
		}
		catch (Exception e)
        {
			e.printStackTrace();
        }

	}

	/**
	 * nFi is a frame index. The module id comes from moduleIds plus flag bits 6-7: id 5 with flags
	 * 0x40 gives 0x105, which is 261.
	 */
	private void paintModule(int nFi, int nIndex, int nX, int nY, int nAnchor) {
		int nPaintX, nPaintY;
		int nModule;
		int nFrameModule;
		int nFlags;

		if( checkCode9 != Integrity.codes[9]) return;

		nFrameModule = frameStart[nFi] + nIndex;
		nFlags = moduleFlags[nFrameModule] & 0xff;
		nModule = moduleIds[nFrameModule] & 0xff;
		if ((hiddenMask & nFlags) != 0) {
			return;
		}

		nModule = nModule | ((nFlags & 0xc0) << 2);

		if ((this.flags & 0x4000) != 0) {
			// The switched palette stays current after this module, so it also applies to modules
			// drawn later.
			currentPalette = moduleBank[nFrameModule] & 0xff;
		}

		// Anchor bit 4 swaps the axes so offsets follow the rotation. A flipped axis places the
		// module at minus (offset + size): offset 3, width 10 at x 100 covers 87..97, the mirror
		// of 103..113.
		if ((nAnchor & 4) != 0) {
			nPaintY = ((nAnchor & 1) != 0) ? (nY - (moduleOffsetX[nFrameModule] + (moduleWidth[nModule] & 0xff))) 
														: (nY + moduleOffsetX[nFrameModule]);
			nPaintX = ((nAnchor & 2) != 0) ? (nX - (moduleOffsetY[nFrameModule] + (moduleHeight[nModule] & 0xff))) 
																: (nX + moduleOffsetY[nFrameModule]);
		} else {
			nPaintX = ((nAnchor & 1) != 0) ?  (nX - (moduleOffsetX[nFrameModule] + (moduleWidth[nModule] & 0xff))) 
														: (nX + moduleOffsetX[nFrameModule]);
			nPaintY = ((nAnchor & 2) != 0) ? (nY - (moduleOffsetY[nFrameModule] + (moduleHeight[nModule] & 0xff))) 
																: (nY + moduleOffsetY[nFrameModule]);
		}

		// For a rotated module with exactly one flip bit, the bit moves to the other axis and the
		// position shifts by height minus width; width 10, height 4 with anchor 1 gives anchor 2
		// and x + 6.
		if ((nFlags & 4) != 0) {
			if ((nAnchor & 3) == 1) {
				nAnchor = (nAnchor & ~1) | 2;
				nPaintX -= (moduleHeight[nModule] & 0xff) - (moduleWidth[nModule] & 0xff);
			} else if ((nAnchor & 3) == 2) {
				nAnchor = (nAnchor & ~2) | 1;
				nPaintY -= (moduleWidth[nModule] & 0xff) - (moduleHeight[nModule] & 0xff);
			} else if ((nAnchor & 3) == 3) {
				nPaintX -= (moduleHeight[nModule] & 0xff) - (moduleWidth[nModule] & 0xff);
				nPaintY -= (moduleWidth[nModule] & 0xff) - (moduleHeight[nModule] & 0xff);
			}
		}
		// Again nAnchor ^ (nFlags & 0xf): the module's own flips combine with those from the
		// frame.
		drawModule(nModule, nPaintX, nPaintY, nAnchor ^ nFlags & 0xf);
	}

	/**
	 * Measures the frame's size, then moves the origin: 8 right-aligns, 1 centres horizontally,
	 * 0x20 bottom-aligns and 2 centres vertically. A width of 30 with bit 1 moves x left by 15.
	 */
	public final void paintAligned(Graphics g, int nFrame, int nX, int nY, int nAnchor, int nAlignM) {
		if( checkCode11 != Integrity.codes[11]) return;

		int[] ret = new int[4];

		this. getFrameBounds(ret, nFrame, 0, 0, nAnchor);

		int nWidth = ret[2] - ret[0];
		int nHeight = ret[3] - ret[1];

		if ((nAlignM & 8) != 0) {
			nX -= nWidth;
		} else if ((nAlignM & 1) != 0) {
			nX -= (nWidth >> 1);
		}

		if ((nAlignM & 0x20) != 0) {
			nY -= nHeight;
		} else if ((nAlignM & 2) != 0) {
			nY -= (nHeight >> 1);
		}
		setGraphics(g);
		this.paintFrameModules(nFrame, nX, nY, nAnchor);

	}

	private void drawModule(int nM, int nX, int nY, int nTransform) {
		int nWidth, nHeight;
		if( checkCode8 != Integrity.codes[8]) return;

		// Remapping comes before the size lookup, so the replacement's size is used in drawing and
		// in measuring.
		if (remapIndex >= 0 && this. remap[remapIndex] != null) {
			nM = remap[remapIndex][nM];
		}

		nWidth = moduleWidth[nM] & 0xff;
		nHeight = moduleHeight[nM] & 0xff;

		if (nWidth <= 0 || nHeight <= 0) {
			return;
		}

		// Measuring returns before the type and clip checks, so typed and off-screen modules still
		// count toward bounds.
		if (drawMode == 1) {
			if (nX < minX) {
				minX = nX;
			}
			if (nY < minY) {
				minY = nY;
			}
			if (nX + nWidth > maxX) {
				maxX = nX + nWidth;
			}
			if (nY + nHeight > maxY) {
				maxY = nY + nHeight;
			}
			return;
		}
		// don't draw certain module types
		if ((flags & 0x80) != 0) {
			if (this. moduleType == null) {
				System. out.println("ASSERT FAILED: " + "_module_types is null, spr = " + findIndex(this));
			}
			if (moduleType[nM] != 0) {
				return;
			}
		}

		// cull module
		if (drawMode == 0) {
			int nClipX = graphics.getClipX();
			int nClipY = graphics.getClipY();
			int nClipW = graphics.getClipWidth();
			int nClipH = graphics.getClipHeight();

			// Culls against the clip rectangle; a module whose right edge only touches the clip's
			// left edge is still drawn.
			if ((nX + nWidth < nClipX) || (nY + nHeight < nClipY) || (nX >= nClipX + nClipW) || (nY >= nClipY + nClipH)) {
				return;
			}
		}

		short nSrc[] = null;
		// use cached color image
		if (this. paletteCache != null && this. paletteCache[this. currentPalette] != null) {
			nSrc = this. paletteCache[this. currentPalette][nM];
		}
		// decode in place into temporary color image
		if (nSrc == null) {
			nSrc = decodeModule(nM);
		}
		// Transform bit 1 maps to a horizontal flip, bit 2 to a vertical flip and bit 4 to a
		// 90-degree rotation.
		int nManipulation = ((nTransform & 1) != 0 ? DirectGraphics.FLIP_HORIZONTAL : 0)
				+ ((nTransform & 2) != 0 ? DirectGraphics.FLIP_VERTICAL : 0)
				+ ((nTransform & 4) != 0 ? DirectGraphics.ROTATE_90 : 0);
		// draw based on current mode
		switch (drawMode) {
			case 0:
				// Scan length equals the width: the rows in the buffer are packed with no padding.
				directGraphics.drawPixels(nSrc, hasTransparency, 0, nWidth, nX, nY, nWidth, nHeight, nManipulation,
						DirectGraphics.TYPE_USHORT_4444_ARGB);
				break;
			default:
				break;
		}
	}

	/**
	 * Decodes module nM with currentPalette into decodeBuffer and returns that shared buffer, or
	 * null without data or palette. An exception is printed and the partly filled buffer is
	 * returned.
	 */
	private short[] decodeModule(int nM) {
		if( checkCode8 != Integrity.codes[8]) return null;

		int nWidth, nHeight, nPixelCount, nInitialOffset;
		byte nSrc[];
		short nDest[];
		short nPal[];
		int nOffset = 0;
		int nI;
		short nColor;

		if ((this. imageData == null) || (this. imageOffset == null)) {
			return null;
		}

		nWidth = moduleWidth[nM] & 0xff;
		nHeight = moduleHeight[nM] & 0xff;
		nSrc = imageData;

		if ((nInitialOffset = imageOffset[nM]) >= nSrc.length) {
			System.out.println("ASSERT FAILED: " + "DecodeImage: out of image data, spr = " + findIndex(this) + " module: " + nM);
		}
		nPixelCount = nWidth * nHeight;

		nDest = decodeBuffer;
		nPal = this. palettes[this. currentPalette];

		if( nPal == null ) System. out.println("ASSERT FAILED: DecodeImage: pal is null"); 
	if( nPal == null) {
		return null;
	}
	try{
		if (this. pixelFormat == 0x64F0) {
			// build image from palette bits
			while (nOffset < nPixelCount) {
				// run length bit field
				nI = nSrc[ nInitialOffset++] & 0xff; 
				// With mask 15 and shift 4, byte 0x35 gives colour 5 and run 3, and the loop below
				// writes run plus 1, four pixels.
				nColor = nPal[nI & paletteMask];
				nI = nI >> paletteShift;
				while (nI-- >= 0) {
					nDest[nOffset++] = nColor;
				}
			}
		} else if (this. pixelFormat == 0x27F1) {
			// run-length-encoded palette indices
			while (nOffset < nPixelCount) {
				// A byte up to 127 is one palette index; a higher byte repeats the colour in the
				// next byte (byte minus 128) times: 0x83 0x05 gives three pixels of colour 5.
				nI = nSrc[ nInitialOffset++] & 0xff; 

				if (nI > 127) {
					nColor = nPal[nSrc[ nInitialOffset++] & 0xff]; 
					nI -= 128;
					while (nI-- > 0) {
						nDest[nOffset++] = nColor;
					}
				} else {
					nDest[nOffset++] = nPal[nI];
				}
			}
		} else if (this. pixelFormat == 0x56F2) {
			// LZ77 compression of palette indices
			while (nOffset < nPixelCount) {
				// A byte above 127 is followed by (byte minus 128) literal indices; otherwise it
				// is a repeat count for the next index: 0x02 0x07 gives two pixels of colour 7.
				nI = nSrc[ nInitialOffset++] & 0xff; 

				if (nI > 127) {
					nI -= 128;
					while (nI-- > 0) {
						nColor = nPal[nSrc[ nInitialOffset++]& 0xff]; 
						nDest[nOffset++] = nColor;
					}
				} else {
					nColor = nPal[nSrc[ nInitialOffset++]& 0xff]; 

					while (nI-- > 0) {
						nDest[nOffset++] = nColor;
					}
				}
			}
		} else if (this. pixelFormat == 0x1600) {
			// 4 bits per pixel
			while (nOffset < nPixelCount) {
				// High nibble first, two pixels per byte; an odd pixel count writes one extra
				// pixel past the module into the buffer.
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset] >> 4) & 0xf]; 
						
				nDest[nOffset++] = nPal[nSrc[ nInitialOffset++] & 0xf]; 
			}
		} else if (this. pixelFormat == 0x0800) {
			// 3 bits per pixel
			while (nOffset < nPixelCount) {
				// Eight pixels in every 3 bytes, most significant bits first, with pixels 2 and 5
				// split across byte boundaries; the early returns stop before reading past the
				// last byte needed.
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset] >> 5) & 0x07]; 
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset] >> 2) & 0x07]; 
				if (nOffset >= nPixelCount) {
					return nDest;
				}
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset] << 1) & 0x06 | (nSrc[ ++nInitialOffset] >> 7) & 0x01]; 
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset] >> 4) & 0x07]; 
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset] >> 1) & 0x07]; 
				if (nOffset >= nPixelCount) {
					return nDest;
				}
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset] << 2) & 0x04 | (nSrc[ ++nInitialOffset] >> 6) & 0x03]; 
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset] >> 3) & 0x07]; 
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset++]) & 0x07]; 
			}
		} else if (this. pixelFormat == 0x0400) {
			// 2 bits per pixel
			while (nOffset < nPixelCount) {
				// Four pixels per byte, most significant pair first.
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset] >> 6) & 0x03]; 
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset] >> 4) & 0x03]; 
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset] >> 2) & 0x03]; 
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset++]) & 0x03]; 
			}
		} else if (this. pixelFormat == 0x0200) {
			// 1 bit per pixel
			while (nOffset < nPixelCount) {
				// Eight pixels per byte, most significant bit first.
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset] >> 7) & 0x01]; 
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset] >> 6) & 0x01]; 
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset] >> 5) & 0x01]; 
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset] >> 4) & 0x01]; 
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset] >> 3) & 0x01]; 
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset] >> 2) & 0x01]; 
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset] >> 1) & 0x01]; 
				nDest[nOffset++] = nPal[(nSrc[ nInitialOffset++]) & 0x01]; 
			}
		} else if (this. pixelFormat == 0x5602) {
			// one byte per pixel
			while (nOffset < nPixelCount) {
				nDest[nOffset++] = nPal[nSrc[ nInitialOffset++] & 0xff]; 
						
			}
		}
	}
	catch (Exception e)
    {
		e.printStackTrace();
    }
	return nDest;
	}

	public final short[] computeLineBreaks(String sString, int nMaxWidth) {

		if( checkCode8 != Integrity.codes[8]) return null;

		// Uses the platform's default charset bytes, so characters map through charIndex by byte
		// value.
		return computeLineBreaksBytes(sString.getBytes(), nMaxWidth);
	}

	/**
	 * Fills lineBreaks for a maximum line width of nMaxWidth pixels and returns the shared static
	 * array. Breaks only at spaces or newlines, so a single word wider than nMaxWidth stays on one
	 * line.
	 */
	private short[] computeLineBreaksBytes(byte[] nBuffer, int nMaxWidth) {

		int nChar;
		int nCx;
		short nWL;
		short nLine, nWordWidth;
		int nLength;
		short nSi;
		boolean bSpace;
		int nI, nJ, nK;
		if( checkCode11 != Integrity.codes[11]) return null;

		nLength = nBuffer.length;
		// nWL is the current line's width, nSi the last space seen, nWordWidth the width since
		// that space, and bSpace whether this line has a space to break at.
		nWL = 0;
		nLine = 1;
		nSi = 0;
		nWordWidth = 0;

		bSpace = false;
		for (nCx = 0; nCx < nLength; nCx++) {
			// a white space has same width as first character in font
			if ((nChar = nBuffer[nCx] & 0xff) == 0x20) {
				// A space is as wide as module 0 plus its X offset.
				nWL += (this. moduleWidth[0] & 0xff) + (this. moduleOffsetX [0]);
				nSi = (short) nCx;
				nWordWidth = 0;
				bSpace = true;

				// When a space overflows, trailing spaces leave the width, the run of spaces is
				// skipped, and the next line starts at the first non-space; nCx = --nSi lets the
				// loop's increment land on it.
				if (nWL > nMaxWidth) {
					bSpace = false;
					nK = nSi;
					while (nK >= 0 && ((nBuffer[nK] & 0xff)) == 0x20) {
						nK--;
						nWL -= (this. moduleWidth[0] & 0xff) + (this. moduleOffsetX [0]);
					}
					while (nSi < nLength && ((nBuffer[nSi] & 0xff)) == 0x20) {
						nSi++;
					}
					nCx = --nSi;
					this. lineBreaks[nLine++] = (short) (nSi + 1);
					// The word after the last space moves down, so its width leaves this line.
					this. lineBreaks[nLine++] = (short) (nWL - nWordWidth);
					nWL = 0;
				}
				// newline
			} else if (nChar == 0x0a) {
				// Breaks at the newline itself; drawTextLines skips the newline at the start of
				// the next line.
				this. lineBreaks[nLine++] = (short) nCx;
				this. lineBreaks[nLine++] = nWL;
				nWL = 0;
				nWordWidth = 0;
			} else {
				if (nChar < 0x20) {
					// palette marker: skip its argument
					if (nChar == 1) {
						nCx++;
						continue;
					}
					if (nChar != 2) {
						continue;
					}
					// inline module
					nI = nBuffer[++nCx] & 0xff;
				} else {
					nI = this. charIndex[nChar] & 0xff;
				}
				// The advance matches drawStringLayout: the frame's minX, its width and module 0's
				// minX.
				nJ = getWidth(nI);
				nJ += getMinX(nI) + getMinX(0);
				nWordWidth += nJ;
				nWL += nJ;
				// Once a line with a space overflows, the break goes after the last space, the
				// partial word's width leaves the line, and nCx = nSi makes the loop measure that
				// word again on the new line.
				if (nWL > nMaxWidth && bSpace) {
					bSpace = false;
					nK = nSi;
					while (nK >= 0 && ((nBuffer[nK] & 0xff)) == 0x20) {
						nK--;
						nWL -= (this. moduleWidth[0] & 0xff) + (this. moduleOffsetX [0]);
					}
					this. lineBreaks[nLine++] = (short) (nSi + 1);
					this. lineBreaks[nLine++] = (short) (nWL - nWordWidth);
					nWL = 0;
					nCx = nSi;
				}
			}
		}

		// Any text left becomes the last line, ending at the length.
		if (nWL != 0) {
			this. lineBreaks[nLine++] = (short) nLength;
			this. lineBreaks[nLine++] = nWL;
		}

		// With k lines nLine is 2k + 1, so halving gives k.
		this. lineBreaks[0] = (short) (nLine / 2);
		return this. lineBreaks;
	}

	/**
	 * A null nLineBreaks uses the shared lineBreaks and nLineCount -1 draws every line; it uses
	 * the graphics already set, since it does not call setGraphics.
	 */
	public final void drawTextWithBreaks(String sString, short nLineBreaks[], int nStartX, int nStartY, int nStartLine, int nLineCount, int nAnchor) {
		if( checkCode13 != Integrity.codes[13]) return;

		drawTextLines(sString.getBytes(), nLineBreaks, nStartX, nStartY, nStartLine, nLineCount, nAnchor);
	}

	private void drawTextLines(byte[] nText, short nBreaks[], int nStartX, int nStartY, int nFirstLine, int nLineCount, int nAnchor) {
		int nX, nY;
		int nI, nJ, nK;
		int lineCount;
		int nLineHeight;
		if( checkCode13 != Integrity.codes[13]) return;

		if (nBreaks == null) {
			nBreaks = this. lineBreaks;
		}
		lineCount = nBreaks[0]; // Total lines in the textblock.

		nLineHeight = this. moduleHeight[0] & 0xff;

		if (nLineCount == -1) {
			nLineCount = lineCount + 1;
		}

		// Line pitch is module 0's height plus lineSpacing; anchor 0x20 lifts the block by (lines
		// minus 1) pitches and bit 2 by half that, so 3 lines at pitch 12 rise 24.
		nJ = nLineHeight;
		nJ += this. lineSpacing;

		if ((nAnchor & 0x20) != 0) {
			nStartY -= nJ * (lineCount - 1);
		} else if ((nAnchor & 2) != 0) {
			nStartY -= (nJ * (lineCount - 1)) >> 1;
		}

		this. savedPalette = currentPalette;

		nK = 0;
		for (nI = nFirstLine; nI < lineCount && nK <= nLineCount - 1; nI++, nK++) {
			// Locate the start and end of this line in the string.
			this. textStart = nI > 0 ? nBreaks[(nI - 1) * 2 + 1] : 0;
			this. textEnd = nBreaks[nI * 2 + 1];
			// Skip newline character that separate lines
			if (this. textStart < nText.length && nText[this. textStart] == 0x0a) {
				this. textStart++;
			}

			// get line position
			nX = nStartX;
			nY = nStartY + nK * nJ;

			// Each line aligns by its own stored width; vertical alignment uses module 1's height.
			if ((nAnchor & 0x2b) != 0) {
				if ((nAnchor & 8) != 0) {
					nX -= nBreaks[(nI + 1) * 2];
				} else if ((nAnchor & 1) != 0) {
					nX -= nBreaks[(nI + 1) * 2] >> 1;
				}
				if ((nAnchor & 0x20) != 0) {
					nY -= this. moduleHeight[1] & 0xff;
				} else if ((nAnchor & 2) != 0) {
					nY -= (this. moduleHeight[1] & 0xff) >> 1;
				}
			}
			// Cleared so palette markers carry from line to line; the palette saved above is
			// restored after the last line.
			paletteLocked = false;
			// Anchor 0 because this method has already done the alignment.
			drawTextAt(nText, nX, nY, 0);
		}

		this. textStart = -1;
		this. textEnd = -1;
		currentPalette = savedPalette;
	}

	public final void measureText(String sString) {
		if( checkCode10 != Integrity.codes[10]) return;

		computeTextWidth(sString.getBytes());
	}

	/**
	 * Writes maxLineWidth and textHeight, measuring only textStart..textEnd when that range is
	 * set.
	 */
	private void computeTextWidth(byte[] sText) {
		int nPos, nEnd;
		int nChar, nA;
		int nImage, nWidth;
		if ( checkCode9 != Integrity.codes[9]) return;

		maxLineWidth = 0;
		textHeight = moduleHeight[0] & 0xff;
		nWidth = 0;
		// check if partial string
		nPos = this. textStart >= 0 ? this. textStart : 0;
		nEnd = this. textEnd >= 0 ? this. textEnd : sText.length;

		for (; nPos < nEnd; nPos++) {
			// find max width of any one line
			if ((nChar = sText[nPos] & 0xff) > 0x20) {
				nImage = charIndex[nChar] & 0xff;
			} else {
				// space
				if (nChar == 0x20) {
					nWidth += (moduleWidth[0] & 0xff) + (moduleOffsetX [0]);
					continue;
				}
				// new line
				if (nChar == 0x0a) {
					if (nWidth > maxLineWidth) {
						maxLineWidth = nWidth;
					}
					nWidth = 0;
					textHeight += this. lineSpacing + (moduleHeight[0] & 0xff);
					continue;
				}
				// palette marker: skip its argument
				if (nChar == 1) {
					nPos++;
					continue;
				}
				if (nChar != 2) {
					continue;
				}
				// inline module
				nImage = sText[++nPos] & 0xff;
			}
			nA = getWidth(nImage);
			nA += getMinX(nImage);
			nA += getMinX(0);

			nWidth += nA;
		}
		// consider last line
		if (nWidth > maxLineWidth) {
			maxLineWidth = nWidth;
		}
		// Subtracts module 0's X offset once from a positive widest line.
		if (maxLineWidth > 0) {
			maxLineWidth = maxLineWidth - (moduleOffsetX [0]);
		}
	}

	private void drawTextAt(byte[] nText, int nStartX, int nStartY, int nAnchor) {
		if ( checkCode10 != Integrity.codes[10]) return;

		drawStringLayout(nText, nStartX, nStartY, nAnchor, null);
	}

	public final void drawString(Graphics g, String sString, int nStartX, int nStartY, int nAnchor) {
		if ( checkCode10 != Integrity.codes[10]) return;

		setGraphics(g);
		drawStringLayout(sString.getBytes(), nStartX, nStartY, nAnchor, null);
	}

	public final void drawStringOffsets(Graphics g, String sString, int nStartX, int nStartY, int nAnchor, int nOffsets[]) {
		if ( checkCode11 != Integrity.codes[11]) return;

		setGraphics(g);
		drawStringLayout(sString.getBytes(), nStartX, nStartY, nAnchor, nOffsets);
	}

	private void drawStringLayout(byte[] nText, int nStartX, int nStartY, int nAnchor, int nOffsets[]) {
		int nPos, nEnd;
		int nImage, iIndex;
		int nI;
		int nX, nY;
		if ( checkCode10 != Integrity.codes[10]) return;
		boolean bLocked;

		bLocked = this. paletteLocked;
		this. paletteLocked = true; 

		// Raises the text by module 0's Y offset.
		nStartY -= moduleOffsetY[0]; 
		// Anchors 8, 1, 0x20 and 2 align right, horizontal centre, bottom and vertical centre,
		// using the whole measured block.
		if ((nAnchor & 0x2b) != 0) {
			computeTextWidth(nText);
			if ((nAnchor & 8) != 0) {
				nStartX -= maxLineWidth;
			} else if ((nAnchor & 1) != 0) {
				nStartX -= maxLineWidth >> 1;
			}
			if ((nAnchor & 0x20) != 0) {
				nStartY -= textHeight;
			} else if ((nAnchor & 2) != 0) {
				nStartY -= (textHeight >> 1);
			}
		}
		nX = nStartX;
		nY = nStartY;
		if (bLocked) {
			this. savedPalette = currentPalette;
		}
		nPos = this. textStart >= 0 ? this. textStart : 0;
		nEnd = this. textEnd >= 0 ? this. textEnd : nText.length;

		for (nI = nPos; nI < nEnd; nI++) {
			if ((iIndex = nText[nI] & 0xff) > 0x20) {
				nImage = this. charIndex[iIndex] & 0xff;
			} else {
				// space
				if (iIndex == 0x20) {
					nX += (this. moduleWidth[0] & 0xff) + (this. moduleOffsetX [0]);
					continue;
				}
				// newline
				if (iIndex == 0x0a) {
					nX = nStartX;
					nY += this. lineSpacing + (this. moduleHeight[0] & 0xff);
					continue;
				}
				// palette marker: 0xff restores the saved palette
				if (iIndex == 1) {
					// 0xff restores the saved palette; any other index at or above paletteCount is
					// ignored.
					if ((iIndex = nText[++nI] & 0xff) == 0xff) {
						currentPalette = this. savedPalette;
					} else {
						if (iIndex < paletteCount) {
							currentPalette = iIndex;
						}
					}
					continue;
				}
				if (iIndex == 2) {
					nImage = nText[++nI] & 0xff;
				} else {
					continue;
				}
			}
			nX += getMinX(nImage);
			if (nOffsets != null) {
				// Offsets are indexed by string position nI: y from nOffsets[1 + 2nI] and x from
				// nOffsets[3 + 2nI], so the array must reach past the last drawn position.
				this.paintFrameModules(nImage, nX + nOffsets[3 + nI * 2], nY + nOffsets[1 + nI * 2], 0);
			} else {
				paintFrameModules(nImage, nX, nY, 0);
			}
			nX += getWidth(nImage);
			nX += getMinX(0);
		}

		if (bLocked) {
			currentPalette = this. savedPalette;
		}
	}

	/**
	 * Uses its own markers: '|' breaks a line, '^' hides the next character, and spaces are break
	 * points. Mode 1 draws vertically aligned lines, 5 draws lines unaligned, 2 reveals text by
	 * scrollPos, and 3 only returns the page count; other modes return the line count.
	 */
	public final int drawWrappedText(Graphics g, String sString, int nX, int nY, int nWidth, int nVisibleLines, int nStartLine, int nAnchor, int nMode) {
		/** Wordwrap text */
		int nCx, nW;
		int nLineWidth, nLineSpot;
		int nMaxLines;
		int lastBreak;
		int nCh;
		int nTotalHeight;
		int[] iarrBreak;

		if ( checkCode11 != Integrity.codes[11]) return 0;

		nMaxLines = 0;

		nW = sString.length();
		iarrBreak = new int[100];

		// get line break locations
		nLineWidth = 0;
		lastBreak = 0;
		// iarrBreak[nMaxLines] is overwritten by each space, so raising nMaxLines on overflow
		// freezes the line's last space as its end.
		for (nCx = 0; nCx < nW; nCx++) {
			// white space: record position
			if ((nCh = sString.charAt(nCx) & 0xff) == 0x20) {
				lastBreak = nLineWidth;
				iarrBreak[nMaxLines] = nCx;
				nLineWidth += moduleOffsetX[0] + getWidth(0);
				// newline
			} else if (nCh == '|') {
				nLineWidth = 0;
				lastBreak = 0;
				iarrBreak[nMaxLines++] = nCx;
				getHeight(0);
				// skip the character following '^'
			} else if (nCh == '^') {
				nCx++;
			} else {
				if (nCh > 0x20) {
					nCh = charIndex[nCh] & 0xff;
				}
				nLineWidth += getWidth(nCh) + moduleOffsetX[nCh] + moduleOffsetX[0];
				// The overflowing word moves to the next line and keeps its width beyond the last
				// space, less one spacing.
				if (nLineWidth > nWidth) {
					nLineWidth = nLineWidth - lastBreak - moduleOffsetX[0];
					lastBreak = 0;
					nMaxLines++;
				}
			}
		}
		// The last line ends at the string's length.
		iarrBreak[nMaxLines++] = nW;

		nTotalHeight = 0;
		nLineSpot = lineSpacing + moduleHeight[0];
		// justify text
		if (nMode == 1) {
			// Lines times pitch, less one spacing: 3 lines of height 10 with spacing 2 give 34.
			nTotalHeight = nLineSpot * nMaxLines - this.lineSpacing;
			if ((nAnchor & 2) != 0) {
				nY -= nTotalHeight - this.moduleHeight[0] >> 1;
			}
			if ((nAnchor & 0x20) != 0) {
				nY -= nTotalHeight - this.moduleHeight[0];
			}
		} else
		// scroll text from beginning to given scrollpos
		if (nMode == 2) {

			// if scroller uninitialized
			if (scrollPos == 0) {
				// scrollPos 0 starts the scroll one character past the start of nStartLine; -1
				// jumps to the end of the last visible line; otherwise it grows by scrollStep,
				// clamped to that end.
				scrollPos = nStartLine > 0 ? iarrBreak[nStartLine - 1] + 1 : 1;
				scrollWrapped = false;
			} else
			// end of scroller reached
			if (scrollPos == -1) {
				scrollPos = iarrBreak[nMaxLines < nStartLine + nVisibleLines ?
						nMaxLines - 1 : nStartLine + nVisibleLines - 1];
				scrollWrapped = true;
			} else
			// scroller next
			if (scrollPos + scrollStep > iarrBreak[nMaxLines < nStartLine + nVisibleLines ?
					nMaxLines - 1 : nStartLine + nVisibleLines - 1]) {
				scrollPos = iarrBreak[nMaxLines < nStartLine + nVisibleLines ?
						nMaxLines - 1 : nStartLine + nVisibleLines - 1];

				scrollWrapped = true;
			} else {
				scrollPos += scrollStep;
			}
		}

		if (nMode == 1 || nMode == 5) {
			// poll through each line
			for (nW = 0; nW < nMaxLines; nW++) {
				// get substring marks
				textStart = nW > 0 ? iarrBreak[nW - 1] + 1 : 0;
				textEnd = iarrBreak[nW];
				// The whole string is passed with textStart..textEnd limiting the drawn part, so
				// characters keep their positions in the string.
				drawStringOffsets(g, sString, nX, nY, nAnchor, null);
				nY += nLineSpot;
			}

		} else
		// scroller scolled to current position
		if (nMode == 2) {
			// Don't go past final position
			for (nW = nStartLine; nW < nStartLine + nVisibleLines && nW != nMaxLines + 1; nW++) {
				// get substring marks
				textStart = nW > 0 ? iarrBreak[nW - 1] + 1 : 0;
				// Lines are cut at scrollPos, and a line starting past it ends the loop, so only
				// revealed characters are drawn.
				textEnd = iarrBreak[nW] > scrollPos ? scrollPos : iarrBreak[nW];
				if (textStart > scrollPos) {
					break;
				}
				drawStringOffsets(g, sString, nX, nY, nAnchor, null);
				nY += nLineSpot;
			}
		}

		// Reset so later text calls draw whole strings again.
		textStart = -1;
		textEnd = -1;

		if (nMode == 1) {
			return nTotalHeight - nVisibleLines - nStartLine;
		} else if (nMode == 3) {
			// Pages rounded up: 7 lines at 3 per page give 3.
			if (nMaxLines % nVisibleLines > 0) {
				return (nMaxLines / nVisibleLines) + 1;
			} else {
				return nMaxLines / nVisibleLines;
			}
		} else {
			return nMaxLines;
		}
	}

	public final void setPaletteIndex(int nIndex) {

		if( checkCode9 != Integrity.codes[9]) return;

		// Indices at or above paletteCount are ignored and the current palette is kept.
		if (nIndex < paletteCount) {
			currentPalette = nIndex;
		}
	}

}
