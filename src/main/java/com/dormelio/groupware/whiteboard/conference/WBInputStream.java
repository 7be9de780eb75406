package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.jinx.ChannelDataEvent;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads whiteboard data, knowing the context it is read into and the client that sent it.
 */
public class WBInputStream
    extends DataInputStream
{
    private WhiteboardContext context;
    private ChannelDataEvent cde;
    private Short address;

    public WBInputStream(InputStream in, WhiteboardContext context, Short address)
    {
        super(in);
        this.context = context;
        this.address = address;
    }

    /** A stream over the data of a channel event. */
    public static WBInputStream inputStreamFactory(WhiteboardContext context, ChannelDataEvent cde)
    {
        WBInputStream istr = new WBInputStream(new ByteArrayInputStream(cde.getContents()), context,
            new Short(cde.getSourceAddress()));
        istr.cde = cde;
        return istr;
    }

    public WhiteboardContext getContext() { return context; }
    public ChannelDataEvent getCde() { return cde; }
    /** The jinx address of the sender. */
    public Short getAddress() { return address; }

    /** The whiteboard client id of the sender. */
    public Short getOriginatorId()
    {
        return context.getIDProcessor().getClientId(address);
    }
}
