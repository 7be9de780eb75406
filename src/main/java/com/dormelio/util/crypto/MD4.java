package com.dormelio.util.crypto;

/**
 * Class implementing the MD4 cryptographic algorithm.
 * <p>
 * Input is processed in 512-bit blocks of sixteen little-endian words (X).
 * Each block passes through three rounds of 16 operations on the chaining
 * values A, B, C and D; the values from before the block are added back
 * afterwards.
 * <p>
 * <b>Round 1</b> uses the following functions:
 * <ul>
 * <li><tt>F(X, Y, Z) = XY | ~X Z</tt></li>
 * <li><tt>a = (a + F(b, c, d) + X[k]) &lt;&lt;&lt; s</tt></li>
 * </ul>
 * <p>
 * <b>Round 2</b> uses the following functions:
 * <ul>
 * <li><tt>G(X, Y, Z) = XY | XZ | YZ</tt></li>
 * <li><tt>a = (a + G(b, c, d) + X[k] + 0x5a827999) &lt;&lt;&lt; s</tt></li>
 * </ul>
 * <p>
 * <b>Round 3</b> uses the following functions:
 * <ul>
 * <li><tt>H(X, Y, Z) = X ^ Y ^ Z</tt></li>
 * <li><tt>a = (a + H(b, c, d) + X[k] + 0x6ed9eba1) &lt;&lt;&lt; s</tt></li>
 * </ul>
 * <p>
 * Each set of round parameters is invoked in the following order:
 * <pre>
 *     [abcd k s i]  denotes operation i, which updates a using
 *            word X[k] and shift s.
 * Do the following 16 operations.
 * [ABCD  0  3  1]
 * [DABC  1  7  2]
 * [CDAB  2 11  3]
 * [BCDA  3 19  4]
 * [ABCD  4  3  5]
 * [DABC  5  7  6]
 * [CDAB  6 11  7]
 * [BCDA  7 19  8]
 * [ABCD  8  3  9]
 * [DABC  9  7 10]
 * [CDAB 10 11 11]
 * [BCDA 11 19 12]
 * [ABCD 12  3 13]
 * [DABC 13  7 14]
 * [CDAB 14 11 15]
 * [BCDA 15 19 16]
 *
 * Do the following 16 operations.
 * [ABCD  0  3 17]
 * [DABC  4  5 18]
 * [CDAB  8  9 19]
 * [BCDA 12 13 20]
 * [ABCD  1  3 21]
 * [DABC  5  5 22]
 * [CDAB  9  9 23]
 * [BCDA 13 13 24]
 * [ABCD  2  3 25]
 * [DABC  6  5 26]
 * [CDAB 10  9 27]
 * [BCDA 14 13 28]
 * [ABCD  3  3 29]
 * [DABC  7  5 30]
 * [CDAB 11  9 31]
 * [BCDA 15 13 32]
 *
 * Do the following 16 operations.
 * [ABCD  0  3 33]
 * [DABC  8  9 34]
 * [CDAB  4 11 35]
 * [BCDA 12 15 36]
 * [ABCD  2  3 37]
 * [DABC 10  9 38]
 * [CDAB  6 11 39]
 * [BCDA 14 15 40]
 * [ABCD  1  3 41]
 * [DABC  9  9 42]
 * [CDAB  5 11 43]
 * [BCDA 13 15 44]
 * [ABCD  3  3 45]
 * [DABC 11  9 46]
 * [CDAB  7 11 47]
 * [BCDA 15 15 48]
 * </pre>
 */
public class MD4 implements SecureHash
{
    private static final byte[] PAD = new byte[] {
        (byte)0x80, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
    };

