package com.dormelio.jinx;

import com.dormelio.util.Debug;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TooManyListenersException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * The client side of the jinx control protocol over a {@link Connector}:
 * channels are requested from the server, bound to the IDs it defines and
 * released; the members, groups and shared properties the server announces
 * are applied to the client list. Subclasses attach the connector (a live
 * network connection or the playback of a recording).
 */
public class Client extends Connection
{
    /**
     * Channel IDs defined by the server, by channel name. A definition is
     * kept until the connection goes down, so a channel acquired after its
     * definition arrived (as in a playback, where requests go nowhere) is
     * bound at once.
     */
    private HashMap channelIDs = new HashMap();

    //////////////////////////////////////////////////////////////////////
    //  CHANNELS
    //////////////////////////////////////////////////////////////////////

    /**
     * Requests the channel from the server; binds it at once if the server
     * has already defined its ID.
     *
     * @param chnl the Channel to activate.
     */
    protected void activateChannel(Channel chnl) throws JinxChannelException
    {
        Byte id;

        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();

        try {
            out.writeUTF(chnl.getName());
            out.close();
        }
        catch (IOException ex) {
            buf.dispose();
            throw new JinxChannelException("Cannot request channel '" +
                chnl.getName() + "': " + ex);
        }
        sendControl(REQUEST_CHANNEL, buf);

        synchronized (channelIDs) {
            id = (Byte) channelIDs.get(chnl.getName());
        }

        if (id != null) {
            bindChannel(chnl, id.byteValue());
        }
    }

    /**
     * Tells the server that the channel is released. The caller detaches
     * the channel and takes it down.
     *
     * @param chnl the Channel to inactivate.
     */
    protected void deactivateChannel(Channel chnl)
    {
        byte id = chnl.getChannelID();

        if (id <= 0) {
            return;
        }

        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();

        try {
            out.writeByte(id);
            out.close();
            sendControl(RELEASE_CHANNEL, buf);
        }
        catch (IOException ex) {
            buf.dispose();
            Debug.exception(this, "deactivateChannel", ex, true);
        }
    }

    /**
     * Turns notification of new channels on the server on or off.
     *
     * @param on <code>true</code> to be told of new channels.
     */
    protected void setNewChannelNotify(boolean on)
    {
        if (!isConnected()) {
            return;
        }

        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();

        try {
            out.writeBoolean(on);
            out.close();
            sendControl(WATCH_CHANNELS, buf);
        }
        catch (IOException ex) {
            buf.dispose();
            Debug.exception(this, "setNewChannelNotify", ex, true);
        }
    }

    /**
     * Binds a channel to its ID: outgoing data goes to the connector,
     * incoming data on the ID to the channel, and the channel comes up.
     *
     * @param chnl the channel.
     * @param id the ID the server gave it.
     */
    private void bindChannel(Channel chnl, byte id)
    {
        // the definition may arrive on the receiving thread (which holds the
        // message lock) while the request is still binding one known before
        synchronized (getMessageLock()) {
            if (connector == null || (chnl.isUp() && chnl.getChannelID() == id)) {
                return;
            }

            if (chnl.getChannelID() > 0 && chnl.getChannelID() != id) {
                connector.removeMessageListener(chnl.getChannelID(), chnl);
            }
            chnl.removeMessageListener(connector);

            try {
                chnl.addMessageListener(connector);
                connector.addMessageListener(id, chnl);
            }
            catch (TooManyListenersException ex) {
                Debug.exception(this, "bindChannel", ex, true);
            }

            getChannelController(chnl).chnlUp(getAddress(), id);
        }
    }

    //////////////////////////////////////////////////////////////////////
    //  MessageListener
    //////////////////////////////////////////////////////////////////////

    /**
     * Nothing is done when control messages have been sent.
     */
    public void onTransmitStatus(TransmitStatusEvent e)
    {
    }

