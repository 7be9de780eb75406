package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The ControlPacket class is used to represent an internal control packet: an operation code and a list of integer arguments.
 */
public class ControlPacket {
    /** The operation code indicating the type of packet being sent. */
    byte op;

    /** The array of integer arguments associated with this control packet. */
    int args[] = null;

    /**
     * Construct an empty control packet for the given operation with no arguments.
     */
    public ControlPacket(byte op) {
        this.op = op;
        args = new int[0];
    }

    /**
     * Construct a control packet with a single integer argument.
     */
    public ControlPacket(byte op, int arg) {
        this.op = op;
        args = new int[1];
        args[0] = arg;
    }

    /**
     * Construct a control packet with two operands.
     */
    public ControlPacket(byte op, int arg1, int arg2) {
        this.op = op;
        args = new int[2];
        args[0] = arg1;
        args[1] = arg2;
    }

    /**
     * Retrieve the OPCODE of this operation so that it can pass the correct data on to the Protocol interface for processing.
     * 
     * @return the operation-code for this ControlPacket object.
     */
    public byte getOp() {
        return op;
    }

    /**
     * Retrieves an argument value from this packet as an integer, accessed by positional index.
     * 
     * @param idx the position of the argument within this packet's operand set.  The first operand is 0.
     * @return the value of the indicated argument.
     */
    public int getArg(int idx) {
        return args[idx];
    }

    /**
     * Returns the size of this packet in bytes, counting four bytes per integer argument.
     * 
     * @return the size of this packet when encoded.
     */
    public int size() {
        return NetworkTransceiver.HEADER_LENGTH + args.length * 4; /* 4 bytes per argument value */
    }

    /**
     * Encodes this packet into a new ProtocolBuffer.
     * 
     * @param from the source address for the control packet.
     * @return the ProtocolBuffer instance containing this object's data, or null if encoding failed.
     */
    public ProtocolBuffer getBuffer(short from) {
        /* Create the packet with the payload.  Attribute to the caller, then write the header information and populate the payload.  Finally close the encoding stream and
         * return the buffer object.  If writing fails, the exception is logged and null is returned. */
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream dataStream = buf.addPayload();

        try {
            dataStream.writeShort(from); /* Source ID */
            dataStream.writeShort(-1); /* Destination ID */
            dataStream.writeShort(-1); /* Sequence */
            dataStream.writeByte(0); /* Flags */
            dataStream.writeByte(op); /* Opcode for control msg */
            dataStream.writeShort(args.length * 4); /* Length of this message */
            for (int i = 0; i < args.length; i++) {
                dataStream.writeInt(args[i]);
            }

            dataStream.close();
        } catch (IOException ex) {
            Debug.exception(this, "makeControlPacket", ex, true);
            buf = null;
        }

        return buf;
    }

    /**
     * Returns this packet in a string format suitable for display in a packet monitor.
     * 
     * @return string description of the packet
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("Control Packet ");
        buf.append(op);
        buf.append("(");

        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                buf.append(",");
            }

            buf.append(args[i]);
        }

        buf.append(")");
        return buf.toString();
    }
} /* END OF CLASS */
