package com.dormelio.groupware.video;

import com.dormelio.util.Debug;

/**
 * This class provides compressed encodings of a VideoTile object's pixel values. Tile qualities are
 * described by the following acronyms.
 * <ul>
 * <li>CG - Coarse Gray (64 pixels, 7 bit gray)
 * <li>CC - Coarse Color (64 pixels, 15 bit color)
 * <li>FG - Fine Gray (256 pixels, 7 bit gray)
 * <li>FC - Fine Color (256 pixels, 15 bit color)
 * </ul>
 *
 * <P>
 * <STRONG>Methods of Encoding:</STRONG>
 *
 * <P>
 * The leading byte of an encoding combines the method of encoding with the tile quality:
 * <ul>
 * <LI>ALL_PIX - all 64/256 pixel values are supplied
 * <LI>CHG_PIX - a change map is followed by the values of the changed pixels only
 * <LI>MAP_ALL - all 64/256 pixel values are mapped into the tile's color table
 * <LI>MAP_CHG - only changed pixels are mapped into the tile's color table
 * <LI>PNT_LST - one list of pixel indices is packed for each distinct color in tile's color table
 * </ul>
 *
 * <P>
 * Gray pixels are packed as 7-bit fields. Color pixels are written either as two bytes or, when an
 * earlier pixel of the tile has the same value, as one negative byte giving the offset back to that
 * pixel.
 * </p>
 *
 * <P>
 * <STRONG>Optimized Tile Encoding:</STRONG>
 *
 * <P>
 * <CODE>getCompactEncoding</CODE> determines the length of every method of encoding and writes the
 * shortest one. <CODE>getFastEncoding</CODE> only chooses between ALL_PIX and CHG_PIX, which needs
 * no color table.
 * </p>
 *
 * @see VideoTile
 *
 */
public class VideoEncoder
{
	/**
	 * Constant for a byte size in bits
	 */
	private static final int BYTE_SIZE = 8;

	/**
	 * Maximum value for an unsigned delta between color ordinals in a color table.
	 */
	private static final int MAX_UDELTA = 0x7F;

	/**
	 * Minimum value for an unsigned delta between color ordinals in a color table.
	 */
	private static final int MIN_UDELTA = 0;

	/**
	 * Quality of a coarse gray tile.
	 */
	private static final int COARSE_GRAYS = 0;

	/**
	 * Quality of a coarse color tile.
	 */
	private static final int COARSE_COLOR = 1;

	/**
	 * Number of pixels in a coarse tile.
	 */
	private static final int COARSE_LEN = 64;

	/**
	 * Quality bit set for color tiles.
	 */
	private static final int COLOR_FLAG = 1;

	/**
	 * Quality of a fine gray tile.
	 */
	private static final int FINE_GRAYS = 2;

	/**
	 * Quality of a fine color tile.
	 */
	private static final int FINE_COLOR = 3;

	/**
	 * Number of pixels in a fine tile.
	 */
	private static final int FINE_LEN = 256;

	/**
	 * Quality bit set for fine tiles.
	 */
	private static final int FINE_FLAG = 2;

	/**
	 * Mask of a 7 bit gray value.
	 */
	private static final int GRAY7_MASK = 0x007F;

	/**
	 * Number of bits in a gray value.
	 */
	protected static final int GRAY7_SIZE = 7;

	/**
	 * Mask of a 15 bit color value.
	 */
	protected static final int RGB15_MASK = 0xFFFF & ~(1 << 15);

	/**
	 * High bit of a byte, marking delta bytes and the end of color tables.
	 */
	protected static final int DELTA_FLAG = 0x0080;

	/**
	 * Uncompressed length of a VideoTile.CC tile: the leading byte plus two bytes per pixel.
	 */
	protected static final int MAX_CC_LEN = 1 + 2 * COARSE_LEN;

	/**
	 * Uncompressed length of a VideoTile.CG tile: the leading byte plus one byte per pixel.
	 */
	protected static final int MAX_CG_LEN = 1 + COARSE_LEN;

	/**
	 * Uncompressed length of a VideoTile.FC tile: the leading byte plus two bytes per pixel.
	 */
	protected static final int MAX_FC_LEN = 1 + 2 * FINE_LEN;

	/**
	 * Uncompressed length of a VideoTile.FG tile: the leading byte plus one byte per pixel.
	 */
	protected static final int MAX_FG_LEN = 1 + FINE_LEN;

	/**
	 * Leading byte of Encoding, and applies to all qualities of VideoTile.
	 */
	protected static final byte ALL_PIX = COARSE_GRAYS;

	/**
	 * Leading byte of Encoding. Applies only to VideoTile.CC.
	 */
	protected static final byte ALL_PIX_CC = COARSE_COLOR;

	/**
	 * Leading byte of Encoding. Applies only to VideoTile.CG.
	 */
	protected static final byte ALL_PIX_CG = ALL_PIX;

	/**
	 * Leading byte of Encoding. Applies only to VideoTile.FC.
	 */
	protected static final byte ALL_PIX_FC = FINE_COLOR;

	/**
	 * Leading byte of Encoding. Applies only to VideoTile.FG.
	 */
	protected static final byte ALL_PIX_FG = FINE_GRAYS;

	/**
	 * Leading byte of Encoding. Applies to all qualities of VideoTile.
	 */
	protected static final byte CHG_PIX = 4;

	/**
	 * Leading byte of Encoding. Applies only to VideoTile.CC.
	 */
	protected static final byte CHG_PIX_CC = COLOR_FLAG | CHG_PIX;

	/**
	 * Leading byte of Encoding. Applies only to VideoTile.CG.
	 */
	protected static final byte CHG_PIX_CG = CHG_PIX;

	/**
	 * Leading byte of Encoding. Applies only to VideoTile.FC.
	 */
	protected static final byte CHG_PIX_FC = FINE_COLOR | CHG_PIX;

	/**
	 * Leading byte of Encoding. Applies only to VideoTile.FG.
	 */
	protected static final byte CHG_PIX_FG = FINE_GRAYS | CHG_PIX;

	/**
	 * Leading byte of Encoding. Applies to all qualities of VideoTile.
	 */
	protected static final byte MAP_ALL = 8;

	/**
	 * Leading byte of Encoding. Applies only to VideoTile.CC.
	 */
	protected static final byte MAP_ALL_CC = COLOR_FLAG | MAP_ALL;

	/**
	 * Leading byte of Encoding. Applies only to VideoTile.CG.
	 */
	protected static final byte MAP_ALL_CG = MAP_ALL;

	/**
	 * Leading byte of Encoding. Applies only to VideoTile.FC.
	 */
	protected static final byte MAP_ALL_FC = FINE_COLOR | MAP_ALL;

	/**
	 * Leading byte of Encoding. Applies only to VideoTile.FG.
	 */
	protected static final byte MAP_ALL_FG = FINE_GRAYS | MAP_ALL;

	/**
	 * Leading byte of Encoding. Applies to all qualities of VideoTile.
	 */
	protected static final byte MAP_CHG = MAP_ALL | CHG_PIX;

	/**
	 * Leading byte of Encoding. Applies only to VideoTile.CC.
	 */
	protected static final byte MAP_CHG_CC = COLOR_FLAG | MAP_CHG;

	/**
	 * Leading byte of Encoding. Applies only to VideoTile.CG.
	 */
	protected static final byte MAP_CHG_CG = MAP_CHG;

	/**
	 * Leading byte of Encoding. Applies only to VideoTile.FC.
	 */
	protected static final byte MAP_CHG_FC = FINE_COLOR | MAP_CHG;

	/**
	 * Leading byte of Encoding. Applies only to VideoTile.FG.
	 */
	protected static final byte MAP_CHG_FG = FINE_GRAYS | MAP_CHG;

	/**
	 * Leading byte of Encoding. Applies to all qualities of VideoTile.
	 */
	protected static final byte PNT_LST = 16;

	/**
	 * Leading byte of Encoding. Applies only to VideoTile.CC.
	 */
	protected static final byte PNT_LST_CC = COLOR_FLAG | PNT_LST;

	/**
	 * Leading byte of Encoding. Applies only to VideoTile.CG.
	 */
	protected static final byte PNT_LST_CG = PNT_LST;

	/**
	 * Leading byte of Encoding. Applies only to VideoTile.FC.
	 */
	protected static final byte PNT_LST_FC = FINE_COLOR | PNT_LST;

	/**
	 * Leading byte of Encoding. Applies only to VideoTile.FG.
	 */
	protected static final byte PNT_LST_FG = FINE_GRAYS | PNT_LST;

	// Color ordinal lookup tables shared with VideoTile.
	//
	private static final short[] ColorOfOrdinal = VideoTile.ColorOfOrdinal;
	/**
	 * OrdinalOfColor is indexed by a color value; the ordinals it returns drive the table deltas
	 * and the tie-break in gatherColorInfo.
	 */
	private static final short[] OrdinalOfColor = VideoTile.OrdinalOfColor;

	// Following fields are for encoder statistics.
	//
	private static int allPixCCCnt = 0;
	/**
	 * These counters are static, so they sum over every encoder until logStatistics resets them.
	 * Each Cnt counts tiles written by one method and quality, and each CumLen sums their lengths,
	 * including the leading byte.
	 */
	private static long allPixCCCumLen = 0;
	private static int allPixCGCnt = 0;
	private static long allPixCGCumLen = 0;
	private static int allPixFCCnt = 0;
	private static long allPixFCCumLen = 0;
	private static int allPixFGCnt = 0;
	private static long allPixFGCumLen = 0;
	private static long changedCCCumCnt = 0;
	private static long changedCGCumCnt = 0;
	private static long changedFCCumCnt = 0;
	private static long changedFGCumCnt = 0;
	private static int chgPixCCCnt = 0;
	private static long chgPixCCCumLen = 0;
	private static int chgPixCGCnt = 0;
	private static long chgPixCGCumLen = 0;
	private static int chgPixFCCnt = 0;
	private static long chgPixFCCumLen = 0;
	private static int chgPixFGCnt = 0;
	private static long chgPixFGCumLen = 0;
	private static long colorCCCumCnt = 0;
	private static long colorCGCumCnt = 0;
	private static long colorFCCumCnt = 0;
	private static long colorFGCumCnt = 0;
	private static long colorTblDeltaCnt = 0;
	private static int mapAllCCCnt = 0;
	private static long mapAllCCCumLen = 0;
	private static int mapAllCGCnt = 0;
	private static long mapAllCGCumLen = 0;
	private static int mapAllFCCnt = 0;
	private static long mapAllFCCumLen = 0;
	private static int mapAllFGCnt = 0;
	private static long mapAllFGCumLen = 0;
	private static int mapChgCCCnt = 0;
	private static long mapChgCCCumLen = 0;
	private static int mapChgCGCnt = 0;
	private static long mapChgCGCumLen = 0;
	private static int mapChgFCCnt = 0;
	private static long mapChgFCCumLen = 0;
	private static int mapChgFGCnt = 0;
	private static long mapChgFGCumLen = 0;
	private static int pntLstCCCnt = 0;
	private static long pntLstCCCumLen = 0;
	private static int pntLstCGCnt = 0;
	private static long pntLstCGCumLen = 0;
	private static int pntLstFCCnt = 0;
	private static long pntLstFCCumLen = 0;
	private static int pntLstFGCnt = 0;
	private static long pntLstFGCumLen = 0;
	private static int suppressedCCCnt = 0;
	private static int suppressedCGCnt = 0;
	private static int suppressedFCCnt = 0;
	private static int suppressedFGCnt = 0;

