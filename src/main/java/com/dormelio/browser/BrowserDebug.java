package com.dormelio.browser;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * This class contains the debug flags used by the browser classes.
 */
public class BrowserDebug
{
    /**
     * Regular browser messages.
     */
    public static final DebugFlag BROWSER = Debug.getDebugFlag("browser");

    /**
     * Debugging for JDIC integration.
     */
    public static final DebugFlag JDIC = Debug.getDebugFlag("browser.jdic");

    /**
     * Debugging for WebKit integration.
     */
    public static final DebugFlag WEBKIT = Debug.getDebugFlag("browser.webKit");

    /**
     * Debugging for the proxy embedded browser.
     */
    public static final DebugFlag PROXY_MSG = Debug.getDebugFlag("browser.proxy.messages");

    /**
     * Debugging for browser errors.
     */
    public static final DebugFlag ERRORS = Debug.getDebugFlag("browser.errors");

    /**
     * Debugging for forward and back button.
     */
    public static final DebugFlag FWD_BACK = Debug.getDebugFlag("browser.fwdBack");

    /**
     * Debugging for the selection of the browser component.
     */
    public static final DebugFlag SELECTION = Debug.getDebugFlag("browser.selection");

    /**
     * Don't allow this class to be instantiated.
     */
    private BrowserDebug()
    {
    }
}
