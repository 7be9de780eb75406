/*
 * A Client is driven through a TestConnector. setUp wires the client as message and connection
 * listener and reports an established connection for address ME. Each test then delivers server
 * control messages built by ControlMessages through conn.deliver, and inspects what the client
 * sent through conn.lastSent. Listener callbacks append strings to events, so one assertion checks
 * both content and order. The areas covered are the member list, groups, channel binding,
 * participant watching and announcements of new channels.
 */
package com.dormelio.jinx;

import static com.dormelio.jinx.ControlMessages.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The client side of the control protocol: control messages from the server
 * applied to the client list, the groups and the channels.
 */
public class ClientControlTest
{
    /**
     * The client's own address: a member added with this address is the one reported by
     * getMyClient and isMe.
     */
    private static final short ME = 5;

    private Client client;
    private TestConnector conn;
    /**
     * Filled by the listeners of each test; JUnit 4 makes a fresh instance for each test method,
     * so it starts empty.
     */
    private final List events = new ArrayList();

    @Before
    public void setUp() throws Exception
    {
        client = new Client();
        conn = new TestConnector(ME);
        // The connector is set directly, so every control message the client sends ends up in
        // conn, where lastSent can find it.
        client.connector = conn;
        conn.addMessageListener((byte) 0, client);
        // Connection events reach the client only through this registration, which must come
        // before the ENABLED/ESTABLISHED status fired below.
        conn.addConnectionListener(client);
        // the playback connector announces its state without a transceiver
        conn.fireConnectionStatusChanged(ME, "alice", ConnectionEvent.ENABLED,
            ConnectionEvent.ESTABLISHED, ConnectionEvent.REASON_NONE, null);
    }

    /** @return the UTF string that opens the payload of a sent message. */
    private static String firstUTF(MessageEvent e) throws Exception
    {
        // A REQUEST_CHANNEL payload begins with the channel name, read here with readUTF.
        DataInputStream in = e.getContent().readPayload();
        String s = in.readUTF();
        in.close();
        return s;
    }

    @Test
    public void membersAddedAndRemoved() throws Exception
    {
        client.getClientList().addClientListener(new ClientListener() {
            public void onAddClient(ClientEvent e) { events.add("+" + e.getName()); }
            public void onRemoveClient(ClientEvent e) { events.add("-" + e.getName()); }
        });

        // addMember arguments: destination, name, member address, group id.
        conn.deliver(addMember(ME, "alice", ME, (short) 0));
        conn.deliver(addMember(ME, "bob", (short) 6, (short) 0));
        // The member at address 1, named with a leading space, counts in size but not in
        // getVisibleSize and reports isVisible false.
        conn.deliver(addMember(ME, " recorder", (short) 1, (short) 0));

        ClientList list = client.getClientList();
        assertEquals(3, list.size());
        assertEquals(2, list.getVisibleSize());
        assertEquals("alice", list.getMyName());
        assertTrue(list.getMyClient().isMe());
        assertFalse(list.get((short) 6).isMe());
        assertFalse(list.get((short) 1).isVisible());

        // The REMOVE_MEMBER payload is only the address, 6.
        conn.deliver(control(ME, ControlProtocol.REMOVE_MEMBER,
            out -> out.writeShort(6)));
        assertNull(list.get((short) 6));
        assertEquals(2, list.size());
        assertEquals("[+alice, +bob, + recorder, -bob]", events.toString());

        // a lost connection clears the list
        conn.fireConnectionStatusChanged(ME, "alice",
            ConnectionEvent.DISCONNECTED, ConnectionEvent.ENABLED,
            ConnectionEvent.REASON_REMOTE, null);
        // The disconnect empties the list and clears the own client.
        assertEquals(0, list.size());
        assertNull(list.getMyClient());
    }

