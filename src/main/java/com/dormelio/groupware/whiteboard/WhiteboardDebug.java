package com.dormelio.groupware.whiteboard;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Debug flags of the whiteboard, looked up by name through Debug.
 */
public class WhiteboardDebug
{
    public static final DebugFlag STAROFFICE = Debug.getDebugFlag("whiteboard.staroffice");
    public static final DebugFlag POWERPOINT = Debug.getDebugFlag("whiteboard.powerpoint");
    public static final DebugFlag MEMORY = Debug.getDebugFlag("whiteboard.memory");
}
