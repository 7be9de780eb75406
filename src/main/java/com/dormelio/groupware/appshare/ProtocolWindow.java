package com.dormelio.groupware.appshare;

/**
 * Flow control of the windowed messages (screen data and cursor) of a share. The sending side
 * counts the bytes it transmits and the bytes acknowledged: the window is open while fewer bytes
 * than its size are outstanding. The receiving side acknowledges each windowed message with a
 * ScreenDataAck to its sender.
 */
public final class ProtocolWindow
{
    /** The window size in bytes. */
    private int size = AppShareProtocol.MIN_WINDOW_SIZE;

    /** Bytes transmitted (sender) or received (receiver) since the last reset. */
    private long bytes = 0;

    /** Bytes acknowledged since the last reset. */
    private long acked = 0;

    /** Set by forceClose: closed until reopened. */
    private boolean forcedClosed = false;

    /** When the window last closed (ms), or 0 while open. */
    private long closedSince = 0;

    /**
     * Starts over with the given window size: nothing outstanding, open.
     */
    public synchronized void reset(int size)
    {
        this.size = size;
        bytes = 0;
        acked = 0;
        forcedClosed = false;
        closedSince = 0;
    }

    /**
     * Counts a message about to be transmitted.
     *
     * @return whether the window is still open
     */
    public synchronized boolean transmit(AppShareMessage msg)
    {
        bytes += msg.getLength();
        return isOpen();
    }

    /**
     * Counts the bytes a ScreenDataAck acknowledges.
     *
     * @return whether the window is open now
     */
    public synchronized boolean acknowledge(AppShareMessage.ScreenDataAck ack)
    {
        acked = Math.min(bytes, acked + ack.getBytes());
        return isOpen();
    }

    /**
     * Counts a received message if it is windowed and acknowledges it to its sender, through the
     * handler it was received for.
     */
    public void receive(AppShareMessage msg)
    {
        int cmd = msg.getCommand();

        if (cmd != AppShareProtocol.SCREEN_DATA_CMD && cmd != AppShareProtocol.CURSOR_CMD) {
            return;
        }
        synchronized (this) {
            bytes += msg.getLength();
            acked = bytes;
        }
        if (msg.handler != null) {
            new AppShareMessage.ScreenDataAck(msg.getLength()).send(msg.getSender(), msg.handler);
        }
    }

    /**
     * Receiving side of a window change: acknowledges what came in so far to the sender and
     * takes the new size.
     */
    public void sync(short sender, AppShareMessageHandler handler, int newSize)
    {
        int unacked;

        synchronized (this) {
            unacked = (int) (bytes - acked);
            acked = bytes;
            size = newSize;
        }
        while (unacked > 0) {
            int n = Math.min(unacked, AppShareProtocol.MAX_ACK_LENGTH);

            new AppShareMessage.ScreenDataAck(n).send(sender, handler);
            unacked -= n;
        }
    }

    /** Closes the window until {@link #reopen}. */
    public synchronized void forceClose()
    {
        forcedClosed = true;
        isOpen();
    }

    /** Takes the given size and ends a forced close. */
    public synchronized void reopen(int newSize)
    {
        size = newSize;
        forcedClosed = false;
        isOpen();
    }

    /** Whether fewer bytes than the window size are outstanding and no close is forced. */
    public synchronized boolean isOpen()
    {
        boolean open = !forcedClosed && bytes - acked < size;

        if (open) {
            closedSince = 0;
        } else if (closedSince == 0) {
            closedSince = System.currentTimeMillis();
        }
        return open;
    }

    public synchronized int getSize()
    {
        return size;
    }

    /** Returns the bytes outstanding. */
    public synchronized long getSpan()
    {
        return bytes - acked;
    }

    public synchronized long getAcked()
    {
        return acked;
    }

    public synchronized long getBytes()
    {
        return bytes;
    }

    /** Returns how long (ms) the window has been closed, or 0 while open. */
    public synchronized long getCurrentTimeClosed()
    {
        return closedSince == 0 ? 0 : System.currentTimeMillis() - closedSince;
    }
}
