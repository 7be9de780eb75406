package com.dormelio.util.crypto;

import static org.junit.Assert.assertArrayEquals;

import java.math.BigInteger;

import org.junit.Test;

/**
 * DES as used for the annotations of recordings: single blocks, in place.
 */
public class DESTest
{
    private static byte[] hex(String s)
    {
        byte[] b = new BigInteger("10" + s, 16).toByteArray();
        byte[] r = new byte[s.length() / 2];
        System.arraycopy(b, b.length - r.length, r, 0, r.length);
        return r;
    }

    /** The classic worked example: key 133457799BBCDFF1, 0123456789ABCDEF -> 85E813540F0AB405. */
    @Test
    public void knownVectorInPlaceBothWays()
    {
        byte[] key = hex("133457799BBCDFF1");
        byte[] data = hex("AAAA0123456789ABCDEF");
        DES des = new DES();

        des.init(key, true);
        des.processBlock(data, 2, data, 2);
        assertArrayEquals(hex("AAAA85E813540F0AB405"), data);

        des.init(key, false);
        des.processBlock(data, 2, data, 2);
        assertArrayEquals(hex("AAAA0123456789ABCDEF"), data);
    }
}
