package com.dormelio.groupware.whiteboard.xml;

/**
 * A whiteboard file that cannot be read or written.
 */
public class WhiteboardDataFileException
    extends Exception
{
    public WhiteboardDataFileException(String message)
    {
        super(message);
    }
}
