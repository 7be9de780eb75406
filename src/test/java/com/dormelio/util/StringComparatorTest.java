package com.dormelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The orders of names in menus, the participant list and the report fields.
 */
public class StringComparatorTest
{
    private static String sorted(StringComparator cmp, String[] names)
    {
        TreeSet set = new TreeSet(cmp);
        set.addAll(Arrays.asList(names));
        return set.toString();
    }

    /** The default order ignores case, but names that differ only in case stay apart. */
    @Test
    public void defaultIgnoresCaseButKeepsDistinctNames()
    {
        assertEquals("[apple, Banana, CHERRY, cherry]",
                     sorted(new StringComparator(), new String[] {"cherry", "Banana", "apple", "CHERRY"}));
    }

    /** Case-sensitive order puts capitals first, as plain character order does. */
    @Test
    public void caseSensitiveOrder()
    {
        assertEquals("[Banana, apple]", sorted(new StringComparator(false), new String[] {"apple", "Banana"}));
    }

    /** Numeric order compares runs of digits by value; leading zeros only break ties. */
    @Test
    public void numericOrder()
    {
        assertEquals("[User 2, User 010, User 10, User 10a]",
                     sorted(new StringComparator(false, true),
                            new String[] {"User 10a", "User 10", "User 2", "User 010"}));
        assertEquals("[User 10, User 2]",
                     sorted(new StringComparator(false, false), new String[] {"User 2", "User 10"}));
    }

    /** Any object is compared by its string form; null sorts first. */
    @Test
    public void objectsAndNull()
    {
        StringComparator cmp = new StringComparator();

        assertTrue(cmp.compare(null, "a") < 0);
        assertTrue(cmp.compare("a", null) > 0);
        assertEquals(0, cmp.compare(null, null));
        assertTrue(cmp.compare(Integer.valueOf(12), "12a") < 0);
    }
}
