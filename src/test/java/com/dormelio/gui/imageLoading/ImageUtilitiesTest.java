package com.dormelio.gui.imageLoading;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

import org.junit.Test;

public class ImageUtilitiesTest
{
    private static final int W = 8;
    private static final int H = 6;

    /** An image with opaque, half transparent and fully transparent pixels. */
    private static int[] pixels()
    {
        int[] px = new int[W * H];
        for (int i = 0; i < px.length; i++)
            px[i] = (i % 3 == 0) ? 0xffff0000 : (i % 3 == 1) ? 0x8000ff00 : 0x00000000;
        return px;
    }

    private static Image image(int[] px)
    {
        return Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(W, H, px, 0, W));
    }

    /**
     * A palette image is stored as PNG and read back by its file name: size, colours and alpha
     * survive unchanged.
     */
    @Test
    public void pngRoundTripKeepsEveryPixel()
    {
        int[] px = pixels();
        byte[] png = ImageUtilities.createPNGImage(image(px), ImageUtilities.MAX_PNG_COMPRESSION);
        assertNotNull(png);

        Image back = ImageUtilities.makeImage(png, "entry.PNG");
        assertNotNull(back);
        assertEquals(W, back.getWidth(null));
        assertEquals(H, back.getHeight(null));
        int[] got = ImageUtilities.getImageArray(back);
        for (int i = 0; i < got.length; i++)
        {
            // Fully transparent pixels carry no colour worth keeping.
            if (px[i] >>> 24 == 0)
                got[i] &= 0xff000000;
        }
        assertArrayEquals(px, got);
    }

    /**
     * A JPEG keeps the size and, within the loss of the format, the colours; the alpha is dropped.
     */
    @Test
    public void jpegRoundTripKeepsSizeAndColour()
    {
        int[] px = new int[W * H];
        java.util.Arrays.fill(px, 0xff2060c0);
        byte[] jpeg = ImageUtilities.createJPEGImage(image(px), 90);
        assertNotNull(jpeg);

        Image back = ImageUtilities.makeImage("image/jpeg", jpeg);
        assertNotNull(back);
        assertEquals(W, back.getWidth(null));
        int c = ImageUtilities.getImageArray(back)[W * H / 2];
        assertEquals(0xff, c >>> 24);
        assertTrue(Math.abs(((c >> 16) & 0xff) - 0x20) < 8);
        assertTrue(Math.abs(((c >> 8) & 0xff) - 0x60) < 8);
        assertTrue(Math.abs((c & 0xff) - 0xc0) < 8);
    }

    /**
     * Data that is no image, or a file type with no decoder, gives no image.
     */
    @Test
    public void undecodableDataGivesNull()
    {
        byte[] png = ImageUtilities.createPNGImage(image(pixels()), 5);
        assertNull(ImageUtilities.makeImage(new byte[] {1, 2, 3, 4}, "broken.png"));
        assertNull(ImageUtilities.makeImage(png, "notes.txt"));
    }
}
