package com.dormelio.jinx;

import com.dormelio.util.AbstractObjectPool;
import com.dormelio.util.ManagedObjectPool;
import com.dormelio.util.PooledObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * This class defines an event that encapsulates all the payload data held by
 * a channel message including buffer and type information.
 *
 */
public class ChannelDataEvent extends PooledObject implements Cloneable
{
    /**
     * Thread synchronization object
     */
    private static Object cdePoolLock = new Object();

    /**
     * Event object pool
     */
    private static volatile AbstractObjectPool cdePool = null;

    /**
     * The originator of the message.
     */
    private Object eventSrc = null;

    /**
     * The original source from which a packet was received.
     */
    private short source = JinxAddress.NULL_ADDRESS;

    /**
     * The destination to which a packet is to be delivered.
     */
    private short dest = JinxAddress.NULL_ADDRESS;

    /**
     * The identifier of the group to associate with a packet. This allows
     * the identification of one group to reach a set of connected hosts.
     */
    private short group = JinxAddress.NO_GROUP;

    /**
     * The name of the channel associated with the message.
     */
    private String channel = null;

    /**
     * The command for the message.
     */
    private byte command = 0;

    /**
     * The buffer of data associated with the message.
     */
    private ProtocolBuffer buffer = null;

    /**
     * Flag to indicate whether this event has a group associated with it
     */
    private boolean hasGroup = false;

    /**
     * Initialize the fields of this instance to have default values. When
     * re-using this object, make sure {@link #poInit} is called before use,
     * but do not call this method directly.
     */
    public void poInit()
    {
        // Resets source, group, channel and hasGroup. Every getInstance sets eventSrc, dest,
        // command and buffer, so they are not reset here.
        super.poInit();

        source   = JinxAddress.NULL_ADDRESS;
        group    = JinxAddress.NO_GROUP;
        channel  = null;
        hasGroup = false;
    }

    /**
     * Release all resources held by this instance. When re-using this object,
     * make sure {@link #poCleanup} is call before each use, but do not call
     * this method directly.
     */
    public void poCleanup()
    {
        // Drops references without disposing the buffer. dispose() releases the buffer before
        // calling super.dispose().
        eventSrc = null;
        buffer = null;
    }

    /**
     * Retrieve an event instance from the pool, creating the pool on first
     * use.
     *
     * @return the prepared event object.
     */
    private static ChannelDataEvent alloc()
    {
        // Double-checked creation: an unlocked test on the fast path, then a re-test under
        // cdePoolLock so that only one pool is built.
        if (cdePool == null)
        {
            synchronized (cdePoolLock)
            {
                if (cdePool == null)
                {
                    cdePool =
                        new ManagedObjectPool(channelDataEventClass == null ?
                        (channelDataEventClass = classForName("com.dormelio.jinx.ChannelDataEvent")) :
                        channelDataEventClass) ;
                }
            }
        }

        return((ChannelDataEvent)cdePool.alloc());
    }

    /**
     * Returns a ChannelDataEvent instance that uses the specified source
     * object as the <i>"eventSrc"</i> and uses the specified destination
     * address and command.
     *
     * @param src the source of the event.
     * @param to the dest to which the message is to be delivered.
     * @param cmd the command to send to the specified destination.
     * @return the channel data event.
     */
    public static ChannelDataEvent getInstance(Object src,
        short to,
        byte cmd)
    {
        ChannelDataEvent e = alloc();

        e.eventSrc = src;
        e.dest    = to;
        e.command = cmd;
        // Starts with a new empty buffer to be filled through write().
        e.buffer  = ProtocolBuffer.getInstance();

        return(e);
    }

    /**
     * Returns a ChannelDataEvent instance that uses the specified source
     * object as the <i>"eventSrc"</i> and uses the specified destination
     * address and command.
     *
     * @param src the source of the event.
     * @param to the dest to which the message is to be delivered.
     * @param cmd the command to send to the specified destination.
     * @param data the data contents of this event.
     * @return the channel data event.
     */
    public static ChannelDataEvent getInstance(Object src,
        short to,
        byte cmd,
        byte[] data)
    {
        ChannelDataEvent e = alloc();

        e.eventSrc = src;
        e.dest    = to;
        e.command = cmd;
        e.buffer  = ProtocolBuffer.getInstance(data);

        return(e);
    }

