package com.dormelio.groupware.whiteboard.dataModel;

/**
 * Interface for classes that need to be notified
 * when a media object is received or removed from a screen
 *
 * @see MediaData
 */
public interface MediaListener
{
    /**
     * Callback to deliver the media event
     * <p/>
     * The event permits retrieval of the receiving screen and MediaData containing the object
     * </p>
     * @param evt the MediaEvent
     * @return true if specific processing was done, false otherwise
     */
    boolean onMedia(final MediaEvent evt);

    /**
     * Query method to get ScreenModel associated with the MediaListener
     * @return the ScreenModel associated with the MediaLister
     */
    ScreenModel getMediaScreen();
}
