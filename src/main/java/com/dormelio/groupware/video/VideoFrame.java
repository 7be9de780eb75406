package com.dormelio.groupware.video;

import com.dormelio.util.Debug;

/**
 * Represents a video image frame as a sequence of {@link VideoTile} objects
 * thats share a common quality parameter.
 * <p/>
 * Frame width and height must both be positive integer multiples of 16
 * pixels, with at most 16 tiles in each direction.
 */
public class VideoFrame {
    // ----------------- Public Constants -------------------
    public static final int MAX_SHARPENING_LEVEL = 8;

    /**
     * Lowest quality
     */
    public static final int COARSE_GRAYS = 0;

    /**
     * Medium/low quality
     */
    public static final int COARSE_COLOR = 1;

    /**
     * Medium/high quality
     */
    public static final int FINE_GRAYS = 2;

    /**
     * Highest quality
     */
    public static final int FINE_COLOR = 3;

    /**
     * Invalid quality value
     */
    public static final int INVALID_QUALITY = -1;

    // ----------------- Private Constants ------------------

    /**
     * Tile height/width
     */
    private static final int TILE_DIM = 16;

    /**
     * Left shift to move blue to red bits
     */
    private static final int RED8_SHIFT = 16;

    /**
     * Left shift to move blue to green bits
     */
    private static final int GREEN8_SHIFT = 8;

    /**
     * Blue bits mask
     */
    private static final int BLUE8_MASK = 0xff;

    /**
     * Alpha bits mask
     */
    @SuppressWarnings({"NumericOverflow"})
    private static final int ALPHA_MASK = 0xff000000;

    /**
     * Bit that filters current tile marker from compressed frame
     */
    private static final int TILE_POS_MASK = 0x80;

    /**
     * Flag indicating that a tile position is included
     */
    private static final int TILE_POS_EXPLICIT = 0x80;

    /**
     * Flag indicating that a tile position is implied
     */
    private static final int TILE_POS_IMPLICIT = 0x00;

    /**
     * Used to smooth incoming pixels
     */
    private static final int[] LOW_PASS_NUMERS =
            {1, 2, 1, 2, 4, 2, 1, 2, 1};

    /**
     * Consistent with LOW_PASS_NUMERS
     */
    private static final int LOW_PASS_DENOM = sum(LOW_PASS_NUMERS);

    /**
     * These counters are shared by all frames. Both encoders and putEncoding add to them, and
     * logStatistics reports and resets them.
     */
    private static int receivedEncodingCnt = 0;
    private static long receivedEncodingCumLen = 0;
    private static int sentEncodingCnt = 0;
    private static long sentEncodingCumLen = 0;

    // ------------------ Private Data ----------------------
    private int frameWidth;
    private int frameHeight;
    private int quality;
    private int tileCnt;             // == tileRowCnt * tileColCnt
    private int tileRowCnt;
    private int tileColCnt;
    private VideoTile[] tileStore;

    /**
     * Supports putPixels and previewPixels filtering
     */
    private int[] lowPassBuf = null;

    /**
     * Supports getPixels sharpening
     */
    private int[] highPassBuf = null;

    /**
     * Storage for sharpening filter numerators
     */
    private int[] highPassNumers = null;

    /**
     * Sharpening filter's denominator
     */
    private int highPassDenom = 0;

    private int[] filterBuf = null;

    // ---------------- Construction/Finalization -----------

    /**
     * Constructs a frame.
     *
     * @param width  frame width in pixels
     * @param height frame height in pixels
     */
    public VideoFrame(int width, int height) {
        // Each dimension must be a positive multiple of 16 with at most 16 tiles. A tile position
        // byte packs column and row into 4 bits each, so 256 is the largest size accepted and 272
        // is rejected.
        if (width < 1 || width % TILE_DIM != 0
                || width / TILE_DIM > TILE_DIM) {
            throw new IllegalArgumentException("Width invalid: " + width);
        }

        if (height < 1 || height % TILE_DIM != 0
                || height / TILE_DIM > TILE_DIM) {
            throw new IllegalArgumentException("Height invalid: " + height);
        }

        this.frameHeight = height;
        this.frameWidth = width;
        // A frame starts at FINE_COLOR, and every tile is given the same value below so that frame
        // and tiles agree from the start.
        this.quality = FINE_COLOR;

        tileColCnt = width / TILE_DIM;
        tileRowCnt = height / TILE_DIM;
        // Tiles are stored row major, index = col + row * tileColCnt. For example, 176x144 gives
        // 11 columns, 9 rows and 99 tiles.
        tileCnt = tileColCnt * tileRowCnt;
        tileStore = new VideoTile[tileCnt];

        for (int tileIdx = 0; tileIdx < tileCnt; tileIdx++) {
            tileStore[tileIdx] = new VideoTile();
            tileStore[tileIdx].setQuality(quality);
        }
    }

