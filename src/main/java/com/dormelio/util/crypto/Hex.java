package com.dormelio.util.crypto;

/**
 * A simple hex converter.
 */
public class Hex
{
    private static final String HEX = "0123456789abcdef";

    /**
     * Hide the constructor.
     */
    private Hex()
    {
    }

    /**
     * Render an integer into a Hex string.
     *
     * @param v  the integer to render.
     *
     * @return the hex string rendering for the integer.
     */
    public static String toString(int v)
    {
        StringBuffer buf = new StringBuffer();
        for(int i = 3; i >= 0; i--) {
            byte b = (byte)((v >> (8*i)) & 0xff);
            buf.append(toString(b));
        }

        return buf.toString();
    }

    /**
     * Render a byte into a Hex string.
     *
     * @param v  the byte to render.
     *
     * @return the hex string rendering for the bytes.
     */
    public static String toString(byte v)
    {
        int l = v & 0xf;
        int u = (v >> 4) & 0xf;
        return new String("" + HEX.substring(u, u+1) + HEX.substring(l, l+1));
    }

    /**
     * Render an array of bytes into a Hex string.
     *
     * @param v  the array to render.
     *
     * @return the hex string rendering for the bytes.
     */
    public static String toString(byte[] v)
    {
        return toString(v, 0, v.length);
    }

    /**
     * Render an array of bytes into a Hex string.
     *
     * @param v  the array to render.
     * @param o  the offset into the array of the first byte to render.
     * @param l  the number of bytes to render.
     *
     * @return the hex string rendering for the bytes.
     */
    public static String toString(byte[] v, int o, int l)
    {
        StringBuffer buf = new StringBuffer();
        for(int i = o; i < o+l; i++) {
            buf.append(toString(v[i]));
        }
        return buf.toString();
    }
}
