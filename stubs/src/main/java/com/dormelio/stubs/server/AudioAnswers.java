package com.dormelio.stubs.server;

import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.audio.AudioResponder;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.ParticipantEvent;
import com.dormelio.jinx.ParticipantListener;
import com.dormelio.jinx.ShortList;
import com.dormelio.util.Debug;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * STAND-IN for the audio floor of the live session server (the server side of the Audio module
 * that the protocol's own {@link AudioResponder} does not hold). It is that responder, joined at
 * address 0 on the "audio" channel in its place (so STATUS_REQ is answered as before), and
 * further:
 * <ul>
 * <li>FLOOR_REQUEST is granted when the member may talk ("audioFloor") and fewer members than
 *     "audioMaxTalkers" hold the floor: FLOOR_GRANT (the member's address) goes to everyone and
 *     the member's "audioActive" is set. Otherwise the asker alone gets FLOOR_REVOKE.</li>
 * <li>FLOOR_RELEASE, the loss of "audioFloor" and leaving the channel give up the floor:
 *     FLOOR_REVOKE to everyone, "audioActive" cleared.</li>
 * <li>A member coming onto the channel gets a FLOOR_GRANT for each talker.</li>
 * <li>STATUS_CHANGED (a member's speaker backlog) is passed on to everyone.</li>
 * </ul>
 */
class AudioAnswers extends AudioResponder implements ParticipantListener, PropertyChangeListener
{
    /** The addresses (Short) of the members holding the floor, first granted first. */
    private final List talkers = new ArrayList();

    /** The server's client list. */
    private ClientList clients;

    /** The audio channel. */
    private Channel channel;

    AudioAnswers(SessionServer server)
    {
        server.serve(AudioProtocol.CHANNEL);
    }

    public void join(Connection c, String ignored)
    {
        super.join(c, AudioProtocol.CHANNEL);
        clients = c.getClientList();
        clients.addClientPropertyChangeListener(AudioProtocol.FLOOR_PROPERTY, this);
        channel = (Channel) channels.get(0);
        channel.addParticipantListener(this);
    }

    public synchronized void onChannelData(ChannelDataEvent e)
    {
        short from = e.getSourceAddress();

        if (from == connection.getAddress()) {
            return;
        }
        switch (e.getCommand()) {
            case AudioProtocol.FLOOR_REQUEST: {
                ClientInfo ci = clients.get(from);
                int max = clients.getProperty(AudioProtocol.MAX_TALKERS_PROPERTY, 1);

                if (talkers.contains(ShortList.get(from))) {
                    break;
                }
                if (ci != null && ci.getProperty(AudioProtocol.FLOOR_PROPERTY, false)
                        && talkers.size() < max) {
                    talkers.add(ShortList.get(from));
                    ci.setProperty(AudioProtocol.ACTIVE_PROPERTY, true);
                    send(JinxAddress.BROADCAST_OTHERS, AudioProtocol.FLOOR_GRANT, from);
                } else {
                    send(from, AudioProtocol.FLOOR_REVOKE, from);
                }
            }
                break;

            case AudioProtocol.FLOOR_RELEASE:
                release(from);
                break;

            case AudioProtocol.STATUS_CHANGED: {
                ChannelDataEvent status = ChannelDataEvent.getInstance(this, JinxAddress.BROADCAST_OTHERS,
                    AudioProtocol.STATUS_CHANGED, e.getContents());

                channel.onChannelData(status);
            }
                break;

            default:
                super.onChannelData(e);
                break;
        }
    }

    /**
     * Takes the floor from a member that holds it.
     */
    private void release(short who)
    {
        if (talkers.remove(ShortList.get(who))) {
            ClientInfo ci = clients.get(who);

            if (ci != null) {
                ci.setProperty(AudioProtocol.ACTIVE_PROPERTY, false);
            }
            send(JinxAddress.BROADCAST_OTHERS, AudioProtocol.FLOOR_REVOKE, who);
        }
    }

    /**
     * Sends FLOOR_GRANT or FLOOR_REVOKE of a member.
     */
    private void send(short to, byte cmd, short who)
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this, to, cmd);

        try {
            DataOutputStream out = e.write();

            out.writeShort(who);
            out.close();
            channel.onChannelData(e);
        } catch (IOException ex) {
            e.dispose();
            Debug.exception(this, "send", ex, true);
        }
    }

    /**
     * A member coming onto the channel hears of the talkers.
     */
    public synchronized void joinChannel(ParticipantEvent e)
    {
        if (e.getAddress() == connection.getAddress()) {
            return;
        }
        for (Iterator i = talkers.iterator(); i.hasNext();) {
            send(e.getAddress(), AudioProtocol.FLOOR_GRANT, ((Short) i.next()).shortValue());
        }
    }

    public synchronized void leaveChannel(ParticipantEvent e)
    {
        release(e.getAddress());
    }

    /**
     * A talker whose "audioFloor" is taken away loses the floor.
     */
    public synchronized void propertyChange(PropertyChangeEvent e)
    {
        if (Boolean.FALSE.equals(e.getNewValue())) {
            release(clients.getPropertyOwner(e.getSource()));
        }
    }
}
