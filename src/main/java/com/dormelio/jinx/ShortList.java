package com.dormelio.jinx;

/**
 * A cache of <code>Short</code> objects for the values used as addresses
 * and IDs, so that map keys need not be allocated on every lookup.
 */
public final class ShortList
{
    /** Cached objects for the values -128 to 1023. */
    private static final Short[] CACHE = new Short[1152];

    static {
        for (int i = 0; i < CACHE.length; i++) {
            CACHE[i] = new Short((short) (i - 128));
        }
    }

    /** No instances. */
    private ShortList() {
    }

    /**
     * Return the <code>Short</code> for a value, cached if it is small.
     *
     * @param value the value.
     * @return a Short holding the value.
     */
    public static Short get(short value) {
        int ix = value + 128;

        if (ix >= 0 && ix < CACHE.length) {
            return CACHE[ix];
        }
        return new Short(value);
    }
}
