package com.dormelio.groupware.whiteboard.dataModel;

/**
 * Where pasted or new screens go: the parent screen and the index of the first.
 */
public class ScreenPasteEntry
{
    public ScreenModel screen;
    public int index;

    public ScreenPasteEntry(ScreenModel screen, int index)
    {
        this.screen = screen;
        this.index = index;
    }
}
