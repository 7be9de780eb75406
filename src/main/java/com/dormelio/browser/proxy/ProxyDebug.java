package com.dormelio.browser.proxy;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * ProxyDebug provides access to the debug flags used by the ProxyBrowserPaneImpl component.
 */
public class ProxyDebug
{
    /**
     * Holds static flags only and is never instantiated. NATIVE adds -debug to the helper's
     * command line.
     */
    private ProxyDebug() { }

    /**
     * Traces spawning of the helper process.
     */
    public static final DebugFlag HELPER = Debug.getDebugFlag( "browser.proxy.helper" );


    /**
     * Traces navigation operations.
     */
    public static final DebugFlag NAVIGATION = Debug.getDebugFlag( "browser.proxy.navigation" );


    /**
     * Indicates to helper that debug mode should be turned on.
     */
    public static final DebugFlag NATIVE = Debug.getDebugFlag( "browser.proxy.native" );
}
