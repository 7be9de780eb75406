package com.dormelio.groupware.breakout;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * <p>Title: BreakoutDebug</p>
 * <p>Description: Debug flags for the common breakout library.</p>
*/
public class BreakoutDebug {
	/** Breakout UI debugging */
	public static final DebugFlag UI =
		Debug.getDebugFlag("breakout.ui");

	/**
	 * Creates a new BreakoutDebug instance.
	 */
	private BreakoutDebug() {
	}
}
