package com.dormelio.groupware.whiteboard.conference;

/**
 * The participants' data a client receives (for the stream dump).
 */
public class ParticipantData
{
    public static void receiveDeletionsString(WBInputStream istr, StringBuffer buf)
    {
        try
        {
            int count = istr.readShort();
            buf.append(" deletions: " + count);
        }
        catch (java.io.IOException e)
        {
            buf.append(" IOException: " + e.getMessage());
        }
    }
}
