/*
 * Checks shared properties across two Client instances wired to in-memory TestConnectors. The
 * server's list declares the properties, and sendPropertyDefs and sendProperties produce messages
 * that pass moves from one connector's sent log into the other connector's deliver. The receiving
 * list is then queried for scopes and values. Each test starts from setUp, where both lists get
 * the same group and three members before the server declares six properties with defaults. Client
 * changes gathered in a PropertyChangeSet leave only on commit, and the server can filter incoming
 * changes with an access controller before relaying them.
 */
package com.dormelio.jinx;

import static com.dormelio.jinx.ControlMessages.*;
import static org.junit.Assert.*;

import java.beans.PropertyChangeEvent;
import java.io.DataInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Shared properties coded by one side's client list and applied by the
 * other's: definitions with their scopes, typed values, changes sent to the
 * server, access control.
 */
public class SharedPropertyTest
{
    /**
     * ME is the address of the client under test; BOB is a third member that has no connector of
     * its own.
     */
    private static final short SERVER = 0;
    private static final short ME = 5;
    private static final short BOB = 6;

    private Client server;
    private TestConnector serverConn;
    private Client client;
    private TestConnector clientConn;
    /**
     * Records what property listeners report, as strings or raw values depending on the test;
     * JUnit makes a fresh instance per test, so each test starts with it empty.
     */
    private final List events = new ArrayList();

    @Before
    public void setUp() throws Exception
    {
        server = new Client();
        serverConn = new TestConnector(SERVER);
        server.connector = serverConn;
        // Registering the Client as the listener for channel 0 is what lets deliver reach it.
        serverConn.addMessageListener((byte) 0, server);

        client = new Client();
        clientConn = new TestConnector(ME);
        client.connector = clientConn;
        clientConn.addMessageListener((byte) 0, client);

        // both lists know the server, the two members and the main group
        TestConnector[] conns = { serverConn, clientConn };
        // Both sides get the same four messages, each addressed to that side's own connector
        // address, so the two lists hold identical membership before any property work.
        for (int i = 0; i < 2; i++) {
            short to = conns[i].getAddress();
            conns[i].deliver(createGroup(to, (short) 0, "main", false));
            conns[i].deliver(addMember(to, " server", SERVER, (short) 0));
            conns[i].deliver(addMember(to, "alice", ME, (short) 0));
            conns[i].deliver(addMember(to, "bob", BOB, (short) 0));
        }

        // Only the server's list declares; the client learns these only through sendPropertyDefs.
        // The default fixes each value's type (short[], String, Integer, Boolean, Character,
        // Short), and the scope decides whether values are set on the list, on each member or on
        // each group, as the tests below do.
        ClientList decl = server.getClientList();
        decl.declareSharedProperty("chair", ControlProtocol.GLOBAL_SCOPE, new short[0]);
        decl.declareSharedProperty("Label.session", ControlProtocol.GLOBAL_SCOPE, "session");
        decl.declareSharedProperty("audioMaxTalkers", ControlProtocol.GLOBAL_SCOPE, Integer.valueOf(1));
        decl.declareSharedProperty("hand.raised", ControlProtocol.CLIENT_SCOPE, Boolean.FALSE);
        decl.declareSharedProperty("hand.emotion", ControlProtocol.CLIENT_SCOPE, Character.valueOf(' '));
        decl.declareSharedProperty("pollingMode", ControlProtocol.GROUP_SCOPE, Short.valueOf((short) 0));
    }

    /** Hand what one side sent with the command to the other side. */
    private void pass(TestConnector from, TestConnector to, byte cmd)
    {
        // Takes the most recent message with that command and clears the sender's log, so a later
        // lastSent cannot pick up the same message again; the test fails if the command was never
        // sent.
        MessageEvent e = from.lastSent(cmd);
        assertNotNull("nothing sent with command " + cmd, e);
        from.sent.clear();
        to.deliver(e);
    }

    @Test
    public void definitionsAndValuesReachTheClient() throws Exception
    {
        ClientList srv = server.getClientList();
        srv.setProperty("chair", new short[] { ME });
        srv.setProperty("Label.session", "lesson");
        // BOB's client-scope values differ from the defaults, so they can be told apart from ME's,
        // which stay at their defaults.
        srv.get(BOB).setProperty("hand.raised", true);
        srv.get(BOB).setProperty("hand.emotion", '?');
        srv.getClientGroup((short) 0).setProperty("pollingMode", (short) 2);
        // Drops whatever these sets may have sent, so the pass calls below can only forward the
        // definition and value messages.
        serverConn.sent.clear();

        ClientList list = client.getClientList();
        // Registered before the client has any definitions; each entry is owner address and new
        // value, so BOB's change reads 6:true.
        list.addPropertyChangeListener("hand.raised", ControlProtocol.CLIENT_SCOPE,
            e -> events.add(list.getPropertyOwner(e.getSource()) + ":" + e.getNewValue()));

        // Definitions are sent and passed first, then the values.
        srv.sendPropertyDefs(ME);
        pass(serverConn, clientConn, ControlProtocol.DEFINE_PROPERTIES);
        srv.sendProperties(ME);
        pass(serverConn, clientConn, ControlProtocol.SET_PROPERTIES);

        assertTrue(list.isPropertyShared("hand.raised"));
        assertEquals(ControlProtocol.GROUP_SCOPE, list.getPropertyScope("pollingMode"));
        assertArrayEquals(new short[] { ME }, (short[]) list.getProperty("chair"));
        assertEquals("lesson", JinxLabelProps.get(list, JinxLabelProps.SESSION));
        // audioMaxTalkers was never set on the server, so the declared default 1 arrives instead
        // of the fallback 0.
        assertEquals(1, list.getProperty("audioMaxTalkers", 0));
        assertTrue(list.get(BOB).getProperty("hand.raised", false));
        assertEquals('?', list.get(BOB).getProperty("hand.emotion", ' '));
        // ME's own hand.raised was never set, so the declared default false comes through instead
        // of the fallback true.
        assertFalse(list.getMyClient().getProperty("hand.raised", true));
        assertEquals(2, list.getClientGroup((short) 0).getProperty("pollingMode", (short) 0));
        // definitions introduce the defaults; the value set then follows
        assertEquals("6:true", events.get(events.size() - 1));
        // The definitions may add events, but only BOB's value carries true.
        assertEquals(1, events.stream().filter(e -> ((String) e).endsWith("true")).count());
    }

