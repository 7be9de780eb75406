package com.dormelio.jinx;

/**
 * Thrown when received data breaks the jinx protocol.
 */
public class JinxProtocolException extends JinxException
{
    /**
     * Create an exception with a message.
     *
     * @param msg the detail message.
     */
    public JinxProtocolException(String msg)
    {
        super(msg);
    }
}
