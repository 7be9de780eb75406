package com.dormelio.jinx;

/**
 * Thrown when a connection cannot be made or changed.
 */
public class JinxConnectionException extends JinxException
{
    /**
     * Create an exception without a message.
     */
    public JinxConnectionException()
    {
        super();
    }

    /**
     * Create an exception with a message.
     *
     * @param msg the detail message.
     */
    public JinxConnectionException(String msg)
    {
        super(msg);
    }
}
