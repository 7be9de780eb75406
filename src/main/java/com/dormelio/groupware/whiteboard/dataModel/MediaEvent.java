/*
 * Carries a screen and a media data value, both fixed in the constructor and then only read
 * through the getters.
 */
package com.dormelio.groupware.whiteboard.dataModel;

/**
 * Media data arrived for a screen.
 */
public class MediaEvent
{
    private ScreenModel screen;
    private MediaData data;

    public MediaEvent(ScreenModel screen, MediaData data)
    {
        this.screen = screen;
        this.data = data;
    }

    public ScreenModel getScreen() { return screen; }
    public MediaData getMediaData() { return data; }
}
