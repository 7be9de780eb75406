package com.dormelio.groupware.caption;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Debug flags for captioning, looked up by name through Debug.
 */
public class CaptionDebug
{
	/** Debug flag that also offers the dummy captioner. */
	public static final DebugFlag DUMMY = Debug.getDebugFlag("caption.dummy");
}
