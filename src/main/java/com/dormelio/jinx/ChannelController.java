package com.dormelio.jinx;

/**
 * Controls the state transitions of a {@link Channel}. A connection uses the
 * controller of a channel to bring it up or down and to report the members
 * joining and leaving it.
 */
public interface ChannelController
{
    /**
     * Up the channel with the given address and identifier.
     *
     * @param addr the local address on the channel.
     * @param id the channel identifier assigned by the server.
     */
    public void chnlUp(short addr, byte id);

    /**
     * Down the channel.
     */
    public void chnlDown();

    /**
     * Abort the channel.
     */
    public void chnlAbort();

    /**
     * A participant joined the channel.
     *
     * @param addr the address of the participant.
     */
    public void chnlJoin(short addr);

    /**
     * A participant left the channel.
     *
     * @param addr the address of the participant.
     */
    public void chnlLeave(short addr);
}
