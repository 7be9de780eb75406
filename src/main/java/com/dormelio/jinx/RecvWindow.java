package com.dormelio.jinx;

import com.dormelio.util.LightweightTimer;

//------------------------------------------------------------------------------
/** Receive window management. This class tracks received data in order to
  * compute receive window sizes and determine when acknowledgements should
  * be sent back to the sender.
  */
public class RecvWindow {
    //---------------------------------------------------------------------------
    /** How often to send a receive window update (mSec). */
    private long msec = 0;

    /**  Minimum and maximum receive window (bytes). */
    private int min = 0, max = 0;

    /** Current window size. */
    private int size = 0;

    /**  Number of bytes received so far. */
    int recv = 0;

    /** Time that acknowledgement was last sent. */
    private long last = -1;

    /**  Listener to be notified when an acknowledgement needs to be sent. */
    RecvWindowListener listener = null;

    /** Context data to be supplied with sendAck() call. */
    Object context = null;

    //---------------------------------------------------------------------------
    /** Timer to send acknowledgement if some data has been received but not
      * enough to trigger a send.
      */
    private LightweightTimer ackTimer;

    //---------------------------------------------------------------------------
    /**
     * Create a new RecvWindow object.
     *
     * @param msec how often to acknowledge received data (mSec).
     * @param min minimum allowable receive window (bytes).
     * @param max maximum allowable receive window (bytes).
     * @param lst listener for acknowledgement events.
     * @param ctx context info to send with acknowledgement events.
     */
    public RecvWindow(long msec, int min, int max, RecvWindowListener lst, Object ctx) {
        this.msec = msec;
        this.min = min;
        this.max = max;
        listener = lst;
        context = ctx;
        // The starting size is weighted toward min. For example, min 1000 and max 4000 give (1000
        // + 1000 + 4000) / 3 = 2000.
        size = (min + min + max) / 3;
        recv = 0;
        // On expiry, an ack is sent only if unacknowledged bytes remain. sendAck is called outside
        // the monitor so the listener never runs while holding this object's lock.
        ackTimer = new LightweightTimer(LightweightTimer.CONTEXT_WORKER, new Runnable() {
                    public void run() {
                        boolean send = false;
                        synchronized (RecvWindow.this) {
                            send = recv > 0;
                        }
                        if (send) {
                            listener.sendAck(RecvWindow.this, context);
                        }
                    }
                });
    }

    /**
     * Called to update internal state when we've sent an ACK to the network.
     *
     * @return number of bytes acknowledged.
     */
    public int ack() {
        int nAck;

        synchronized (this) {
            long now = System.currentTimeMillis();
            // The interval is clamped to the range 1 to msec. The lower bound prevents division by
            // zero. After construction or reset, last is -1, so now - last is large and the full
            // msec is used.
            long interval = Math.max(1, Math.min(msec, now - last));

            nAck = recv;
            recv = 0;
            ackTimer.cancel();

            if (nAck > 0) {
                // computed as going back to nAck bytes received every 'msec'
                int computed = (int) ((nAck * msec) / interval);

                // The value is clamped to min and max, then averaged with the old size. From 2000,
                // the 12000 example clamped to 4000 moves size to 3000.
                computed = Math.min(max, Math.max(computed, min));
                size = (computed + size) / 2;
                // last moves only when bytes were acknowledged, so an empty ack does not shorten
                // the next interval.
                last = now;
            }
        }
        return nAck;
    }

    /**
     * Called when we've received data from the network. We can send an
     * acknowledgement immediately if the current window size has been filled.
     * We can also set our internal "send soon if nothing else" timer.
     *
     * @param nBytes number of bytes received.
     */
    public void recv(int nBytes) {
        boolean send = false;

        synchronized (this) {
            recv += nBytes;
            // Receiving more than half the current window triggers an immediate ack.
            if (recv > (size / 2)) {
                send = true;
            } else if (nBytes == recv) {
                ackTimer.scheduleIn(msec / 2);
            }
        }
        if (send) {
            listener.sendAck(this, context);
        }
    }

    /**
     * Tells the caller what the current window size is.
     *
     * @return current computed window size.
     */
    public int getWindowSize() {
        return size;
    }

    /**
     * Reset internal state. The caller is telling us we might be getting new
     * data after a long break, so the previous computations aren't valid any
     * more.
     */
    public void reset() {
        // size is kept. Only the byte count and the interval reference are cleared, so the next
        // ack uses the full msec interval.
        recv = 0;
        last = -1;
    }
} // end RecvWindow