    // ------------------ Public Methods --------------------

    /**
     * Sets all tiles to their initial state - full of empty pixels
     */
    public synchronized void clear() {
        for (int tileIdx = 0; tileIdx < tileCnt; tileIdx++) {
            tileStore[tileIdx].clear();
        }
    }

    /**
     * Clears temporal history information from all pixel buffers (for more
     * info, see {@link VideoTile#discardHistory}).
     */
    public synchronized void discardHistory() {
        for (int tileIdx = 0; tileIdx < tileCnt; tileIdx++) {
            tileStore[tileIdx].discardHistory();
        }
    }

    /**
     * Frees all pixel buffers.
     */
    public synchronized void dispose() {
        filterBuf = null;

        for (int tileIdx = 0; tileIdx < tileCnt; tileIdx++) {
            tileStore[tileIdx].dispose();
            tileStore[tileIdx] = null;
        }

        // With tileCnt at zero, the tile loops in clear, discardHistory and setQuality do nothing
        // after dispose.
        tileCnt = 0;
        tileStore = null;
    }

    /**
     * Produces new pixel values from their neighbors using a low-pass or
     * sharpening filter's coefficients.
     *
     * @param numerators filter's numerator values, row major order
     * @param denominator filter's denominator
     * @param x filter target's x position
     * @param y filter target's y position
     * @param width filter target's width
     * @param height filter target's height
     * @param scanSize filter target's scan size
     * @param pixels1 input pixel buffer
     * @param pixels2 output pixel buffer (alpha bits are set to opaque)
     */
    void filterPixels(int[] numerators, int denominator,
                      int x, int y, int width, int height, int scanSize,
                      int[] pixels1, int[] pixels2) {
        // Copy edges (avoid issues with nine point filter on edges)
        int edge1 = y * scanSize + x;
        // Border pixels are copied as they are, because the 3x3 kernel needs a neighbour on every
        // side. Copied pixels keep their input alpha, while filtered pixels become opaque.
        System.arraycopy(pixels1, edge1, pixels2, edge1, width);

        int edge2 = edge1 + (height - 1) * scanSize;
        System.arraycopy(pixels1, edge2, pixels2, edge2, width);

        // Only the first and last pixel of each inner row are copied here, since the rows at edge1
        // and edge2 were already copied whole above.
        for (int rowIdx1 = edge1 + scanSize;
             rowIdx1 < edge2;
             rowIdx1 += scanSize) {
            pixels2[rowIdx1] = pixels1[rowIdx1];
            pixels2[rowIdx1 + width - 1] = pixels1[rowIdx1 + width - 1];
        }

        // Perform filtering (2*denominator to force proper rounding)
        int denominator2 = denominator * 2;

        // Reads come only from pixels1 and writes go only to pixels2, so the two must be different
        // arrays, or filtered values would feed later neighbours. Given that, the visiting order
        // does not matter.
        for (int row = height - 2; row > 0; row--) {
            for (int col = width - 2; col > 0; col--) {
                int index = (y + row) * scanSize + x + col;
                // Sum1 is blue, Sum2 is green and Sum3 is red. Input alpha is ignored.
                int channel8Sum1 = 0, channel8Sum2 = 0;
                int channel8Sum3 = 0;
                int numIndex = 0;

                // Numerators are consumed top-left first, row by row, matching the row major
                // kernel layout.
                for (int neighborRow = -1; neighborRow < 2; neighborRow++) {
                    for (int neighborCol = -1;
                         neighborCol < 2;
                         neighborCol++) {
                        int numerator = numerators[numIndex++];
                        int pixel = pixels1[index + neighborRow * scanSize
                                + neighborCol];

                        channel8Sum1 += numerator * (pixel & BLUE8_MASK);
                        channel8Sum2 += numerator
                                * ((pixel >> GREEN8_SHIFT) & BLUE8_MASK);
                        channel8Sum3 += numerator
                                * ((pixel >> RED8_SHIFT) & BLUE8_MASK);
                    }
                }

                // Assemble normalized 8 bit components of new pixel
                channel8Sum1 = (channel8Sum1 + channel8Sum1
                        + denominator) / denominator2;
                // Each channel is computed as (2*sum + d) / (2*d), which rounds to nearest for
                // non-negative sums. With d = 16, sum 100 gives 216 / 32 = 6 and sum 104 gives 224
                // / 32 = 7.
                channel8Sum2 = (channel8Sum2 + channel8Sum2
                        + denominator) / denominator2;
                channel8Sum3 = (channel8Sum3 + channel8Sum3
                        + denominator) / denominator2;

                // The sharpening kernel has negative weights, so a sum can fall below 0 or exceed
                // 255. Negative results truncate toward zero in the division and are then clamped
                // to 0 here.
                if (channel8Sum1 < 0) {
                    channel8Sum1 = 0;
                } else if (channel8Sum1 > BLUE8_MASK) {
                    channel8Sum1 = BLUE8_MASK;
                }

                if (channel8Sum2 < 0) {
                    channel8Sum2 = 0;
                } else if (channel8Sum2 > BLUE8_MASK) {
                    channel8Sum2 = BLUE8_MASK;
                }

                if (channel8Sum3 < 0) {
                    channel8Sum3 = 0;
                } else if (channel8Sum3 > BLUE8_MASK) {
                    channel8Sum3 = BLUE8_MASK;
                }

                // ALPHA_MASK is negative as an int, but the four byte fields do not overlap, so
                // adding them gives the same bits as OR.
                pixels2[index] = ALPHA_MASK + (channel8Sum3 << RED8_SHIFT)
                        + (channel8Sum2 << GREEN8_SHIFT) + channel8Sum1;
            }
        }
    }

