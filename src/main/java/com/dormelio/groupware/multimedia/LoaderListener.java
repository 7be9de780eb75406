package com.dormelio.groupware.multimedia;

/**
 * The party a loader hands what it reads: it is told when the source is open, then given the
 * stream's data block by block.
 */
public interface LoaderListener {

    /**
     * The source is open: the loader's name, length and MIME type are known. False ends the
     * load.
     */
    public boolean startingLoad(AbstractLoader loader);

    /**
     * The next block of the stream; the receiver disposes of the event.
     */
    public void streamingData(StreamEvent e);

} // LoaderListener
