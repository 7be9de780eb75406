package com.dormelio.util.crypto;

/**
 * A secure hash (message digest) algorithm.
 *
 * @see MD4
 */
public interface SecureHash
{
    /**
     * Get the name of this hashing algorithm.
     */
    public String getName();

    /**
     * Process the supplied bytes for the computed hash.
     *
     * @param b the bytes to process.
     */
    public void process(byte[] b);

    /**
     * Process the supplied bytes for the computed hash.
     *
     * @param b the bytes to process.
     * @param off offset into <code>b</code> to start processing from.
     * @param len the number of bytes to process.
     */
    public void process(byte[] b, int off, int len);

    /**
     * Get the hash value for the data processed so far, then reset
     * the digest.
     */
    public byte[] hash();

    /**
     * Get the bit length of the hash computed by this algorithm.
     */
    public int hashBitLength();

    /**
     * Get the byte length of the hash computed by this algorithm.
     */
    public int hashByteLength();
}
