package com.dormelio.jinx;

/**
 * A cache of the 256 <code>Byte</code> objects, used for channel IDs and
 * property scopes as map keys and values.
 */
final class Bytes
{
    /** All byte values, indexed by value + 128. */
    private static final Byte[] CACHE = new Byte[256];

    static {
        for (int i = 0; i < CACHE.length; i++) {
            CACHE[i] = new Byte((byte) (i - 128));
        }
    }

    /** No instances. */
    private Bytes() {
    }

    /**
     * Return the cached <code>Byte</code> for a value.
     *
     * @param value the value.
     * @return the Byte holding the value.
     */
    static Byte get(byte value) {
        return CACHE[value + 128];
    }
}
