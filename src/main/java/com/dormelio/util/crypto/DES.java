package com.dormelio.util.crypto;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * The DES block cipher, one 8-byte block at a time (electronic code book,
 * no padding).  The work is done by the Java cryptography provider.
 */
public class DES implements BlkCipher
{
    /** The size of a DES block in bytes. */
    private static final int BLOCK_SIZE = 8;

    private Cipher cipher = null;

    /**
     * Get the name of this cipher algorithm.
     */
    public String getName()
    {
        return "DES";
    }

    /**
     * Set the key and the direction of the cipher.
     *
     * @param key the 8-byte DES key (the parity bits are ignored).
     * @param encrypt true to encrypt, false to decrypt.
     *
     * @exception IllegalArgumentException the key is not a DES key.
     */
    public void init(byte[] key, boolean encrypt)
    {
        try {
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                        new SecretKeySpec(key, "DES"));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unable to use DES key: " + e);
        }
    }

    /**
     * Encrypt or decrypt one block.  The input and output may be the same
     * bytes.
     *
     * @param in the input bytes.
     * @param inOff the offset of the block in <code>in</code>.
     * @param out the output bytes.
     * @param outOff the offset in <code>out</code> to write the result to.
     */
    public void processBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
        try {
            cipher.update(in, inOff, BLOCK_SIZE, out, outOff);
        } catch (ShortBufferException e) {
            throw new IllegalArgumentException("No room for a block at " + outOff);
        }
    }
}
