package com.dormelio.jinx;

//------------------------------------------------------------------------------
/** Transmit window management, the sending side of {@link RecvWindow}. This
  * class counts the data sent but not yet acknowledged by the receiver and
  * tells the sender when to stop and when it may go on.
  */
public class XmitWindow {
    //---------------------------------------------------------------------------
    /** Most bytes that may be sent but not yet acknowledged. The receiver's
      * window is at most as large, and it acknowledges on half of it, so a
      * sender that fills this window always gets an acknowledgement.
      */
    private int max = 0;

    /** Bytes sent but not yet acknowledged. */
    private int unacked = 0;

    //---------------------------------------------------------------------------
    /**
     * Create a new XmitWindow object.
     *
     * @param msec how often the receiver acknowledges received data (mSec).
     * @param min minimum allowable receive window (bytes).
     * @param max maximum allowable receive window (bytes).
     */
    public XmitWindow(long msec, int min, int max) {
        this.max = max;
    }

    /**
     * Called when data has been sent.
     *
     * @param nBytes number of bytes sent.
     * @return true if more may be sent, false if the window is full.
     */
    public synchronized boolean xmit(int nBytes) {
        unacked += nBytes;
        return isOpen();
    }

    /**
     * Called when the receiver acknowledges data.
     *
     * @param nBytes number of bytes acknowledged.
     * @return true if the window is open again.
     */
    public synchronized boolean ack(int nBytes) {
        unacked = Math.max(0, unacked - nBytes);
        return isOpen();
    }

    /**
     * Tells whether more data may be sent.
     *
     * @return true if the window is not full.
     */
    public synchronized boolean isOpen() {
        return unacked < max;
    }
} // end XmitWindow
