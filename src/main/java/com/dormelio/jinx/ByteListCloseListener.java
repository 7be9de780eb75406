package com.dormelio.jinx;

/**
 * Interface for an object to be notified when a {@link ByteListOutputStream}
 * is closed.
 */
public interface ByteListCloseListener
{
    /**
     * The stream was closed; its bytes are complete.
     *
     * @param stream the stream that was closed.
     */
    public void streamClosed(ByteListOutputStream stream);
}
