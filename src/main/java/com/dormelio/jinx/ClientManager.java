package com.dormelio.jinx;

/**
 * The interface through which a {@link Connection} modifies its
 * {@link ClientList}.
 *
 * @see ClientList#getManager
 */
public interface ClientManager
{
    /** Clear the client list. */
    public void clientClear();

    /** Add (reserve and commit) a client. */
    public void clientAdd(String nm, String disp, short adr, short grp);

    /** Reserve a client name. */
    public void clientReserve(String nm, short adr, short grp);

    /** Commit a reserved client. */
    public void clientCommit(short adr);

    /** Remove a client. */
    public void clientRemove(short adr);

    /** Create a client group. */
    public void groupCreate(short id, String nm, boolean temp);

    /** Delete a client group. */
    public void groupDelete(short id);

    /** Rename a client group. */
    public void groupRename(short id, String nm);

    /** Move a client to a client group. */
    public void groupJoin(short id, short addr);

    /** Send property definitions to a particular client. */
    public void clientSendPropertyDefs(short address);

    /** Send property values to a particular client. */
    public void clientSendProperties(short address);
}
