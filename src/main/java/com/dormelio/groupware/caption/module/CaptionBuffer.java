package com.dormelio.groupware.caption.module;

/**
 * Buffer of caption text waiting to be sent. The captioner writes to it and
 * CaptionBean's send timer reads it out. A backspace removes the last unsent
 * character; with none left it is kept as '\b', so a chunk holds backspaces
 * only at its start, the only place the receiver treats them as edits.
 */
public class CaptionBuffer
{
    private char[] chars;
    private int count = 0;

    /**
     * Create a buffer holding at most the given number of characters.
     *
     * @param  size  the capacity
     */
    public CaptionBuffer(int size)
    {
        chars = new char[size];
    }

    /** @return true if nothing is waiting to be sent */
    public synchronized boolean isEmpty()
    {
        return count == 0;
    }

    /**
     * Add a character. A character that finds the buffer full is dropped.
     *
     * @param  c  the character, '\b' for a backspace
     */
    public synchronized void write(char c)
    {
        if (c == '\b' && count > 0 && chars[count - 1] != '\b') {
            --count;
        } else if (count < chars.length) {
            chars[count++] = c;
        }
    }

    /**
     * Move the buffered characters into the given array.
     *
     * @param  dst  the array to fill from index 0
     * @return the number of characters read
     */
    public synchronized int read(char[] dst)
    {
        int n = Math.min(count, dst.length);
        System.arraycopy(chars, 0, dst, 0, n);
        System.arraycopy(chars, n, chars, 0, count - n);
        count -= n;
        return n;
    }
}
