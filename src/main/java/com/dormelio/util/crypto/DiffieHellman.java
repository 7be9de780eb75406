package com.dormelio.util.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Class to use Diffie-Hellman key exchanges.  This implementation uses a
 * fixed 512-bit modulus (M) and the generator 5.
 * <p>The protocol is as follows:
 * <ol>
 * <li>Both parties use the same modulus (M) and generator (G).
 * <li>Each party generates a random 512-bit number (X).
 * <li>Each party computes the <b>challenge</b> <tt>C = G<sup>X</sup> mod M</tt>,
 *     rendered in base 32 and padded with leading spaces.
 *     The challenge is then sent to the peer.
 * <li>The peer's challenge (w/ any padding removed) is the <b>response</b> (Y).
 * <li>The shared secret is <tt>S = Y<sup>X</sup> mod M</tt>; keys are MD5
 *     digests of a path combined with the secret.
 * </ol>
 */
public class DiffieHellman
{
    private static String modStr =
 "00cdf04a0074f36673ad486bcfa2c16a7fd0588b798fc7189e59445498f6a0b7d" +
 "5302bf057847658b3a091ea9dcb44413ba8eee1dc50281167ec388bf7102c0213";


    private static String genStr = "05";

    private static BigInteger mod = new BigInteger(modStr, 16);
    private static BigInteger gen = new BigInteger(genStr, 16);
    private static int cLength = mod.toString(32).length();
    private static int kLength = -1;
    private BigInteger x = null;
    private BigInteger Y = null;
    private static Random random = new SecureRandom();
    private static MessageDigest md5;

    static {
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch(Exception ex) {
            md5 = null;
        }
    }

    /**
     * Construct a Diffie-Hellman key exchange object.
     *
     * @exception RuntimeException if the MD5 key generator is not supported.
     */
    public DiffieHellman()
    {
        x = new BigInteger(512, random);
        try {
            MessageDigest digest = (MessageDigest)md5.clone();
        } catch(Throwable t) {
            throw new RuntimeException("No MD5 message digest available.");
        }
    }

    /**
     * Get the length of the encrypted challenge.  Sockets should expect the
     * peer challenge to be at least this long.
     *
     * @return the length of the encrypted challenge.
     */
    public static int getChallengeLength()
    {
        return cLength;
    }

    /**
     * Given a string, convert it to a padded challenge.  The padded
     * challenge will be cLength bytes long.
     *
     * @param s the string to pad.
     *
     * @return the padded string.
     */
    public static String getPaddedChallenge(String s)
    {
        int pad = cLength - s.length();
        if(pad < 0) {
            throw new RuntimeException("Negative pad!!!");
        } else if(pad > 0) {
            StringBuffer buf = new StringBuffer();
            for(int i = 0; i < pad; i++) {
                buf.append(' ');
            }
            buf.append(s);
            return buf.toString();
        } else {
            return s;
        }
    }

    /**
     * Get the encrypted challenge associated with this connection.
     *
     * @return the encrypted challenge.
     */
    public String getChallenge()
    {
        return getPaddedChallenge(gen.modPow(x, mod).toString(32));
    }

    /**
     * Get the raw challenge as a BigInteger.  The result isn't padded
     * and is suitable for use as a response.
     *
     * @return the rawc challenge as a BigInteger.
     */
    public BigInteger getRawChallenge()
    {
        return gen.modPow(x, mod);
    }

    /**
     * Set the response to a challenge.
     *
     * @param response the peer's response.
     */
    public void setResponse(String response)
    {
        Y = new BigInteger(response.trim(), 32);
    }

    /**
     * Set the response to a challenge using the raw response as a BigInteger.
     *
     * @param response the raw response as a BigInteger.
     */
    public void setRawResponse(BigInteger response)
    {
        Y = response;
    }

    /**
     * Compute the secret based on the challenge response.
     *
     * @return the secret.
     */
    public BigInteger getSecret()
    {
        return Y.modPow(x, mod);
    }

    /**
     * Get the length of the encription key.
     *
     * @return the length (in bytes) of the encription key.
     */
    public static int getKeyLength()
    {
        if(kLength < 0) {
            try {
                MessageDigest md = (MessageDigest)md5.clone();
                byte[] junk = new byte[] {0};
                kLength = md.digest(junk).length;
            } catch(Exception ex) {
                throw new RuntimeException("No MD5 message digest available.");
            }
        }
        return kLength;
    }