	/**
	 * VideoTile whose pixelBuf, prevBuf, trueQuality and prevQuality fields are encoded.
	 */
	private VideoTile tile;

	/**
	 * Construct a VideoEncoder with an associated VideoTile object.
	 *
	 * @param tile VideoTile encoder is working on.
	 */
	public VideoEncoder(VideoTile tile)
	{
		// The tile's fields are read again at every call, so changes made to the tile between
		// calls affect the next encoding.
		this.tile = tile;
	}

	/**
	 * Encode the color table pointed to by the method parameters using the 7 bit gray table
	 * format. This method has two modes, the first is used to calculate the color table's length
	 * in terms of bytes in an encoded final stream. To use this mode, set the
	 * <code>encodingBuf</code> parameter to <code>null</code>. The <code>encodingOff</code>
	 * parameter will be ignored. The second mode that will actually write the color table into an
	 * encoding stream is invoked when <code>encodingBuf</code> is not equal to <code>null</code>.
	 * In this case, the <code>encodingOff</code> parameter must specify an offset where data should
	 * start being written to in the <code>encodingBuf</code> parameter.
	 *
	 * @param colorCnt number of colors in the color table
	 * @param colorTbl array of colors of which only the first <code>colorCnt</code> colors are
	 *        used.
	 * @param encodingBuf array used to write encoded data into, or <code>null</code> if the only
	 *        concern is the length of the encoding.
	 * @param encodingOff offset in <code>encodingBuf</code> used for writing data to
	 * @return The final length (number of bytes) of the encodings, greater than or equal to 0.
	 */
	private int encodeGray7ColorTable(int colorCnt, short[] colorTbl, byte[] encodingBuf, int encodingOff)
	{
		int encodingStart = encodingOff;

		// Length Mode
		//
		if (encodingBuf == null)
		{
			// One byte per gray value; example: 5 colors take 5 bytes.
			encodingOff += colorCnt;
		}
		// Encoding Mode
		//
		else
		{
			// Encoding mode needs at least one color, because the end marker is set on the last
			// byte written. Values are masked to 7 bits, so only that marker has the high bit set.
			for (int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
			{
				encodingBuf[encodingOff++] = (byte) (colorTbl[colorIdx] & GRAY7_MASK);
			}
			// The high bit marks the last color of the table
			encodingBuf[encodingOff - 1] |= ~GRAY7_MASK;
		}
		return encodingOff - encodingStart;
	}

	/**
	 * Calculate or encode an RGB15 format (ie. 2 bytes per color) color table. This method has two
	 * modes, the first is used to calculate the color table's length in terms of bytes in an
	 * encoded final stream. To use this mode, set the <code>encodingBuf</code> parameter to
	 * <code>null</code>. The <code>encodingOff</code> parameter will be ignored. The second mode
	 * that will actually write the color table into an encoding stream is invoked when
	 * <code>encodingBuf</code> is not equal to <code>null</code>. In this case, the
	 * <code>encodingOff</code> parameter must specify an offset where data should start being
	 * written to in the <code>encodingBuf</code> parameter.
	 *
	 * @param colorCnt number of colors in the color table
	 * @param colorTbl array of colors of which only the first <code>colorCnt</code> colors are
	 *        used.
	 * @param encodingBuf array used to write encoded data into, or <code>null</code> if the only
	 *        concern is the length of the encoding.
	 * @param encodingOff offset in <code>encodingBuf</code> used for writing data to
	 * @return The final length (number of bytes) of the encodings, greater than or equal to 0.
	 */
	private int encodeRGB15ColorTable(int colorCnt, short[] colorTbl, byte[] encodingBuf, int encodingOff)
	{
		int encodingStart = encodingOff;

		// colorCnt below 1 throws in both modes.
		if (colorCnt < 1)
			throw new IllegalArgumentException("colorCnt < 1");

		// The delta format is used when the color count fits in the leading byte and at least
		// one difference between successive color ordinals fits in 7 bits.
		//
		boolean deltaPossible = false;

		// The count byte holds colorCnt - 1 under the high bit, so only tables of at most 128
		// colors can use the delta format.
		if (colorCnt <= MAX_UDELTA + 1)
		{
			// The first delta is measured from the ordinal of color 0. The encoding loop below
			// starts from the same point, and the two must stay in step.
			int prevColor = 0;

			for (int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
			{
				int color = colorTbl[colorIdx] & RGB15_MASK;
				int delta = OrdinalOfColor[color] - OrdinalOfColor[prevColor];
				prevColor = color;

				if (delta >= MIN_UDELTA && delta <= MAX_UDELTA)
				{
					deltaPossible = true;
					break;
				}
			}
		}

		// Delta Format
		//
		if (deltaPossible || colorCnt == 1)
		{
			// Leading byte holds the color count
			//
			if (encodingBuf == null)
			{
				encodingOff++;
			}
			else
			{
				encodingBuf[encodingOff++] = (byte) (DELTA_FLAG | colorCnt - 1);
			}

			// Encode colors as ordinal deltas where possible, else as two bytes
			//
			int prevColor = 0;

			for (int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
			{
				int color = colorTbl[colorIdx] & RGB15_MASK;
				int delta = OrdinalOfColor[color] - OrdinalOfColor[prevColor];
				prevColor = color;

				// A step of 0 to 127 ordinals takes one byte with the high bit set. Any other
				// step, including a backward one, takes two bytes; the first of these has the high
				// bit clear because colors are masked to 15 bits. Example: ordinals 10 then 14
				// give delta 4, written as 0x84.
				if (delta >= MIN_UDELTA && delta <= MAX_UDELTA)
				{
					if (encodingBuf == null)
					{
						encodingOff++;
					}
					else
					{
						encodingBuf[encodingOff++] = (byte) (DELTA_FLAG | delta);
						colorTblDeltaCnt++;
					}
				}
				else
				{
					if (encodingBuf == null)
					{
						encodingOff += 2;
					}
					else
					{
						encodingBuf[encodingOff++] = (byte) (color >> BYTE_SIZE);
						encodingBuf[encodingOff++] = (byte) color;
					}
				}
			}
		}

		// Length Mode
		//
		else if (encodingBuf == null)
		{
			encodingOff += 2 * colorCnt;
		}    // Encoding Mode
		else
		{
			// In the plain format every high byte has bit 7 clear. Setting it on the last color's
			// high byte is therefore the table's only end marker.
			for (int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
			{
				int color = colorTbl[colorIdx] & RGB15_MASK;
				encodingBuf[encodingOff++] = (byte) (color >> BYTE_SIZE);
				encodingBuf[encodingOff++] = (byte) color;
			}
			// The high bit marks the last color of the table
			encodingBuf[encodingOff - 2] |= DELTA_FLAG;
		}

		return encodingOff - encodingStart;
	}

	/**
	 * Determine how many of the associated VideoTile's pixels have changed from its previous
	 * pixels. This method returns the count of changed pixels, and it fills in the contents of the
	 * <code>changeFlags</code> argument. A changeFlags element containing 1 corresponds to a
	 * changed pixel. When the tile quality differs from the previous quality, all pixels count as
	 * changed.
	 *
	 * @param changeFlags array which is filled with 1's and 0's to show change occurrences, one
	 *        element per tile pixel.
	 * @return number of changed pixels, with a range of 0 through the number of pixels in the tile.
	 */
	private int gatherChangeInfo(short[] changeFlags)
	{
		// Create local scopes.
		//
		short[] pixelBuf = tile.pixelBuf;   // = current pixels
		short[] prevBuf = tile.prevBuf; // = previous pixels
		int trueQuality = tile.trueQuality;
		// With FINE_FLAG set the tile has 256 pixels, otherwise 64. changeFlags must hold at least
		// that many entries.
		int pixelCnt = ((trueQuality & FINE_FLAG) == 0) ? (COARSE_LEN) : (FINE_LEN);
		int changeCnt;

		// Quality changed, so every pixel has changed
		//
		if (trueQuality != tile.prevQuality)
		{
			changeCnt = pixelCnt;

			for (int i = 0; i < changeCnt; i++)
			{
				changeFlags[i] = 1;
			}
		}

		// Same quality, so compare with the previous pixels
		//
		else
		{
			changeCnt = 0;

			// Every flag is written in this branch, so changeFlags need not be cleared beforehand;
			// entries past pixelCnt are never touched.
			for (int i = 0; i < pixelCnt; i++)
			{
				if (pixelBuf[i] != prevBuf[i])
				{
					changeFlags[i] = 1;
					changeCnt++;
				}
				else
				{
					changeFlags[i] = 0;
				}
			}
		}
		return changeCnt;
	}

	/**
	 * Gather the colors of the changed pixels and their frequencies within the associated tile,
	 * sorted by descending frequency. Color tiles with equal frequencies are sorted by ascending
	 * color ordinal.
	 *
	 * @param changeCnt number of changed pixels from the gatherChangeInfo method's return value.
	 * @param changeFlags array according to specifications of gatherChangeInfo()
	 * @param colorTbl array that receives the distinct colors of the changed pixels.
	 * @param freqTbl array that receives the number of changed pixels of each color in
	 *        <code>colorTbl</code>.
	 * @return number of colors in the color table
	 */
	private int gatherColorInfo(int changeCnt, short[] changeFlags, short[] colorTbl, short[] freqTbl)
	{
		// Create local scopes
		//
		int colorCnt = 0;
		short[] pixelBuf = tile.pixelBuf;
		int quality = tile.trueQuality;
		int pixelCnt = ((quality & FINE_FLAG) == 0) ? (COARSE_LEN) : (FINE_LEN);

		// Count each distinct color among the changed pixels.
		//
		for (int pixelIdx = 0; pixelIdx < pixelCnt; pixelIdx++)
		{
			if (changeFlags[pixelIdx] != 0)
			{
				// Search for the current pixel in the color table
				//
				short pixel = pixelBuf[pixelIdx];
				int colorIdx = 0;

				while ((colorIdx < colorCnt) && (pixel != colorTbl[colorIdx]))
				{
					colorIdx++;
				}

				// Pixel is already in color table so increment its frequency
				//
				if (colorIdx < colorCnt)
				{
					freqTbl[colorIdx]++;
				}
				// Else add a new color to the colortable with frequency 1
				//
				else
				{
					colorTbl[colorCnt] = pixel;
					freqTbl[colorCnt] = 1;
					colorCnt++;
				}
			}
		}

		// Shell sort with gaps halving from the power of two below colorCnt.
		//
		int gap;

		// Finds the smallest power of two above colorCnt, at least 2, and the passes start from
		// (gap - 1) >> 1. Example: colorCnt 5 ends with gap 8, so the gaps are 3 and then 1. A
		// colorCnt of 0 or 1 ends with gap 2, and no pass runs at all.
		for (gap = 2; gap <= colorCnt; gap += gap);

		if ((quality & COLOR_FLAG) == 0)
		{
			// Gray colors are sorted by descending frequency only, so the order of gray colors
			// with equal frequency is not fixed.
			for (gap = (gap - 1) >> 1; gap > 0; gap >>= 1)
			{
				for (int i = gap; i < colorCnt; i++)
				{
					short color = colorTbl[i];
					short freq = freqTbl[i];
					int j;

					for (j = i - gap; j >= 0 && freq > freqTbl[j]; j -= gap)
					{
						colorTbl[j + gap] = colorTbl[j];
						freqTbl[j + gap] = freqTbl[j];
					}
					colorTbl[j + gap] = color;
					freqTbl[j + gap] = freq;
				}
			}
		}
		else
		{
			// Equal frequencies are ordered by ascending color ordinal. Runs of equal frequency
			// then give non-negative ordinal deltas, which encodeRGB15ColorTable can write in one
			// byte each.
			for (gap = (gap - 1) >> 1; gap > 0; gap >>= 1)
			{
				for (int i = gap; i < colorCnt; i++)
				{
					short color = colorTbl[i];
					short freq = freqTbl[i];
					int j;

					for (j = i - gap; j >= 0; j -= gap)
					{
						int comparator = (int) freq - (int) freqTbl[j];

						if (comparator == 0)
						{
							comparator = OrdinalOfColor[colorTbl[j]] - OrdinalOfColor[color];
						}

						// The held entry belongs after entry j when its frequency is lower, or
						// when the frequencies match and its ordinal is not lower.
						if (comparator <= 0)
						{
							break;
						}
						colorTbl[j + gap] = colorTbl[j];
						freqTbl[j + gap] = freqTbl[j];
					}
					colorTbl[j + gap] = color;
					freqTbl[j + gap] = freq;
				}
			}
		}
		// Accumulate color count statistics.
		//
		switch (quality)
		{
			case COARSE_GRAYS:
				colorCGCumCnt += colorCnt;
				break;
			case COARSE_COLOR:
				colorCCCumCnt += colorCnt;
				break;
			case FINE_GRAYS:
				colorFGCumCnt += colorCnt;
				break;
			case FINE_COLOR:
				colorFCCumCnt += colorCnt;
				break;
		}
		return colorCnt;
	}

	/**
	 * Encode all pixels in the tile presently stored in this VideoEncoder object, starting with
	 * the leading byte. This method has two modes, the first is used to calculate the encoding's
	 * length in terms of bytes in an encoded final stream. To use this mode, set the <code>encodingBuf
	 * </code> parameter to <code>null</code>. The <code>encodingOff</code> parameter will be
	 * ignored. The second mode that will actually write the encoding into an encoding stream is
	 * invoked when <code>encodingBuf</code> is not equal to <code>null</code>. In this case, the
	 * <code>encodingOff</code> parameter must specify an offset where data should start being
	 * written to in the <code>encodingBuf</code> parameter.
	 *
	 * @param encodingBuf array used to write encoded data into, or <code>null</code> if the only
	 *        concern is the length of the encoding.
	 * @param encodingOff offset in <code>encodingBuf</code> used for writing data to
	 * @return number of bytes encoded. This value is calculated whether or not the
	 *         <code>encodingBuf</code> parameter is <code>null</code>.
	 * @see VideoTile#pixelBuf
	 */
	private int getAllPixelsEncoding(byte[] encodingBuf, int encodingOff)
	{
		int encodingStart = encodingOff;
		int pixel = 0;
		short[] pixelBuf = tile.pixelBuf;

		switch (tile.trueQuality)
		{
			// COARSE_GRAYS Compression
			// VideoTile.CG tiles pack 64 7-bit pixels.
			//
			case COARSE_GRAYS:
				if (encodingBuf == null)
				{
					// 64 fields of 7 bits pack into exactly 56 bytes, so this encoding is 57 bytes
					// long.
					return 1 + (COARSE_LEN) * GRAY7_SIZE / BYTE_SIZE;
				}
				encodingBuf[encodingOff++] = ALL_PIX_CG;

				for (int pixelIdx = 0; pixelIdx < (COARSE_LEN); pixelIdx++)
				{
					// Fields must be set in ascending order, because each call overwrites the bits
					// that follow its field.
					set7BitField(encodingBuf, encodingOff, pixelIdx, pixelBuf[pixelIdx]);
				}
				// Convert field length in bits to bytes
				//
				encodingOff += (COARSE_LEN) * GRAY7_SIZE / BYTE_SIZE;
				allPixCGCnt++;
				allPixCGCumLen += encodingOff - encodingStart;
				break;

			// COARSE_COLOR Compression
			// Each pixel is either a reference back to an earlier equal pixel or a 2-byte color.
			//
			case COARSE_COLOR:
				if (encodingBuf == null)
				{
					encodingOff++;
				}
				else
				{
					encodingBuf[encodingOff++] = ALL_PIX_CC;
				}

				for (int pixelIdx = 0; pixelIdx < (COARSE_LEN); pixelIdx++)
				{
					pixel = pixelBuf[pixelIdx];

					// Search for most recent occurrence of the pixel value.
					//
					int dupIdx = pixelIdx - 1;

					// Searching backwards finds the nearest earlier equal pixel, which gives the
					// smallest offset. In a coarse tile the offset always lies between -1 and -63,
					// so no range check is needed.
					while ((dupIdx >= 0) && (pixelBuf[dupIdx] != pixel))
					{
						dupIdx--;
					}

					// No earlier pixel has this value, so write the color
					//
					if (dupIdx < 0)
					{
						if (encodingBuf == null)
						{
							encodingOff += 2;
						}
						else
						{
							// The high byte of a new color must have bit 7 clear, or it would read
							// as a negative back-reference. It is not masked here, so pixelBuf
							// must hold values below 0x8000.
							encodingBuf[encodingOff++] = (byte) (pixel >> BYTE_SIZE);
							encodingBuf[encodingOff++] = (byte) pixel;
						}
					}
					// Write the negative offset back to the earlier pixel
					//
					else
					{
						if (encodingBuf == null)
						{
							encodingOff++;
						}
						else
						{
							encodingBuf[encodingOff++] = (byte) (dupIdx - pixelIdx);
						}
					}
				}
				// Statistics are kept only when writing, so the length-mode calls made while
				// choosing a method are not counted.
				if (encodingBuf != null)
				{
					allPixCCCnt++;
					allPixCCCumLen += encodingOff - encodingStart;
				}
				break;

			// FINE_GRAYS Compression
			// VideoTile.FG tiles pack 256 7-bit pixels.
			//
			case FINE_GRAYS:
				if (encodingBuf == null)
				{
					return 1 + (FINE_LEN) * GRAY7_SIZE / BYTE_SIZE;
				}
				encodingBuf[encodingOff++] = ALL_PIX_FG;

				for (int pixelIdx = 0; pixelIdx < (FINE_LEN); pixelIdx++)
				{
					set7BitField(encodingBuf, encodingOff, pixelIdx, pixelBuf[pixelIdx]);
				}
				// 256 fields of 7 bits fill exactly 224 bytes.
				encodingOff += (FINE_LEN) * GRAY7_SIZE / BYTE_SIZE;
				allPixFGCnt++;
				allPixFGCumLen += encodingOff - encodingStart;
				break;

			// FINE_COLOR Compression
			// Each pixel is either a reference back to an earlier equal pixel or a 2-byte color.
			//
			case FINE_COLOR:
				if (encodingBuf == null)
				{
					encodingOff++;
				}
				else
				{
					encodingBuf[encodingOff++] = ALL_PIX_FC;
				}

				for (int pixelIdx = 0; pixelIdx < (FINE_LEN); pixelIdx++)
				{
					pixel = pixelBuf[pixelIdx];
					int dupIdx = pixelIdx - 1;

					while ((dupIdx >= 0) && (pixelBuf[dupIdx] != pixel))
					{
						dupIdx--;
					}

					// Not found, or too far back for a one byte reference
					//
					if ((dupIdx < 0) || (dupIdx - pixelIdx < -128))
					{
						if (encodingBuf == null)
						{
							encodingOff += 2;
						}
						else
						{
							encodingBuf[encodingOff++] = (byte) (pixel >> BYTE_SIZE);
							encodingBuf[encodingOff++] = (byte) pixel;
						}
					}
					// Found within reach of a one byte reference
					//
					else
					{
						if (encodingBuf == null)
						{
							encodingOff++;
						}
						else
						{
							encodingBuf[encodingOff++] = (byte) (dupIdx - pixelIdx);
						}
					}
				}
				if (encodingBuf != null)
				{
					allPixFCCnt++;
					allPixFCCumLen += encodingOff - encodingStart;
				}
				break;

			default:
				throw new RuntimeException("True tile quality is corrupt");
		}
		return encodingOff - encodingStart;
	}

	/**
	 * Encode changed pixels in the tile presently stored in this VideoEncoder object. The leading
	 * byte is followed by a change map with one bit per tile pixel, then by the values of the
	 * changed pixels. This method has two modes, the first is used to calculate the encoding's
	 * length in terms of bytes in an encoded final stream. To use this mode, set the
	 * <code>encodingBuf</code> parameter to <code>null</code>. The <code>encodingOff</code>
	 * parameter will be ignored. The second mode that will actually write the encoding into an
	 * encoding stream is invoked when <code>encodingBuf</code> is not equal to <code>null</code>.
	 * In this case, the <code>encodingOff</code> parameter must specify an offset where data should
	 * start being written to in the <code>encodingBuf</code> parameter.
	 *
	 * @param encodingBuf array used to write encoded data into, or <code>null</code> if the only
	 *        concern is the length of the encoding.
	 * @param encodingOff offset in <code>encodingBuf</code> used for writing data to
	 * @param changeFlags array according to specifications of gatherChangeInfo()
	 * @param changeCnt number of changed pixels from the gatherChangeInfo method's return value.
	 * @return number of bytes encoded. This value is calculated whether or not the
	 *         <code>encodingBuf</code> parameter is <code>null</code>.
	 */
	private int getChangedPixelsEncoding(int changeCnt, short[] changeFlags, byte[] encodingBuf, int encodingOff)
	{
		int encodingStart = encodingOff;
		short pixel = 0;
		short[] pixelBuf = tile.pixelBuf;
		int changeIdx;

		switch (tile.trueQuality)
		{
			// COARSE_GRAYS Compression
			//
			case COARSE_GRAYS:
				if (encodingBuf == null)
				{
					// The encoding is the leading byte, 8 map bytes for 64 pixels, then the
					// changed values rounded up to whole bytes. Example: 10 changed pixels give 1
					// + 8 + 9 = 18 bytes.
					return 1 + (COARSE_LEN / BYTE_SIZE) + (changeCnt * GRAY7_SIZE + BYTE_SIZE - 1) / BYTE_SIZE;
				}
				encodingBuf[encodingOff++] = CHG_PIX_CG;

				for (int i = 0; i < (COARSE_LEN); i += BYTE_SIZE)
				{
					int flags = 0;

					for (int j = 0; j < BYTE_SIZE; j++)
					{
						// The change map is least significant bit first: pixel i + j goes in bit j
						// of its byte.
						flags |= (changeFlags[i + j] << j);
					}
					encodingBuf[encodingOff++] = (byte) flags;
				}
				changeIdx = 0;

				for (int pixelIdx = 0; pixelIdx < (COARSE_LEN); pixelIdx++)
				{
					if (changeFlags[pixelIdx] != 0)
					{
						set7BitField(encodingBuf, encodingOff, changeIdx++, pixelBuf[pixelIdx]);
					}
				}

				// A mismatch means changeCnt disagrees with changeFlags, so the length reported in
				// length mode would not match the bytes written.
				if (changeIdx != changeCnt)
				{
					throw new RuntimeException("Change count invalid");
				}
				encodingOff += (changeCnt * GRAY7_SIZE + BYTE_SIZE - 1) / BYTE_SIZE;
				chgPixCGCnt++;
				chgPixCGCumLen += encodingOff - encodingStart;
				break;

			// COARSE_COLOR Compression
			//
			case COARSE_COLOR:
				if (encodingBuf == null)
				{
					// The leading byte and the 8 map bytes are counted here; each changed pixel's
					// 1 or 2 bytes are added in the loop below.
					encodingOff += 1 + (COARSE_LEN / BYTE_SIZE);
				}
				else
				{
					encodingBuf[encodingOff++] = CHG_PIX_CC;

					for (int i = 0; i < (COARSE_LEN); i += BYTE_SIZE)
					{
						int flags = 0;

						for (int j = 0; j < BYTE_SIZE; j++)
						{
							flags |= (changeFlags[i + j] << j);
						}

						encodingBuf[encodingOff++] = (byte) flags;
					}
				}

				for (int pixelIdx = 0; pixelIdx < (COARSE_LEN); pixelIdx++)
				{
					if (changeFlags[pixelIdx] != 0)
					{
						pixel = pixelBuf[pixelIdx];
						// The search covers all earlier pixels of the tile, unchanged ones
						// included. A reference can therefore point at a pixel that is absent from
						// this encoding.
						int dupIdx = pixelIdx - 1;

						while ((dupIdx >= 0) && (pixelBuf[dupIdx] != pixel))
						{
							dupIdx--;
						}

						if (dupIdx < 0)
						{
							if (encodingBuf == null)
							{
								encodingOff += 2;
							}
							else
							{
								encodingBuf[encodingOff++] = (byte) (pixel >> BYTE_SIZE);
								encodingBuf[encodingOff++] = (byte) pixel;
							}
						}
						else
						{
							if (encodingBuf == null)
							{
								encodingOff++;
							}
							else
							{
								encodingBuf[encodingOff++] = (byte) (dupIdx - pixelIdx);
							}
						}
					}
				}

				if (encodingBuf != null)
				{
					chgPixCCCnt++;
					chgPixCCCumLen += encodingOff - encodingStart;
				}
				break;

			// FINE_GRAYS Compression
			//
			case FINE_GRAYS:
				if (encodingBuf == null)
				{
					// Here the map takes 32 bytes for 256 pixels. Example: 100 changed pixels give
					// 1 + 32 + 88 = 121 bytes.
					return 1 + (FINE_LEN / BYTE_SIZE) + (changeCnt * GRAY7_SIZE + BYTE_SIZE - 1) / BYTE_SIZE;
				}
				encodingBuf[encodingOff++] = CHG_PIX_FG;

				for (int i = 0; i < (FINE_LEN); i += BYTE_SIZE)
				{
					int flags = 0;

					for (int j = 0; j < BYTE_SIZE; j++)
					{
						flags |= (changeFlags[i + j] << j);
					}

					encodingBuf[encodingOff++] = (byte) flags;
				}
				changeIdx = 0;

				for (int pixelIdx = 0; pixelIdx < (FINE_LEN); pixelIdx++)
				{
					if (changeFlags[pixelIdx] != 0)
					{
						set7BitField(encodingBuf, encodingOff, changeIdx++, pixelBuf[pixelIdx]);
					}
				}

				if (changeIdx != changeCnt)
				{
					throw new RuntimeException("Change count invalid");
				}
				encodingOff += (changeCnt * GRAY7_SIZE + BYTE_SIZE - 1) / BYTE_SIZE;
				chgPixFGCnt++;
				chgPixFGCumLen += encodingOff - encodingStart;
				break;

			// FINE_COLOR Compression
			//
			case FINE_COLOR:
				if (encodingBuf == null)
				{
					encodingOff += 1 + (FINE_LEN / BYTE_SIZE);
				}
				else
				{
					encodingBuf[encodingOff++] = CHG_PIX_FC;

					for (int i = 0; i < (FINE_LEN); i += BYTE_SIZE)
					{
						int flags = 0;

						for (int j = 0; j < BYTE_SIZE; j++)
						{
							flags |= (changeFlags[i + j] << j);
						}
						encodingBuf[encodingOff++] = (byte) flags;
					}
				}

				for (int pixelIdx = 0; pixelIdx < (FINE_LEN); pixelIdx++)
				{
					if (changeFlags[pixelIdx] != 0)
					{
						pixel = pixelBuf[pixelIdx];
						int dupIdx = pixelIdx - 1;

						while ((dupIdx >= 0) && (pixelBuf[dupIdx] != pixel))
						{
							dupIdx--;
						}

						if ((dupIdx < 0) || (dupIdx - pixelIdx < -128))
						{
							if (encodingBuf == null)
							{
								encodingOff += 2;
							}
							else
							{
								encodingBuf[encodingOff++] = (byte) (pixel >> BYTE_SIZE);
								encodingBuf[encodingOff++] = (byte) pixel;
							}
						}
						else
						{
							if (encodingBuf == null)
							{
								encodingOff++;
							}
							else
							{
								encodingBuf[encodingOff++] = (byte) (dupIdx - pixelIdx);
							}
						}
					}
				}

				if (encodingBuf != null)
				{
					chgPixFCCnt++;
					chgPixFCCumLen += encodingOff - encodingStart;
				}
				break;

			default:
				throw new RuntimeException("True tile quality is corrupt");
		}

		return encodingOff - encodingStart;
	}

	/**
	 * Encode all pixels of the tile as maps into the color table. The leading byte and the color
	 * table are followed by one bit map per color, holding one bit for each pixel not yet assigned
	 * to an earlier color. This method has two modes, the first is used to calculate the
	 * encoding's length in terms of bytes in an encoded final stream. To use this mode, set the
	 * <code>encodingBuf</code> parameter to <code>null</code>. The <code>encodingOff</code>
	 * parameter will be ignored. The second mode that will actually write the encoding into an
	 * encoding stream is invoked when <code>encodingBuf</code> is not equal to <code>null</code>.
	 * In this case, the <code>encodingOff</code> parameter must specify an offset where data should
	 * start being written to in the <code>encodingBuf</code> parameter.
	 *
	 * @param encodingBuf array used to write encoded data into, or <code>null</code> if the only
	 *        concern is the length of the encoding.
	 * @param encodingOff offset in <code>encodingBuf</code> used for writing data to
	 * @param colorTbl color table from gatherColorInfo().
	 * @param freqTbl color frequencies from gatherColorInfo().
	 * @param colorCnt number of colors in the color and frequency tables.
	 * @return number of bytes encoded. This value is calculated whether or not the
	 *         <code>encodingBuf</code> parameter is <code>null</code>.
	 */
	private int getMapAllEncoding(int colorCnt, short[] colorTbl, short[] freqTbl, byte[] encodingBuf, int encodingOff)
	{
		// Create local scopes
		//
		int encodingStart = encodingOff;
		short[] pixelBuf = tile.pixelBuf;
		int pixelCnt = ((tile.trueQuality & FINE_FLAG) == 0) ? (COARSE_LEN) : (FINE_LEN);
		int quality = tile.trueQuality;

		// Length Mode
		//
		if (encodingBuf == null)
		{
			// A clear COLOR_FLAG bit selects the 7-bit gray table; COARSE_GRAYS is 0, so the
			// comparison tests that bit alone.
			if ((quality & COLOR_FLAG) == COARSE_GRAYS)
			{
				encodingOff += 1 + encodeGray7ColorTable(colorCnt, colorTbl, null, 0);
			}
			else
			{
				encodingOff += 1 + encodeRGB15ColorTable(colorCnt, colorTbl, null, 0);
			}

			// Each color's map has one bit for every pixel not taken by an earlier color.
			//
			int mapsBitCnt = 0;
			// Map k has one bit for each pixel whose color is at index k or later; the last
			// color's map is all zeros but is still counted and written. Example: 64 pixels with
			// frequencies 40, 20 and 4 need 64 + 24 + 4 = 92 bits, which is 12 bytes.
			int freqSum = pixelCnt;

			for (int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
			{
				mapsBitCnt += freqSum;
				// The frequencies must add up to pixelCnt here, or the remaining counts would not
				// match the bits written below.
				freqSum -= freqTbl[colorIdx];
			}
			encodingOff += (mapsBitCnt + BYTE_SIZE - 1) / BYTE_SIZE;
		}    // ---------- Only Encoding ---------------
		else
		{
			switch (quality)
			{
				case COARSE_GRAYS:
					encodingBuf[encodingOff++] = MAP_ALL_CG;
					encodingOff += encodeGray7ColorTable(colorCnt, colorTbl, encodingBuf, encodingOff);
					break;
				case COARSE_COLOR:
					encodingBuf[encodingOff++] = MAP_ALL_CC;
					encodingOff += encodeRGB15ColorTable(colorCnt, colorTbl, encodingBuf, encodingOff);
					break;
				case FINE_GRAYS:
					encodingBuf[encodingOff++] = MAP_ALL_FG;
					encodingOff += encodeGray7ColorTable(colorCnt, colorTbl, encodingBuf, encodingOff);
					break;
				case FINE_COLOR:
					encodingBuf[encodingOff++] = MAP_ALL_FC;
					encodingOff += encodeRGB15ColorTable(colorCnt, colorTbl, encodingBuf, encodingOff);
					break;
				default:
					throw new RuntimeException("True tile quality is corrupt");
			}

			// Build index array using lookup table indices instead of color values.
			//
			short[] colorIndices = VideoTile.getWorkingBuffer();

			for (int pixelIdx = 0; pixelIdx < pixelCnt; pixelIdx++)
			{
				int colorIdx = 0;

				while ((colorIdx < colorCnt) && (colorTbl[colorIdx] != pixelBuf[pixelIdx]))
				{
					colorIdx++;
				}

				if (colorIdx < colorCnt)
				{
					colorIndices[pixelIdx] = (short) colorIdx;
				}
				else
				{
					// Every pixel must have its color in the table, which holds only the colors of
					// changed pixels.
					throw new RuntimeException("Color table index not found");
				}
			}

			// For each color, write one bit per remaining pixel: 0 if the pixel has this color,
			// 1 if it has a later color.
			//
			int mapsBitCnt = 0;

			for (int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
			{
				for (int pixelIdx = 0; pixelIdx < pixelCnt; pixelIdx++)
				{
					int comparator = (int) colorIndices[pixelIdx] - (int) colorIdx;

					if (comparator >= 0)
					{

						// Clear each new byte.
						//
						int mapsByteOff = encodingOff + mapsBitCnt / BYTE_SIZE;
						int mapsBitPos = mapsBitCnt % BYTE_SIZE;

						if (mapsBitPos == 0)
						{
							// Bits are only ever ORed in, so each byte is zeroed when its first
							// bit is reached. This keeps stale buffer contents out of the maps and
							// leaves the unused low bits of a final partial byte at 0.
							encodingBuf[mapsByteOff] = 0;
						}

						// Set current bit position to 0 or 1.
						//
						if (comparator > 0)
						{
							// Map bits fill each byte from the high bit down: bit n goes to
							// DELTA_FLAG >> (n % 8). The change map of getChangedPixelsEncoding
							// fills from the low bit instead.
							encodingBuf[mapsByteOff] |= (DELTA_FLAG >> mapsBitPos);
						}
						mapsBitCnt++;
					}
				}
			}

			// Add length of this encoding to final length
			encodingOff += (mapsBitCnt + BYTE_SIZE - 1) / BYTE_SIZE;
			VideoTile.freeWorkingBuffer(colorIndices);

			switch (quality)
			{
				// The cases 0 to 3 are the quality values COARSE_GRAYS, COARSE_COLOR, FINE_GRAYS
				// and FINE_COLOR.
				case COARSE_GRAYS:
					mapAllCGCnt++;
					mapAllCGCumLen += encodingOff - encodingStart;
					break;
				case COARSE_COLOR:
					mapAllCCCnt++;
					mapAllCCCumLen += encodingOff - encodingStart;
					break;
				case FINE_GRAYS:
					mapAllFGCnt++;
					mapAllFGCumLen += encodingOff - encodingStart;
					break;
				case FINE_COLOR:
					mapAllFCCnt++;
					mapAllFCCumLen += encodingOff - encodingStart;
			}
		}
		return encodingOff - encodingStart;
	}

	/**
	 * Used when changes are known to be fewer than the number of pixels in the tile. Like
	 * getMapAllEncoding(), but unchanged pixels are marked in the first map instead of being
	 * assigned a color.
	 *
	 * @param changeCnt number of changed pixels from the gatherChangeInfo() method's return value.
	 * @param changeFlags must also be specified according to specifications of gatherChangeInfo().
	 * @param colorCnt number of colors in the color and frequency tables.
	 * @param colorTbl color table from gatherColorInfo().
	 * @param freqTbl color frequencies from gatherColorInfo().
	 * @param encodingBuf array used to write encoded data into, or <code>null</code> if the only
	 *        concern is the length of the encoding.
	 * @param encodingOff offset in <code>encodingBuf</code> used for writing data to
	 * @return number of bytes encoded. This value is calculated whether or not the
	 *         <code>encodingBuf</code> parameter is <code>null</code>.
	 */
	private int getMapChangedEncoding(int changeCnt, short[] changeFlags, int colorCnt, short[] colorTbl,
									  short[] freqTbl, byte[] encodingBuf, int encodingOff)
	{
		// Create local scopes
		//
		int encodingStart = encodingOff;
		short[] pixelBuf = tile.pixelBuf; // = tile pixel buffer
		int pixelCnt = ((tile.trueQuality & FINE_FLAG) == 0) ? (COARSE_LEN) : (FINE_LEN);
		int quality = tile.trueQuality;

		// Length Mode
		//
		if (encodingBuf == null)
		{
			if ((quality & COLOR_FLAG) == COARSE_GRAYS)
			{
				encodingOff += 1 + encodeGray7ColorTable(colorCnt, colorTbl, null, 0);
			}
			else
			{
				encodingOff += 1 + encodeRGB15ColorTable(colorCnt, colorTbl, null, 0);
			}

			// The first map covers all pixels, each later map the pixels not yet assigned.
			//
			int freqSum = 0;

			for (int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
			{
				freqSum += freqTbl[colorIdx];
			}
			// The first map has one bit for every pixel. Map k (k >= 1) has one bit for each
			// changed pixel whose color index is k - 1 or later, and the last color gets no map of
			// its own. Example: 64 pixels with 10 changed, at frequencies 6 and 4, need 64 + 10 =
			// 74 bits, which is 10 bytes.
			int mapsBitCnt = pixelCnt;

			for (int colorIdx = 1; colorIdx < colorCnt; colorIdx++)
			{
				mapsBitCnt += freqSum;
				freqSum -= freqTbl[colorIdx - 1];
			}
			// Add length of this encoding to final length
			//
			encodingOff += (mapsBitCnt + BYTE_SIZE - 1) / BYTE_SIZE;
		}
		// ---------- Encoding Mode ---------------
		//
		else
		{
			switch (quality)
			{
				case COARSE_GRAYS:
					encodingBuf[encodingOff++] = MAP_CHG_CG;
					encodingOff += encodeGray7ColorTable(colorCnt, colorTbl, encodingBuf, encodingOff);
					break;
				case COARSE_COLOR:
					encodingBuf[encodingOff++] = MAP_CHG_CC;
					encodingOff += encodeRGB15ColorTable(colorCnt, colorTbl, encodingBuf, encodingOff);
					break;
				case FINE_GRAYS:
					encodingBuf[encodingOff++] = MAP_CHG_FG;
					encodingOff += encodeGray7ColorTable(colorCnt, colorTbl, encodingBuf, encodingOff);
					break;
				case FINE_COLOR:
					encodingBuf[encodingOff++] = MAP_CHG_FC;
					encodingOff += encodeRGB15ColorTable(colorCnt, colorTbl, encodingBuf, encodingOff);
					break;
				default:
					throw new RuntimeException("True tile quality is corrupt");
			}

			// Build index array using lookup table indices instead of color values.
			// Index 0 marks an unchanged pixel.
			//
			short[] colorIndices = VideoTile.getWorkingBuffer();

			for (int pixelIdx = 0; pixelIdx < pixelCnt; pixelIdx++)
			{
				if (changeFlags[pixelIdx] != 0)
				{
					int colorIdx = 0;

					while ((colorIdx < colorCnt) && (colorTbl[colorIdx] != pixelBuf[pixelIdx]))
					{
						colorIdx++;
					}

					if (colorIdx < colorCnt)
					{
						// Indices are shifted up by one so that 0 can mark an unchanged pixel. In
						// the first map an unchanged pixel gets a 0 bit and every changed pixel a
						// 1 bit.
						colorIndices[pixelIdx] = (short) (colorIdx + 1);
					}
					else
					{
						throw new RuntimeException("Color table index not found");
					}
				}
				else
				{
					colorIndices[pixelIdx] = 0;
				}
			}
			// For each map, write one bit per remaining pixel: 0 if the pixel stops at this map,
			// 1 if it has a later color.
			//
			int mapsBitCnt = 0;

			// Map k covers the pixels whose index is k or higher and clears the bit of those whose
			// index is exactly k. A pixel still marked 1 after the last map has the last color in
			// the table.
			for (int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
			{
				for (int pixelIdx = 0; pixelIdx < pixelCnt; pixelIdx++)
				{
					int comparator = (int) colorIndices[pixelIdx] - (int) colorIdx;

					if (comparator >= 0)
					{

						// Clear each new byte.
						//
						int mapsByteOff = encodingOff + mapsBitCnt / BYTE_SIZE;
						int mapsBitPos = mapsBitCnt % BYTE_SIZE;

						if (mapsBitPos == 0)
						{
							encodingBuf[mapsByteOff] = 0;
						}

						// Set current bit position to 0 or 1.
						//
						if (comparator > 0)
						{
							encodingBuf[mapsByteOff] |= (DELTA_FLAG >> mapsBitPos);
						}
						mapsBitCnt++;
					}
				}
			}
			// Add length of this encoding to final length
			encodingOff += (mapsBitCnt + BYTE_SIZE - 1) / BYTE_SIZE;
			VideoTile.freeWorkingBuffer(colorIndices);

			switch (quality)
			{
				case COARSE_GRAYS:
					mapChgCGCnt++;
					mapChgCGCumLen += encodingOff - encodingStart;
					break;
				case COARSE_COLOR:
					mapChgCCCnt++;
					mapChgCCCumLen += encodingOff - encodingStart;
					break;
				case FINE_GRAYS:
					mapChgFGCnt++;
					mapChgFGCumLen += encodingOff - encodingStart;
					break;
				case FINE_COLOR:
					mapChgFCCnt++;
					mapChgFCCumLen += encodingOff - encodingStart;
			}
		}
		return encodingOff - encodingStart;
	}

	/**
	 * Write out encoded pixel indices in separate lists for each color in the colortable. This
	 * method has two modes. In the length mode it determines the required buffer length in bytes.
	 * Length mode is invoked if the <code>encodingBuf</code> argument is <code>null</code> when the
	 * method is called. In the encoding mode it writes the encoded data to the array at the offset
	 * position specified.
	 *
	 * @param changeCnt number of changed pixels from the gatherChangeInfo() method's return value.
	 * @param changeFlags must also be specified according to specifications of gatherChangeInfo().
	 * @param colorCnt number of colors in the color and frequency tables.
	 * @param colorTbl color table from gatherColorInfo().
	 * @param freqTbl color frequencies from gatherColorInfo().
	 * @param encodingBuf array used to write encoded data into, or <code>null</code> if the only
	 *        concern is the length of the encoding.
	 * @param encodingOff offset in <code>encodingBuf</code> used for writing data to
	 * @return number of bytes encoded. This value is calculated whether or not the
	 *         <code>encodingBuf</code> parameter is <code>null</code>.
	 */
	private int getPointListsEncoding(int changeCnt, short[] changeFlags, int colorCnt, short[] colorTbl,
									  short[] freqTbl, byte[] encodingBuf, int encodingOff)
	{
		// Create local scopes.
		//
		int encodingStart = encodingOff;
		int pixel = 0;
		short[] pixelBuf = tile.pixelBuf;
		// pointCnt starts at 0, so the first color always gets a count field.
		int pointCnt = 0;
		int fieldIdx;
		int pointIdx;
		int quality = tile.trueQuality;

		// Once a color has a single point, all later colors do too and their counts are omitted.
		//
		//--------------------------- COARSE GRAYS AND COLOR ENCODINGS --------------------------------------
		//
		switch (quality)
		{
			case COARSE_GRAYS:
			case COARSE_COLOR:
				// ---------- Length ---------------
				//
				if (encodingBuf == null)
				{
					if (quality == COARSE_COLOR)
					{
						encodingOff += 1 + encodeRGB15ColorTable(colorCnt, colorTbl, null, 0);
					}
					else
					{
						encodingOff += 1 + encodeGray7ColorTable(colorCnt, colorTbl, null, 0);
					}

					// Count the 6-bit fields of point counts and pixel indices.
					//
					fieldIdx = 0;
					pointCnt = 0;

					for (int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
					{
						// pointCnt carries over from the previous color. Once it is 1, the
						// descending order from gatherColorInfo means every later color also has
						// one point, so no count field is written. The length loop and the
						// encoding loop must apply this rule identically, or the reported length
						// will not match the bytes written.
						if (pointCnt != 1)
						{
							pointCnt = freqTbl[colorIdx];
							fieldIdx++;
						}
						fieldIdx += pointCnt;
					}
					// Example: frequencies 5, 3, 1 and 1 need 6 + 4 + 2 + 1 = 13 fields, which is
					// 78 bits, or 10 bytes.
					encodingOff += (fieldIdx * 6 + BYTE_SIZE - 1) / BYTE_SIZE;
				}
				// Scan over each color and encode changed pixels with that color value.
				//
				// ---------- Encoding ---------------
				else
				{
					if (quality == COARSE_COLOR)
					{
						encodingBuf[encodingOff++] = PNT_LST_CC;
						encodingOff += encodeRGB15ColorTable(colorCnt, colorTbl, encodingBuf, encodingOff);
					}
					else
					{
						encodingBuf[encodingOff++] = PNT_LST_CG;
						encodingOff += encodeGray7ColorTable(colorCnt, colorTbl, encodingBuf, encodingOff);
					}

					fieldIdx = 0;

					for (int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
					{
						short color = colorTbl[colorIdx];

						if (pointCnt != 1)
						{
							pointCnt = freqTbl[colorIdx];
							// Counts are stored minus one, so 1 to 64 points fit in 6 bits, as do
							// pixel indices 0 to 63.
							set6BitField(encodingBuf, encodingOff, fieldIdx++, pointCnt - 1);
						}
						pointIdx = 0;

						// Only changed pixels are listed, matching the counts in freqTbl, and each
						// list is in ascending pixel order.
						for (int pixelIdx = 0; pixelIdx < (COARSE_LEN); pixelIdx++)
						{
							if (changeFlags[pixelIdx] != 0)
							{
								if (pixelBuf[pixelIdx] == color)
								{
									set6BitField(encodingBuf, encodingOff, fieldIdx++, pixelIdx);
									pointIdx++;
								}
							}
						}

						// A mismatch means freqTbl disagrees with changeFlags and pixelBuf, and
						// the length from length mode would be wrong.
						if (pointIdx != pointCnt)
						{
							throw new RuntimeException("freqTbl is corrupt");
						}
					}
					encodingOff += (fieldIdx * 6 + BYTE_SIZE - 1) / BYTE_SIZE;

					if (quality == COARSE_COLOR)
					{
						pntLstCCCnt++;
						pntLstCCCumLen += encodingOff - encodingStart;
					}
					else
					{
						pntLstCGCnt++;
						pntLstCGCumLen += encodingOff - encodingStart;
					}
				}
				break;

			//------------------------------- FINE GRAYS AND COLOR ENCODINGS -------------------------------
			//
			case FINE_GRAYS:
			case FINE_COLOR:
				// ---------- Length ---------------
				//
				if (encodingBuf == null)
				{
					if (quality == FINE_COLOR)
					{
						encodingOff += 1 + encodeRGB15ColorTable(colorCnt, colorTbl, null, 0);
					}
					else
					{
						encodingOff += 1 + encodeGray7ColorTable(colorCnt, colorTbl, null, 0);
					}
					pointCnt = 0;

					for (int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
					{
						if (pointCnt != 1)
						{
							pointCnt = freqTbl[colorIdx];
							// Fine tiles use one whole byte per count and per pixel index: counts
							// 1 to 256 are stored minus one, and indices run 0 to 255.
							encodingOff++;
						}
						encodingOff += pointCnt;
					}
				}
				// Scan over each color and encode changed pixels with that color value.
				//
				// ---------- Encoding ---------------
				else
				{
					if (quality == FINE_COLOR)
					{
						encodingBuf[encodingOff++] = PNT_LST_FC;
						encodingOff += encodeRGB15ColorTable(colorCnt, colorTbl, encodingBuf, encodingOff);
					}
					else
					{
						encodingBuf[encodingOff++] = PNT_LST_FG;
						encodingOff += encodeGray7ColorTable(colorCnt, colorTbl, encodingBuf, encodingOff);
					}

					// Encoding Mode
					//
					for (int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
					{
						short color = colorTbl[colorIdx];

						if (pointCnt != 1)
						{
							pointCnt = freqTbl[colorIdx];
							encodingBuf[encodingOff++] = (byte) (pointCnt - 1);
						}
						pointIdx = 0;

						for (int pixelIdx = 0; pixelIdx < (FINE_LEN); pixelIdx++)
						{
							if (changeFlags[pixelIdx] != 0)
							{
								if (pixelBuf[pixelIdx] == color)
								{
									encodingBuf[encodingOff++] = (byte) pixelIdx;
									pointIdx++;
								}
							}
						}
						if (pointIdx != pointCnt)
						{
							throw new RuntimeException("freqTbl is corrupt");
						}
					}
				}

				if (encodingBuf != null)
				{
					if (quality == FINE_COLOR)
					{
						pntLstFCCnt++;
						pntLstFCCumLen += encodingOff - encodingStart;
					}
					else
					{
						pntLstFGCnt++;
						pntLstFGCumLen += encodingOff - encodingStart;
					}
				}
				break;

			default:
				throw new RuntimeException("True tile quality is corrupt");
		}
		return encodingOff - encodingStart;
	}

	/**
	 * Encode the tile represented by this VideoEncoder into its most compact form possible. The
	 * resulting buffer contains one byte describing the encoding method/tile quality, followed by
	 * the rest of the tile formatted in terms of the implied method. When the
	 * <code>encodingBuf</code> argument is <code>null</code> only the length of the encoding is
	 * determined. Otherwise the encoded data is written to the array at the offset position
	 * specified.
	 *
	 * @param encodingBuf array used to write encoded data into, or <code>null</code> if you only
	 *        want to know the length of the encoding.
	 * @param encodingOff offset in <code>encodingBuf</code> at which the leading byte will be written.
	 * @return number of bytes encoded, or 0 if no pixel has changed.
	 * @see VideoEncoder#getFastEncoding(byte[],int)
	 */
	public int getCompactEncoding(byte[] encodingBuf, int encodingOff)
	{
		short[] changeFlags = VideoTile.getWorkingBuffer();
		int changeCnt = gatherChangeInfo(changeFlags);

		// No pixel has changed, so this tile doesn't need sending
		//
		if (changeCnt < 1)
		{
			switch (tile.trueQuality)
			{
				case COARSE_GRAYS:
					suppressedCGCnt++;
					break;
				case COARSE_COLOR:
					suppressedCCCnt++;
					break;
				case FINE_GRAYS:
					suppressedFGCnt++;
					break;
				case FINE_COLOR:
					suppressedFCCnt++;
				default:
			}
			VideoTile.freeWorkingBuffer(changeFlags);
			return 0;
		}

		// At least one pixel in the tile has been changed; accumulate statistics.
		//
		int trueQuality = tile.trueQuality;
		int pixelCnt = ((trueQuality & FINE_FLAG) == 0) ? (COARSE_LEN) : (FINE_LEN);
		int changed = (changeCnt < pixelCnt) ? changeCnt : pixelCnt;

		switch (trueQuality)
		{
			case COARSE_GRAYS:
				changedCGCumCnt += changed;
				break;
			case COARSE_COLOR:
				changedCCCumCnt += changed;
				break;
			case FINE_GRAYS:
				changedFGCumCnt += changed;
				break;
			case FINE_COLOR:
				changedFCCumCnt += changed;
		}

		// Build the color and frequency tables used by the map and point list encodings.
		//
		short[] colorTbl = VideoTile.getWorkingBuffer();
		short[] freqTbl = VideoTile.getWorkingBuffer();
		int colorCnt = gatherColorInfo(changeCnt, changeFlags, colorTbl, freqTbl);

		// Every method's length is first found with a null buffer, and only the shortest is
		// written. The comparisons are strict, so a tie keeps the earlier method in the order
		// ALL_PIX, CHG_PIX, MAP_ALL or MAP_CHG, PNT_LST.
		int bestLen = getAllPixelsEncoding(null, 0);
		int bestType = ALL_PIX;

		int testLen = getChangedPixelsEncoding(changeCnt, changeFlags, null, 0);

		if (testLen < bestLen)
		{
			bestLen = testLen;
			bestType = CHG_PIX;
		}

		// Full Mapping of New Color Values
		//
		if (changed >= pixelCnt)
		{
			testLen = getMapAllEncoding(colorCnt, colorTbl, freqTbl, null, 0);

			if (testLen < bestLen)
			{
				bestLen = testLen;
				bestType = MAP_ALL;
			}
		}
		// Partial Mapping of Only Changed Colors
		//
		else
		{
			testLen = getMapChangedEncoding(changeCnt, changeFlags, colorCnt, colorTbl, freqTbl, null, 0);

			if (testLen < bestLen)
			{
				bestLen = testLen;
				bestType = MAP_CHG;
			}
		}

		testLen = getPointListsEncoding(changeCnt, changeFlags, colorCnt, colorTbl, freqTbl, null, 0);

		if (testLen < bestLen)
		{
			bestLen = testLen;
			bestType = PNT_LST;
		}

		// Write the encoding of its best method
		//
		switch (bestType)
		{
			case CHG_PIX:
				bestLen = getChangedPixelsEncoding(changeCnt, changeFlags, encodingBuf, encodingOff);
				break;
			// Full Mapping of New Color Values
			case MAP_ALL:
				bestLen = getMapAllEncoding(colorCnt, colorTbl, freqTbl, encodingBuf, encodingOff);
				break;
			// Partial Mapping of Only Changed Colors
			case MAP_CHG:
				bestLen = getMapChangedEncoding(changeCnt, changeFlags, colorCnt, colorTbl, freqTbl, encodingBuf,
						encodingOff);
				break;
			// Color Point Lists
			case PNT_LST:
				bestLen = getPointListsEncoding(changeCnt, changeFlags, colorCnt, colorTbl, freqTbl, encodingBuf,
						encodingOff);
				break;
			// All Pixels
			default:
				bestLen = getAllPixelsEncoding(encodingBuf, encodingOff);
		}

		// Release all buffers that were used by this method.
		//
		VideoTile.freeWorkingBuffer(changeFlags);
		VideoTile.freeWorkingBuffer(colorTbl);
		VideoTile.freeWorkingBuffer(freqTbl);

		// This is the length returned by the writing pass, not by the length pass.
		return bestLen;
	}

	/**
	 * Encode the tile represented by this VideoEncoder choosing only between the all pixels and
	 * changed pixels encodings. The resulting buffer contains one byte describing the encoding
	 * method/tile quality, followed by the rest of the tile formatted in terms of the implied
	 * method. When the <code>encodingBuf</code> argument is <code>null</code> only the length of
	 * the encoding is determined. Otherwise the encoded data is written to the array at the offset
	 * position specified.
	 *
	 * @param encodingBuf array used to write encoded data into, or <code>null</code> if the only
	 *        concern is the length of the encoding.
	 * @param encodingOff offset in <code>encodingBuf</code> used for writing data to
	 * @return number of bytes encoded, or 0 if no pixel has changed.
	 * @see VideoEncoder#getCompactEncoding(byte[],int)
	 */
	public int getFastEncoding(byte[] encodingBuf, int encodingOff)
	{
		short[] changeFlags = VideoTile.getWorkingBuffer();
		int changeCnt = gatherChangeInfo(changeFlags);

		if (changeCnt < 1)
		{
			switch (tile.trueQuality)
			{
				case COARSE_GRAYS:
					suppressedCGCnt++;
					break;
				case COARSE_COLOR:
					suppressedCCCnt++;
					break;
				case FINE_GRAYS:
					suppressedFGCnt++;
					break;
				case FINE_COLOR:
					suppressedFCCnt++;
				default:
			}
			VideoTile.freeWorkingBuffer(changeFlags);
			return 0;
		}

		int trueQuality = tile.trueQuality;
		int pixelCnt = ((trueQuality & FINE_FLAG) == 0) ? (COARSE_LEN) : (FINE_LEN);
		int changed = (changeCnt < pixelCnt) ? changeCnt : pixelCnt;

		switch (trueQuality)
		{
			case COARSE_GRAYS:
				changedCGCumCnt += changed;
				break;
			case COARSE_COLOR:
				changedCCCumCnt += changed;
				break;
			case FINE_GRAYS:
				changedFGCumCnt += changed;
				break;
			case FINE_COLOR:
				changedFCCumCnt += changed;
		}

		// Choose between the all pixels and changed pixels encodings
		int bestLen = getAllPixelsEncoding(null, 0);
		int testLen = getChangedPixelsEncoding(changeCnt, changeFlags, null, 0);

		if (testLen < bestLen)
		{
			bestLen = getChangedPixelsEncoding(changeCnt, changeFlags, encodingBuf, encodingOff);
		}
		else
		{
			bestLen = getAllPixelsEncoding(encodingBuf, encodingOff);
		}
		VideoTile.freeWorkingBuffer(changeFlags);
		return bestLen;
	}

	/**
	 * Logs statistics about the encodings of the tile pixel data for each quality level, then
	 * resets them.
	 */
	public static void logStatistics()
	{
		String msg;

		// These totals are taken before any counter is reset, so every later percentage divides by
		// the counts as they were on entry.
		int ccCnt = allPixCCCnt + chgPixCCCnt + mapAllCCCnt + mapChgCCCnt + pntLstCCCnt + suppressedCCCnt;
		int cgCnt = allPixCGCnt + chgPixCGCnt + mapAllCGCnt + mapChgCGCnt + pntLstCGCnt + suppressedCGCnt;
		int fcCnt = allPixFCCnt + chgPixFCCnt + mapAllFCCnt + mapChgFCCnt + pntLstFCCnt + suppressedFCCnt;
		int fgCnt = allPixFGCnt + chgPixFGCnt + mapAllFGCnt + mapChgFGCnt + pntLstFGCnt + suppressedFGCnt;

		if (ccCnt + cgCnt + fcCnt + fgCnt < 1)
		{
			// With no tiles recorded, nothing is logged or reset.
			return;
		}

		msg = "VideoEncoder.AVERAGE_COMPRESSION:";

		// Compression ratios relate the uncompressed tile lengths (65, 129, 257 and 513 bytes)
		// to the cumulative encoded lengths.
		//
		long cgCumLen = allPixCGCumLen + chgPixCGCumLen + mapAllCGCumLen + mapChgCGCumLen + pntLstCGCumLen;

		if (cgCumLen > 0)
		{
			// The factor is ten times the uncompressed length of 65 bytes, so the value is tiles *
			// 65 / bytes, rounded to one decimal. Example: 100 tiles in 1300 bytes give 5.0.
			// Suppressed tiles count in cgCnt but add no bytes, which raises the ratio.
			msg += " " + "CG=" + ((int) (650.0 * cgCnt / cgCumLen + 0.5)) / 10.0;
		}

		long ccCumLen = allPixCCCumLen + chgPixCCCumLen + mapAllCCCumLen + mapChgCCCumLen + pntLstCCCumLen;

		if (ccCumLen > 0)
		{
			msg += " " + "CC=" + ((int) (1290.0 * ccCnt / ccCumLen + 0.5)) / 10.0;
		}

		long fgCumLen = allPixFGCumLen + chgPixFGCumLen + mapAllFGCumLen + mapChgFGCumLen + pntLstFGCumLen;

		if (fgCumLen > 0)
		{
			msg += " " + "FG=" + ((int) (2570.0 * fgCnt / fgCumLen + 0.5)) / 10.0;
		}

		long fcCumLen = allPixFCCumLen + chgPixFCCumLen + mapAllFCCumLen + mapChgFCCumLen + pntLstFCCumLen;

		if (fcCumLen > 0)
		{
			msg += " " + "FC=" + ((int) (5130.0 * fcCnt / fcCumLen + 0.5)) / 10.0;
		}
		Debug.log(msg);

		// Show average pixel change counts here.
		//
		if (changedCCCumCnt + changedCGCumCnt + changedFCCumCnt + changedFGCumCnt > 0)
		{
			msg = "VideoEncoder.avgChangedPix:";

			// Averages cover encoded tiles only, with suppressed tiles excluded; the guard also
			// prevents division by zero.
			if (cgCnt > suppressedCGCnt)
			{
				int pct;
				double avg = (int) (10.0 * changedCGCumCnt / (cgCnt - suppressedCGCnt) + 0.5) / 10.0;
				pct = (int) (100.0 * avg / COARSE_LEN + 0.5);
				msg += " " + "CG=" + avg + " (" + pct + "%)";
			}

			if (ccCnt > suppressedCCCnt)
			{
				double pct;
				double avg = (int) (10.0 * changedCCCumCnt / (ccCnt - suppressedCCCnt) + 0.5) / 10.0;
				pct = (int) (100.0 * avg / COARSE_LEN + 0.5);
				msg += " " + "CC=" + avg + " (" + pct + "%)";
			}

			if (fgCnt > suppressedFGCnt)
			{
				double pct;
				double avg = (int) (10.0 * changedFGCumCnt / (fgCnt - suppressedFGCnt) + 0.5) / 10.0;
				pct = (int) (100.0 * avg / FINE_LEN + 0.5);
				msg += " " + "FG=" + avg + " (" + pct + "%)";
			}

			if (fcCnt > suppressedFCCnt)
			{
				double pct;
				double avg = (int) (10.0 * changedFCCumCnt / (fcCnt - suppressedFCCnt) + 0.5) / 10.0;
				pct = (int) (100.0 * avg / FINE_LEN + 0.5);
				msg += " " + "FC=" + avg + " (" + pct + "%)";
			}
			Debug.log(msg);
			changedCCCumCnt = 0;
			changedCGCumCnt = 0;
			changedFCCumCnt = 0;
			changedFGCumCnt = 0;
		}
		int divisor;

		msg = "VideoEncoder.avgColorCnt:";

		if (cgCnt > suppressedCGCnt)
		{
			divisor = cgCnt - suppressedCGCnt;
			msg += " " + "CG=" + ((int) (10.0 * colorCGCumCnt / divisor + 0.5)) / 10.0;
		}

		if (ccCnt > suppressedCCCnt)
		{
			divisor = ccCnt - suppressedCCCnt;
			msg += " " + "CC=" + ((int) (10.0 * colorCCCumCnt / divisor + 0.5)) / 10.0;
		}

		if (fgCnt > suppressedFGCnt)
		{
			divisor = fgCnt - suppressedFGCnt;
			msg += " " + "FG=" + ((int) (10.0 * colorFGCumCnt / divisor + 0.5)) / 10.0;
		}

		if (fcCnt > suppressedFCCnt)
		{
			divisor = fcCnt - suppressedFCCnt;
			msg += " " + "FC=" + ((int) (10.0 * colorFCCumCnt / divisor + 0.5)) / 10.0;
		}
		Debug.log(msg);
		colorCCCumCnt = 0;
		colorCGCumCnt = 0;
		colorFCCumCnt = 0;
		colorFGCumCnt = 0;

		if (colorTblDeltaCnt > 0)
		{
			msg = "VideoEncoder.colorTblDeltaCnt = " + colorTblDeltaCnt;
			Debug.log(msg);
			colorTblDeltaCnt = 0;
		}

		if (allPixCCCnt + allPixCGCnt + allPixFCCnt + allPixFGCnt > 0)
		{
			msg = "VideoEncoder.allPixCnt:";

			if (allPixCGCnt > 0)
			{
				// These percentages are shares of all tiles of that quality, suppressed tiles
				// included.
				msg += " " + "CG=" + allPixCGCnt + " (" + ((int) (1000.0 * allPixCGCnt / cgCnt + 0.5)) / 10.0 + "%)";
			}

			if (allPixCCCnt > 0)
			{
				msg += " " + "CC=" + allPixCCCnt + " (" + ((int) (1000.0 * allPixCCCnt / ccCnt + 0.5)) / 10.0 + "%)";
			}

			if (allPixFGCnt > 0)
			{
				msg += " " + "FG=" + allPixFGCnt + " (" + ((int) (1000.0 * allPixFGCnt / fgCnt + 0.5)) / 10.0 + "%)";
			}

			if (allPixFCCnt > 0)
			{
				msg += " " + "FC=" + allPixFCCnt + " (" + ((int) (1000.0 * allPixFCCnt / fcCnt + 0.5)) / 10.0 + "%)";
			}
			Debug.log(msg);

			msg = "VideoEncoder.allPixCompression:";

			if (allPixCGCnt > 0)
			{
				msg += " " + "CG=" + ((int) (650.0 * allPixCGCnt / allPixCGCumLen + 0.5)) / 10.0;
			}

			if (allPixCCCnt > 0)
			{
				msg += " " + "CC=" + ((int) (1290.0 * allPixCCCnt / allPixCCCumLen + 0.5)) / 10.0;
			}

			if (allPixFGCnt > 0)
			{
				msg += " " + "FG=" + ((int) (2570.0 * allPixFGCnt / allPixFGCumLen + 0.5)) / 10.0;
			}

			if (allPixFCCnt > 0)
			{
				msg += " " + "FC=" + ((int) (5130.0 * allPixFCCnt / allPixFCCumLen + 0.5)) / 10.0;
			}
			Debug.log(msg);
			allPixCCCnt = 0;
			allPixCCCumLen = 0;
			allPixCGCnt = 0;
			allPixCGCumLen = 0;
			allPixFCCnt = 0;
			allPixFCCumLen = 0;
			allPixFGCnt = 0;
			allPixFGCumLen = 0;
		}

		if (chgPixCCCnt + chgPixCGCnt + chgPixFCCnt + chgPixFGCnt > 0)
		{
			msg = "VideoEncoder.chgPixCnt:";

			if (chgPixCGCnt > 0)
			{
				msg += " " + "CG=" + chgPixCGCnt + " (" + ((int) (1000.0 * chgPixCGCnt / cgCnt + 0.5)) / 10.0 + "%)";
			}

			if (chgPixCCCnt > 0)
			{
				msg += " " + "CC=" + chgPixCCCnt + " (" + ((int) (1000.0 * chgPixCCCnt / ccCnt + 0.5)) / 10.0 + "%)";
			}

			if (chgPixFGCnt > 0)
			{
				msg += " " + "FG=" + chgPixFGCnt + " (" + ((int) (1000.0 * chgPixFGCnt / fgCnt + 0.5)) / 10.0 + "%)";
			}

			if (chgPixFCCnt > 0)
			{
				msg += " " + "FC=" + chgPixFCCnt + " (" + ((int) (1000.0 * chgPixFCCnt / fcCnt + 0.5)) / 10.0 + "%)";
			}
			Debug.log(msg);

			msg = "VideoEncoder.chgPixCompression:";

			if (chgPixCGCnt > 0)
			{
				msg += " " + "CG=" + ((int) (650.0 * chgPixCGCnt / chgPixCGCumLen + 0.5)) / 10.0;
			}

			if (chgPixCCCnt > 0)
			{
				msg += " " + "CC=" + ((int) (1290.0 * chgPixCCCnt / chgPixCCCumLen + 0.5)) / 10.0;
			}

			if (chgPixFGCnt > 0)
			{
				msg += " " + "FG=" + ((int) (2570.0 * chgPixFGCnt / chgPixFGCumLen + 0.5)) / 10.0;
			}

			if (chgPixFCCnt > 0)
			{
				msg += " " + "FC=" + ((int) (5130.0 * chgPixFCCnt / chgPixFCCumLen + 0.5)) / 10.0;
			}
			Debug.log(msg);
			chgPixCCCnt = 0;
			chgPixCCCumLen = 0;
			chgPixCGCnt = 0;
			chgPixCGCumLen = 0;
			chgPixFCCnt = 0;
			chgPixFCCumLen = 0;
			chgPixFGCnt = 0;
			chgPixFGCumLen = 0;
		}

		if (mapAllCCCnt + mapAllCGCnt + mapAllFCCnt + mapAllFGCnt > 0)
		{
			msg = "VideoEncoder.mapAllCnt:";

			if (mapAllCGCnt > 0)
			{
				msg += " " + "CG=" + mapAllCGCnt + " (" + ((int) (1000.0 * mapAllCGCnt / cgCnt + 0.5)) / 10.0 + "%)";
			}

			if (mapAllCCCnt > 0)
			{
				msg += " " + "CC=" + mapAllCCCnt + " (" + ((int) (1000.0 * mapAllCCCnt / ccCnt + 0.5)) / 10.0 + "%)";
			}

			if (mapAllFGCnt > 0)
			{
				msg += " " + "FG=" + mapAllFGCnt + " (" + ((int) (1000.0 * mapAllFGCnt / fgCnt + 0.5)) / 10.0 + "%)";
			}

			if (mapAllFCCnt > 0)
			{
				msg += " " + "FC=" + mapAllFCCnt + " (" + ((int) (1000.0 * mapAllFCCnt / fcCnt + 0.5)) / 10.0 + "%)";
			}
			Debug.log(msg);

			msg = "VideoEncoder.mapAllCompression:";

			if (mapAllCGCnt > 0)
			{
				msg += " " + "CG=" + ((int) (650.0 * mapAllCGCnt / mapAllCGCumLen + 0.5)) / 10.0;
			}

			if (mapAllCCCnt > 0)
			{
				msg += " " + "CC=" + ((int) (1290.0 * mapAllCCCnt / mapAllCCCumLen + 0.5)) / 10.0;
			}

			if (mapAllFGCnt > 0)
			{
				msg += " " + "FG=" + ((int) (2570.0 * mapAllFGCnt / mapAllFGCumLen + 0.5)) / 10.0;
			}

			if (mapAllFCCnt > 0)
			{
				msg += " " + "FC=" + ((int) (5130.0 * mapAllFCCnt / mapAllFCCumLen + 0.5)) / 10.0;
			}
			Debug.log(msg);
			mapAllCCCnt = 0;
			mapAllCCCumLen = 0;
			mapAllCGCnt = 0;
			mapAllCGCumLen = 0;
			mapAllFCCnt = 0;
			mapAllFCCumLen = 0;
			mapAllFGCnt = 0;
			mapAllFGCumLen = 0;
		}

		if (mapChgCCCnt + mapChgCGCnt + mapChgFCCnt + mapChgFGCnt > 0)
		{
			msg = "VideoEncoder.mapChgCnt:";

			if (mapChgCGCnt > 0)
			{
				msg += " " + "CG=" + mapChgCGCnt + " (" + ((int) (1000.0 * mapChgCGCnt / cgCnt + 0.5)) / 10.0 + "%)";
			}

			if (mapChgCCCnt > 0)
			{
				msg += " " + "CC=" + mapChgCCCnt + " (" + ((int) (1000.0 * mapChgCCCnt / ccCnt + 0.5)) / 10.0 + "%)";
			}

			if (mapChgFGCnt > 0)
			{
				msg += " " + "FG=" + mapChgFGCnt + " (" + ((int) (1000.0 * mapChgFGCnt / fgCnt + 0.5)) / 10.0 + "%)";
			}

			if (mapChgFCCnt > 0)
			{
				msg += " " + "FC=" + mapChgFCCnt + " (" + ((int) (1000.0 * mapChgFCCnt / fcCnt + 0.5)) / 10.0 + "%)";
			}
			Debug.log(msg);

			msg = "VideoEncoder.mapChgCompression:";

			if (mapChgCGCnt > 0)
			{
				msg += " " + "CG=" + ((int) (650.0 * mapChgCGCnt / mapChgCGCumLen + 0.5)) / 10.0;
			}

			if (mapChgCCCnt > 0)
			{
				msg += " " + "CC=" + ((int) (1290.0 * mapChgCCCnt / mapChgCCCumLen + 0.5)) / 10.0;
			}

			if (mapChgFGCnt > 0)
			{
				msg += " " + "FG=" + ((int) (2570.0 * mapChgFGCnt / mapChgFGCumLen + 0.5)) / 10.0;
			}

			if (mapChgFCCnt > 0)
			{
				msg += " " + "FC=" + ((int) (5130.0 * mapChgFCCnt / mapChgFCCumLen + 0.5)) / 10.0;
			}
			Debug.log(msg);
			mapChgCCCnt = 0;
			mapChgCCCumLen = 0;
			mapChgCGCnt = 0;
			mapChgCGCumLen = 0;
			mapChgFCCnt = 0;
			mapChgFCCumLen = 0;
			mapChgFGCnt = 0;
			mapChgFGCumLen = 0;
		}

		if (pntLstCCCnt + pntLstCGCnt + pntLstFCCnt + pntLstFGCnt > 0)
		{
			msg = "VideoEncoder.pntLstCnt:";

			if (pntLstCGCnt > 0)
			{
				msg += " " + "CG=" + pntLstCGCnt + " (" + ((int) (1000.0 * pntLstCGCnt / cgCnt + 0.5)) / 10.0 + "%)";
			}

			if (pntLstCCCnt > 0)
			{
				msg += " " + "CC=" + pntLstCCCnt + " (" + ((int) (1000.0 * pntLstCCCnt / ccCnt + 0.5)) / 10.0 + "%)";
			}

			if (pntLstFGCnt > 0)
			{
				msg += " " + "FG=" + pntLstFGCnt + " (" + ((int) (1000.0 * pntLstFGCnt / fgCnt + 0.5)) / 10.0 + "%)";
			}

			if (pntLstFCCnt > 0)
			{
				msg += " " + "FC=" + pntLstFCCnt + " (" + ((int) (1000.0 * pntLstFCCnt / fcCnt + 0.5)) / 10.0 + "%)";
			}
			Debug.log(msg);

			msg = "VideoEncoder.pntLstCompression:";

			if (pntLstCGCnt > 0)
			{
				msg += " " + "CG=" + ((int) (650.0 * pntLstCGCnt / pntLstCGCumLen + 0.5)) / 10.0;
			}

			if (pntLstCCCnt > 0)
			{
				msg += " " + "CC=" + ((int) (1290.0 * pntLstCCCnt / pntLstCCCumLen + 0.5)) / 10.0;
			}

			if (pntLstFGCnt > 0)
			{
				msg += " " + "FG=" + ((int) (2570.0 * pntLstFGCnt / pntLstFGCumLen + 0.5)) / 10.0;
			}

			if (pntLstFCCnt > 0)
			{
				msg += " " + "FC=" + ((int) (5130.0 * pntLstFCCnt / pntLstFCCumLen + 0.5)) / 10.0;
			}
			Debug.log(msg);
			pntLstCCCnt = 0;
			pntLstCCCumLen = 0;
			pntLstCGCnt = 0;
			pntLstCGCumLen = 0;
			pntLstFCCnt = 0;
			pntLstFCCumLen = 0;
			pntLstFGCnt = 0;
			pntLstFGCumLen = 0;
		}

		if (suppressedCCCnt + suppressedCGCnt + suppressedFCCnt + suppressedFGCnt > 0)
		{
			msg = "VideoEncoder.suppressedCnt:";

			if (suppressedCGCnt > 0)
			{
				msg += " " + "CG=" + suppressedCGCnt + " (" +
						((int) (1000.0 * suppressedCGCnt / cgCnt + 0.5)) / 10.0 + "%)";
			}

			if (suppressedCCCnt > 0)
			{
				msg += " " + "CC=" + suppressedCCCnt + " (" +
						((int) (1000.0 * suppressedCCCnt / ccCnt + 0.5)) / 10.0 + "%)";
			}

			if (suppressedFGCnt > 0)
			{
				msg += " " + "FG=" + suppressedFGCnt + " (" +
						((int) (1000.0 * suppressedFGCnt / fgCnt + 0.5)) / 10.0 + "%)";
			}

			if (suppressedFCCnt > 0)
			{
				msg += " " + "FC=" + suppressedFCCnt + " (" +
						((int) (1000.0 * suppressedFCCnt / fcCnt + 0.5)) / 10.0 + "%)";
			}
			Debug.log(msg);
			suppressedCCCnt = 0;
			suppressedCGCnt = 0;
			suppressedFCCnt = 0;
			suppressedFGCnt = 0;
		}
	}

	/**
	 * Write the 6 least significant bits of an integer value into a sequence of packed 6-bit
	 * fields, most significant bit first. Fields must be written in ascending order, since each
	 * field clears the bits that follow it in its last byte.
	 *
	 * @param buffer buffer holding the packed fields.
	 * @param bufferOff offset in Encoding Buffer in which bit sequences start.
	 * @param fieldIdx Encoding Buffer's field index indicating where the encoding should occur.
	 * @param value value to preserve in the encoding.
	 */
	private void set6BitField(byte[] buffer, int bufferOff, int fieldIdx, int value)
	{
		// Four 6-bit fields fill three bytes, and fieldIdx % 4 gives the field's place in the
		// group. Example: field 5 starts at bit 30, so its top 2 bits go into the low bits of byte
		// 3 and the remaining 4 into the high bits of byte 4.
		int bufferIdx = bufferOff + (6 * fieldIdx) / BYTE_SIZE;

		value &= 0x3F;
		switch (fieldIdx % 4)
		{
			case 0:
				buffer[bufferIdx] = (byte) (value << 2);
				break;
			case 1:
				buffer[bufferIdx] = (byte) ((buffer[bufferIdx] & 0xFC) | (value >> 4)); // mask = 1111_1100
				bufferIdx++;
				// The byte cast drops the bits shifted above bit 7.
				buffer[bufferIdx] = (byte) (value << 4);
				break;
			case 2:
				buffer[bufferIdx] = (byte) ((buffer[bufferIdx] & 0xF0) | (value >> 2)); // mask = 1111_0000
				bufferIdx++;
				buffer[bufferIdx] = (byte) (value << 6);
				break;
			case 3:
				buffer[bufferIdx] = (byte) ((buffer[bufferIdx] & 0xC0) | value); // mask = 1100_0000;
		}
	}

	/**
	 * Write the 7 least significant bits of an integer value into a sequence of packed 7-bit
	 * fields, most significant bit first. Fields must be written in ascending order, since each
	 * field clears the bits that follow it in its last byte.
	 *
	 * @param buffer buffer holding the packed fields.
	 * @param bufferOff offset in Encoding Buffer in which bit sequences start.
	 * @param fieldIdx Encoding Buffer's field index indicating where the encoding should occur.
	 * @param value value to preserve in the encoding.
	 */
	private void set7BitField(byte[] buffer, int bufferOff, int fieldIdx, int value)
	{
		// Eight 7-bit fields fill seven bytes, and fieldIdx % 8 gives the field's place in the
		// group. Example: field 9 starts at bit 63, so byte 7's lowest bit holds its top bit and
		// the other six bits go to the top of byte 8.
		int bufferIdx = bufferOff + (7 * fieldIdx) / BYTE_SIZE;

		value &= GRAY7_MASK;
		switch (fieldIdx % BYTE_SIZE)
		{
			case 0:
				buffer[bufferIdx] = (byte) (value << 1);
				break;
			case 1:
				buffer[bufferIdx] = (byte) ((buffer[bufferIdx] & 0xFE) | (value >> 6)); // mask = 1111_1110
				bufferIdx++;
				buffer[bufferIdx] = (byte) (value << 2);
				break;
			case 2:
				buffer[bufferIdx] = (byte) ((buffer[bufferIdx] & 0xFC) | (value >> 5)); // mask = 1111_1100
				bufferIdx++;
				buffer[bufferIdx] = (byte) (value << 3);
				break;
			case 3:
				buffer[bufferIdx] = (byte) ((buffer[bufferIdx] & 0xF8) | (value >> 4)); // mask = 1111_1000;
				bufferIdx++;
				buffer[bufferIdx] = (byte) (value << 4);
				break;
			case 4:
				buffer[bufferIdx] = (byte) ((buffer[bufferIdx] & 0xF0) | (value >> 3)); // mask = 1111_0000
				bufferIdx++;
				buffer[bufferIdx] = (byte) (value << 5);
				break;
			case 5:
				buffer[bufferIdx] = (byte) ((buffer[bufferIdx] & 0xE0) | (value >> 2)); // mask = 1110_0000
				bufferIdx++;
				buffer[bufferIdx] = (byte) (value << 6);
				break;
			case 6:
				buffer[bufferIdx] = (byte) ((buffer[bufferIdx] & 0xC0) | (value >> 1)); // mask = 1100_0000
				bufferIdx++;
				buffer[bufferIdx] = (byte) (value << 7);
				break;
			case 7:
				// The last field of each group ends on a byte boundary, so nothing spills into the
				// next byte.
				buffer[bufferIdx] = (byte) ((buffer[bufferIdx] & 0x80) | value); // mask = 1000_0000;
		}
	}
}
