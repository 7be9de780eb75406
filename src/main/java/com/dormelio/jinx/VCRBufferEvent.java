package com.dormelio.jinx;

import java.util.EventObject;

/** Event that VCRs use to notify waiters about current buffering/buffer amounts.
  */
public class VCRBufferEvent extends EventObject
{
	/** Current received amount. */
	private long		nBytes;

	/** Amount total known to have been received. */
	private long		tBytes;

	/** Current buffer amount. */
	private long		nMillis;

	/** Amount total known to have been received. */
	private long		tMillis;

	/** Number of fully reassembled messages. */
	private long		nMsgs;

	/**
	 * Values are stored as given, with no check that a current amount stays at or below its total.
	 * lastMsgIdx is what getLastMessageIndex returns.
	 */
	public VCRBufferEvent (Object src, long currentBytes, long totalBytes, long currentTime, long totalTime, long lastMsgIdx)
	{
		super (src);
		nBytes = currentBytes;
		tBytes = totalBytes;
		nMillis = currentTime;
		tMillis = totalTime;
		nMsgs = lastMsgIdx;
	} // end VCRBufferEvent ()


	/** @return			Current buffer length. */
	public long getCurrentLength ()
	{
		return (nBytes);
	} // end getCurrentLength ()

	/** @return			Total known to download. */
	public long getTotalLength ()
	{
		return (tBytes);
	} // end getTotalLength ()

	/** @return			Current buffer time. */
	public long getCurrentTime ()
	{
		return (nMillis);
	} // end getCurrentTime ()

	/** @return			Total known time. */
	public long getTotalTime ()
	{
		return (tMillis);
	} // end getTotalTime ()

	/** @return			How many messages have been fully queued up. */
	public long getLastMessageIndex ()
	{
		return (nMsgs);
	} // end getLastMessageIndex ()

	/** Dump for debugging.
	  */
	public String toString ()
	{
		// Output looks like "...[100/400 bytes, 2000/8000mSec, 3 messages]".
		return (getClass ().getName () + "[" + nBytes + "/" + tBytes + " bytes, " + nMillis + "/" + tMillis + "mSec, " + nMsgs + " messages]");
	} // end toString ()
} // end VCRBufferEvent
