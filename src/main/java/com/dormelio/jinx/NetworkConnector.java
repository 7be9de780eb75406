package com.dormelio.jinx;

import com.dormelio.util.Debug;
import java.util.HashMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.TooManyListenersException;

/**
 * This class provides network address management, segmentation and reassembly
 * for class implementations of a <code>Transceiver</code>.
 *
 * @see PacketEvent
 * @see PacketListener
 */
public class NetworkConnector
    extends Connector
{
    //-------------------------------------------------------------------------
    //|    Sub Classes                                                        |
    //-------------------------------------------------------------------------

    /**
     * Utility class that listens to transceiver events and passes commands
     * down into the <code>NetworkConnector</code> using the correct
     * method.
     */
    class PacketHandler
        implements PacketListener, TransceiverListener
    {
        /**
         * Receive new from the server. Forward it to the
         * <code>NetworkConnector</code> to process.
         *
         * @param packet contents from the server
         */
        public void onPacket(PacketEvent packet) {
            if (DebugFlags.PACKETS.show()) {
                Debug.message(this, "onPacket",
                              "Recv packet - " + packet.toString(true));
            }

            // Every received packet goes to reassembly on the transceiver's calling thread.
            txOnPacket(packet);
        }


        /**
         * Forward a transmit status to the <code>NetworkConnector</code>.
         *
         * @param event the transmit status.
         */
        public void onTransmitStatus(TransmitStatusEvent event) {
            txTransmitComplete(event);
        }

        /**
         * Forward a transceiver status change to the
         * <code>NetworkConnector</code>.
         *
         * @param event the status change.
         */
        public void transceiverStatusChanged(TransceiverEvent event) {
            txStatusChanged(event);
        }
    }

    //-------------------------------------------------------------------------
    //|    Constants                                                          |
    //-------------------------------------------------------------------------

    /**
     * The length of a Jinx packet segment header: message ID, segments left,
     * channel and command.
     */
    public static final int HEADER_LENGTH = 5;

    //-------------------------------------------------------------------------
    //|    Variables                                                          |
    //-------------------------------------------------------------------------

    /**
     * The threshold for segmentation. Messages with a payload of this
     * size or larger are segmented.
     */
    private int segmentationThreshold = 500;

    /** The underlying network transceiver. */
    private Transceiver transceiver = null;

    /** Reassembly data set for each source address. */
    private HashMap reassembly = new HashMap();

    /** The packet handler utility implementation. */
    private PacketHandler handler = new PacketHandler();

    /**
     * Table of message IDs that we use when we transmit. Each of the
     * priorities has a message ID table where we track the current
     * used ID.
     */
    private int[] messageID = new int[5];

    /**
     * Track if we're currently on the first packet of a message.
     */
    private boolean first = true;

    /** The time (in ms since the epoch) at which we connected. */
    private long connectedAt = -1;

    //-------------------------------------------------------------------------
    //|    Synchronization Locks                                              |
    //-------------------------------------------------------------------------

    private Object transmitLock = new Object();

    //-------------------------------------------------------------------------
    //|    Debugging                                                          |
    //-------------------------------------------------------------------------

    /**
     * Last packets recieved by this connector. Dumps in the case
     * of an exception dealing with data from the network.
     */
    private PacketHistory history = new PacketHistory(128);

    //-------------------------------------------------------------------------
    //|    Initialization                                                     |
    //-------------------------------------------------------------------------

    /**
     * Our very simple constructor. The work is primarily done by member
     * variable initialization and the <code>setTransceiver()</code>
     * method.
     */
    public NetworkConnector() {
        int i = 0;

        // Message IDs start at 1 for each of the five priorities. Zero is never used because the
        // sign of the ID marks continuation segments, and -0 would be indistinguishable.
        // Priorities must be 0 to 4 to index this table.
        while (i < 5) {
            messageID[i++] = 1;
        }
    }

    /**
     * Request termination of the network connection.
     */
    public void disconnect() {
        if (transceiver != null) {
            transceiver.disconnect(TransceiverEvent.REASON_COMMAND);
        }
    }

    /**
     * Set the transport implementation for this connection.
     *
     * @param tx the implementation of a network protocol.
     */
    public void setTransceiver(Transceiver tx) {
        // The handler is detached from the old transceiver before replacement, so it stops calling
        // into this connector. Passing null only detaches.
        if (transceiver != null) {
            transceiver.removePacketListener(handler);
            transceiver.removeTransceiverListener(handler);
        }

        transceiver = tx;

        if (transceiver != null) {
            try {
                transceiver.addPacketListener(handler);
            } catch (TooManyListenersException ex) {
                // On failure the new transceiver is already assigned but has neither listener
                // attached.
                Debug.exception(this, "setTransceiver", ex, true);
                return;
            }

            transceiver.addTransceiverListener(handler);
        }
    }

    /**
     * Return the transceiver that this network connector is managing.
     *
     * @return the transceiver; <code>null</code> if none is assigned.
     */
    public Transceiver getTransceiver() {
        return (transceiver);
    }

    /**
     * Return the current network address. This information becomes
     * valid when the network connection is successfully established.
     *
     * @return the current network address, or
     *         <code>JinxAddress.NULL_ADDRESS</code> if that value
     *         is not yet valid.
     */
    public short getAddress() {
        if (transceiver == null) {
            return (JinxAddress.NULL_ADDRESS);
        }

        return (transceiver.getAddress());
    }

    /**
     * Return the group ID that the server claims we belong to.
     *
     * @return the current group ID, or
     *         <code>JinxAddress.NULL_ADDRESS</code> if that value
     *         is not yet valid.
     */
    public short getGroupID() {
        if (transceiver == null) {
            return (JinxAddress.NULL_ADDRESS);
        }

        return (transceiver.getGroup());
    }

    /**
     * Forwards the client's assigned group to Transceiver.setGroup().
     * @param groupID the group ID number assigned to this client.
     */
    public void setGroupID( short groupID ) {
        // Requires a transceiver; with none assigned this throws NullPointerException.
        transceiver.setGroup( groupID );
    }

    /**
     * Return the client's name.
     */
    public String getName() {
        if (transceiver == null) {
            return (null);
        }

        return (transceiver.getName());
    }

    /**
     * Return the number of milliseconds that we've been connected.
     *
     * @return the number of milliseconds, or 0 if unconnected.
     */
    public long getConnectedMillis() {
        // connectedAt is set when the transceiver reports action 2 and returns to -1 on action 3.
        if (connectedAt < 0) {
            return (0);
        }

        return (System.currentTimeMillis() - connectedAt);
    }

    /** {@inheritDoc} */
    public boolean isEnabled() {
        if (transceiver == null) {
            return (false);
        }

        return (transceiver.isEnabled());
    }

    /** {@inheritDoc}  */
    public int getMaxXmitSpeed() {
        if (transceiver == null) {
            return (0);
        }

        return (transceiver.getMaxXmitSpeed());
    }

    //-------------------------------------------------------------------------
    //|    Individual Listening Connections.                                  |
    //-------------------------------------------------------------------------

    /**
     * Hand a packet to the transceiver for transmission.
     *
     * @param packet the packet to transmit.
     */
    private void fireOnPacket(PacketEvent packet) {
        if (transceiver != null) {
            if (DebugFlags.PACKETS.show()) {
                Debug.message(this, "fireOnPacket",
                              "Xmit packet - " + packet.toString(true));
            }

            try {
                // Transmit errors are logged and swallowed, so the caller's transmitLock block
                // always completes and later segments are still attempted.
                transceiver.onPacket(packet);
            } catch (Exception ex) {
                Debug.exception(this, "fireOnPacket", ex, true);
            }
        }
    }

    //-------------------------------------------------------------------------
    //|    Transmission                                                       |
    //-------------------------------------------------------------------------

    /**
     * Transmit a message. If the message is not smaller than our configured
     * segmentation threshold we will segment it.
     *
     * @param message the message to transmit.
     */
    public void onMessage(MessageEvent message) {
        ProtocolBuffer payload = message.getContent();

        if (DebugFlags.MESSAGES.show()) {
            Debug.message("Xmit chnl=" + message.getChannel() +
                          ", to=" + message.getDestinationAddress() +
                          ", size=" + payload.getSize() +
                          ", cmd=" + message.getCommand());
        }

        Debug.lockEnter(this, "onMessage", "transmitLock", transmitLock);

        // The lock covers a whole message, so segments of two messages never interleave and the
        // shared first flag and message-ID counters stay consistent.
        synchronized (transmitLock) {
            // With the threshold at 500, a 499-byte payload goes as one packet with 0 segments
            // left; 500 bytes or more is segmented.
            if (payload.getSize() < segmentationThreshold) {
                // The header goes into the message's own buffer, and the message itself is sent as
                // the packet, so it is not disposed here.
                addSegmentHeader(payload, 0, message);

                fireOnPacket(message);
            } else {
                segment(message);
            }
        }

        Debug.lockLeave(this, "onMessage", "transmitLock", transmitLock);
    }

    /**
     * Handle the result from transmitting a packet.
     *
     * @param event Transmission status.
     */
    public void onTransmitStatus(TransmitStatusEvent event) {
        Debug.lockEnter(this, "transmitComplete", "transmitLock", transmitLock);

        synchronized (transmitLock) {
            try {
                if (transceiver != null) {
                    transceiver.onTransmitStatus(event);
                }
            } catch(Exception ex) {
                Debug.exception(this, "transmitComplete", ex, true);
            }
        }

        Debug.lockLeave(this, "transmitComplete", "transmitLock", transmitLock);
    }

    /**
     * Segment a protocol message for transmition across the network.
     * Each segment gets its own header carrying the number of segments
     * still to follow.
     *
     * @param msg the message to transmit
     */
    private void segment(MessageEvent msg) {
        ProtocolBuffer buf = msg.getContent();
        PacketEvent packet;
        int nSegments = buf.getSegmentCount();

        if (DebugFlags.PACKETS.show()) {
            Debug.message(this, "segment", "buf=" + buf);
        }

        // Counting down makes the last segment carry 0 segments left, which ends the message and
        // advances its ID. Example: three segments carry 2, 1, 0.
        for (int i = nSegments - 1; i >= 0; i--) {
            //
            // Create a new packet for the next segment and transmit it.
            //
            packet = PacketEvent.newInstance(this,
                                             msg.getSourceAddress(),
                                             msg.getDestinationAddress(),
                                             msg.getGroupID(),
                                             msg.getPriority(),
                                             buf.getNextSegment());

            addSegmentHeader(packet.getContent(), i, msg);

            fireOnPacket(packet);
        }

        // The original message is disposed only after every segment has been handed off.
        msg.dispose();
    }

    /**
     * Construct the segment header and push it into a message body buffer.
     * The entries are:
     *
     *   - byte for the message ID (negated after the first packet)
     *   - short for the packets remaining
     *   - byte for the channel ID
     *   - byte for the command type
     *
     * @param buf the buffer to push the header into.
     * @param left the number of segments left.
     * @param msg the message to pull the priority, channel and command from.
     */
    private void addSegmentHeader(ProtocolBuffer buf, int left,
                                  MessageEvent msg) {
        DataOutputStream out = buf.addHeader();
        byte            pri = msg.getPriority();

        try {
            // The first segment carries the positive ID and later ones its negation. Example: ID 5
            // goes out as 5, -5, -5. The receiver treats a negative ID with no reassembly in
            // progress as a lost start.
            if (first) {
                // writeByte keeps the low 8 bits; IDs stay within 1 to 127, so the ID and its
                // negation both fit in a signed byte.
                out.writeByte(messageID[pri]);
                first = false;
            } else {
                out.writeByte(-messageID[pri]);
            }

            // The receiver reads this back as a signed short, so a message must have at most 32767
            // segments after the first.
            out.writeShort(left);
            out.writeByte(msg.getChannel());
            out.writeByte(msg.getCommand());
            out.close();
        } catch(Exception ex) {
            // A failed header write is only logged; the counters below still advance and the
            // packet is still sent.
            Debug.exception(this, "addSegmentHeader", ex, true);
        }

        // The ID advances only after the final segment, so every segment of a message shares one
        // ID.
        if (left == 0) {
            //
            // Increment our message ID - we've completed the message.
            //
            messageID[pri]++;

            // Example: after ID 127 the next message uses 1, skipping 0 and keeping the ID
            // positive.
            if (messageID[pri] > 127) {
                messageID[pri] = 1;
            }

            // Resetting the flag makes the next message's first header positive again.
            first = true;
        }
    }

    //-------------------------------------------------------------------------
    //|    Reception                                                          |
    //-------------------------------------------------------------------------

    /**
     * Handle data received from a client.
     *
     * @param packet contents from the client.
     */
    protected void txOnPacket(PacketEvent packet) {
        // Reassembly state is kept per source address and per priority, so messages from different
        // senders or priorities may interleave.
        Short                stID = ShortList.get(packet.getSourceAddress());
        ReassemblyData[]     rdSet = (ReassemblyData[])reassembly.get(stID);
        ReassemblyData       rd = null;
        ProtocolBuffer       content = packet.getContent();
        byte                 pri = packet.getPriority();
        // The 5 header bytes are ID (1), segments left (2), channel (1) and command (1), matching
        // addSegmentHeader().
        DataInputStream      hdr = content.readHeader(HEADER_LENGTH);
        byte                 msgID;
        short                left;
        byte                 chnl;
        byte                 cmd;

        try {
            msgID = hdr.readByte();
            left = hdr.readShort();
            chnl = hdr.readByte();
            cmd = hdr.readByte();
        } catch (Exception ex) {
            // A packet with an unreadable header is dropped after logging.
            Debug.exception(this, "onPacket", ex, true);
            return;
        } finally {
            try {
                hdr.close();
            } catch (Exception ex) {
                Debug.exception(this, "onPacket", ex, true);
            }
        }

        // Every packet that decodes is recorded; the history is dumped on reassembly errors.
        history.add(packet, msgID, left, chnl, cmd);

        if (rdSet != null) {
            rd = rdSet[pri];
        }

        // An active reassembly takes the packet whatever the sign of its ID; ReassemblyData.merge
        // decides whether it fits.
        if (rd != null) {
            //
            // An ongoing reassembly. Continue processing.
            //
            try {
                rd.merge(packet, msgID, left);

                if (rd.isDone()) {
                    MessageEvent msg = rd.getMessage();
                    fireOnMessage(msg);

                    rd = null;
                    rdSet[pri] = null;
                }

                return;
            } catch(JinxProtocolException ex) {
                //
                // Reassembly doesn't work. Discard the current reassembly
                // structure.
                //
                Debug.exception(this, "onPacket", ex, false);
                history.dump();
                // After a failed merge the state is discarded. A continuation packet is dropped;
                // a start packet is then handled below as if no reassembly had been in progress.
                rd = null;
                rdSet[pri] = null;

                if (msgID < 0) {
                    return;
                }
            }
        } else if (msgID < 0) {
            // A continuation with no start is dropped; it is only reported when this side holds
            // the server address.
            if (transceiver.getAddress() == JinxAddress.SERVER_ADDRESS) {
                Debug.error(this, "txOnPacket", "Missing message start packet.");
                history.dump();
            }

            return;
        }

        //
        // We're not reassembling. A single-packet message is delivered
        // immediately; otherwise this packet starts a new reassembly.
        //
        if (left == 0) {
            // Single-packet message: its content moves into the new event, and the event is
            // delivered at once.
            MessageEvent msg = MessageEvent.getInstance(this,
                                                        packet.getSourceAddress(),
                                                        packet.getDestinationAddress(),
                                                        packet.getGroupID(),
                                                        packet.getPriority(),
                                                        chnl, cmd,
                                                        packet.removeContent());
            fireOnMessage(msg);
        } else {
            //
            // This is the first packet of the sequence. The reassembly
            // sequence starts below.
            //
            if (rdSet == null) {
                // One slot per priority, sized like the transmit ID table.
                rdSet = new ReassemblyData[5];
                reassembly.put(stID, rdSet);
            }

            rd = new ReassemblyData(packet, msgID, left, chnl, cmd);
            // This packet is the start of the message; later segments for the same source and
            // priority merge into this state.
            rdSet[pri] = rd;
        }
    }

    /**
     * The transceiver is informing us of a transmit status. Hand it back
     * to the transceiver marked complete, or pass a completed status upward.
     *
     * @param event the transmit event
     */
    protected void txTransmitComplete(TransmitStatusEvent event) {
        // Each status passes through twice: the first time it is marked complete and returned to
        // the transceiver, and the second time it goes up to listeners.
        if (!event.isTransmitComplete()) {
            //
            // The first time around, mark the event complete and hand it
            // back to the transceiver. Once complete, pass it upward.
            //
            event.setTransmitComplete();
            transceiver.onTransmitStatus(event);
        } else {
            fireOnTranmitStatus(event);
        }
    }

    /**
     * Perform any actions necessary to accommodate a transceiver status
     * change.
     *
     * @param event the transceiver status change.
     */
    protected void txStatusChanged(TransceiverEvent event) {
        Transceiver tx = event.getTransceiver();

        switch(event.getAction()) {
            case TransceiverEvent.ENABLED :
                connectedAt = System.currentTimeMillis();
                break;
            case TransceiverEvent.DISCONNECTED :
                // Partial reassemblies are discarded so stale segments cannot merge with packets
                // after a reconnect. The transmit ID counters are not reset.
                reassembly.clear();
                connectedAt = -1;
                break;
        }

        // Listeners are notified for every action, after the local state has been updated.
        fireConnectionStatusChanged(tx.getAddress(), tx.getName(),
                                    event.getAction(), event.getPreviousState(),
                                    event.getReason(), tx);
    }
}
