package com.dormelio.jinx;

import com.dormelio.util.PooledObject;

/**
 * A pooled block of bytes, the unit of storage of a {@link ByteList}. The
 * valid bytes of the block are <code>data[start]</code> to
 * <code>data[end - 1]</code>.
 */
public class ByteBlock extends PooledObject
{
    /** The storage of the block. */
    byte[] data;

    /** Index of the first valid byte. */
    int start;

    /** Index after the last valid byte. */
    int end;

    /**
     * Create an empty block.
     *
     * @param size the number of bytes the block holds.
     */
    public ByteBlock(int size)
    {
        data = new byte[size];
    }

    /**
     * Empty the block for reuse.
     */
    public void poInit()
    {
        super.poInit();
        start = 0;
        end = 0;
    }
}