    /**
     * Gets a compact byte sequence encoding this frame.  A tile position
     * byte is written only for tiles that do not directly follow the
     * previously encoded tile.
     *
     * @param buffer byte array that stores encoding
     * @return length of encoding
     */
    public synchronized int getCompactEncoding(byte[] buffer) {
        int bufferOffset = 0;
        int nextTileIdx = 0;

        for (int row = 0; row < tileRowCnt; row++) {
            for (int col = 0; col < tileColCnt; col++) {
                int tileIdx = col + row * tileColCnt;
                int tilePositionAdjust;
                int tilePositionFlag;

                // Tile 0, and any tile directly after a written one, is implicit. A skipped tile
                // (encoding length 0) forces the next written tile to carry a position byte.
                if (tileIdx == nextTileIdx) {
                    tilePositionAdjust = 0;
                    tilePositionFlag = TILE_POS_IMPLICIT;
                } else {
                    tilePositionAdjust = 1;
                    tilePositionFlag = TILE_POS_EXPLICIT;
                }

                // When a position byte is needed, the tile writes one byte further on, leaving
                // room for the flagged type byte in front.
                int encodingLen =
                        tileStore[tileIdx].getCompactEncoding(buffer,
                                                              bufferOffset
                                                                      + tilePositionAdjust);

                // The tile's first byte is its type. It is copied to the front with bit 7 as the
                // position flag, and the position byte then overwrites the tile's own copy of the
                // type. Tile types must therefore keep bit 7 clear, because putEncoding reads that
                // bit as the flag.
                if (encodingLen > 0) {
                    // Set tile encoding type byte
                    buffer[bufferOffset] =
                            (byte) (buffer[bufferOffset + tilePositionAdjust]
                                    | tilePositionFlag);

                    // The column goes in the high nibble and the row in the low nibble. Column 3,
                    // row 2 gives 3*16+2 = 50 (0x32), which putEncoding splits back.
                    if (tilePositionAdjust > 0) {
                        // Set tile position byte
                        buffer[bufferOffset + 1] =
                                (byte) (col * TILE_DIM + row);
                    }

                    // The returned length counts type and position bytes. A frame in which every
                    // tile is skipped returns 0.
                    bufferOffset += tilePositionAdjust + encodingLen;
                    nextTileIdx = tileIdx + 1;
                }
            }
        }

        // Every call is counted, including calls that produce an empty encoding.
        synchronized (VideoFrame.class) {
            sentEncodingCnt++;
            sentEncodingCumLen += bufferOffset;
        }

        return bufferOffset;
    }