    /**
     * Returns a ChannelDataEvent instance that uses the specified source
     * object as the <i>"eventSrc"</i> and uses the specified destination
     * address and command.
     *
     * @param src the source of the event.
     * @param to the dest to which the message is to be delivered.
     * @param cmd the command to send to the specified destination.
     * @param data the data contents of this event.
     * @param dataOff the index at which the data begins.
     * @param dataLen the length of the data starting at the offset.
     * @return the channel data event.
     */
    public static ChannelDataEvent getInstance(Object src,
        short to,
        byte cmd,
        byte[] data,
        int dataOff,
        int dataLen)
    {
        ChannelDataEvent e = alloc();

        e.eventSrc = src;
        e.dest    = to;
        e.command = cmd;
        e.buffer  = ProtocolBuffer.getInstance(data, dataOff, dataLen);

        return(e);
    }

    /**
     * Returns a ChannelDataEvent instance that uses the specified source
     * object as the <i>"eventSrc"</i> and uses the specified destination
     * address and command.
     *
     * @param src the source of the event.
     * @param to the dest to which the message is to be delivered.
     * @param cmd the command to send to the specified destination.
     * @param data the data contents of this event.
     * @return the channel data event.
     */
    public static ChannelDataEvent getInstance(Object src,
        short to,
        byte cmd,
        ProtocolBuffer data)
    {
        ChannelDataEvent e = alloc();

        e.eventSrc = src;
        e.dest    = to;
        e.command = cmd;
        // The buffer is cloned, so the caller keeps ownership of data and must dispose it
        // separately.
        e.buffer  = (ProtocolBuffer)data.clone();

        return(e);
    }

    /**
     * Returns a ChannelDataEvent instance that uses the specified source
     * object as the <i>"eventSrc"</i> and uses the specified destination
     * address and command.
     *
     * @param src the source of the event.
     * @param to the dest to which the message is to be delivered.
     * @param grp a group identifier to associate with the messages.
     * @param cmd the command to send to the specified destination.
     * @return the channel data event.
     */
    protected static ChannelDataEvent getInstance(Object src,
        short to,
        short grp,
        byte cmd)
    {
        ChannelDataEvent e = alloc();

        e.eventSrc = src;
        e.dest    = to;
        e.group   = grp;
        e.command = cmd;
        e.buffer  = ProtocolBuffer.getInstance();
        // Only the variants that take grp set hasGroup. The others report the caller's default
        // from getGroupID.
        e.hasGroup = true;

        return(e);
    }

    /**
     * Returns a ChannelDataEvent instance that uses the specified source
     * object as the <i>"eventSrc"</i> and uses the specified destination
     * address and command.
     *
     * @param src the source of the event.
     * @param to the dest to which the message is to be delivered.
     * @param grp a group identifier to associate with the messages.
     * @param cmd the command to send to the specified destination.
     * @param data the data contents of this event.
     * @return the channel data event.
     */
    protected static ChannelDataEvent getInstance(Object src,
        short to,
        short grp,
        byte cmd,
        ProtocolBuffer data)
    {
        ChannelDataEvent e = alloc();

        e.eventSrc = src;
        e.dest    = to;
        e.group   = grp;
        e.command = cmd;
        e.buffer  = (ProtocolBuffer)data.clone();
        e.hasGroup = true;

        return(e);
    }

    /**
     * Returns a ChannelDataEvent instance with all fields specified. The
     * passed buffer is used directly, not copied.
     *
     * @param src the source of the event.
     * @param to the dest to which the message is to be delivered.
     * @param from the source address of the message.
     * @param grp a group identifier to associate with the message.
     * @param chnl the name of the channel.
     * @param cmd the command of the message.
     * @param buf the data contents of this event.
     * @return the channel data event.
     */
    static ChannelDataEvent getInstance(Object src,
        short to,
        short from,
        short grp,
        String chnl,
        byte cmd,
        ProtocolBuffer buf)
    {
        ChannelDataEvent e = alloc();

        e.eventSrc = src;
        e.source  = from;
        e.dest    = to;
        e.group   = grp;
        e.channel = chnl;
        e.command = cmd;
        // buf is used as is, so this event owns it from here on and disposes it in dispose(). A
        // caller that keeps the original passes a copy.
        e.buffer  = buf;
        e.hasGroup = true;

        return(e);
    }

    /**
     * Make a copy of the passed event using the passed source as the event
     * source and the passed addresses.
     *
     * @param src the source of the event.
     * @param to the dest to which the message is to be delivered.
     * @param from the source address of the message.
     * @param orig the event to copy.
     * @return the channel data event.
     */
    public static ChannelDataEvent getInstance(Object src,
        short to,
        short from,
        ChannelDataEvent orig)
    {
        ChannelDataEvent e = alloc();

        e.eventSrc = src;
        e.source  = from;
        e.dest    = to;
        e.group   = orig.group;
        e.channel = orig.channel;
        e.command = orig.command;
        // The buffer is cloned so orig and the copy can be disposed independently. Source and
        // destination come from the arguments, not from orig.
        e.buffer  = (ProtocolBuffer)orig.buffer.clone();
        e.hasGroup = orig.hasGroup;

        return(e);
    }

