package com.dormelio.jinx;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * An adapter for Jinx applications. To facilitate the accurate
 * description of Jinx protocols, this adapter makes it
 * easier to write compliant protocols. See also
 * <code>JinxProtocol</code>.
 *
 * Empty strings for channel names, property names, etc. are unused
 * in both client and server.
 *
 * To make definition of new protocols easier, we supply constructors
 * that define a single channel and a single property.
 */
public class JinxProtocolAdapter
    implements JinxProtocol
{
    //-------------------------------------------------------------------------
    //|    Variables                                                          |
    //-------------------------------------------------------------------------

    /**
     * The channels that this protocol makes available to the client
     * application. Contains a list of instances of
     * <code>JinxProtocolChnl</code>.
     */
    private LinkedList channels = new LinkedList();

    /**
     * The properties defined by this protocol. Contains a list of
     * instances of <code>JinxProtocolProp</code>.
     */
    private LinkedList properties = new LinkedList();

    //-------------------------------------------------------------------------
    //|    Initialization                                                     |
    //-------------------------------------------------------------------------

    /**
     * The full constructor for this protocol. In this version of the
     * constructor a default channel priority is used.
     *
     * @param chnl the channel name.
     * @param prop the property name.
     * @param scope the property's scope.
     * @param dft the property's default value.
     */
    protected JinxProtocolAdapter(String chnl, String prop, byte scope,
                                  Serializable dft) {
        // A null channel or property name skips that definition, so a subclass can define only one
        // of them. A non-null property name with a null default throws IllegalArgumentException
        // from JinxProtocolProp.
        if (chnl != null) {
            // A channel defined through this constructor gets priority 2, the same priority
            // DefaultProtocolResponder uses for a bare channel name.
            defineChannel(chnl, Channel.URGENT_DATA);
        }

        if (prop != null) {
            defineProperty(prop, scope, dft);
        }
    }

    /**
     * The full constructor for this protocol.
     *
     * @param chnl the channel name.
     * @param pri the priority.
     * @param prop the property name.
     * @param scope the property's scope.
     * @param dft the property's default value.
     */
    protected JinxProtocolAdapter(String chnl, byte pri, String prop,
                                  byte scope, Serializable dft) {
        if (chnl != null) {
            defineChannel(chnl, pri);
        }

        if (prop != null) {
            defineProperty(prop, scope, dft);
        }
    }

    /**
     * The minimal constructor for this protocol - we're ready to define
     * the protocol using later calls.
     */
    protected JinxProtocolAdapter() {
        // Does nothing
    }

    //-------------------------------------------------------------------------
    //|    Data Definition Methods                                             |
    //-------------------------------------------------------------------------

    /**
     * Add the definition of a new Jinx protocol channel.
     *
     * @param chnl the channel name.
     * @param priority the channel priority.
     */
    protected void defineChannel(String chnl, byte priority) {
        // Definitions are not checked for duplicates; a name defined twice is listed twice, and
        // getChannel() returns the earlier one.
        channels.add(new JinxProtocolChnl(chnl, priority));
    }

    /**
     * Add the definition of a new protocol property.
     *
     * @param prop the property name.
     * @param scope the property's scope.
     * @param dft the property's default value. May not be <code>null</code>.
     */
    protected void defineProperty(String prop, byte scope, Serializable dft) {
        properties.add(new JinxProtocolProp(prop, scope, dft));
    }

    //-------------------------------------------------------------------------
    //|    Informational Methods                                               |
    //-------------------------------------------------------------------------

    /** {@inheritDoc} */
    public List getChannels() {
        // A shallow copy: callers can change the returned list without touching the definitions,
        // but the JinxProtocolChnl elements are shared.
        return ((List)channels.clone());
    }

    /** {@inheritDoc} */
    public JinxProtocolChnl getChannel(String name) {
        Iterator i = channels.iterator();
        JinxProtocolChnl c;

        while (i.hasNext()) {
            c = (JinxProtocolChnl)i.next();

            // Lookup is linear in definition order. A null argument never matches, and every
            // stored name must be non-null for the equals() call to work.
            if (c.getName().equals(name)) {
                return (c);
            }
        }

        return (null);
    }

    /** {@inheritDoc} */
    public List getProperties() {
        return ((List)properties.clone());
    }

    /** {@inheritDoc} */
    public JinxProtocolProp getProperty(String name) {
        Iterator i = properties.iterator();
        JinxProtocolProp p;

        while (i.hasNext()) {
            p = (JinxProtocolProp)i.next();

            // Same rules as getChannel(): the first definition with an equal name wins, and null
            // if none.
            if (p.getName().equals(name)) {
                return (p);
            }
        }

        return (null);
    }

    /** {@inheritDoc} */
    public String commandToString(byte cmd) {
        // The raw command value in decimal, e.g. -3 gives "-3". Subclasses override this to give
        // names.
        return (Byte.toString(cmd));
    }

    /** {@inheritDoc} */
    public String messageToString(byte cmd, DataInputStream in) {
        try {
            // available() only reports the bytes left and does not move the stream. Example
            // output: "cmd=7, 12 bytes of data."
            return ("cmd=" + commandToString(cmd) + ", " +
                    in.available() + " bytes of data.");
        } catch (IOException ex) {
            return ("cmd=" + commandToString(cmd) +
                    ", unable to read contents...");
        }
    }

    /** {@inheritDoc} */
    public ProtocolResponder getResponder() {
        // A new responder on every call; it joins every channel defined here.
        return (new DefaultProtocolResponder(this));
    }
}
