package com.dormelio.jinx;

/**
 * Thrown when a channel cannot be acquired or activated.
 */
public class JinxChannelException extends JinxException
{
    /**
     * Create an exception with a message.
     *
     * @param msg the detail message.
     */
    public JinxChannelException(String msg)
    {
        super(msg);
    }
}
