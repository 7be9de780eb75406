package com.dormelio.groupware.whiteboard.dataModel;

/**
 * Callback interface for friends of MediaListener to request notification when
 * a MediaData object has a new MediaListener registered.
 *
 */
public interface MediaListenersListener
{
    /**
     * Callback when media listeners are added or removed.
     *
     * @param mediaData The MediaData onject on which the events occured
     * @param ml        The MediaListener associated with the event
     * @param adding    True if adding a MediaListener, false if removing
     */

    void onMediaListenersChange(
        MediaData mediaData,
        MediaListener ml,
        boolean adding);
}
