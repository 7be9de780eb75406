/*
 * Wraps an input stream and sets a progress bar to the running count of bytes read, through both
 * the single-byte and the array read.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.swing.JProgressBar;

/**
 * Moves a progress bar as the stream is read.
 */
public class ProgressInputStream
    extends FilterInputStream
{
    private JProgressBar bar;
    /**
     * The bar's value is this byte count, so its maximum is read in bytes too.
     */
    private int read = 0;

    public ProgressInputStream(JProgressBar bar, InputStream in)
    {
        super(in);
        this.bar = bar;
    }

    public int read() throws IOException
    {
        int b = super.read();
        if (b >= 0)
            bar.setValue(++read);
        return b;
    }

    public int read(byte[] buf, int off, int len) throws IOException
    {
        int n = super.read(buf, off, len);
        // End of stream (-1) or a zero-byte read leaves the bar unchanged.
        if (n > 0)
            bar.setValue(read += n);
        return n;
    }
}