    /**
     * Gets a fast byte sequence encoding this frame.  A tile position byte
     * is written only for tiles that do not directly follow the previously
     * encoded tile.
     *
     * @param buffer Byte array that stores encoding
     * @return length of encoding
     */
    public synchronized int getFastEncoding(byte[] buffer) {
        int bufferOffset = 0;
        int nextTileIdx = 0;

        for (int row = 0; row < tileRowCnt; row++) {
            for (int col = 0; col < tileColCnt; col++) {
                int tileIdx = col + row * tileColCnt;
                int tilePositionAdjust;
                int tilePositionFlag;

                if (tileIdx == nextTileIdx) {
                    tilePositionAdjust = 0;
                    tilePositionFlag = TILE_POS_IMPLICIT;
                } else {
                    tilePositionAdjust = 1;
                    tilePositionFlag = TILE_POS_EXPLICIT;
                }

                // This uses the same layout and position rules as getCompactEncoding; only the
                // tile encoding method differs.
                int encodingLen = tileStore[tileIdx].getFastEncoding(buffer,
                                                                     bufferOffset
                                                                             + tilePositionAdjust);

                if (encodingLen > 0) {
                    // Set tile encoding type byte
                    buffer[bufferOffset] =
                            (byte) (buffer[bufferOffset + tilePositionAdjust]
                                    | tilePositionFlag);

                    if (tilePositionAdjust > 0) {
                        // Set tile position byte
                        buffer[bufferOffset + 1] =
                                (byte) (col * TILE_DIM + row);
                    }

                    bufferOffset += tilePositionAdjust + encodingLen;
                    nextTileIdx = tileIdx + 1;
                }
            }
        }

        synchronized (VideoFrame.class) {
            sentEncodingCnt++;
            sentEncodingCumLen += bufferOffset;
        }

        return bufferOffset;
    }

    /**
     * Gets a sequence of 32 bit pixels, stored in row major order from
     * spatial point (0,0).
     *
     * @param pixels         will hold the pixels after this call
     * @param sharpeningLevel greater than zero enables sharpening; scale is 0-8
     */
    public synchronized void getPixels(int[] pixels, int sharpeningLevel) {
        // Without sharpening, tiles write straight into pixels. With sharpening, they write into
        // highPassBuf, which is then filtered into pixels. In both cases pixels must hold at least
        // frameWidth*frameHeight values.
        int[] pixels2 = pixels;

        if (sharpeningLevel > 0) {
            // Build high passed data in highPassBuf, filter to pixels
            if (highPassBuf == null) {
                highPassBuf = new int[frameWidth * frameHeight];
            }

            pixels2 = highPassBuf;
        }

        int tileIdx = 0;

        for (int tileRow = 0; tileRow < tileRowCnt; tileRow++) {
            for (int tileCol = 0; tileCol < tileColCnt; tileCol++) {
                VideoTile tile = tileStore[tileIdx++];

                tile.getPixels(pixels2, tileCol * TILE_DIM, tileRow * TILE_DIM,
                               frameWidth);
            }
        }

        if (sharpeningLevel > 0) {
            setHighPassFilter(sharpeningLevel);

            // Tile 0's true quality decides for the whole frame. Coarse qualities are sharpened
            // one 16x16 tile at a time, so the kernel never reads across a tile boundary and tile
            // border pixels pass through unsharpened. Fine qualities are sharpened over the whole
            // frame.
            int trueQuality = tileStore[0].getTrueQuality();

            if (trueQuality == VideoFrame.COARSE_GRAYS
                    || trueQuality == VideoFrame.COARSE_COLOR) {
                for (int row = 0; row < frameHeight; row += TILE_DIM) {
                    for (int col = 0; col < frameWidth; col += TILE_DIM) {
                        filterPixels(highPassNumers, highPassDenom, col, row,
                                     TILE_DIM, TILE_DIM, frameWidth,
                                     highPassBuf, pixels);
                    }
                }
            } else {
                filterPixels(highPassNumers, highPassDenom, 0, 0, frameWidth,
                             frameHeight, frameWidth, highPassBuf, pixels);
            }
        }
    }

