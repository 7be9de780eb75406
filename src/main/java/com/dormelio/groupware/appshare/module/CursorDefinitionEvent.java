/*
 * Carries a cursor image as an event: its index, size, hotspot and pixels, held either as 16-bit
 * or as 32-bit values. Each constructor rejects null pixels, then validateAndSetArguments stores
 * the checked scalars, then cropAndSaveCursorImageIfRequired copies the pixels. That order
 * matters, because cropping reads and overwrites the stored width, height and hotspot. When a side
 * exceeds 255, the image is cut to a 255-pixel window around the hotspot, and the hotspot is moved
 * into that window's coordinates.
 */
package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

public final class CursorDefinitionEvent extends EventObject
{
    /** Maximum index: 0xFF */
    private static final int CURSOR_MAX_INDEX = 0xFF;

    /** Maximum size: 0xFF */
    static final int CURSOR_MAX_SIZE255 = 0xFF;

    /** Half-maximum size: 0x7F (127) */
    static final int CURSOR_MAX_SIZE_HALF = 0x7F;

    /**
     * Row-major pixels given as shorts; null when the int constructor was used.
     */
    private short[] pixels16;

    /**
     * Row-major pixels given as ints; null when the short constructor was used.
     */
    private int[] pixels32;

    private short index;
    private short width;
    private short height;
    private short hotspotX;
    private short hotspotY;

    /**
     * The pixels must be laid out row by row and hold at least width times height entries, or the
     * copy throws ArrayIndexOutOfBoundsException.
     */
    public CursorDefinitionEvent(
        Object source, int index, int width, int height, int hotspotX,
        int hotspotY, short[] pixels)
    {
        super(source);

        if (pixels == null)
        {
            throw new IllegalArgumentException("Illegal pixels: null");
        }

        // Validate and set arguments
        validateAndSetArguments(index, width, height, hotspotX, hotspotY);

        // Passing null for the int array is how the copy step knows this is the 16-bit case.
        cropAndSaveCursorImageIfRequired(width, height, pixels, null, hotspotX, hotspotY);
    }

    public CursorDefinitionEvent(
        Object source, int index, int width, int height, int hotspotX,
        int hotspotY, int[] pixels)
    {
        super(source);

        if (pixels == null)
        {
            throw new IllegalArgumentException("Illegal pixels: null");
        }

        // Validate and set arguments
        validateAndSetArguments(index, width, height, hotspotX, hotspotY);

        cropAndSaveCursorImageIfRequired(width, height, null, pixels, hotspotX, hotspotY);
    }

