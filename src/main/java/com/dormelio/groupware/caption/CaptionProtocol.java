package com.dormelio.groupware.caption;

import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * <p>
 * CaptionProtocol defines the messages and functionality of the caption
 * messaging protocol. In short, the caption protocol multicasts text closed
 * caption messages from a single client (or caption agent, although that is
 * not enforced by the protocol itself) to all connected clients. The caption
 * messages themselves can be interpreted and displayed in the client using
 * many different schemes.
 * </p>
 * <p>
 * All clients supporting viewing of this protocol should use the channel
 * specified by the CHANNEL constant with a priority of PRIORITY.
 * </p>
 * <p>
 * A single caption message is defined by the CAPTION_TEXT message type, with
 * the caption text itself being a single string.
 * </p>
 */
public class CaptionProtocol extends JinxProtocolAdapter
{
    /**
     * All clients that view captions use this channel name with PRIORITY, as the class description
     * requires.
     */
    public static final String   CHANNEL  = "caption";
    public static final byte     PRIORITY = 1;

    /**
     * The property indicating if a client has caption access.
     */
    public static final String ACCESS_PROP = "caption.access";

    /**
     * The property indicating if a client is sending captions.
     */
    public static final String SENDING_PROP = "caption.sending";

    /**
     * The property indicating if a client is viewing captions.
     */
    public static final String VIEWING_PROP = "caption.viewing";

    /**
     * The CAPTION_TEXT message type contains a single string representing the
     * text of the caption message.
     */
    public static final byte CAPTION_TEXT= 1;

    /**
     * Creates an instance of this protocol.
     */
    public CaptionProtocol()
    {
        defineChannel(CHANNEL, PRIORITY);

        // All three properties start false, so a client shows no access, sending or viewing until
        // one is set.
        defineProperty(ACCESS_PROP,  ControlProtocol.CLIENT_SCOPE, Boolean.FALSE);
        defineProperty(SENDING_PROP, ControlProtocol.CLIENT_SCOPE, Boolean.FALSE);
        defineProperty(VIEWING_PROP, ControlProtocol.CLIENT_SCOPE, Boolean.FALSE);
    }

    public String commandToString(byte cmd)
    {
        if (cmd == CAPTION_TEXT) {
            return "Caption";
        }
        else {
            return "<<< UNKNOWN CAPTION MESSAGE >>>";
        }
    }

    /**
     * Only CAPTION_TEXT reads its single UTF string from the stream; any other command yields just
     * its name and leaves the stream unread.
     */
    public String messageToString(byte cmd, DataInputStream stream)
    {
        String result = commandToString(cmd);

        if (cmd == CAPTION_TEXT) {
            try {
                String text = stream.readUTF();
                result += "(" + text + ")";
            }
            catch (IOException ex) {
                // A read failure is appended to the text instead of thrown, so describing a
                // message always returns a string.
                result += "[ERROR - " + ex + "]";
            }
        }

        return result;
    }
}
