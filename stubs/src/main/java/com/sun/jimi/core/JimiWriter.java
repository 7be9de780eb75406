/*
 * Stand-in for com.sun.jimi.core.JimiWriter of Sun's Jimi image library, which
 * no Maven repository serves. Only the members the project calls are here;
 * encoding is done by a javax.imageio ImageWriter.
 */
package com.sun.jimi.core;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.sun.jimi.core.options.JPGOptions;

public class JimiWriter
{
    private ImageWriter writer;
    private JPGOptions options;
    private Image source;

    JimiWriter(ImageWriter writer)
    {
        this.writer = writer;
    }

    /**
     * Set the encoding options.
     *
     * @param options the JPEG options.
     */
    public void setOptions(JPGOptions options)
    {
        this.options = options;
    }

    /**
     * Set the image to encode.
     *
     * @param image the image.
     */
    public void setSource(Image image)
    {
        source = image;
    }

    /**
     * Encode the source image to a stream. The alpha channel is dropped; the
     * colour of every pixel is kept.
     *
     * @param out the stream to write to.
     * @throws IOException if the image cannot be read or written.
     */
    public void putImage(OutputStream out) throws IOException
    {
        int w = source.getWidth(null);
        int h = source.getHeight(null);
        int[] pixels = new int[w * h];
        PixelGrabber grabber = new PixelGrabber(source, 0, 0, w, h, pixels, 0, w);
        try
        {
            if (!grabber.grabPixels())
                throw new IOException("The image could not be read");
        }
        catch (InterruptedException e)
        {
            throw new IOException("Interrupted while reading the image");
        }

        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        rgb.setRGB(0, 0, w, h, pixels, 0, w);

        ImageWriteParam param = writer.getDefaultWriteParam();
        if (options != null && param.canWriteCompressed())
        {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(options.getQuality() / 100f);
        }

        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try
        {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(rgb, null, null), param);
        }
        finally
        {
            ios.close();
            writer.dispose();
        }
    }
}
