package com.dormelio.groupware;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Debug flags shared by the groupware modules, looked up by name through Debug.
 */
public class GroupwareDebug
{
	/** Debug flag for module event tracing. */
	public static final DebugFlag EVENTS = Debug.getDebugFlag("groupware.events");
}
