/*
 * Callbacks for viewing changes. The add and remove callbacks carry the screen uid, its viewer
 * list and the client id; onViewedChange carries nothing.
 */
package com.dormelio.groupware.whiteboard.conference;


/**
 * Told when the screens that participants view change.
 */
import com.dormelio.groupware.whiteboard.conference.ViewedScreens.ScreenViewerList;

public interface ViewedScreensListener
{
    public void onAddViewedScreensChange(Long screenUID, ScreenViewerList viewers, Short clientId);
    public void onRemoveViewedScreensChange(Long screenUID, ScreenViewerList viewers, Short clientId);
    public void onViewedChange();
}
