package com.dormelio.groupware.whiteboard;


/**
 * Told when the screen clipboard gets new contents.
 */
public interface ScreenClipboardListener
{
    public void onScreenClipboard(Object[] contents);
}
