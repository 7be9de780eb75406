package com.dormelio.compatibility;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders dates from earliest to latest.
 */
public class DateComparator implements Comparator
{
    public int compare(Object a, Object b)
    {
        return ((Date) a).compareTo((Date) b);
    }
}