    /**
     * Gets the maximum number of bytes required to encode this frame (used
     * to size buffers).
     */
    public int getMaxEncodingLength() {
        // This allows 514 bytes per tile in the worst case. The 99 tiles of a 176x144 frame need
        // 50,886 bytes.
        return tileCnt * 514;
    }

    /**
     * Gets the maximum number of bytes required to encode a frame of the
     * given size (used to size buffers prior to creating a frame).
     */
    public static int getMaxEncodingLength(int frameWidth, int frameHeight) {
        // For valid sizes this matches the instance method. Inputs are not checked, and a size
        // that is not a multiple of 16 truncates: 180 wide counts as 11 columns.
        return (frameWidth / TILE_DIM) * (frameHeight / TILE_DIM)
                * 514;
    }

    /**
     * Gets the frame's quality settings, which is one of: {@link
     * #COARSE_GRAYS}, {@link #COARSE_COLOR}, {@link #FINE_GRAYS}, or {@link
     * #FINE_COLOR}.
     *
     * @return frame quality
     */
    public int getQuality() {
        return quality;
    }

    /**
     * Gets pixels from another frame that has the same number of tiles.
     *
     * @param source  source for the pixel values
     * @param replace passed to each tile's importPixels
     * @throws IllegalArgumentException if the tile counts differ
     */
    public synchronized void importPixels(VideoFrame source, boolean replace) {
        // Only tile counts are compared, so frames of different shape with the same count are
        // accepted and their tiles pair by index.
        if (source.tileCnt != tileCnt) {
            throw new IllegalArgumentException("Tile counts are different");
        }

        VideoTile[] tiles = source.tileStore;

        for (int tileIdx = 0; tileIdx < tileCnt; tileIdx++) {
            tileStore[tileIdx].importPixels(tiles[tileIdx], replace);
        }
    }

    /**
     * Logs encoding counts and average encoding lengths, then resets them
     * and logs the tile statistics.
     */
    public static synchronized void logStatistics() {
        if (receivedEncodingCnt > 0) {
            Debug.log("VideoFrame.receivedEncodingCnt = "
                              + receivedEncodingCnt);
            // The average is rounded to one decimal place. For example, 1234 bytes over 10
            // encodings gives (int)(1234.0 + 0.5) / 10.0 = 123.4.
            Debug.log("VideoFrame.avgReceivedEncodingLen = "
                              + (int) (10.0 * receivedEncodingCumLen
                    / receivedEncodingCnt + 0.5) / 10.0);
            receivedEncodingCnt = 0;
            receivedEncodingCumLen = 0;
        }

        if (sentEncodingCnt > 0) {
            Debug.log("VideoFrame.sentEncodingCnt = " + sentEncodingCnt);
            Debug.log("VideoFrame.avgSentEncodingLen = "
                              + (int) (10.0 * sentEncodingCumLen
                    / sentEncodingCnt + 0.5) / 10.0);
            sentEncodingCnt = 0;
            sentEncodingCumLen = 0;
        }

        // Tile statistics are logged even when both frame counters are zero.
        VideoTile.logStatistics();
    }

    /**
     * Gets a previewing set of pixels, stored in row major order from
     * spatial point (0,0).
     *
     * @param pixels         will hold the pixels after this call
     * @param sharpeningLevel greater than zero enables sharpening; scale is 0-8
     */
    public synchronized void previewPixels(int[] pixels, int sharpeningLevel) {
        // Build low passed data in lowPassBuf, filter to pixels
        if (lowPassBuf == null) {
            // This buffer is allocated on first use and kept. It is shared with putPixels.
            lowPassBuf = new int[frameWidth * frameHeight];
        }

        // The pixels array is read here as input and overwritten below with the preview, so its
        // contents must reach lowPassBuf before anything writes to pixels.
        if (VideoDebug.NO_INPUT_FILTER.isEnabled()) {
            System.arraycopy(pixels, 0, lowPassBuf, 0, lowPassBuf.length);
        } else {
            filterPixels(LOW_PASS_NUMERS, LOW_PASS_DENOM, 0, 0, frameWidth,
                         frameHeight, frameWidth, pixels, lowPassBuf);
        }

        int tileIdx = 0;

        for (int tileRow = 0; tileRow < tileRowCnt; tileRow++) {
            for (int tileCol = 0; tileCol < tileColCnt; tileCol++) {
                VideoTile tile = tileStore[tileIdx++];

                tile.previewPixels(lowPassBuf, tileCol * TILE_DIM,
                                   tileRow * TILE_DIM, frameWidth);
            }
        }

        if (sharpeningLevel > 0) {
            setHighPassFilter(sharpeningLevel);

            // Coarse qualities follow the same tile-by-tile sharpening rule as getPixels.
            int trueQuality = tileStore[0].getTrueQuality();

            if (trueQuality == VideoFrame.COARSE_GRAYS
                    || trueQuality == VideoFrame.COARSE_COLOR) {
                for (int row = 0; row < frameHeight; row += TILE_DIM) {
                    for (int col = 0; col < frameWidth; col += TILE_DIM) {
                        filterPixels(highPassNumers, highPassDenom, col, row,
                                     TILE_DIM, TILE_DIM, frameWidth,
                                     lowPassBuf, pixels);
                    }
                }
            } else {
                filterPixels(highPassNumers, highPassDenom, 0, 0, frameWidth,
                             frameHeight, frameWidth, lowPassBuf, pixels);
            }
        } else {
            // Without sharpening, the preview is lowPassBuf copied out with no further filtering.
            System.arraycopy(lowPassBuf, 0, pixels, 0, lowPassBuf.length);
        }
    }

