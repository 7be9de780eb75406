package com.dormelio.jinx;

import com.dormelio.util.AbstractObjectPool;
import com.dormelio.util.ManagedObjectPool;

/**
 * This class encapsulates the information that Jinx receives in a message
 * event. A <code>MessageEvent</code> is fired by connections when a complete
 * message is received across the network.
 */
public class MessageEvent
    extends PacketEvent
    implements Cloneable
{

    //-------------------------------------------------------------------------
    //|    Variables                                                          |
    //-------------------------------------------------------------------------

    /** The lock on message events. */
    private static Object msgPoolLock = new Object();

    /** The pool of message events and objects. */
    private static volatile AbstractObjectPool msgPool = null;

    /**
     * The channel to which this message is routed. The channel provides
     * the context to the command byte of this event.
     */
    private byte channel = JinxAddress.CONTROL_CHANNEL;

    /** The command byte of the message. */
    private byte command = JinxAddress.NO_OPERATION;

    //-------------------------------------------------------------------------
    //|    Pooling                                                            |
    //-------------------------------------------------------------------------

    /**
    * Initialize this message event for reuse in a pool.
    */
    public void poInit() {
        // Channel and command are not reset here; both getInstance() overloads overwrite them on
        // every allocation.
        super.poInit();
    }

    /**
     * Create a instance of this class. Allocate from the pool if
     * possible
     *
     * @return the event instance.
     */
    private static MessageEvent alloc() {
        // Double-checked creation: the inner test stops two racing threads from each creating a
        // pool.
        if (msgPool == null) {
            synchronized (msgPoolLock) {
                if (msgPool == null) {
                    // loadClass() turns a ClassNotFoundException into NoClassDefFoundError, so a
                    // missing class fails as an Error, not a checked exception.
                    msgPool =
                        new ManagedObjectPool(loadClass("com.dormelio.jinx.MessageEvent"));
                }
            }
        }

        return ((MessageEvent)msgPool.alloc());
    }

    /**
     * Create an instance of the event using a command code and simple byte
     * array.
     *
     * @param source source name.
     * @param from source server/group address.
     * @param to recipent client/group address.
     * @param toGrp recipent group ID.
     * @param priority channel priority
     * @param cmd command
     * @param chnl channel
     * @param data command specific data.
     *
     * @return an instance.
     */
    public static MessageEvent getInstance(Object source,
                                           short from, short to,
                                           short toGrp, byte priority,
                                           byte chnl, byte cmd, byte[] data) {
        MessageEvent e = alloc();

        // The base fields are set first. Channel and command are always written afterwards, so a
        // reused pooled instance never keeps the values from its last use.
        e.packetInitInstance(source, from, to, toGrp, priority, data);
        e.channel = chnl;
        e.command = cmd;

        return (e);
    }

    /**
     * Create an instance of the event using a command code and
     * ProtocolBuffer.
     *
     * @param source source name.
     * @param from source server/group address.
     * @param to recipent client/group address.
     * @param toGrp recipent group ID.
     * @param priority channel priority
     * @param cmd command
     * @param chnl channel
     * @param data command specific data.
     *
     * @return an instance.
     */
    public static MessageEvent getInstance(Object source,
                                           short from, short to,
                                           short toGrp, byte priority,
                                           byte chnl, byte cmd, ProtocolBuffer data) {
        MessageEvent e = alloc();

        // Same steps as the byte-array overload; only the payload form differs.
        e.packetInitInstance(source, from, to, toGrp, priority, data);
        e.channel = chnl;
        e.command = cmd;

        return (e);
    }

    /**
     * Return the channel associated with this message.
     *
     * @return the channel.
     */
    public byte getChannel() {
        return (channel);
    }

    /**
     * Return the command associated with this message.
     *
     * @return the command.
     */
    public byte getCommand() {
        return (command);
    }

    /**
     * Clone a message, allocating the copy from the message pool.
     *
     * @return a clone of this message.
     */
    public Object clone() {
        // The copy is taken straight from the pool, which only alloc() creates, so at least one
        // getInstance() call must have run first.
        MessageEvent e = (MessageEvent)msgPool.alloc();

        cloneInto(e);

        return (e);
    }

    /**
     * Clone the contents of this message into another. Used by
     * <code>clone()</code>.
     *
     * @param e the target to clone into.
     */
    protected void cloneInto(MessageEvent e) {
        // The base class copies its fields first, then this class adds its own; subclasses
        // overriding this must call super the same way.
        super.cloneInto(e);

        e.channel = channel;
        e.command = command;
    }

    /**
     * Load a class by name and return the <code>Class</code> instance.
     *
     * @param className the class's fully qualified class name.
     *
     * @return the class instance.
     */
    static Class loadClass(String className) {
        try {
            return (Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