    @Test
    public void groupsCreatedJoinedRenamedDeleted() throws Exception
    {
        client.addClientGroupListener(new ClientGroupListener() {
            public void clientGroupCreated(ClientGroupEvent e) { events.add("new " + e.getGroupName()); }
            public void clientGroupDeleted(ClientGroupEvent e) { events.add("del " + e.getGroupName()); }
            public void clientGroupRenamed(ClientGroupEvent e) {
                events.add(e.getPreviousGroupName() + "->" + e.getGroupName());
            }
            public void clientGroupChanged(ClientGroupEvent e) {
                events.add(e.getClient().getName() + " " + e.getPreviousGroupID() + "->" + e.getGroupID());
            }
        });

        // Groups 0 and 3 must exist before members join them; the boolean passed for breakout is
        // true.
        conn.deliver(createGroup(ME, (short) 0, "main", false));
        conn.deliver(createGroup(ME, (short) 3, "breakout", true));
        conn.deliver(addMember(ME, "alice", ME, (short) 0));
        conn.deliver(addMember(ME, "bob", (short) 6, (short) 0));

        // The JOIN_GROUP payload is the target group 3, a count of 1, then that many member
        // addresses.
        conn.deliver(control(ME, ControlProtocol.JOIN_GROUP, out -> {
            out.writeShort(3);
            out.writeShort(1);
            out.writeShort(ME);
        }));

        ClientList list = client.getClientList();
        assertEquals(3, list.getMyGroupID());
        assertEquals(3, client.getGroupID());
        Iterator i = list.getClientGroup((short) 3).iterator();
        assertSame(list.getMyClient(), i.next());
        assertFalse(i.hasNext());
        // Only bob is left visible in group 0 after alice moves.
        assertEquals(1, list.getClientGroup((short) 0).getVisibleSize());

        conn.deliver(control(ME, ControlProtocol.RENAME_GROUP, out -> {
            out.writeShort(3);
            out.writeUTF("room");
        }));
        assertEquals("room", list.getClientGroup((short) 3).getName());

        // The DELETE_GROUP payload is a count of 1, then the group id 3.
        conn.deliver(control(ME, ControlProtocol.DELETE_GROUP, out -> {
            out.writeShort(1);
            out.writeShort(3);
        }));
        assertNull(list.getClientGroup((short) 3));
        // Deleting the group moves its member back to group 0.
        assertEquals(0, list.getMyGroupID());

        // The members' move back to group 0 is reported before the group's deletion.
        assertEquals("[new main, new breakout, alice 0->3, breakout->room,"
            + " alice 3->0, del room]", events.toString());
    }

    @Test
    public void channelRequestedBoundOnDefinitionAndReleased() throws Exception
    {
        final List data = new ArrayList();
        // The first listener gets the channel's state changes and the second its data messages.
        Channel chat = client.acquireChannel("chat", (byte) 2,
            e -> events.add(e.getChannel() + " " + e.getState()),
            e -> data.add(new String(e.getContents(), java.nio.charset.StandardCharsets.UTF_8)));

        // Acquiring only sends a request; the channel stays down until the server defines it.
        assertEquals("chat", firstUTF(conn.lastSent(ControlProtocol.REQUEST_CHANNEL)));
        assertFalse(chat.isUp());

        // DEFINE_CHANNEL binds the name chat to id 7, brings the channel up and fires one UP
        // event.
        conn.deliver(defineChannel(ME, "chat", (byte) 7));
        assertTrue(chat.isUp());
        assertEquals(7, chat.getChannelID());
        assertEquals("[chat " + ChannelEvent.UP + "]", events.toString());

        // A data message on channel 7 from address 6 reaches the data listener, decoded here as
        // UTF-8.
        conn.deliver(data((short) 6, ME, (byte) 7, (byte) 1, "hi".getBytes("UTF-8")));
        assertEquals("[hi]", data.toString());

        client.releaseChannel(chat);
        DataInputStream in = conn.lastSent(ControlProtocol.RELEASE_CHANNEL)
            .getContent().readPayload();
        // The release message carries the channel id as a single byte.
        assertEquals(7, in.readByte());
        assertFalse(chat.isUp());

        // nothing reaches the released channel any more
        conn.deliver(data((short) 6, ME, (byte) 7, (byte) 1, "late".getBytes("UTF-8")));
        // The late message on channel 7 is dropped, since chat was released.
        assertEquals("[hi]", data.toString());

        // the same name may be acquired again and is bound at once
        Channel again = client.acquireChannel("chat", (byte) 2, null, null);
        assertTrue(again.isUp());
    }

