package com.dormelio.jinx;

import java.util.ArrayList;
import java.util.List;

/**
 * A connector without a network for the tests: it keeps what is sent
 * through it and hands given messages to its channel listeners.
 */
class TestConnector extends Connector
{
    /** The messages sent through this connector. */
    final List sent = new ArrayList();

    private short address;
    private short group = JinxAddress.NULL_ADDRESS;
    private boolean enabled = true;

    TestConnector(short address)
    {
        this.address = address;
    }

    public short getAddress() { return address; }
    public short getGroupID() { return group; }
    public void setGroupID(short id) { group = id; }
    public String getName() { return "tester" + address; }
    public long getConnectedMillis() { return 0; }
    public boolean isEnabled() { return enabled; }
    public void disconnect() { enabled = false; }
    public void onTransmitStatus(TransmitStatusEvent event) { }

    public void onMessage(MessageEvent message)
    {
        sent.add(message);
    }

    /** Deliver a message as if it came from the network. */
    void deliver(MessageEvent message)
    {
        fireOnMessage(message);
    }

    /** @return the last message sent with the command, or null. */
    MessageEvent lastSent(byte cmd)
    {
        for (int i = sent.size() - 1; i >= 0; i--) {
            MessageEvent e = (MessageEvent) sent.get(i);
            if (e.getCommand() == cmd) {
                return e;
            }
        }
        return null;
    }
}