    /**
     *  Returns the source of the event (example: the Channel instance that
     *  created the event).
     *
     *  @return the source object of the event
     */
    public Object getSource()
    {
        return(eventSrc);
    }

    /**
     * Returns the source address of the event -- i.e., the client that
     * originated this event.
     *
     * @return the event's source
     */
    public short getSourceAddress()
    {
        return(source);
    }

    /**
     * Returns the address designated as the destination of the event.
     *
     * @return the event's destination address
     */
    public short getDestinationAddress()
    {
        return(dest);
    }

    /**
     * Returns the identifier of the group that share this channel. If no group
     * is formed then -32767 is returned.
     *
     * @return the group id associated with this channel.
     */
    public short getGroupID()
    {
        // -32767 is the same "no address" value the fields start with.
        return(getGroupID(JinxAddress.NO_GROUP));
    }

    /**
     * Returns the identifier of the group that share this channel. If no group
     * is formed then the specified value is returned.
     *
     * @param dft the group id to return if there is no group associated.
     * @return the group id associated with this channel.
     */
    short getGroupID(short dft)
    {
        // Without a group, dft is returned even if group holds a value.
        if (hasGroup)
        {
            return(group);
        }
        else
        {
            return(dft);
        }
    }

    /**
     * Returns the name of the channel associated with this event.
     *
     * @return the name of the channel
     */
    public String getChannel()
    {
        return(channel);
    }

    /**
     * Returns the stored command for this event.
     *
     * @return the event's command
     */
    public byte getCommand()
    {
        return(command);
    }

    /**
     * Returns the number of bytes stored in this event.
     *
     * @return the number of bytes stored in this event
     */
    public int size()
    {
        return(buffer.getSize());
    }

    /**
     * Returns the data stored in this event in a byte array. This is the
     * actual underlying byte storage for this buffer. As such, care should be
     * used with this method.
     *
     * @return a byte array containing the data stored in this event.
     */
    public byte[] getContents()
    {
        // Returns the shared storage, so any change shows up in this event's buffer.
        return(buffer.getPayload());
    }

    /**
     * Returns a DataInputStream which can be used to read in the data from
     * this event.
     *
     * @return the input stream for reading data from this event
     */
    public DataInputStream read()
    {
        return(buffer.readPayload());
    }

    /**
     * Returns a DataOutputStream which can be used to store the data
     * associated with this event.
     *
     * @return stream for storing data for this event
     */
    public DataOutputStream write()
    {
        return(buffer.addPayload());
    }

    /**
     * Returns the ProtocolBuffer of data held by this event.
     *
     * @return the data buffer for this event.
     */
    public ProtocolBuffer getBuffer()
    {
        return(buffer);
    }

    /**
     * Removes the buffer from this channel data event. This should be used
     * with care by jinx internal classes to ensure no aliasing of underlying
     * data occurs.
     *
     * @return the data buffer stored by this event.
     */
    ProtocolBuffer removeBuffer()
    {
        ProtocolBuffer buf = buffer;

        // After this, dispose() skips the buffer, and size(), read(), write() and getContents()
        // throw NullPointerException.
        buffer = null;

        return(buf);
    }

    /**
     *  Make a safe copy of this channel data event.
     */
    public Object clone()
    {
        ChannelDataEvent copy = (ChannelDataEvent)cdePool.alloc();

        copy.eventSrc = eventSrc;
        copy.source  = source;
        copy.dest    = dest;
        copy.group   = group;
        copy.channel = channel;
        copy.command = command;
        copy.hasGroup = hasGroup;
        // The buffer is cloned so the copy and the original can be disposed separately.
        copy.buffer  = (ProtocolBuffer)buffer.clone();

        return(copy);
    }

    /**
     * Release this event and all associated resources.
     */
    public void dispose()
    {
        // The buffer is null after removeBuffer. Nulling it here keeps a second dispose from
        // reaching it.
        if (buffer != null)
        {
            buffer.dispose();
            buffer = null;
        }

        super.dispose();
    }

    public String toString()
    {
        return("ChannelDataEvent, source: " + source +
            ", dest: " + dest + ", group: " + group +
            ", channel: " + channel + ", command: " +
            command + ", hasGroup: " + hasGroup);
    }

    /** the class used to allocate channel data event instances. */
    static Class channelDataEventClass = null;

    /**
     * Handy call to do standard vm-related odd exception handling.
     *
     * @param className the name of the class to load.
     * @return the loaded class.
     */
    static Class classForName(String className)
    {
        try
        {
            return(Class.forName(className));
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
