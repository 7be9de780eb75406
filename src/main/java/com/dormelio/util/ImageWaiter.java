package com.dormelio.util;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

/**
 * An image consumer used to wait for an asynchronous image load to complete.
 */
class ImageWaiter implements ImageConsumer {
    boolean isComplete = false;
    Object  lock       = new Object();
    
    /**
     * Image data and size are ignored; only the completion callback matters.
     */
    public void setDimensions(int h, int w) {}
    public void setProperties(Hashtable props) {}
    public void setColorModel(ColorModel m) {}
    public void setHints(int hints) {}
    public void setPixels(int x, int y, int w, int h, ColorModel m, 
                          byte[] pixels, int off, int scansize) {}
    public void setPixels(int x, int y, int w, int h, ColorModel m, 
                          int[] pixels, int off, int scansize) {}

    
    /**
     * Any status counts as complete, including error or abort, so the waiter is released either
     * way.
     */
    public void imageComplete(int status) {
        synchronized (lock) {
            isComplete = true;
            lock.notifyAll();
        }
    }

    
    /**
     * Wait for the image to be ready.
     *
     * @exception InterruptedException if the wait is interrupted
     *
     * @return  true once the image is complete
     */
    public boolean waitFor() throws InterruptedException {
        synchronized (lock) {
            while (!isComplete) {
                // The timeout only re-checks the flag. The loop exits only after imageComplete, so
                // waitFor always returns true.
                lock.wait(10000);
            }
        }
        return isComplete;
    }
}
