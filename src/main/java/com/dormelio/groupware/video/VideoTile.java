package com.dormelio.groupware.video;

import java.util.ArrayList;

/**
 * One 16x16 tile of a {@link VideoFrame}. Its pixels are kept at one of four qualities (the
 * frame's constants): coarse (64 pixels, one per 2x2 block) or fine (256 pixels), in 7 bit grays
 * or 15 bit colors (5 bits each of red, green and blue). Pixels are stored row major.
 * <p/>
 * The tile keeps the pixels last encoded (prevBuf, prevQuality), so that the {@link VideoEncoder}
 * can send only what changed; the {@link VideoDecoder} decodes into pixelBuf.
 */
public class VideoTile
{
    /** Quality bit set for color tiles. */
    private static final int COLOR_FLAG = 1;

    /** Quality bit set for fine tiles. */
    private static final int FINE_FLAG = 2;

    /** Pixels in a fine tile. */
    private static final int FINE_LEN = 256;

    /** Tile height/width. */
    private static final int TILE_DIM = 16;

    /** The color of each ordinal: the 15 bits of green, red and blue interleaved. */
    static final short[] ColorOfOrdinal = new short[1 << 15];

    /** The ordinal of each 15 bit color (the inverse of ColorOfOrdinal). */
    static final short[] OrdinalOfColor = new short[1 << 15];

    /** Spare working buffers (short[FINE_LEN]). */
    private static final ArrayList workingBuffers = new ArrayList();

    static
    {
        // Colors near each other get ordinals near each other, so color table deltas stay small.
        for (int color = 0; color < ColorOfOrdinal.length; color++)
        {
            int ordinal = 0;

            for (int bit = 4; bit >= 0; bit--)
            {
                ordinal = (ordinal << 3) | (((color >> (5 + bit)) & 1) << 2)
                        | (((color >> (10 + bit)) & 1) << 1) | ((color >> bit) & 1);
            }
            ColorOfOrdinal[ordinal] = (short) color;
            OrdinalOfColor[color] = (short) ordinal;
        }
    }

    /** Current pixels. */
    short[] pixelBuf = new short[FINE_LEN];

    /** Pixels last encoded. */
    short[] prevBuf = new short[FINE_LEN];

    /** Quality of pixelBuf. */
    int trueQuality = VideoFrame.FINE_COLOR;

    /** Quality of prevBuf; INVALID_QUALITY when there is no history. */
    int prevQuality = VideoFrame.INVALID_QUALITY;

    /** Quality that new pixels are taken at, and received pixels reduced to. */
    int desiredQuality = VideoFrame.FINE_COLOR;

    private VideoEncoder encoder = new VideoEncoder(this);
    private VideoDecoder decoder = new VideoDecoder(this);

    /**
     * Gets a buffer of 256 shorts for temporary use; give it back with freeWorkingBuffer.
     */
    static short[] getWorkingBuffer()
    {
        synchronized (workingBuffers)
        {
            int n = workingBuffers.size();

            return n > 0 ? (short[]) workingBuffers.remove(n - 1) : new short[FINE_LEN];
        }
    }

    /**
     * Gives back a buffer from getWorkingBuffer.
     */
    static void freeWorkingBuffer(short[] buf)
    {
        if (buf != null)
        {
            synchronized (workingBuffers)
            {
                workingBuffers.add(buf);
            }
        }
    }

    /**
     * Logs and resets the encoder and decoder statistics.
     */
    public static void logStatistics()
    {
        VideoEncoder.logStatistics();
        VideoDecoder.logStatistics();
    }

    /**
     * Converts pixels at a quality in place to another quality.
     */
    void changeQuality(short[] pixels, int fromQuality, int toQuality)
    {
        if (fromQuality == toQuality)
            return;

        int[] rgb = new int[FINE_LEN];

        toRGB(pixels, fromQuality, rgb, 0, TILE_DIM);
        fromRGB(rgb, 0, TILE_DIM, toQuality, pixels);
    }

    /**
     * Reduces pixels at a quality to what a lower desired quality allows (no color where grays
     * are desired, coarse where coarse is desired).
     *
     * @return the quality the pixels have now
     */
    int adjustQuality(short[] pixels, int quality, int desired)
    {
        int adjusted = quality & desired;

        changeQuality(pixels, quality, adjusted);
        return adjusted;
    }

    /**
     * Empties the tile (black) and drops its history.
     */
    public void clear()
    {
        for (int i = 0; i < FINE_LEN; i++)
            pixelBuf[i] = 0;

        trueQuality = desiredQuality;
        prevQuality = VideoFrame.INVALID_QUALITY;
    }

    /**
     * Forgets the pixels last encoded, so the next encoding holds every pixel.
     */
    public void discardHistory()
    {
        prevQuality = VideoFrame.INVALID_QUALITY;
    }

    /**
     * Frees the pixel buffers.
     */
    public void dispose()
    {
        pixelBuf = null;
        prevBuf = null;
        encoder = null;
        decoder = null;
    }