    private static final int[] SHIFT1 = {3, 7, 11, 19, 3, 7, 11, 19, 3, 7, 11, 19,
                                        3, 7, 11, 19};
    private static final int[] SHIFT2 = {3, 5, 9, 13, 3, 5, 9, 13, 3, 5, 9, 13,
                                        3, 5, 9, 13};
    private static final int[] SHIFT3 = {3, 9, 11, 15, 3, 9, 11, 15, 3, 9, 11, 15,
                                        3, 9, 11, 15};
    private static final int[] SEQ1 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
                                      12, 13, 14, 15};
    private static final int[] SEQ2 = {0, 4, 8, 12, 1, 5, 9, 13,
                                      2, 6, 10, 14, 3, 7, 11, 15};
    private static final int[] SEQ3 = {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5,
                                      13, 3, 11, 7, 15};

    private int A = 0x67452301;
    private int B = 0xefcdab89;
    private int C = 0x98badcfe;
    private int D = 0x10325476;
    private long total = 0;
    private int[] buf = new int[16];
    private int word = 0;
    private int shift = 0;

    /**
     * This interface encapsulates one operation of a round.
     */
    interface RoundFunc
    {
        /**
         * Execute one cycle of the round computation.
         *
         * @param a word A
         * @param b word B
         * @param c word C
         * @param d word D
         * @param data data for this cycle
         * @param s shift for the result
         */
        int exec(int a, int b, int c, int d, int data, int s);
    }

    private RoundFunc FF = new Round1();
    private RoundFunc GG = new Round2();
    private RoundFunc HH = new Round3();

    /**
     * This class implements round 1.
     */
    private class Round1 implements RoundFunc
    {
        /**
         * Execute one cycle of round 1.
         */
        public int exec(int a, int b, int c, int d, int data, int s)
        {
            return rotl((a + F(b, c, d) + data), s);
        }
    }

    /**
     * This class implements round 2.
     */
    private class Round2 implements RoundFunc
    {
        /**
         * Execute one cycle of round 2.
         */
        public int exec(int a, int b, int c, int d, int data, int s)
        {
            return rotl((a + G(b, c, d) + data + 0x5a827999), s);
        }
    }

    /**
     * This class implements round 3.
     */
    private class Round3 implements RoundFunc
    {
        /**
         * Execute one cycle of round 3.
         */
        public int exec(int a, int b, int c, int d, int data, int s)
        {
            return rotl((a + H(b, c, d) + data + 0x6ed9eba1), s);
        }
    }

    /**
     * Construct a new MD4 hash algorithm.
     */
    public MD4()
    {
        for(int i = 0; i < buf.length; i++) {
            buf[i] = 0;
        }
    }

    /**
     * Get the name of this hashing algorithm.
     */
    public String getName()
    {
        return "MD4";
    }

    /**
     * Reset the digest.
     */
    public void reset()
    {
        A = 0x67452301;
        B = 0xefcdab89;
        C = 0x98badcfe;
        D = 0x10325476;
        total = 0;
        word = 0;
        shift = 0;
        java.util.Arrays.fill(buf, 0);
    }

    /**
     * Process the supplied bytes for the computed hash.
     *
     * @param b the bytes to process.
     */
    public void process(byte[] b)
    {
        doProcess(b, 0, b.length, true);
    }

    /**
     * Process the supplied bytes for the computed hash.
     *
     * @param b the bytes to process.
     * @param off offset into <code>b</code> to start processing from.
     * @param len the number of bytes to process.
     */
    public void process(byte[] b, int off, int len)
    {
        doProcess(b, off, len, true);
    }

    /**
     * Get the hash value for the data processed so far, then reset
     * the digest.
     */
    public byte[] hash()
    {
        pad();

        byte[] hash = new byte[16];
        writeInt(A, hash, 0);
        writeInt(B, hash, 4);
        writeInt(C, hash, 8);
        writeInt(D, hash, 12);

        reset();        
        return hash;
    }

    /**
     * Get the bit length of the hash computed by this algorithm.
     */
    public int hashBitLength()
    {
        return 128;
    }

    /**
     * Get the byte length of the hash computed by this algorithm.
     */
    public int hashByteLength()
    {
        return 16;
    }

    /**
     * F function.
     */
    private int F(int X, int Y, int Z)
    {
        return (X & Y) | (~X & Z);
    }

    /**
     * G function.
     */
    private int G(int X, int Y, int Z)
    {
        return (X & Y) | (X & Z) | (Y & Z);
    }

    /**
     * H function.
     */
    private int H(int X, int Y, int Z)
    {
        return X ^ Y ^ Z;
    }

    /**
     * Rotate bits left.
     *
     * @param X the value to shift.
     * @param N the count of bits to shift left.
     */
    private int rotl(int X, int N)
    {
        return (X << N) | (X >>> (32 - N));
    }

    /**
     * Process one 512-bit block through all three rounds.
     */
    private void compute()
    {
        int AA = A;
        int BB = B;
        int CC = C;
        int DD = D;

        doRound(FF, SEQ1, SHIFT1);
        doRound(GG, SEQ2, SHIFT2);
        doRound(HH, SEQ3, SHIFT3);

        A += AA;
        B += BB;
        C += CC;
        D += DD;
    }

    /**
     * Dump a state report.  Used for debugging.
     */
    private void dumpState(String prefix)
    {
        System.out.println(prefix + 
                           Hex.toString(A) + "," +
                           Hex.toString(B) + "," +
                           Hex.toString(C) + "," +
                           Hex.toString(D));
    }

    /**
     * Execute one round.
     *
     * @param func   the operation of this round.
     * @param seq    the order in which the block words are used.
     * @param shifts the shift of each operation.
     */
    private void doRound(RoundFunc func, int[] seq, int[] shifts)
    {
        for(int i = 0; i < 16;) {
            A = func.exec(A, B, C, D, buf[seq[i]], shifts[i++]);
            D = func.exec(D, A, B, C, buf[seq[i]], shifts[i++]);
            C = func.exec(C, D, A, B, buf[seq[i]], shifts[i++]);
            B = func.exec(B, C, D, A, buf[seq[i]], shifts[i++]);
        }
    }

    /**
     * Internal method to do all processing.
     *
     * @param data the raw data to process.
     * @param off the offset into data.
     * @param len the amount of data to process.
     * @param count should the amount of data be recorded for padding.
     */
    private void doProcess(byte[] data, int off, int len, boolean count)
    {
        while(len > 0) {
            buf[word] |= (data[off] & 0xff) << shift;
            off++;
            len--;

            shift += 8;
            if(shift == 32) {
                shift = 0;
                word++;
            }

            if(word == 16) {
                compute();
                for(int i = 0; i < buf.length; i++) {
                    buf[i] = 0;
                }
                word = 0;
            }

            if(count) {
                total += 8;
            }
        }
    }

    /**
     * Pad the buffers with bits required to process the block.
     * Pad function that adds bits to make the buffer an even multiple
     * of 512 bits.  There is always added at least 1 bit.  The bits are
     * 10000....  followed by any necessary blank bits and the last 64 bits,
     * which contain the bit-count processed.
     */
    private void pad()
    {
        int at = (int)(total % 512)/8;
        int len = at < 56 ? 56-at : 120 - at;

        doProcess(PAD, 0, len, false);

        byte[] bits = new byte[8];
        for(int i = 0; i < 8; i++) {
            bits[i] = (byte)((total >> (8*i)) & 0xff);
        }

        doProcess(bits, 0, bits.length, false);
    }

    /**
     * Write an integer to a byte buffer.
     *
     * @param V the value to write.
     * @param buf the buffer to write to.
     * @param off the offset to write the value at.
     */
    private void writeInt(int V, byte[] buf, int off)
    {
        for(int i = 0; i < 4; i++) {
            buf[off+i] = (byte)((V >> (i*8)) & 0xff);
        }
    }
}
