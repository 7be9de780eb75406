package com.dormelio.groupware.whiteboard.conference;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A block of bytes streamed as its length and contents.
 */
public class DataBlock
{
    private byte[] data;

    public DataBlock(byte[] data)
    {
        this.data = data;
    }

    public void objectToStream(DataOutputStream ostr) throws IOException
    {
        ostr.writeInt(data.length);
        ostr.write(data);
    }
}