    /**
     * Writes the compact encoding of the changes since the last encoding.
     *
     * @return length of the encoding; 0 when nothing changed
     */
    public int getCompactEncoding(byte[] buffer, int offset)
    {
        return encoded(encoder.getCompactEncoding(buffer, offset));
    }

    /**
     * Writes the fast encoding of the changes since the last encoding.
     *
     * @return length of the encoding; 0 when nothing changed
     */
    public int getFastEncoding(byte[] buffer, int offset)
    {
        return encoded(encoder.getFastEncoding(buffer, offset));
    }

    /** Keeps the pixels just encoded as the history. */
    private int encoded(int length)
    {
        System.arraycopy(pixelBuf, 0, prevBuf, 0, FINE_LEN);
        prevQuality = trueQuality;
        return length;
    }

    /**
     * Writes the tile's pixels as 32 bit pixels.
     *
     * @param pixels   the target
     * @param x        the tile's left in the target
     * @param y        the tile's top in the target
     * @param scanSize the target's row length
     */
    public void getPixels(int[] pixels, int x, int y, int scanSize)
    {
        toRGB(pixelBuf, trueQuality, pixels, y * scanSize + x, scanSize);
    }

    /**
     * Gets the quality of the current pixels.
     */
    public int getTrueQuality()
    {
        return trueQuality;
    }

    /**
     * Takes the pixels of another tile, reduced to the desired quality. Replaced pixels count as
     * encoded already; otherwise what changed is encoded next.
     */
    public void importPixels(VideoTile source, boolean replace)
    {
        System.arraycopy(source.pixelBuf, 0, pixelBuf, 0, FINE_LEN);
        trueQuality = source.trueQuality;

        if ((trueQuality & desiredQuality) != trueQuality)
            trueQuality = adjustQuality(pixelBuf, trueQuality, desiredQuality);

        if (replace)
            encoded(0);
    }

    /**
     * Replaces 32 bit pixels with what they look like at the desired quality, leaving the tile
     * as it is.
     */
    public void previewPixels(int[] pixels, int x, int y, int scanSize)
    {
        short[] buf = getWorkingBuffer();
        int offset = y * scanSize + x;

        fromRGB(pixels, offset, scanSize, desiredQuality, buf);
        toRGB(buf, desiredQuality, pixels, offset, scanSize);
        freeWorkingBuffer(buf);
    }

    /**
     * Decodes one tile encoding into the tile.
     *
     * @return the number of bytes read
     */
    public int putEncoding(byte[] encoding, int offset)
    {
        return decoder.putEncoding(encoding, offset);
    }

    /**
     * Takes the tile's pixels, at the desired quality, from 32 bit pixels.
     */
    public void putPixels(int[] pixels, int x, int y, int scanSize)
    {
        fromRGB(pixels, y * scanSize + x, scanSize, desiredQuality, pixelBuf);
        trueQuality = desiredQuality;
    }

    /**
     * Sets the desired quality, which new and received pixels take.
     */
    public void setQuality(int quality)
    {
        desiredQuality = quality;
    }

    /**
     * Converts a 16x16 area of 32 bit pixels to tile pixels of a quality.
     */
    private static void fromRGB(int[] rgb, int offset, int scanSize, int quality, short[] pixels)
    {
        boolean fine = (quality & FINE_FLAG) != 0;
        int step = fine ? 1 : 2;
        int idx = 0;

        for (int row = 0; row < TILE_DIM; row += step)
        {
            for (int col = 0; col < TILE_DIM; col += step)
            {
                int r = 0, g = 0, b = 0;

                for (int dy = 0; dy < step; dy++)
                {
                    for (int dx = 0; dx < step; dx++)
                    {
                        int p = rgb[offset + (row + dy) * scanSize + col + dx];

                        r += (p >> 16) & 0xff;
                        g += (p >> 8) & 0xff;
                        b += p & 0xff;
                    }
                }

                int n = step * step;

                r /= n;
                g /= n;
                b /= n;
                pixels[idx++] = (short) ((quality & COLOR_FLAG) != 0
                        ? ((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3)
                        : (r * 77 + g * 150 + b * 29) >> 9);
            }
        }
    }

    /**
     * Converts tile pixels of a quality to a 16x16 area of opaque 32 bit pixels.
     */
    private static void toRGB(short[] pixels, int quality, int[] rgb, int offset, int scanSize)
    {
        boolean fine = (quality & FINE_FLAG) != 0;

        for (int row = 0; row < TILE_DIM; row++)
        {
            for (int col = 0; col < TILE_DIM; col++)
            {
                int p = pixels[fine ? row * TILE_DIM + col : (row >> 1) * 8 + (col >> 1)];
                int r, g, b;

                if ((quality & COLOR_FLAG) != 0)
                {
                    r = (p >> 10) & 0x1f;
                    g = (p >> 5) & 0x1f;
                    b = p & 0x1f;
                    r = (r << 3) | (r >> 2);
                    g = (g << 3) | (g >> 2);
                    b = (b << 3) | (b >> 2);
                }
                else
                {
                    r = g = b = ((p & 0x7f) << 1) | ((p & 0x7f) >> 6);
                }
                rgb[offset + row * scanSize + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }
}