    /**
     * Applies a control message from the server.
     */
    public void onMessage(MessageEvent e)
    {
        traceMessage("recv", e);

        DataInputStream in = e.getContent().readPayload();

        try {
            switch (e.getCommand()) {
            case DEFINE_CHANNEL:
                onDefineChannel(in.readUTF(), in.readByte());
                break;

            case CHANNEL_UP: {
                byte id = in.readByte();
                Channel chnl = findChannel(id);

                String name = nameOf(id);

                if (chnl == null && name != null) {
                    chnl = findChannel(name);
                    if (chnl != null) {
                        bindChannel(chnl, id);
                    }
                }
            }
                break;

            case RELEASE_CHANNEL:
                onReleaseChannel(in.readByte());
                break;

            case ABORT_CHANNEL: {
                Channel chnl = findChannel(in.readUTF());

                if (chnl != null) {
                    getChannelController(chnl).chnlAbort();
                }
            }
                break;

            case NEW_CHANNEL:
                for (int n = in.readUnsignedByte(); n > 0; n--) {
                    fireNewChannelEvent(in.readUTF());
                }
                break;

            case JOIN_CHANNEL:
            case LEAVE_CHANNEL: {
                Channel chnl = findChannel(in.readByte());
                boolean join = (e.getCommand() == JOIN_CHANNEL);

                for (int n = in.readShort(); n > 0; n--) {
                    short addr = in.readShort();

                    if (chnl != null) {
                        if (join) {
                            getChannelController(chnl).chnlJoin(addr);
                        }
                        else {
                            getChannelController(chnl).chnlLeave(addr);
                        }
                    }
                }
            }
                break;

            case ADD_MEMBER:
                for (int n = in.readInt(); n > 0; n--) {
                    String name = in.readUTF();
                    String disp = in.readUTF();
                    short addr = in.readShort();
                    short grp = in.readShort();

                    if (addr == getAddress() && connector != null) {
                        connector.setGroupID(grp);
                    }
                    clientMgr.clientAdd(name, disp, addr, grp);
                }
                break;

            case REMOVE_MEMBER:
                clientMgr.clientRemove(in.readShort());
                break;

            case DEFINE_PROPERTIES: {
                ObjectInputStream stream = new ObjectInputStream(in);
                stream.setObjectInputFilter(PROPERTY_FILTER);

                while (decodePropertyDef(stream)) {
                }
            }
                break;

            case SET_PROPERTIES: {
                ObjectInputStream stream = new ObjectInputStream(in);
                stream.setObjectInputFilter(PROPERTY_FILTER);
                short from = e.getSourceAddress();

                while (decodeProperty(null, from, stream)) {
                }
            }
                break;

            case CREATE_GROUP:
                for (int n = in.readShort(); n > 0; n--) {
                    short id = in.readShort();
                    String name = in.readUTF();
                    boolean temp = in.readBoolean();

                    if (clients.getClientGroup(id) == null) {
                        clientMgr.groupCreate(id, name, temp);
                    }
                }
                break;

            case DELETE_GROUP:
                for (int n = in.readShort(); n > 0; n--) {
                    short grp = in.readShort();

                    if (grp == clients.getMyGroupID() && connector != null) {
                        connector.setGroupID(JinxAddress.MAIN_GROUP);
                    }
                    clientMgr.groupDelete(grp);
                }
                break;

            case JOIN_GROUP: {
                short grp = in.readShort();

                for (int n = in.readShort(); n > 0; n--) {
                    short addr = in.readShort();

                    if (addr == getAddress() && connector != null) {
                        connector.setGroupID(grp);
                    }
                    clientMgr.groupJoin(grp, addr);
                }
            }
                break;

            case RENAME_GROUP: {
                short id = in.readShort();
                clientMgr.groupRename(id, in.readUTF());
            }
                break;

            default:
                // requests meant for the server, and channel protocol
                // queries, need nothing on the client
                break;
            }
        }
        catch (Exception ex) {
            Debug.exception(this, "onMessage", ex, true);
        }

        try {
            in.close();
        }
        catch (IOException x) {
        }
    }

    /**
     * A channel ID was defined: remember it, and bind the channel if it is
     * held.
     */
    private void onDefineChannel(String name, byte id)
    {
        synchronized (channelIDs) {
            channelIDs.put(name, Bytes.get(id));
        }

        Channel chnl = findChannel(name);

        if (chnl != null) {
            bindChannel(chnl, id);
        }
    }

    /**
     * The server released a channel ID: forget it and take the channel
     * down.
     */
    private void onReleaseChannel(byte id)
    {
        String name = nameOf(id);

        if (name != null) {
            synchronized (channelIDs) {
                channelIDs.remove(name);
            }
        }

        Channel chnl = findChannel(id);

        if (chnl != null) {
            if (connector != null) {
                chnl.removeMessageListener(connector);
                connector.removeMessageListener(id, chnl);
            }
            getChannelController(chnl).chnlDown();
        }
    }

    /**
     * @return the name of the channel defined with an ID, or
     *         <code>null</code>.
     */
    private String nameOf(byte id)
    {
        Byte key = Bytes.get(id);

        synchronized (channelIDs) {
            for (Iterator i = channelIDs.entrySet().iterator();
                    i.hasNext(); ) {
                Map.Entry en = (Map.Entry) i.next();

                if (key.equals(en.getValue())) {
                    return (String) en.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Sends a control message to the server.
     */
    private void sendControl(byte cmd, ProtocolBuffer buf)
    {
        fireMessage(MessageEvent.getInstance(this, getAddress(), JinxAddress.SERVER_ADDRESS,
            getGroupID(), PRIORITY, JinxAddress.CONTROL_CHANNEL, cmd, buf));
    }

    //////////////////////////////////////////////////////////////////////
    //  ConnectionListener
    //////////////////////////////////////////////////////////////////////

    /**
     * Activates the channels when the connection is enabled; takes them
     * down and clears the client list when it is lost. The event is then
     * passed on to the connection listeners. The event's transceiver may
     * be <code>null</code> (playback).
     */
    public void connectionStatusChanged(ConnectionEvent e)
            throws JinxConnectionException
    {
        switch (e.getAction()) {
        case ConnectionEvent.ENABLED:
            try {
                activateAllChannels();
            }
            catch (JinxChannelException ex) {
                Debug.exception(this, "connectionStatusChanged", ex, true);
            }

            if (!ncListeners.isEmpty()) {
                setNewChannelNotify(true);
            }
            break;

        case ConnectionEvent.DISCONNECTED:
            deactivateAllChannels();

            synchronized (channelIDs) {
                channelIDs.clear();
            }
            clientMgr.clientClear();
            break;

        default:
            break;
        }

        fireConnectionEvent(e);
    }
}
