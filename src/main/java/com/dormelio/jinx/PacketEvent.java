package com.dormelio.jinx;

import com.dormelio.util.AbstractObjectPool;
import com.dormelio.util.Debug;
import com.dormelio.util.ManagedObjectPool;
import com.dormelio.util.PooledObject;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A PacketEvent encapsulates a 'network' packet that has been received.
 * Under Jinx a packet is the ultimate communications primitive. Each packet
 * is the following parts:
 * <p>
 *   <ul>
 *     <li>An object reference to the sender (see setSource()).</li>
 *     <li>The network addresses of the source.</li>
 *     <li>The network addresses of the destination.</li>
 *     <li>A group ID (for prioritisation).</li>
 *     <li>A priority.</li>
 *     <li>A payload.</li>
 *   </ul>
 * This class is internally managed through an object pool, so cloned
 * instances should be {@link #dispose() disposed} when no longer required.
 *
 * @see com.dormelio.util.PooledObject
 */
public class PacketEvent extends PooledObject implements Cloneable {
    /**
     * Guards only the first creation of the shared pool. alloc() tests the field again inside the
     * lock so two threads that both saw null do not each build a pool.
     */
    private static Object packetPoolLock = new Object();
    private static volatile AbstractObjectPool packetPool = null;

    private Object source = null;
    /**
     * These defaults hold only until a packetInitInstance overload or cloneInto assigns every
     * field.
     */
    private short from = JinxAddress.NULL_ADDRESS;
    private short to = JinxAddress.NULL_ADDRESS;
    private short group = JinxAddress.NO_GROUP;
    private byte priority = 2;
    private ProtocolBuffer buffer = null;

    /** Reinitialises this pooled instance. */
    public void poInit() {
        super.poInit();
    }

    /** Cleans up any resources associated with this pooled instance. */
    public void poCleanup() {
        // Drops the sender and payload references so an instance waiting in the pool keeps neither
        // reachable. The address, group and priority fields keep their old values until the next
        // init overwrites them.
        source = null;
        buffer = null;
    }

    /**
     * Returns a new (pooled) PacketEvent
     *
     * @return PacketEvent instance
     */
    private static PacketEvent alloc() {
        // The pool is built on the first allocation and then shared by every PacketEvent,
        // including copies made by clone().
        if (packetPool == null) {
            synchronized (packetPoolLock) {
                if (packetPool == null) {
                    packetPool =
                                new ManagedObjectPool(
                                        PacketEvent.class);
                }
            }
        }

        return (PacketEvent) packetPool.alloc();
    }

    /**
     * Creates a new PacketEvent instance.  The instance is drawn from the
     * managed object pool.
     *
     * @param source an object associated with the sender
     * @param from the sender's address
     * @param to the destination address
     * @param group the group ID
     * @param priority the packet priority
     * @param payload byte array containing the payload
     *
     * @return PacketEvent (from the managed object pool)
     */
    public static PacketEvent newInstance(Object source, short from, short to,
                                          short group, byte priority,
                                          byte [] payload) {
        // Each newInstance overload sets all six fields after allocation, so nothing from the
        // instance's previous use in the pool survives.
        PacketEvent e = alloc();
        e.packetInitInstance(source, from, to, group, priority, payload);
        return e;
    }

    /**
     * Initializes the PacketEvent.
     *
     * @param source an object associated with the sender
     * @param from the sender's address
     * @param to the destination address
     * @param group the group ID
     * @param priority the packet priority
     * @param payload byte array containing the payload
     */
    protected void packetInitInstance(Object source, short from, short to,
                                      short group, byte priority,
                                      byte [] payload) {
        this.source = source;
        this.from = from;
        this.to = to;
        this.group = group;
        this.priority = priority;
        // The byte-array overloads wrap the array in a new ProtocolBuffer. The ProtocolBuffer
        // overload instead keeps the buffer it is given.
        this.buffer = ProtocolBuffer.getInstance(payload);
    }

    /**
     * Creates a new PacketEvent instance.  The instance is drawn from the
     * managed object pool.
     *
     * @param source an object associated with the sender
     * @param from the sender's address
     * @param to the destination address
     * @param group the group ID
     * @param priority the packet priority
     * @param payload byte array containing the payload
     * @param offset the offset wthin the payload array of the data of use
     * @param length the size of the payload
     *
     * @return PacketEvent (from the managed object pool)
     */
    public static PacketEvent newInstance(Object source, short from, short to,
                                          short group, byte priority,
                                          byte [] payload, int offset,
                                          int length) {
        PacketEvent e = alloc();
        e.packetInitInstance(source, from, to, group, priority, payload, offset,
                             length);
        return e;
    }

    /**
     * Initializes the PacketEvent.
     *
     * @param source an object associated with the sender
     * @param from the sender's address
     * @param to the destination address
     * @param group the group ID
     * @param priority the packet priority
     * @param payload byte array containing the payload
     * @param offset the offset wthin the payload array of the data of use
     * @param length the size of the payload
     */
    protected void packetInitInstance(Object source, short from, short to,
                                      short group, byte priority,
                                      byte [] payload, int offset, int length) {
        this.source = source;
        this.from = from;
        this.to = to;
        this.group = group;
        this.priority = priority;
        this.buffer = ProtocolBuffer.getInstance(payload, offset, length);
    }

    /**
     * Creates a new PacketEvent instance.  The instance is drawn from the
     * managed object pool.
     *
     * @param source an object associated with the sender
     * @param from the sender's address
     * @param to the destination address
     * @param group the group ID
     * @param priority the packet priority
     * @param payload ProtocolBuffer containing the payload
     *
     * @return PacketEvent (from the managed object pool)
     */
    public static PacketEvent newInstance(Object source, short from, short to,
                                          short group, byte priority,
                                          ProtocolBuffer payload) {
        PacketEvent e = alloc();
        e.packetInitInstance(source, from, to, group, priority, payload);
        return e;
    }

    /**
     * Initilises the PacketEvent.
     *
     * @param source an object associated with the sender
     * @param from the sender's address
     * @param to the destination address
     * @param group the group ID
     * @param priority the packet priority
     * @param payload ProtocolBuffer containing the payload
     */
    protected void packetInitInstance(Object source, short from, short to,
                                      short group, byte priority,
                                      ProtocolBuffer payload) {
        this.source = source;
        this.from = from;
        this.to = to;
        this.group = group;
        this.priority = priority;
        // The buffer is stored, not copied. The event now owns it, and dispose() on the event will
        // also dispose this buffer.
        this.buffer = payload;
    }

    /**
     * Returns the object associated with the sender.  Typically this is
     * a {@link Connection} instance but user code can use it to associate
     * any data with the source of the packet.
     *
     * @return an Object
     */
    public Object getSource() {
        return source;
    }

    /**
     * Sets the object associated with the sender.  The application can use
     * this however it likes to associate some context with the PacketEvent.
     *
     * @param source Object
     */
    public void setSource(Object source) {
        this.source = source;
    }

    /**
     * Returns the network address of the sender.
     *
     * @return the address
     */
    public short getSourceAddress() {
        return from;
    }

    /**
     * Returns the network address of the destination.
     *
     * @return the address
     */
    public short getDestinationAddress() {
        return to;
    }

    /**
     * Returns the groupID of the sender. Group IDs can used for ordered groups
     * of packets. The physical link layer guarantees that all packets for the
     * same groupID arrive in order. Without using groups, this guarantee
     * could not be made.
     * <p>
     * This is mainly internal infrastructure for the protocols encapsulated
     * by Jinx.
     *
     * @return a group ID
     */
    public short getGroupID() {
        return group;
    }

    /**
     * Returns the priority of this packet.
     *
     * @return a priority
     */
    public byte getPriority() {
        return priority;
    }

    /**
     * Returns the payload as a {@link ProtocolBuffer}.
     *
     * @return a ProtocolBuffer
     */
    public ProtocolBuffer getContent() {
        return buffer;
    }

    /**
     * Removes the contents from this PackEvent changing ownership to the
     * caller. Used to implement local packet routing.
     *
     * @return the packet's payload
     */
    public ProtocolBuffer removeContent() {
        // After removal the caller owns the buffer, and dispose() no longer releases it. read(),
        // clone() and toString(true) use the buffer, so call them before this.
        ProtocolBuffer buf = buffer;

        buffer = null;
        return buf;
    }

    /**
     * The convenient way to get a DataInputStream to read the payload from.
     * Packets typically includes an object of some kind. This method will
     * return an appropriate stream that can create that object.
     *
     * @return a DataInputStream
     */
    public DataInputStream read() {
        return buffer.readPayload();
    }

    /**
     * Creates a brand new instance of this PacketEvent.
     *
     * @return a PacketEvent (from the managed object pool)
     */
    public Object clone() {
        try {
            // The copy comes from the same pool, so it must be disposed on its own. Any exception
            // while allocating or copying is reported through Debug, and null is returned.
            PacketEvent copy = (PacketEvent) packetPool.alloc();

            cloneInto(copy);
            return copy;
        } catch (Exception ex) {
            Debug.exception(this, "clone", ex, true);
        }

        return null;
    }

    /**
     * Clones this PacketEvent into <code>copy</code>.
     *
     * @param copy the PacketEvent to clone into.
     */
    protected void cloneInto(PacketEvent copy) {
        // share the source reference.
        copy.source = source;

        // copy the from, to, group and priority ids.
        copy.from = from;
        copy.to = to;
        copy.group = group;
        copy.priority = priority;

        // clone the payload.
        copy.buffer = (ProtocolBuffer) buffer.clone();
    }

    /** Release resources associated with this object. */
    public void dispose() {
        // return the payload to the pool.
        if (buffer != null) {
            // Nulling the field keeps a later dispose() from disposing the same buffer a second
            // time.
            buffer.dispose();
            buffer = null;
        }

        // release this PacketEvent back to the pool, etc.
        super.dispose();
    }

    /**
     * Returns a one-line representation of this packet event.
     *
     * @return a String
     */
    public String toString() {
        return toString(false);
    }

    /**
     * Returns a one-line representation of this packet event, optionally
     * including the payload header.
     *
     * @return a String
     */
    public String toString(boolean reallyVerbose) {
        String str =
            "PacketEvent, source: " + source + ", from: " + from + ", to: " + to +
            ", group: " + group + ", priority: " + priority;

        if (reallyVerbose) {
            DataInputStream istr;
            byte msgID;
            short left;
            byte chnl;
            byte cmd;
            int len;

            try {
                // The first five payload bytes are read as a header: a byte id, a short 'left', a
                // byte channel and a byte command.
                istr = buffer.readPayload();
                msgID = istr.readByte();
                left = istr.readShort();
                chnl = istr.readByte();
                cmd = istr.readByte();

                // len excludes those five header bytes. For example, a 25-byte payload shows
                // len=20.
                len = buffer.getSize() - NetworkConnector.HEADER_LENGTH;

                istr.close();

                str = str + "[id=" + msgID + ",left=" + left +
                    ",chnl=" + chnl + ",cmd=" + cmd + ",len=" + len + "]";

            } catch (IOException ex) {
                str += "[Exception reading header - " + ex + "]";
            }
        }
        return str;
    }
}
