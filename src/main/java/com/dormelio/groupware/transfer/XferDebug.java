package com.dormelio.groupware.transfer;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * The debugging flags for the transfer service.
 */
public class XferDebug
{
	//----------------------------------------------------------------
	// CONSTANTS
	//----------------------------------------------------------------

	/**
	 * This flag controls debugging of the transfer cache.
	 */
	public static final DebugFlag CACHE = Debug.getDebugFlag("transfer.cache");

	/**
	 * This flag controls various transfer activity logging.
	 */
	public static final DebugFlag LOG = Debug.getDebugFlag("transfer.log");

	//----------------------------------------------------------------
	// INTERNAL SUPPORT
	//----------------------------------------------------------------

	/**
	 * We don't want folks creating an instance of this class.
	 */
	private XferDebug()
	{
	}
}
