package com.dormelio.jinx;

/**
 * The state of one client of the conference: its address, unique name,
 * display name, group and shared properties.
 */
public class ClientInfo extends PropertyStore
{
    /** The unique name of the client. */
    private String name;

    /** The display name of the client. */
    private String displayName;

    /** The address of the client. */
    private short addr;

    /** <code>true</code> if this is the local client. */
    private boolean me;

    /** The ID of the group the client is in. */
    private short groupID = JinxAddress.NO_GROUP;

    /** The list state: 0 new, 1 reserved, 2 committed, 3 removed. */
    private byte state = 0;

    /**
     * Create the state of a client.
     *
     * @param connection the connection of the client list.
     * @param name the unique name of the client.
     * @param addr the address of the client.
     * @param isMe <code>true</code> if this is the local client.
     */
    public ClientInfo(Connection connection, String name, short addr,
            boolean isMe)
    {
        super(connection, ControlProtocol.CLIENT_SCOPE, addr);
        this.name = name;
        this.displayName = name;
        this.addr = addr;
        this.me = isMe;
        dbWhich = "(" + name + ")";
    }

    /**
     * @return the address of the client.
     */
    public short getAddress()
    {
        return addr;
    }

    /**
     * @return the unique name of the client.
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the name shown for the client.
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Set the name shown for the client.
     *
     * @param disp the display name.
     */
    void setDisplayName(String disp)
    {
        displayName = disp;
    }

    /**
     * @return <code>true</code> if this is the local client.
     */
    public boolean isMe()
    {
        return me;
    }

    /**
     * A client whose unique name starts with a blank (such as the recorder)
     * is hidden from the participants.
     *
     * @return <code>true</code> if the client is shown.
     */
    public boolean isVisible()
    {
        return (name != null) && !name.startsWith(" ");
    }

    /**
     * @return <code>true</code> if the client is the server.
     */
    public boolean isServer()
    {
        return addr == JinxAddress.SERVER_ADDRESS;
    }

    /**
     * @return the ID of the group the client is in.
     */
    public short getGroupID()
    {
        return groupID;
    }

    /**
     * @param id the ID of the group the client is in.
     */
    void setGroupID(short id)
    {
        groupID = id;
    }

    /**
     * @return the list state: 1 reserved, 2 committed, 3 removed.
     */
    public byte getState()
    {
        return state;
    }

    /**
     * @param state the list state: 1 reserved, 2 committed, 3 removed.
     */
    void setState(byte state)
    {
        this.state = state;
    }

    /**
     * @return the client list holding this client, or <code>null</code>.
     */
    public ClientList getClientList()
    {
        Connection c = getConnection();
        return (c == null) ? null : c.getClientList();
    }

}
