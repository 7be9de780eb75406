package com.dormelio.groupware.whiteboard.dataModel;

/**
 * An image's place in the media cache: the id its item is kept under.
 */
public class MediaData
{
    private MediaID mediaID;

    public MediaData(MediaID mediaID)
    {
        this.mediaID = mediaID;
    }

    public MediaID getMediaID() { return mediaID; }
}
