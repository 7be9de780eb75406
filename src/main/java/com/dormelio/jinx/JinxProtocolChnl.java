package com.dormelio.jinx;

/**
 * Channel information for a protocol: the name and priority of a channel
 * the protocol uses.
 **/
public class JinxProtocolChnl
{
    /** The name of this channel. */
    private String name;

    /** The priority of this channel. */
    private byte priority;

    /**
     * The constructor for channels.
     *
     * @param nm the channel name.
     * @param pri the channel priority.
     */
    public JinxProtocolChnl(String nm, byte pri) {
        name     = nm;
        priority = pri;
    }

    /**
     * Return the name of this channel.
     *
     * @return the name.
     */
    public String getName() {
        return (name);
    }

    /**
     * Return the priority of this channel.
     *
     * @return the priority.
     */
    public byte getPriority() {
        return (priority);
    }
}
