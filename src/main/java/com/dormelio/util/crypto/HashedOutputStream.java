package com.dormelio.util.crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that computes a hash value of the data written through it.
 */
public class HashedOutputStream extends FilterOutputStream
{
    private SecureHash hash = null;
    private byte buffer[] = new byte[1];

    /**
     * Construct a hashing stream.
     *
     * @param out the underlying output stream for data.
     * @param hash the hash algorithm implementation.
     */
    public HashedOutputStream(OutputStream out, SecureHash hash)
    {
        super(out);
        this.hash = hash;
    }

    /**
     * Process one byte for the computed hash.
     *
     * @param b the next byte.
     *
     * @exception IOException thrown by the underlying output stream.
     * @see OutputStream#write(int)
     */
    public void write(int b) throws IOException
    {
        buffer[0] = (byte)(b & 0xff);
        hash.process(buffer);
        out.write(b);
    }

    /**
     * Process the supplied bytes for the computed hash.
     *
     * @param b the bytes to process.
     * @param off offset into <code>b</code> to start processing from.
     * @param len the number of bytes to process.
     *
     * @exception IOException thrown by the underlying output stream.
     * @see OutputStream#write(byte[],int,int)
     */
    public void write(byte b[], int off, int len) throws IOException
    {
        if ((off|len|(b.length - (len+off))|(off+len)) < 0) {
            throw new IndexOutOfBoundsException();
        }

        hash.process(b, off, len);
        out.write(b, off, len);
    }

    /**
     * Get the hash value for the data processed so far.
     */
    public byte[] getHash()
    {
        return hash.hash();
    }

    /**
     * Get the bit length of the hash computed by this stream.
     */
    public int getHashBitLength()
    {
        return hash.hashBitLength();
    }

    /**
     * Get the byte length of the hash computed by this stream.
     */
    public int getHashByteLength()
    {
        return hash.hashByteLength();
    }

}