    /**
     * Updates a set of tiles from one or more byte sequences in compact
     * encoding forms.
     *
     * @param encoding One or more compact or fast encodings
     * @param limit    Non-inclusive limit of bytes of interest
     * @throws IllegalArgumentException If the limit exceeds the encoding
     *                                  length, a tile position is out of
     *                                  range or a tile rejects its encoding.
     */
    public synchronized void putEncoding(byte[] encoding, int limit) {
        // A limit below the array length leaves the trailing bytes unread. A limit of 0 decodes
        // nothing but still counts as a received encoding.
        if (limit > encoding.length) {
            throw new IllegalArgumentException("Invalid encodingLen");
        }

        // nextTileIdx starts at -1 so that the first implicit tile is tile 0, matching the
        // encoders.
        int prevEncodingType = -1;
        int encodingOffset = 0;
        int nextTileIdx = -1;

        while (encodingOffset < limit) {
            byte tileInfo = encoding[encodingOffset];
            int tileInfoBits = tileInfo & 0xff;
            // Bit 7 is the position flag, and the low 7 bits are the encoding type, which is kept
            // only for error messages.
            int tilePositionFlag = tileInfoBits & TILE_POS_MASK;
            int encodingType = tileInfoBits - tilePositionFlag;

            try {
                if (tilePositionFlag == TILE_POS_IMPLICIT) {
                    // An implicit tile follows the last decoded tile, whether that tile was
                    // implicit or explicit.
                    nextTileIdx++;

                    if (nextTileIdx >= tileCnt) {
                        throw new IllegalArgumentException(
                                "Tile index out of range: " + nextTileIdx);
                    }

                    // The tile reads its own type byte at encodingOffset, so the length it returns
                    // must include that byte for the loop to advance.
                    encodingOffset +=
                            tileStore[nextTileIdx].putEncoding(encoding,
                                                               encodingOffset);
                } else {
                    encodingOffset++;

                    if (encodingOffset >= limit) {
                        throw new IllegalArgumentException(
                                "Missing tile position");
                    }

                    byte tilePosition = encoding[encodingOffset];
                    // This reverses the encoder's col * 16 + row packing: 0x32 gives column 3, row
                    // 2. Masking with 0xf after the shift discards sign extension from the byte.
                    int tileCol = (tilePosition >> 4) & 0xf;
                    int tileRow = tilePosition & 0xf;

                    // For example, a 176x144 frame accepts only columns 0-10 and rows 0-8.
                    if (tileCol >= tileColCnt || tileRow >= tileRowCnt) {
                        throw new IllegalArgumentException(
                                "Invalid tile position: col " + tileCol
                                        + ", row " + tileRow);
                    }

                    nextTileIdx = tileCol + tileRow * tileColCnt;

                    // Temporarily overwrite the tile position byte with the
                    // type byte (position flag cleared) so the tile can
                    // decode in place
                    encoding[encodingOffset] =
                            (byte) (tileInfo - TILE_POS_MASK);

                    // The position byte now holds the type, so encodingAdj counts from there.
                    // Adding it after the increment above covers the flag byte, the position byte
                    // and the tile bytes.
                    int encodingAdj =
                            tileStore[nextTileIdx].putEncoding(encoding,
                                                               encodingOffset);

                    // Restore array (see comment above)
                    encoding[encodingOffset] = tilePosition;
                    encodingOffset += encodingAdj;
                }

                prevEncodingType = encodingType;
            } catch (IllegalArgumentException x) {
                // The wrapped message keeps the original text and adds the last successfully
                // decoded type as context.
                throw new IllegalArgumentException(x.toString()
                                                           + " (prevEncodingType = "
                                                           + prevEncodingType
                                                           + ")");
            }
        }

        synchronized (VideoFrame.class) {
            receivedEncodingCnt++;
            receivedEncodingCumLen += encodingOffset;
        }
    }

