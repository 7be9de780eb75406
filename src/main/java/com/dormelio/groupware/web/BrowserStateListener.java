package com.dormelio.groupware.web;

/**
 * Told the moves that bring one browser state to another (see BrowserState.update).
 */
public interface BrowserStateListener
{
    /** The top-level page is to show url. */
    public void onNavigate(String url);

    /** The frame frm is to show url. */
    public void onFrameNavigate(String frm, String url);

    /** The browser is to stop showing the tour. */
    public void onStop();
}
