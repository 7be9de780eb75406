package com.dormelio.browser;

import java.util.EventListener;

/**
 * A <code>UIListener</code> keeps the controls around a <code>BrowserPaneImpl</code> (back and
 * forward buttons, title, address field) in step with the browser.
 */
public interface UIListener
    extends EventListener
{
    /**
     * Whether there is a previous page in the browse history.
     *
     * @param enabled true if the browser can go back.
     */
    void setBackEnabled(boolean enabled);

    /**
     * Whether there is a next page in the browse history.
     *
     * @param enabled true if the browser can go forward.
     */
    void setFwdEnabled(boolean enabled);

    /**
     * The title of the page now shown.
     *
     * @param title the page title.
     */
    void setPageTitle(String title);

    /**
     * The URL of the page now shown.
     *
     * @param url the current URL.
     */
    void setCurrentURL(String url);
}
