package com.dormelio.groupware.whiteboard.module.ui;


/**
 * Told when the size chosen in a ScreenSizePanel changes.
 */
public interface ScreenSizePanelListener
{
    public void onScreenSizePanelChange();
}