    /**
     * Copies exactly one of sPixels or iPixels, chosen by whether sPixels is null, cutting any
     * side above 255 and adjusting the stored size and hotspot to the cut.
     */
    private void cropAndSaveCursorImageIfRequired(int width, int height, short[] sPixels, int[] iPixels, int hotspotX, int hotspotY)
    {
        boolean isShort = sPixels != null;

        // Crop image if one or more dimension is larger than CURSOR_MAX_SIZE255
        if (width > CURSOR_MAX_SIZE255 || height > CURSOR_MAX_SIZE255)
        {
            int newWidth = width;
            int startWidth = 0;

            if (width > CURSOR_MAX_SIZE255)
            {
                // Calculate start-width
                newWidth = CURSOR_MAX_SIZE255;
                // Centres the window on the hotspot, then clamps it inside the image. With width
                // 300 and hotspotX 290, the start is 290 - 127 = 163, but 163 + 255 = 418 exceeds
                // 300, so the start becomes 45 and the hotspot becomes 245. With hotspotX 20, the
                // start clamps to 0.
                startWidth = hotspotX - CURSOR_MAX_SIZE_HALF;
                if (startWidth < 0)
                {
                    // Left bound
                    startWidth = 0;
                }
                if (startWidth + CURSOR_MAX_SIZE255 > width)
                {
                    // Right bound
                    startWidth = width - CURSOR_MAX_SIZE255;
                }

                // Correct hotspotX
                hotspotX -= startWidth;
                this.hotspotX = (short)hotspotX;

                // Correct width
                this.width = (short)newWidth;
            }

            // Without vertical cropping, the full height is kept and rows are read from row 0.
            int newHeight = height;
            int startHeight = 0;

            if (height > CURSOR_MAX_SIZE255)
            {
                // Calculate start-height
                newHeight = CURSOR_MAX_SIZE255;
                // Same placement as for the width, but the hotspot is adjusted on the field, which
                // validateAndSetArguments has already set.
                startHeight = hotspotY - CURSOR_MAX_SIZE_HALF;
                if (startHeight < 0)
                {
                    // Top bound
                    startHeight = 0;
                }
                if (startHeight + CURSOR_MAX_SIZE255 > height)
                {
                    // Bottom bound
                    startHeight = height - CURSOR_MAX_SIZE255;
                }

                // Correct hotspotY
                this.hotspotY -= startHeight;

                // Correct height
                this.height = (short)newHeight;
            }

            short[] sNewPixels = null;
            int[] iNewPixels = null;
            // Crop
            if (isShort)
            {
                sNewPixels = new short[newWidth * newHeight];
            }
            else
            {
                iNewPixels = new int[newWidth * newHeight];
            }
            int insertPnt = 0;
            // Each row is read from offset row * original width + startWidth, so the source must
            // use the original width as its row length.
            for (int i = startHeight; i < startHeight + newHeight; i = i + 1)
            {
                int extractPnt = i * width + startWidth;
                if (isShort)
                {
                    System.arraycopy(sPixels, extractPnt, sNewPixels, insertPnt, newWidth);
                }
                else
                {
                    System.arraycopy(iPixels, extractPnt, iNewPixels, insertPnt, newWidth);
                }
                insertPnt += newWidth;
            }

            // Save cropped pixels
            if (isShort)
            {
                this.pixels16 = sNewPixels;
            }
            else
            {
                this.pixels32 = iNewPixels;
            }
        }
        else
        {
            // Set pixels:
            // Dimensions are OK
            if (isShort)
            {
                // Only the first width * height entries are copied, and a zero size gives an empty
                // array.
                pixels16 = new short[width * height];
                System.arraycopy(sPixels, 0, pixels16, 0, width * height);
            }
            if (!isShort)
            {
                pixels32 = new int[width * height];
                System.arraycopy(iPixels, 0, pixels32, 0, width * height);
            }
        }
    }

    /**
     * Throws IllegalArgumentException for an index outside 0 to 255 or a negative size. The
     * hotspot may reach max(side, 255), so a 16-pixel-wide cursor accepts hotspotX up to 255.
     */
    private void validateAndSetArguments(
        int index, int width, int height, int hotspotX, int hotspotY)
    {
        // Validate index
        if (index < 0 || index > CURSOR_MAX_INDEX)
        {
            throw new IllegalArgumentException("Illegal index: " + index);
        }

        // Approve width
        if (width < 0)
        {
            throw new IllegalArgumentException("Illegal width: " + width);
        }

        // Approve height
        if (height < 0)
        {
            throw new IllegalArgumentException("Illegal height: " + height);
        }

        // Approve hotspotX
        if (hotspotX < 0 || hotspotX > Math.max(width, CURSOR_MAX_SIZE255))
        {
            throw new IllegalArgumentException("Illegal hotspotX: " + hotspotX);
        }

        // Approve hotspotY
        if (hotspotY < 0 || hotspotY > Math.max(height, CURSOR_MAX_SIZE255))
        {
            throw new IllegalArgumentException("Illegal hotspotY: " + hotspotY);
        }

        // Set data
        this.index = (short)index;
        this.width = (short)width;
        this.height = (short)height;
        this.hotspotX = (short)hotspotX;
        this.hotspotY = (short)hotspotY;
    }

    public short getHeight()
    {
        return height;
    }

    public short getHotspotX()
    {
        return hotspotX;
    }

    public short getHotspotY()
    {
        return hotspotY;
    }

    public short getIndex()
    {
        return index;
    }

    public boolean has16BitPixels()
    {
        return pixels16 != null;
    }

    public boolean has32BitPixels()
    {
        return pixels32 != null;
    }

    /**
     * Returns the event's own array rather than a copy.
     */
    public short[] getPixels16()
    {
        return pixels16;
    }

    public int[] getPixels32()
    {
        return pixels32;
    }

    public short getWidth()
    {
        return width;
    }
}
