package com.dormelio.util;

/**
 * Debug related to the <code>com.dormelio.util</code> package.
 * 
 * @see DebugFlag
 */
public class UtilDebug
{
    /**
     * Private constructor to prevent instantiation; this is just a holder for
     * flag constants for the <code>Debug</code> utility class, not a real
     * class.
     */
    private UtilDebug()
    {
    }

    /**
     * Each flag is fetched once by its dotted name when this class first loads. The "util." prefix
     * groups every flag here under this package, so a new flag should keep that prefix.
     */
    public static final DebugFlag JWS_CONSOLE = Debug.getDebugFlag("util.jwsConsole");

    public static final DebugFlag OBJECT_POOL = Debug.getDebugFlag("util.objectPool");

    public static final DebugFlag PALETTE_LOAD = Debug.getDebugFlag("util.palette.load");

    public static final DebugFlag PROCESS_OUTPUT = Debug.getDebugFlag("util.showProcessOutput");

    public static final DebugFlag RESOURCE = Debug.getDebugFlag("util.resource");

    public static final DebugFlag RESOURCE_LOAD = Debug
            .getDebugFlag("util.resourceLoad");

    public static final DebugFlag RESOURCE_READ = Debug
            .getDebugFlag("util.resourceRead");

    public static final DebugFlag SCREENS = Debug.getDebugFlag("util.screens");

    public static final DebugFlag SIGNED_URL = Debug.getDebugFlag("util.signedURL");

    public static final DebugFlag SWING_INVOKE = Debug
            .getDebugFlag("util.swingInvoke");

    public static final DebugFlag TIMERS = Debug.getDebugFlag("util.timers");

    public static final DebugFlag VERSION = Debug.getDebugFlag("util.version");
}
