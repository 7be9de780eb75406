package com.dormelio.util.crypto;

/**
 * A block cipher algorithm.
 *
 * @see DES
 */
public interface BlkCipher
{
    /**
     * Get the name of this cipher algorithm.
     */
    public String getName();
}
