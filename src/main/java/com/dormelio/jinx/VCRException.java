package com.dormelio.jinx;

/**
 * Thrown when a file is not a VCR recording of a version that can be read.
 */
public class VCRException extends Exception
{
    /**
     * Create an exception with a message.
     *
     * @param msg the detail message.
     */
    public VCRException(String msg)
    {
        super(msg);
    }
}
