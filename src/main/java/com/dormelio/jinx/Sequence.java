package com.dormelio.jinx;

/** This class exists as a centralized location for code that traverses, compares,
  * and increments sequential values used by the Jinx code.
  */
public class Sequence
{
	/** Largest sequence value. */
	public static final int FULL_SEQUENCE = Byte.MAX_VALUE;

	/** Half the sequence range. */
	public static final int HALF_SEQUENCE = 0x40;

	/** Method for incrementing a sequence value. This code simply wraps the range from 1 to FULL_SEQUENCE.
	  */
	static byte next (byte seq)
	{
		// Values cycle from 1 to 127, and 0 is never produced. For example, next (127) is 1.
		return (seq == FULL_SEQUENCE ? (byte)1 : ++seq);
	} // end next ()

	/** Return the predecessor to /seq/, within the complete set of the circular sequence. */
	static byte prev (byte seq)
	{
		// Mirror of next: prev (1) is 127.
		return (seq == 1 ? (byte)FULL_SEQUENCE : --seq);
	} // end prev ()

	/** Internal method that does a wrapped comparison of a given sequence number, from a given reference point, to a
	  * given upper range. This code expects values that all fall in the nominal range of 1:{@link #FULL_SEQUENCE}.
	  */
	static boolean inRange (byte seq, byte from, byte to)
	{
		// Both offsets are measured from from. For example, from 120 and to 5 give 12, and seq 2
		// gives 9, so 2 lies inside the range.
		int inRange = compare (from, to), inTest = compare (from, seq);
		// Forward range containing the target
		if (inRange >= 0 && inTest >= 0 && inRange >= inTest)
			return (true);
		// Backward range containing the target
		if (inRange < 0 && inTest < 0 && inTest > inRange)
			return (true);
		return (false);
	} // end inRange ()

	/** Do a comparison of two sequence values, relative to the one in the middle. Conceptually, we are
	  * stating 'sequence Y (as in, /to/) is /result of comparison/ away from A (/from/)'. Remember always that
	  * we are wrapping within the range of +/- {@link #HALF_SEQUENCE}, so a comparison of results that
	  * are within spitting distance of that range (as in, +/- 1) should be considered highly suspect.
	  */
	static int compare (byte from, byte to)
	{
		int delta = to - from;
		// The wrap is by 127 because there are 127 values from 1 to 127. For example, compare
		// (120, 5) is -115 + 127 = 12, and compare (5, 120) is 115 - 127 = -12.
		return (delta < -HALF_SEQUENCE ? delta + FULL_SEQUENCE : (delta > HALF_SEQUENCE ? delta - FULL_SEQUENCE : delta));
	} // end compare ()
} // end Sequence
