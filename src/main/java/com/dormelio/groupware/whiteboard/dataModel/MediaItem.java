package com.dormelio.groupware.whiteboard.dataModel;

/**
 * One image of the media cache: its id, its bytes and how many images (WBImage) use it.
 */
public class MediaItem
{
    private MediaID mediaID;
    private byte[] bytes;
    private int references = 0;

    public MediaItem(MediaID mediaID, byte[] bytes)
    {
        this.mediaID = mediaID;
        this.bytes = bytes;
    }

    public MediaID getMediaID() { return mediaID; }
    public byte[] getBytes() { return bytes; }
    public synchronized void addReference() { references++; }
    public synchronized void removeReference() { references--; }
    public synchronized int getReferences() { return references; }
}
