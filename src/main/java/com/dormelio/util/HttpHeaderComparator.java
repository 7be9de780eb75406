package com.dormelio.util;

import java.util.Comparator;

/**
 * The HttpHeaderComparator performs a case-insensitive comparison between
 * Strings.
 *
 * @see     HttpHeaders
 */
public class HttpHeaderComparator implements Comparator {
  /**
   * Compares the strings by converting to lower case and then using String
   * comparison.
   *
   * @param o1 the first string object.
   * @param o2 the second string object.
   *
   * @return    Returns a negative integer, zero, or a positive integer as
   *            o1 is less than, equal to, or greater than o2.
   */
  public int compare(Object o1, Object o2)
  {
    // Lower-casing both sides makes names that differ only in case compare equal, so a TreeMap
    // using this comparator holds one entry per header name. Non-String or null arguments throw.
    String s1 = ((String) o1).toLowerCase();
    return s1.compareTo(((String) o2).toLowerCase());
  }

  /**
   * Return true if this object equals the specified object.
   *
   * @param obj the object being compared for equality with this object.
   *
   * @return true if the objects are equal.
   */
  public boolean equals(Object obj)
  {
    // The comparator has no state, so every instance orders keys the same way.
    return obj instanceof HttpHeaderComparator;
  }
}
