package com.dormelio.jinx;

/**
 * The base of all exceptions thrown by the jinx protocol layer.
 */
public class JinxException extends Exception
{
    /**
     * Create an exception without a message.
     */
    public JinxException()
    {
        super();
    }

    /**
     * Create an exception with a message.
     *
     * @param msg the detail message.
     */
    public JinxException(String msg)
    {
        super(msg);
    }
}
