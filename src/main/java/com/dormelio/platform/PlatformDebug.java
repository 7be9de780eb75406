package com.dormelio.platform;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Debug related to the <code>com.dormelio.platform</code> package.
 *
 * @see DebugFlag
 */
public class PlatformDebug
{
    /**
     * Private constructor to prevent instantiation; this is just a holder for
     * flag constants for the <code>Debug</code> utility class, not a real
     * class.
     */
    private PlatformDebug()
    {
    }

    /** Floating (always on top) windows. */
    public static final DebugFlag FLOATING = Debug.getDebugFlag("platform.floating");

    /** Platform detection, helper class loading and native lookups. */
    public static final DebugFlag GENERAL = Debug.getDebugFlag("platform.general");

    /** Hot key support. */
    public static final DebugFlag HOT_KEYS = Debug.getDebugFlag("platform.hotKeys");

    /** Native theme colours. */
    public static final DebugFlag THEMES = Debug.getDebugFlag("platform.themes");
}
