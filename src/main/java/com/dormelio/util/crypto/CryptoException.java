package com.dormelio.util.crypto;

/**
 * Thrown when a cryptographic algorithm can not be found, built or used.
 */
public class CryptoException extends Exception
{
    /**
     * Creates an exception with a detail message.
     *
     * @param msg what went wrong.
     */
    public CryptoException(String msg)
    {
        super(msg);
    }
}