    @Test
    public void channelDefinedBeforeItIsAcquiredComesUpAtOnce() throws Exception
    {
        // as in a playback: the recorded definition precedes the module
        conn.deliver(defineChannel(ME, "wb", (byte) 9));

        // The definition arrived first, so the channel comes up without a request round-trip.
        Channel wb = client.acquireChannel("wb", (byte) 2, null, null);
        assertTrue(wb.isUp());
        assertEquals(9, wb.getChannelID());

        wb.addParticipantListener(new ParticipantListener() {
            public void joinChannel(ParticipantEvent e) { events.add("join " + e.getAddress()); }
            public void leaveChannel(ParticipantEvent e) { events.add("leave " + e.getAddress()); }
        });
        // Adding a participant listener sends WATCH_CHANNEL with the channel id and true.
        DataInputStream in = conn.lastSent(ControlProtocol.WATCH_CHANNEL)
            .getContent().readPayload();
        assertEquals(9, in.readByte());
        assertTrue(in.readBoolean());

        // The JOIN_CHANNEL payload is channel 9, a count of 2, then addresses 6 and 7; one join
        // event is fired per address, in order.
        conn.deliver(control(ME, ControlProtocol.JOIN_CHANNEL, out -> {
            out.writeByte(9);
            out.writeShort(2);
            out.writeShort(6);
            out.writeShort(7);
        }));
        conn.deliver(control(ME, ControlProtocol.LEAVE_CHANNEL, out -> {
            out.writeByte(9);
            out.writeShort(1);
            out.writeShort(6);
        }));
        assertEquals("[join 6, join 7, leave 6]", events.toString());

        // after a lost connection the definition is gone: a new one is awaited
        conn.fireConnectionStatusChanged(ME, "alice",
            ConnectionEvent.DISCONNECTED, ConnectionEvent.ENABLED,
            ConnectionEvent.REASON_REMOTE, null);
        // The disconnect takes the channel down.
        assertFalse(wb.isUp());
        // Clearing the sent messages means lastSent can only find a request made after
        // reconnecting.
        conn.sent.clear();
        conn.fireConnectionStatusChanged(ME, "alice", ConnectionEvent.ENABLED,
            ConnectionEvent.ESTABLISHED, ConnectionEvent.REASON_NONE, null);
        // On reconnection the client requests wb again by name.
        assertEquals("wb", firstUTF(conn.lastSent(ControlProtocol.REQUEST_CHANNEL)));
        assertFalse(wb.isUp());
        conn.deliver(defineChannel(ME, "wb", (byte) 4));
        // The new definition rebinds the same Channel object from id 9 to id 4.
        assertEquals(4, wb.getChannelID());
    }

    @Test
    public void newChannelsAnnouncedWhileWatched() throws Exception
    {
        NewChannelListener l = e -> events.add(e.getName());
        client.addNewChannelListener(l);

        // Adding the first NewChannelListener sends WATCH_CHANNELS with true.
        DataInputStream in = conn.lastSent(ControlProtocol.WATCH_CHANNELS)
            .getContent().readPayload();
        assertTrue(in.readBoolean());

        // The NEW_CHANNEL payload is a count byte of 2, then the names; each name fires one event.
        conn.deliver(control(ME, ControlProtocol.NEW_CHANNEL, out -> {
            out.writeByte(2);
            out.writeUTF("quiz");
            out.writeUTF("poll");
        }));
        assertEquals("[quiz, poll]", events.toString());

        client.removeNewChannelListener(l);
        in = conn.lastSent(ControlProtocol.WATCH_CHANNELS).getContent().readPayload();
        assertFalse(in.readBoolean());
    }
}