    /**
     * Get an encription key record from a supplied secret.
     *
     * @param secret the shared secret.
     * @param path the path being accessed.
     *
     * @return the encription key record for the combination of <code>secret</code>
     * and <code>path</code>.
     *
     * @exception RuntimeException if the MD5 digester doesn't exist.
     */
    public static byte[] getKey(BigInteger secret, String path)
    {
        try {
            MessageDigest md = (MessageDigest)md5.clone();
            md.reset();
            md.update(path.getBytes(StandardCharsets.UTF_8));
            md.update(secret.toByteArray());
            return md.digest();
        } catch(Exception ex) {
            throw new RuntimeException("No MD5 message digest available.");
        }
    }

    /**
     * Get an encription key record.  The secret
     * is computed from the peer challenge response.
     *
     * @param path the path being accessed.
     *
     * @return the encription key record for the combination of the secret
     * and <code>path</code>.
     *
     * @exception RuntimeException if the MD5 digester doesn't exist.
     */
    public byte[] getKey(String path)
    {
        return getKey(getSecret(), path);
    }

    /**
     * Get an encription key converted to a string.
     *
     * @param secret the secret.
     * @param path   the path being accessed.
     *
     * @return the encription key record for the combination of <code>secret</code>
     * and <code>path</code> saved as a base-32 encoded string.
     *
     * @exception RuntimeException if the MD5 digester doesn't exist.
     */
    public static String getKeyString(BigInteger secret, String path)
    {
        BigInteger kInt = new BigInteger(getKey(secret, path));
        return kInt.toString(32);
    }

    /**
     * Get an encription key converted to a string.
     *
     * @param path   the path being accessed.
     *
     * @return the encription key record for the combination of the secret
     * and <code>path</code> saved as a base-32 encoded string.
     *
     * @exception RuntimeException if the MD5 digester doesn't exist.
     */
    public String getKeyString(String path)
    {
        BigInteger kInt = new BigInteger(getKey(path));
        return kInt.toString(32);
    }

    /**
     * Check an encrption key.
     *
     * @param kr     the key record to check.
     * @param secret the shared secret.
     * @param path   the path being accessed.
     *
     * @return true if the record matches the key for the combination of
     * <code>secret</code> and <code>path</code>.
     */
    public static boolean checkKey(byte[] kr, BigInteger secret, String path)
    {
        BigInteger cInt = new BigInteger(getKey(secret, path));
        BigInteger rInt = new BigInteger(kr);
        return cInt.equals(rInt);
    }

    /**
     * Check an encrption key using a secret computed from the
     * challenge response.
     *
     * @param kr   the key record to check.
     * @param path the path being accessed.
     *
     * @return true if the record matches the key for the combination of
     * the secret and <code>path</code>.
     */
    public boolean checkKey(byte[] kr, String path)
    {
        BigInteger cInt = new BigInteger(getKey(path));
        BigInteger rInt = new BigInteger(kr);
        return cInt.equals(rInt);
    }

    /**
     * Check a string representation of an encrption key.
     *
     * @param sr     the string representation of a key record.
     * @param secret the shared secret.
     * @param path   the path being accessed.
     *
     * @return true if the string matches the key string for the combination
     * of <code>secret</code> and <code>path</code>.
     */
    public static boolean checkKeyString(String sr, BigInteger secret, String path)
    {
        String sc = getKeyString(secret, path);
        return sc.equals(sr);
    }

    /**
     * Check a string representation of an encrption key using a
     * secret computed from the response.
     *
     * @param sr   the string representation of a key record.
     * @param path the path being accessed.
     *
     * @return true if the string matches the key string for the combination
     * of the secret and <code>path</code>.
     */
    public boolean checkKeyString(String sr, String path)
    {
        String sc = getKeyString(path);
        return sc.equals(sr);
    }

    /**
     * A simple test driver for this class.
     *
     * @param args cmd line args.
     */
    public static void main(String args[])
    {
        DiffieHellman client = new DiffieHellman();
        DiffieHellman server = new DiffieHellman();

        String X = client.getChallenge();
        String Y = server.getChallenge();

        System.out.println("X   = '" + X + "'");
        System.out.println("Y   = '" + Y + "'");

        client.setResponse(Y);
        server.setResponse(X);

        String kClient = client.getKeyString("test string");
        String kServer = server.getKeyString("test string");

        System.out.println("Key = '" + kClient + "', " +
                           server.checkKeyString(kClient, "test string"));
        System.out.println("Key = '" + kServer + "', " +
                           client.checkKeyString(kServer, "test string"));
    }
}
