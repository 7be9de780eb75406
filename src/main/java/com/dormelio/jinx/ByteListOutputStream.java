package com.dormelio.jinx;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream appending to a {@link ByteList}. Its close listener is
 * told when the stream is closed, that is when the bytes are complete.
 */
public class ByteListOutputStream extends OutputStream
{
    /** The list written to. */
    private ByteList list;

    /** The listener told of the close. */
    private ByteListCloseListener closeListener = null;

    /** Set once the stream is closed. */
    private boolean closed = false;

    /**
     * Create a stream appending to a list.
     *
     * @param list the list.
     */
    ByteListOutputStream(ByteList list)
    {
        this.list = list;
    }

    /**
     * @param lst the listener to tell when the stream is closed.
     */
    public void setCloseListener(ByteListCloseListener lst)
    {
        closeListener = lst;
    }

    /**
     * @return the list written to.
     */
    public ByteList getByteList()
    {
        return list;
    }

    /** {@inheritDoc} */
    public void write(int b) throws IOException
    {
        list.write(b);
    }

    /** {@inheritDoc} */
    public void write(byte[] b, int off, int len) throws IOException
    {
        list.write(b, off, len);
    }

    /**
     * Close the stream and tell the close listener, once.
     */
    public void close() throws IOException
    {
        if (closed) {
            return;
        }
        closed = true;

        if (closeListener != null) {
            closeListener.streamClosed(this);
        }
    }
}
