package com.dormelio.jinx;

import com.dormelio.util.AbstractObjectPool;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A list of pooled {@link ByteBlock}s holding a sequence of bytes, which can
 * grow at either end without copying: blocks are appended as bytes are
 * written, and whole lists are prepended (headers) or appended (payloads).
 * {@link #dispose} returns the blocks to their pools.
 *
 * @see BytePool
 */
public class ByteList
{
    /** The pool new blocks are taken from. */
    private AbstractObjectPool pool;

    /** The blocks, in order. */
    private ArrayList blocks = new ArrayList();

    /** The number of bytes held. */
    private int length = 0;

    /** Incremented on each dispose, to detect use of a disposed list. */
    private long generation = 0;

    /**
     * Create an empty list.
     *
     * @param pool the pool of blocks.
     */
    private ByteList(AbstractObjectPool pool)
    {
        this.pool = pool;
    }

    /**
     * Create an empty list.
     *
     * @param pool the pool its blocks come from.
     * @return the list.
     */
    static ByteList getInstance(AbstractObjectPool pool)
    {
        return new ByteList(pool);
    }

    //---------------------------------------------------------------------------

    /**
     * @return the number of bytes held.
     */
    public int getLength()
    {
        return length;
    }

    /**
     * @return <code>true</code> while the list holds bytes.
     */
    public boolean isValid()
    {
        return length > 0;
    }

    /**
     * @return the generation of the list, changed by each dispose.
     */
    public long poGetGeneration()
    {
        return generation;
    }

    /**
     * Check that the list is still the one whose generation was taken.
     *
     * @param signature the generation taken.
     * @exception IllegalStateException if the list was disposed since.
     */
    public void validate(long signature)
    {
        if (signature != generation) {
            throw new IllegalStateException("ByteList used after dispose " +
                "(generation " + generation + ", expected " + signature + ")");
        }
    }

    //---------------------------------------------------------------------------

    /**
     * Move all blocks of another list in front of this list's; the other
     * list is left empty.
     *
     * @param other the list to prepend.
     */
    public void prepend(ByteList other)
    {
        blocks.addAll(0, other.blocks);
        length += other.length;
        other.blocks = new ArrayList();
        other.length = 0;
    }

    /**
     * Move all blocks of another list behind this list's; the other list is
     * left empty.
     *
     * @param other the list to append.
     */
    public void append(ByteList other)
    {
        blocks.addAll(other.blocks);
        length += other.length;
        other.blocks = new ArrayList();
        other.length = 0;
    }

    /**
     * Append one byte.
     *
     * @param b the byte.
     */
    void write(int b)
    {
        ByteBlock blk = lastBlock();

        blk.data[blk.end++] = (byte) b;
        length++;
    }

    /**
     * Append bytes.
     *
     * @param b the bytes.
     * @param off the offset of the first byte.
     * @param len the number of bytes.
     * @throws IOException never; declared for stream use.
     */
    public void write(byte[] b, int off, int len) throws IOException
    {
        while (len > 0) {
            ByteBlock blk = lastBlock();
            int n = Math.min(len, blk.data.length - blk.end);

            System.arraycopy(b, off, blk.data, blk.end, n);
            blk.end += n;
            length += n;
            off += n;
            len -= n;
        }
    }

    /**
     * Append bytes read from an input.
     *
     * @param src the input.
     * @param len the number of bytes to read.
     * @throws IOException if the input fails or ends.
     */
    public void readFrom(DataInput src, int len) throws IOException
    {
        while (len > 0) {
            ByteBlock blk = lastBlock();
            int n = Math.min(len, blk.data.length - blk.end);

            src.readFully(blk.data, blk.end, n);
            blk.end += n;
            length += n;
            len -= n;
        }
    }

    /**
     * Copy bytes out of the list, leaving it unchanged.
     *
     * @param pos the position in the list of the first byte.
     * @param buf the array to copy to.
     * @param off the offset in the array.
     * @param len the number of bytes.
     * @throws IOException if the list holds fewer bytes.
     */
    public void read(int pos, byte[] buf, int off, int len) throws IOException
    {
        if (pos < 0 || len < 0 || pos + len > length) {
            throw new EOFException("Cannot read " + len + " bytes at " + pos +
                " of " + length);
        }

        for (int i = 0; len > 0; i++) {
            ByteBlock blk = (ByteBlock) blocks.get(i);
            int size = blk.end - blk.start;

            if (pos >= size) {
                pos -= size;
                continue;
            }

            int n = Math.min(len, size - pos);

            System.arraycopy(blk.data, blk.start + pos, buf, off, n);
            off += n;
            len -= n;
            pos = 0;
        }
    }

    /**
     * Write all bytes to an output.
     *
     * @param out the output.
     * @throws IOException if the output fails.
     */
    public void writeTo(DataOutput out) throws IOException
    {
        for (int i = 0; i < blocks.size(); i++) {
            ByteBlock blk = (ByteBlock) blocks.get(i);

            out.write(blk.data, blk.start, blk.end - blk.start);
        }
    }

    //---------------------------------------------------------------------------

    /**
     * @return a stream reading all bytes from the front, leaving the list
     *         unchanged.
     */
    public InputStream getInputStream()
    {
        return new ListInputStream(this, false);
    }

    /**
     * Remove bytes from the front of the list.
     *
     * @param nBytes the number of bytes to remove.
     * @return a stream reading the bytes removed.
     */
    public InputStream getInputStream(int nBytes)
    {
        return new ListInputStream(extractBlock(nBytes), true);
    }

    /**
     * @return a stream appending to the list.
     */
    public ByteListOutputStream getOutputStream()
    {
        return new ByteListOutputStream(this);
    }

    //---------------------------------------------------------------------------

    /**
     * @param size the size of a block.
     * @return the number of blocks of at most <code>size</code> bytes the
     *         list divides into.
     */
    public int getBlockCount(int size)
    {
        return (length + size - 1) / size;
    }

    /**
     * Remove up to <code>size</code> bytes from the front of the list.
     *
     * @param size the largest number of bytes to remove.
     * @return a new list holding the bytes removed.
     */
    public ByteList extractBlock(int size)
    {
        ByteList out = new ByteList(pool);
        int left = Math.min(size, length);

        while (left > 0) {
            ByteBlock blk = (ByteBlock) blocks.get(0);
            int n = blk.end - blk.start;

            if (n <= left) {
                // the whole block moves
                blocks.remove(0);
                out.blocks.add(blk);
                out.length += n;
                length -= n;
                left -= n;
            }
            else {
                try {
                    out.write(blk.data, blk.start, left);
                }
                catch (IOException ex) {
                    // not thrown by write
                }
                blk.start += left;
                length -= left;
                left = 0;
            }
        }
        return out;
    }

    /**
     * @return a copy of the list in new blocks.
     */
    public Object clone()
    {
        ByteList copy = new ByteList(pool);

        try {
            for (int i = 0; i < blocks.size(); i++) {
                ByteBlock blk = (ByteBlock) blocks.get(i);

                copy.write(blk.data, blk.start, blk.end - blk.start);
            }
        }
        catch (IOException ex) {
            // not thrown by write
        }
        return copy;
    }

    /**
     * Return all blocks to their pools and empty the list.
     */
    public void dispose()
    {
        for (int i = 0; i < blocks.size(); i++) {
            ((ByteBlock) blocks.get(i)).dispose();
        }
        blocks = new ArrayList();
        length = 0;
        generation++;
    }

    /** {@inheritDoc} */
    public String toString()
    {
        return "ByteList[" + length + " bytes in " + blocks.size() +
            " blocks]";
    }

    //---------------------------------------------------------------------------

    /**
     * @return the last block, with room for one byte at least.
     */
    private ByteBlock lastBlock()
    {
        int n = blocks.size();

        if (n > 0) {
            ByteBlock blk = (ByteBlock) blocks.get(n - 1);

            if (blk.end < blk.data.length) {
                return blk;
            }
        }

        ByteBlock blk = (ByteBlock) pool.alloc();

        blocks.add(blk);
        return blk;
    }

    /**
     * A stream reading a list from the front.
     */
    private static class ListInputStream extends InputStream
    {
        /** The list read. */
        private ByteList list;

        /** <code>true</code> if the list is disposed on close. */
        private boolean owner;

        /** The index of the block being read. */
        private int block = 0;

        /** The position in the block being read, from its start. */
        private int pos = 0;

        /**
         * @param list the list to read.
         * @param owner <code>true</code> to dispose the list on close.
         */
        ListInputStream(ByteList list, boolean owner)
        {
            this.list = list;
            this.owner = owner;
        }

        /** @return the next block with bytes left, or null. */
        private ByteBlock current()
        {
            while (block < list.blocks.size()) {
                ByteBlock blk = (ByteBlock) list.blocks.get(block);

                if (blk.start + pos < blk.end) {
                    return blk;
                }
                block++;
                pos = 0;
            }
            return null;
        }

        /** {@inheritDoc} */
        public int read()
        {
            ByteBlock blk = current();

            if (blk == null) {
                return -1;
            }
            return blk.data[blk.start + pos++] & 0xFF;
        }

        /** {@inheritDoc} */
        public int read(byte[] b, int off, int len)
        {
            if (len == 0) {
                return 0;
            }

            int done = 0;
            ByteBlock blk;

            while (done < len && (blk = current()) != null) {
                int n = Math.min(len - done, blk.end - blk.start - pos);

                System.arraycopy(blk.data, blk.start + pos, b, off + done, n);
                pos += n;
                done += n;
            }
            return (done == 0) ? -1 : done;
        }

        /** {@inheritDoc} */
        public int available()
        {
            int n = 0;

            for (int i = block; i < list.blocks.size(); i++) {
                ByteBlock blk = (ByteBlock) list.blocks.get(i);

                n += blk.end - blk.start;
            }
            return Math.max(0, n - pos);
        }

        /** {@inheritDoc} */
        public void close()
        {
            if (owner && list != null) {
                list.dispose();
            }
            list = null;
        }
    }
}
