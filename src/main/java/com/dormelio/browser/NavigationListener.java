package com.dormelio.browser;

import java.util.EventListener;

/**
 * A <code>NavigationListener</code> is told when a <code>BrowserPaneImpl</code> moves to a new
 * page and when it stops loading.
 */
public interface NavigationListener
    extends EventListener
{
    /**
     * The browser has navigated to a new URL.
     *
     * @param e the event holding the URL and, if any, the frame.
     */
    void onNavigate(NavigationEvent e);

    /**
     * The browser has stopped loading the document.
     */
    void onStop();
}
