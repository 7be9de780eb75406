package com.dormelio.util;

import java.util.Comparator;

/**
 * Orders objects by their string form.  The order can ignore the case of
 * letters, and can compare runs of digits by their numeric value, so that
 * "Room 2" comes before "Room 10".  Strings that differ only where the
 * order does not look (case, leading zeros) are still told apart by plain
 * character order, so two different strings never compare equal and the
 * comparator may key a sorted map.  A null sorts before everything else.
 */
public class StringComparator implements Comparator
{
	/** True to ignore the case of letters. */
	private boolean ignoreCase;

	/** True to compare runs of digits by value. */
	private boolean numeric;

	/**
	 * Creates a comparator that ignores case and compares digits as
	 * characters.
	 */
	public StringComparator()
	{
		this(true, false);
	}

	/**
	 * Creates a comparator that compares digits as characters.
	 *
	 * @param ignoreCase true to ignore the case of letters.
	 */
	public StringComparator(boolean ignoreCase)
	{
		this(ignoreCase, false);
	}

	/**
	 * Creates a comparator.
	 *
	 * @param ignoreCase true to ignore the case of letters.
	 * @param numeric    true to compare runs of digits by their value.
	 */
	public StringComparator(boolean ignoreCase, boolean numeric)
	{
		this.ignoreCase = ignoreCase;
		this.numeric = numeric;
	}

	/**
	 * Compares the string forms of two objects.
	 *
	 * @param o1 the first object, or null.
	 * @param o2 the second object, or null.
	 *
	 * @return a negative number, zero or a positive number as the first
	 *     sorts before, equal to or after the second.
	 */
	public int compare(Object o1, Object o2)
	{
		if (o1 == null || o2 == null)
			return (o1 == null ? 0 : 1) - (o2 == null ? 0 : 1);

		String s1 = o1.toString();
		String s2 = o2.toString();
		int i1 = 0;
		int i2 = 0;

		while (i1 < s1.length() && i2 < s2.length())
		{
			char c1 = s1.charAt(i1);
			char c2 = s2.charAt(i2);

			if (numeric && Character.isDigit(c1) && Character.isDigit(c2))
			{
				int e1 = endOfDigits(s1, i1);
				int e2 = endOfDigits(s2, i2);
				int diff = compareNumbers(s1.substring(i1, e1), s2.substring(i2, e2));

				if (diff != 0)
					return diff;
				i1 = e1;
				i2 = e2;
				continue;
			}

			if (ignoreCase)
			{
				c1 = Character.toLowerCase(Character.toUpperCase(c1));
				c2 = Character.toLowerCase(Character.toUpperCase(c2));
			}
			if (c1 != c2)
				return c1 - c2;
			i1++;
			i2++;
		}

		int diff = (s1.length() - i1) - (s2.length() - i2);

		return diff != 0 ? diff : s1.compareTo(s2);
	}

	/**
	 * Finds the end of the run of digits starting at a position.
	 */
	private static int endOfDigits(String s, int pos)
	{
		while (pos < s.length() && Character.isDigit(s.charAt(pos)))
			pos++;
		return pos;
	}

	/**
	 * Compares two runs of digits by their value, whatever their length.
	 */
	private static int compareNumbers(String d1, String d2)
	{
		int z1 = 0;
		int z2 = 0;

		while (z1 < d1.length() - 1 && d1.charAt(z1) == '0')
			z1++;
		while (z2 < d2.length() - 1 && d2.charAt(z2) == '0')
			z2++;
		d1 = d1.substring(z1);
		d2 = d2.substring(z2);
		if (d1.length() != d2.length())
			return d1.length() - d2.length();
		return d1.compareTo(d2);
	}
}
