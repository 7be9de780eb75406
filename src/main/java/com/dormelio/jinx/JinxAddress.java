package com.dormelio.jinx;

/**
 * Device addresses used in a Jinx framework. Devices are assigned an
 * address as they join a session. Priveleged addresses are used to
 * address the server, a recorder and all exiting participants. Groups
 * use a special grouping ID to keep groups separate.
 */
public final class JinxAddress
{
    //-- Constructors (none) --------------------------------------------------

    /** Private constructor to prevent instantiation. */
    private JinxAddress() {
        // Does nothing
    }

    /** The address used when a device is not yet assigned an address. */
    public static final short NULL_ADDRESS = -32767;

    /** The address of the server. */
    public static final short SERVER_ADDRESS = (short)0;

    /** The address of a recorder. */
    public static final short RECORDER_ADDRESS = (short)1;

    /** Address <code>BROADCAST_ALL</code>. */
    public static final short BROADCAST_ALL = -1;

    /** Address <code>BROADCAST_OTHERS</code>. */
    public static final short BROADCAST_OTHERS = -2;

    /** Address <code>BROADCAST_ALL_IN_GROUP</code>. */
    public static final short BROADCAST_ALL_IN_GROUP = -3;

    /**
     * Address <code>BROADCAST_OTHERS_IN_GROUP</code>.
     */
    public static final short BROADCAST_OTHERS_IN_GROUP = -4;

    /**
     * The first address that will be assigned to a client.
     */
    public static final short FIRST_CLIENT = (short)2;

    /** The last possible address that a client can be assigned. */
    public static final short LAST_CLIENT  = Short.MAX_VALUE;

    /** Grouping ID, indicates that a device is not grouped. */
    public static final short NO_GROUP     = JinxAddress.NULL_ADDRESS;

    /**
     * Grouing ID, indicates that a recipient is not qualified by a group.
     * (Vs. NO_GROUP which indicates that the client has been assigned
     * to no group).
     */
    public static final short MAIN_GROUP  = (short)0;

    /** Grouping ID, indicates a wildcard grouping */
    public static final short ALL_GROUPS   = (short)-1;

    /** The channel address used for all control operations. */
    public static final byte CONTROL_CHANNEL = (byte)0;

    /** Indicates that this message does not describe an operation. */
    public static final byte NO_OPERATION  = 0;
}