    /**
     * Sets pixels from a sequence of 32 bit pixels, stored in row major
     * order from spatial point (0,0).
     *
     * @param pixels pixels to apply to this frame
     */
    public synchronized void putPixels(int[] pixels) {
        // The tiles read the filtered copy, not the caller's array. The input is filtered the same
        // way as in previewPixels.
        if (lowPassBuf == null) {
            lowPassBuf = new int[frameWidth * frameHeight];
        }

        if (VideoDebug.NO_INPUT_FILTER.isEnabled()) {
            System.arraycopy(pixels, 0, lowPassBuf, 0, lowPassBuf.length);
        } else {
            filterPixels(LOW_PASS_NUMERS, LOW_PASS_DENOM, 0, 0, frameWidth,
                         frameHeight, frameWidth, pixels, lowPassBuf);
        }

        int tileIdx = 0;

        for (int tileRow = 0; tileRow < tileRowCnt; tileRow++) {
            for (int tileCol = 0; tileCol < tileColCnt; tileCol++) {
                VideoTile tile = tileStore[tileIdx++];

                tile.putPixels(lowPassBuf, tileCol * TILE_DIM,
                               tileRow * TILE_DIM, frameWidth);
            }
        }
    }

    /**
     * Creates sharpening filter kernel.
     *
     * @param sharpeningLevel extent of sharpening, capped at
     *                        MAX_SHARPENING_LEVEL
     */
    private void setHighPassFilter(int sharpeningLevel) {
        if (sharpeningLevel > MAX_SHARPENING_LEVEL) {
            sharpeningLevel = MAX_SHARPENING_LEVEL;
        }

        // All nine weights are built once as -2; only the centre weight changes per call.
        if (highPassNumers == null) {
            highPassNumers = new int[9];

            for (int numIdx = 0; numIdx < highPassNumers.length; numIdx++) {
                highPassNumers[numIdx] = -2;
            }
        }

        // A centre of 25 - level makes the sum 9 - level: level 1 gives 24 over 8, and level 8
        // gives 17 over 1. The cap at 8 keeps the denominator at least 1. Because the weights sum
        // to the denominator, flat areas stay unchanged, for example (17v - 16v) / 1 = v.
        highPassNumers[4] = 25 - sharpeningLevel;
        highPassDenom = sum(highPassNumers);
    }

    /**
     * Sets the frame's quality, which must be one of: {@link #COARSE_GRAYS},
     * {@link #COARSE_COLOR}, {@link #FINE_GRAYS}, or {@link #FINE_COLOR}.
     *
     * @param newQuality frame quality
     * @throws IllegalArgumentException for any other value
     */
    public synchronized void setQuality(int newQuality) {
        // The value is validated before anything changes, so a bad value leaves the frame and its
        // tiles untouched.
        switch (newQuality) {
            case COARSE_GRAYS:
            case COARSE_COLOR:
            case FINE_GRAYS:
            case FINE_COLOR:
                break;

            default:
                throw new IllegalArgumentException("Invalid quality: "
                                                           + newQuality);
        }

        // Tiles are updated only when the quality actually changes.
        if (newQuality != quality) {
            quality = newQuality;

            for (int tileIdx = 0; tileIdx < tileCnt; tileIdx++) {
                tileStore[tileIdx].setQuality(quality);
            }
        }
    }

    // ------------------ Private Methods -------------------

    /**
     * Gets the sum of an integer array.
     */
    private static int sum(int[] array) {
        int sum = 0;

        for (int idx = 0; idx < array.length; idx++) {
            sum += array[idx];
        }

        return sum;
    }
}