    @Test
    public void clientChangesGoToTheServerAsOneSet() throws Exception
    {
        // Only definitions are given, so the client starts from the declared defaults.
        srvDefsToClient();
        ClientList list = client.getClientList();

        // Changes made through this set are held back: the null check below shows nothing is sent
        // before commit.
        PropertyChangeSet cs = client.getPropertyChangeSet();
        list.getMyClient().setProperty(cs, "hand.raised", Boolean.TRUE);
        list.getMyClient().setProperty(cs, "hand.emotion", Character.valueOf('!'));
        list.setProperty(cs, "audioMaxTalkers", Integer.valueOf(3));
        assertNull(clientConn.lastSent(ControlProtocol.SET_PROPERTIES));
        cs.commit();

        // One commit gives one SET_PROPERTIES message from ME to the server, carrying three
        // changes of two different scopes.
        MessageEvent set = clientConn.lastSent(ControlProtocol.SET_PROPERTIES);
        assertEquals(SERVER, set.getDestinationAddress());
        assertEquals(ME, set.getSourceAddress());
        // applied locally at once
        assertTrue(list.getMyClient().getProperty("hand.raised", false));

        pass(clientConn, serverConn, ControlProtocol.SET_PROPERTIES);
        ClientList srv = server.getClientList();
        assertTrue(srv.get(ME).getProperty("hand.raised", false));
        assertEquals('!', srv.get(ME).getProperty("hand.emotion", ' '));
        assertEquals(3, srv.getProperty("audioMaxTalkers", 0));
        // BOB's entry is untouched, so the client-scope change reached only its sender's entry.
        assertFalse(srv.get(BOB).getProperty("hand.raised", true));
    }

    @Test
    public void refusedChangesAreNeitherAppliedNorRelayed() throws Exception
    {
        srvDefsToClient();
        ClientList srv = server.getClientList();
        // a member may only change its own client properties
        srv.setPropertyAccessController("hand.raised", (short from, PropertyChangeEvent e) ->
            from == SERVER || srv.getPropertyOwner(e.getSource()) == from);

        // Plain setProperty without a change set sends at once, giving exactly two messages: one
        // for BOB's entry and one for ME's.
        client.getClientList().get(BOB).setProperty("hand.raised", true);
        client.getClientList().getMyClient().setProperty("hand.raised", true);
        assertEquals(2, clientConn.sent.size());

        // the server decodes both sets, keeping accepted changes for relay
        PropertyChangeSet relay = server.getPropertyChangeSet((short) -2);
        for (int i = 0; i < 2; i++) {
            MessageEvent e = (MessageEvent) clientConn.sent.get(i);
            ObjectInputStream in = new ObjectInputStream(e.getContent().readPayload());
            // decodeProperty is called until it returns false, with the sender's address for the
            // access controller: ME changing BOB's entry is refused, ME changing its own is kept.
            while (server.decodeProperty(relay, e.getSourceAddress(), in)) {
            }
        }
        relay.commit();

        assertFalse(srv.get(BOB).getProperty("hand.raised", false));
        assertTrue(srv.get(ME).getProperty("hand.raised", false));

        // only the accepted change is relayed
        MessageEvent out = serverConn.lastSent(ControlProtocol.SET_PROPERTIES);
        assertEquals(-2, out.getDestinationAddress());
        ObjectInputStream in = new ObjectInputStream(out.getContent().readPayload());
        // Payload read here: a leading short not checked by the test, then the one entry as scope
        // byte, owner address and encoded value, then a -1 short.
        in.readShort();
        assertEquals(ControlProtocol.CLIENT_SCOPE, in.readByte());
        assertEquals(ME, in.readShort());
        assertEquals(Boolean.TRUE, ControlProtocol.decodePropertyValue(in));
        assertEquals(-1, in.readShort());
    }

    @Test
    public void localPropertiesStayLocal() throws Exception
    {
        srvDefsToClient();
        ClientInfo me = client.getClientList().getMyClient();
        // timer is never declared, so it exists only as a local property of ME.
        me.addPropertyChangeListener("timer", e -> events.add(e.getNewValue()));

        me.setProperty("timer", "t1");
        // Setting an undeclared property stores a local value: nothing is sent and isShared stays
        // false.
        assertNull(clientConn.lastSent(ControlProtocol.SET_PROPERTIES));
        assertFalse(me.isShared("timer"));
        assertEquals("t1", me.getProperty("timer"));

        me.deleteProperty("timer");
        assertFalse(me.contains("timer"));
        // Deleting fires a change whose new value is null, so the list becomes [t1, null].
        assertEquals("[t1, null]", events.toString());

        // a shared property cannot be deleted locally
        me.deleteProperty("hand.raised");
        assertTrue(me.isShared("hand.raised"));
    }

    /** Give the client the server's definitions. */
    private void srvDefsToClient()
    {
        // Clearing first makes pass take the definitions from this call and nothing older.
        serverConn.sent.clear();
        server.getClientList().sendPropertyDefs(ME);
        pass(serverConn, clientConn, ControlProtocol.DEFINE_PROPERTIES);
    }
}
