package com.dormelio.groupware.directmsg;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Debug flags for direct messaging, looked up by name through Debug.
 */
public class DirectMsgDebug
{
	/** Debug flag for font handling. */
	public static final DebugFlag FONT = Debug.getDebugFlag("directMessage.font");
}
