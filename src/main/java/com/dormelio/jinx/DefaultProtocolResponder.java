package com.dormelio.jinx;

import com.dormelio.util.Debug;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Jinx uses a simple responder strategy where it "joins" all the
 * channels in a protocol that it responds to. This class supplies
 * that behavior. Protocols can either accept this behavior or can
 * supply their own responder.
 **/
public class DefaultProtocolResponder
    implements ProtocolResponder
{
    //--------------------------------------------------------------------------
    //|    Variables                                                           |
    //--------------------------------------------------------------------------

    /**  The protocol definition */
    private JinxProtocol protocol = null;

    /** channel name. (Instead of protocol) **/
    private String cName = null;

    /** The connection that this responder is listening to. */
    protected Connection connection;

    /** The list of channel refs that represents this responder. */
    protected LinkedList channels = new LinkedList();

    /** Channel Data listener (response to) packet data received. */
    private ChannelDataListener listener = null;

    //--------------------------------------------------------------------------
    //|    Inititialization                                                    |
    //--------------------------------------------------------------------------

    /**
     * The protocol specific constructor.
     *
     * @param proto the protocol
     */
    public DefaultProtocolResponder(JinxProtocol proto) {
        protocol = proto;
    }

    /**
     * Convieniece constructor that doesn't require a protocol.
     *
     * @param channelName the name of the channel.
     */
    public DefaultProtocolResponder(String channelName) {
        cName = channelName;
    }

    /**
     * Set the channel data listener.
     *
     * @param lst the listener to set for all channels.
     */
    protected void setChannelDataListener(ChannelDataListener lst) {
        listener = lst;
    }

    //--------------------------------------------------------------------------
    //|    Behavior methods                                                    |
    //--------------------------------------------------------------------------

    /** {@inheritDoc} */
    public void join(Connection connection, String channel) {
        // The connection is kept for leave(); the channel argument is not used by this method.
        this.connection = connection;

        // A fixed channel name takes precedence over the protocol and is always acquired at
        // priority 2. If neither is set, join() acquires nothing.
        if (cName != null) {
            try {
                Channel chnl = connection.acquireChannel(
                    cName, Channel.URGENT_DATA, null, listener);
                channels.add(chnl);
            } catch(JinxChannelException ex) {
                // A failed acquire is only logged, and the responder joins nothing.
                Debug.exception(this, "join", ex, true);
            }
        } else if (protocol != null) {
            Iterator i = protocol.getChannels().iterator();
            Channel chnl;
            JinxProtocolChnl info;

            while (i.hasNext()) {
                info = (JinxProtocolChnl)i.next();

                // Each channel has its own try, so one failed acquire is logged and the remaining
                // channels are still joined.
                try {
                    chnl = connection.acquireChannel(
                        info.getName(), info.getPriority(), null, listener);
                    channels.add(chnl);
                } catch(JinxChannelException ex) {
                    Debug.exception(this, "join", ex, true);
                }
            }
        }
    }

    /** {@inheritDoc} */
    public void leave(String channel) {
        // Every channel acquired is released whatever the argument, using the connection from the
        // last join(). The list is emptied, so a second leave() does nothing.
        Iterator i = channels.iterator();
        Channel chnl;

        while (i.hasNext()) {
            chnl = (Channel)i.next();
            connection.releaseChannel(chnl);
            i.remove();
        }
    }
}
