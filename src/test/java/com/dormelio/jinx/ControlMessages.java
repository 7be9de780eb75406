package com.dormelio.jinx;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds control messages as the server sends them, for the tests.
 */
class ControlMessages
{
    /** Writes the payload of a message. */
    interface Payload
    {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * @return a control message from the server to a destination.
     */
    static MessageEvent control(short to, byte cmd, Payload p) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        p.write(out);
        out.close();
        return MessageEvent.getInstance("server", (short) 0, to, (short) 0,
            (byte) 1, (byte) 0, cmd, buf);
    }

    /** @return an ADD_MEMBER message for one member. */
    static MessageEvent addMember(short to, final String name,
        final short addr, final short grp) throws IOException
    {
        return control(to, ControlProtocol.ADD_MEMBER, out -> {
            out.writeInt(1);
            out.writeUTF(name);
            out.writeUTF(name.trim());
            out.writeShort(addr);
            out.writeShort(grp);
        });
    }

    /** @return a CREATE_GROUP message for one group. */
    static MessageEvent createGroup(short to, final short id,
        final String name, final boolean temp) throws IOException
    {
        return control(to, ControlProtocol.CREATE_GROUP, out -> {
            out.writeShort(1);
            out.writeShort(id);
            out.writeUTF(name);
            out.writeBoolean(temp);
        });
    }

    /** @return a DEFINE_CHANNEL message. */
    static MessageEvent defineChannel(short to, final String name,
        final byte id) throws IOException
    {
        return control(to, ControlProtocol.DEFINE_CHANNEL, out -> {
            out.writeUTF(name);
            out.writeByte(id);
        });
    }

    /** @return a data message on a channel. */
    static MessageEvent data(short from, short to, byte chnl, byte cmd,
        byte[] payload)
    {
        return MessageEvent.getInstance("peer", from, to, (short) 0,
            (byte) 2, chnl, cmd, payload);
    }
}
