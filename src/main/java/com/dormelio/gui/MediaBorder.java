package com.dormelio.gui;

import javax.swing.border.BevelBorder;

/**
 * The sunken two-pixel frame drawn around media displays such as level
 * meters, video panes and the playback slider's channel. Its colours are
 * derived from the background of the component it frames.
 */
public class MediaBorder extends BevelBorder
{
    /**
     * Create a lowered media border.
     */
    public MediaBorder()
    {
        super(LOWERED);
    }
}
