/*
 * Stand-in for com.sun.jimi.core.Jimi of Sun's Jimi image library, which no
 * Maven repository serves. Only the members the project calls are here; they
 * hand the work on to javax.imageio.
 */
package com.sun.jimi.core;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;

public class Jimi
{
    private Jimi()
    {
    }

    /**
     * Create a writer for images of the given MIME type.
     *
     * @param mimeType the format to write, e.g. "image/jpeg".
     * @param out the stream the image will be written to.
     * @return the writer.
     * @throws IOException if no writer handles the type.
     */
    public static JimiWriter createJimiWriter(String mimeType, OutputStream out) throws IOException
    {
        Iterator writers = ImageIO.getImageWritersByMIMEType(mimeType);
        if (!writers.hasNext())
            throw new IOException("No image writer for " + mimeType);
        return new JimiWriter((ImageWriter) writers.next());
    }

    /**
     * Decode an image of the given MIME type from a stream. The image is fully
     * loaded when this returns.
     *
     * @param in the encoded image.
     * @param mimeType the format of the data, e.g. "image/png".
     * @return the image, or null if the type has no reader or the data cannot be decoded.
     */
    public static Image getImage(InputStream in, String mimeType)
    {
        Iterator readers = ImageIO.getImageReadersByMIMEType(mimeType);
        if (!readers.hasNext())
            return null;

        ImageReader reader = (ImageReader) readers.next();
        try
        {
            ImageInputStream iis = ImageIO.createImageInputStream(in);
            try
            {
                reader.setInput(iis, true, true);
                return reader.read(0);
            }
            finally
            {
                iis.close();
            }
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            reader.dispose();
        }
    }
}
