package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Definitions for the logging options available via debug flag settings.
 */
public class LogFlags
{
    /** Flags controlling requests to login/logout of a meeeting. */
    public static final DebugFlag ACCESS = Debug.getDebugFlag("log.access");

    /** Flags controlling the reporting of access grants. */
    public static final DebugFlag ACCESS_GRANT =
        Debug.getDebugFlag("log.access.grant");

    /** Flags controlling the reporting of access denials. */
    public static final DebugFlag ACCESS_DENY =
        Debug.getDebugFlag("log.access.deny");

    /** Flags controlling the reporting of Jinx commands. */
    public static final DebugFlag COMMANDS = Debug.getDebugFlag("log.command");

    /** Flags controlling load, unload and other obvious space-related events. */
    public static final DebugFlag LOAD_UNLOAD = Debug.getDebugFlag("log.load");

    /** Flags controlling the output of memory related events. */
    public static final DebugFlag MEMORY = Debug.getDebugFlag("log.memory");

    /** Flags controlling server start, stop and related events. */
    public static final DebugFlag START_STOP = Debug.getDebugFlag("log.launch");

    /** Flags controlling generation of statistics in the log. */
    public static final DebugFlag STATS = Debug.getDebugFlag("log.statistics");
}
