package com.dormelio.jinx;

/**
 * Traffic counters of one transceiver: packets and bytes in each direction,
 * and the time spent connected.
 */
public class ClientStats
{
    /** Packets received. */
    public long packetsIn = 0;

    /** Packets sent. */
    public long packetsOut = 0;

    /** Bytes received. */
    public long bytesIn = 0;

    /** Bytes sent. */
    public long bytesOut = 0;

    /** When the current connection was enabled, or zero if not connected. */
    private long connectTime = 0;

    /** Milliseconds spent connected before the current connection. */
    private long connectedMillis = 0;

    /** Number of times the transceiver was enabled. */
    private int connects = 0;

    /**
     * Note that the transceiver was enabled.
     */
    public synchronized void connect() {
        if (connectTime == 0) {
            connectTime = System.currentTimeMillis();
            connects++;
        }
    }

    /**
     * Note that the transceiver was disconnected.
     */
    public synchronized void disconnect() {
        if (connectTime != 0) {
            connectedMillis += System.currentTimeMillis() - connectTime;
            connectTime = 0;
        }
    }

    /** @return packets received. */
    public long getPacketsIn() {
        return packetsIn;
    }

    /** @return packets sent. */
    public long getPacketsOut() {
        return packetsOut;
    }

    /** @return bytes received. */
    public long getBytesIn() {
        return bytesIn;
    }

    /** @return bytes sent. */
    public long getBytesOut() {
        return bytesOut;
    }

    /** {@inheritDoc} */
    public synchronized String toString() {
        long millis = connectedMillis;

        if (connectTime != 0) {
            millis += System.currentTimeMillis() - connectTime;
        }
        return "packets in=" + packetsIn + " out=" + packetsOut +
            ", bytes in=" + bytesIn + " out=" + bytesOut +
            ", connects=" + connects + ", connected " + (millis / 1000) + " s";
    }
}
