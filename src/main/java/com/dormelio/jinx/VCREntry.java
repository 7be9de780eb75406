package com.dormelio.jinx;

/**
 * One entry read from a VCR file: a recorded message or a marker, with its
 * time stamp, its index in the file and its file offset.
 */
public class VCREntry
{
    /** The time stamp of the entry, in milliseconds into the recording. */
    private long time;

    /** The index of the entry in the file. */
    private long index;

    /** The file offset of the entry. */
    private long offset;

    /** The marker of the entry; 0 for a message. */
    private byte marker;

    /** The recorded message, or <code>null</code> for a marker. */
    private MessageEvent message;

    /**
     * Create a marker entry.
     *
     * @param ts the time stamp.
     * @param idx the index in the file.
     * @param off the file offset.
     * @param marker the marker (1 disconnect, 2 new session, -1 reset).
     */
    public VCREntry(long ts, long idx, long off, byte marker)
    {
        this.time = ts;
        this.index = idx;
        this.offset = off;
        this.marker = marker;
    }

    /**
     * Create a message entry.
     *
     * @param ts the time stamp.
     * @param idx the index in the file.
     * @param off the file offset.
     * @param msg the recorded message.
     */
    public VCREntry(long ts, long idx, long off, MessageEvent msg)
    {
        this(ts, idx, off, VCRFile.VCR_MESSAGE);
        this.message = msg;
    }

    /** @return the time stamp of the entry. */
    public long getTime()
    {
        return time;
    }

    /** @return the index of the entry in the file. */
    public long getIndex()
    {
        return index;
    }

    /** @return the marker of the entry; 0 for a message. */
    public byte getMarker()
    {
        return marker;
    }

    /** @return the recorded message, or <code>null</code> for a marker. */
    public MessageEvent getMessage()
    {
        return message;
    }
}
