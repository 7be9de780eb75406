package com.dormelio.platform;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Helper class for simple version checks.
 */

public final class VersionSupport
{
	// Constants -----------------------------------------------------------

	/** Wildcard for partial matching of versions. */
	private static final String PREFIX_FLAG = "*";
	/** Wildcard for inclusive ordered matching of versions. */
	private static final String GREATER_FLAG = "+";


	// Constructors --------------------------------------------------------

	/** Prevents default construction.  All members are static.
	 */
	private VersionSupport()
	{
	}


	// Public --------------------------------------------------------------

	/** Checks a version identifier against a test identifier and reports if
	 * the test version is compatible.  A test version of <B><SAMP>1.2</SAMP>
	 * </B> should return true for the following vsVersion strings:
	 * <PRE>
	 *   "1.2", "1.2*", "*", "0.6 1.2", "1.2 2.0", "1 +"
	 * and should return false for the following vsVersion strings:
	 *   "1.1", "1.2.1", "2.0"
	 * </PRE>
	 * <P>
	 * @param   testVersion    the version to check against.
	 * @param   vsVersion      the space-separated version patterns to check with.
	 * @return  true if the test version passes the spec vsVersions.
	 *
	 */

	public static boolean matchVersion(String testVersion, String vsVersion)
	{
		// A missing or empty test version never matches, whatever the patterns.
		if (testVersion == null || testVersion.equals(""))
			return false;

		// No patterns at all means no constraint, so any test version passes.
		if (vsVersion == null || vsVersion.equals(""))
			return true;

		Vector  test = parseVersion(testVersion);

		StringTokenizer parser = new StringTokenizer(vsVersion);

		while (parser.hasMoreTokens()) {

			boolean prefix  = false;
			boolean greater = false;

			String vsText = parser.nextToken();

			// Absolute hits...
			if (vsText.equals(PREFIX_FLAG) || vsText.equals(GREATER_FLAG))
				return true;

			// Check for prefix flag.
			if (vsText.endsWith(PREFIX_FLAG)) {
				// Only one trailing flag is stripped, so "1.2*" parses as [1, 2] with prefix set.
				// A bare "*" or "+" was already accepted above.
				vsText = vsText.substring(0, vsText.length() - 1);
				prefix = true;
			} else if (vsText.endsWith(GREATER_FLAG)) {
				vsText  = vsText.substring(0, vsText.length() - 1);
				greater = true;
			}

			Vector vs = parseVersion(vsText);

			// Padding works on a copy so that "0" fields added for one pattern don't carry into
			// the next. Test "1.2" against "1.2.0" becomes [1, 2, 0] and matches.
			Vector testCopy = (Vector)test.clone();
			while (testCopy.size() < vs.size())
				testCopy.addElement("0");

			// Pad the vsVersion list with empty fields so as to match the
			// test version structure.
			if (!prefix) {
				// Empty fields make any extra test field differ: "1.2.1" against "1.2" compares
				// "1" with "" and fails. Prefix patterns skip this padding, so only the pattern's
				// own fields are compared.
				while (vs.size() < testCopy.size())
					vs.addElement("");
			}

			// For ordered matches, return true when the test version ranks
			// higher at the first differing field, or ranks the same through
			// the last threshold field.  A lower rank moves on to the next
			// pattern.  Otherwise every field of the pattern must match.
			if (greater) {
				for (int ix = 0; ix < vs.size(); ix++) {
					int cmp = compareTuples((String)testCopy.elementAt(ix),
					                        (String)vs.elementAt(ix));
					// "1.2.1" against "1.2+" compares 1 with the padded "", ranks higher and
					// passes.
					if (cmp > 0)
						return true;
					if (cmp < 0)
						break;
					// Equal through every field also passes, so the threshold itself is included.
					if (ix == (vs.size() - 1))
						return true;
				}
			} else {
				for (int ix = 0; ix < vs.size(); ix++) {
					if (compareTuples((String)testCopy.elementAt(ix),
					                  (String)vs.elementAt(ix)) != 0)
						break;
					if (ix == (vs.size() - 1))
						return true;
				}
			}

		}

		// No pattern matched.
		return false;
	}

	// Private -------------------------------------------------------------

	/** Splits a version string into a tuple vector of fields.
	 */
	private static Vector parseVersion(String version)
	{
		Vector result = new Vector();

		// Dots, dashes and underscores all separate fields. Runs of them give no empty fields, so
		// "1..2" is [1, 2].
		StringTokenizer parser = new StringTokenizer(version, ".-_");
		while (parser.hasMoreTokens())
			result.addElement(parser.nextToken());

		return result;
	}

	/** Compares two fields numerically, or lexically if either is not a
	 * number.
	 */
	private static int compareTuples(String lhs, String rhs)
	{
		try {
			// Both fields must parse as int. "9a", or a value outside int range, falls back to
			// String.compareTo, where "10" sorts before "9a".
			int ilhs = Integer.parseInt(lhs);
			int irhs = Integer.parseInt(rhs);
			if (ilhs < irhs)
				return -1;
			if (ilhs > irhs)
				return 1;
			return 0;
		} catch (NumberFormatException ex) {
			// Fall back to a lexical comparison.
		}

		return lhs.compareTo(rhs);
	}

}
