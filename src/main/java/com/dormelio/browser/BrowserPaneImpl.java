package com.dormelio.browser;

import java.awt.Component;

/**
 * <p>A <code>BrowserPaneImpl</code> displays HTML and keeps the history of the viewed pages.</p>
 */
public interface BrowserPaneImpl
{
    /**
     * Indicates that the implementation state is unknown.
     */
    byte INIT_UNKNOWN = 0;

    /**
     * Indicates that the implementation is initialized and able to view web pages.
     */
    byte INIT_OK = 1;

    /**
     * Indicates that the implementation is un-initialized and unable to view web pages.
     */
    byte INIT_FAILED = -1;

    /**
     * Add a <code>NavigationListener</code> to the browser.
     *
     * @param l the listener to add.
     */
    void addNavigationListener(final NavigationListener l);

    /**
     * Remove the specified <code>NavigationListener</code> from the browser.
     *
     * @param l the listener to remove.
     */
    void removeNavigationListener(final NavigationListener l);

    /**
     * Add a <code>UIListener</code> to the browser.
     *
     * @param l the listener to add.
     */
    void addUIListener(final UIListener l);

    /**
     * Remove the specified <code>UIListener</code> from the browser.
     *
     * @param l the listener to remove.
     */
    void removeUIListener(final UIListener l);

    /**
     * Get the <code>Component</code> that is the body of this browser.
     *
     * @return the browser component.
     */
    Component getComponent();

    /**
     * Retrieve and display the specified URL.
     *
     * @param url the URL to retrieve.
     */
    void openURL(String url);

    /**
     * Retrieve and display the specified URL.
     *
     * @param frame the frame in which to open the URL.
     * @param url   the URL to retrieve.
     */
    void openURL(String frame, String url);

    /**
     * Move to the next page in the browse history.
     */
    void goForward();

    /**
     * Move to the previous page in the browse history.
     */
    void goBack();

    /**
     * Stop loading the document.
     */
    void stop();

    /**
     * Destroy, cleanup the implementation.
     */
    void dispose();

    /**
     * Get the initialization state. This method returns
     * <ul>
     *      <li/><code>INIT_OK</code> if the implementation is initialized and able to view web pages.
     *      <li/><code>INIT_FAILED</code> if the implementation is unable to view web pages.
     *      <li/><code>INIT_UNKNOWN</code> if the current state is not known.
     * </ul>
     *
     * @return the current initialization state of the browser implementation.
     */
    byte getInitState();

    /**
     * Does this implementation support frames?
     *
     * @return true if this implementation supports frames.
     */
    boolean hasFrameSupport();
}
