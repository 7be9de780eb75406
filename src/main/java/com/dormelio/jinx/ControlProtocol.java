package com.dormelio.jinx;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The control protocol of Jinx.  It defines the command OPCODEs used on the "control" channel, the codings of property values and the
 * property scopes, and provides string-based descriptions of control messages for protocol debugging.
 */
public class ControlProtocol extends JinxProtocolAdapter {
    /*================================================================
     * Operation Codes
     *================================================================*/
    /** Requests a channel for a named protocol. */
    public static final byte REQUEST_CHANNEL = 1;

    /** Assigns a channel ID to a protocol name. */
    public static final byte DEFINE_CHANNEL = 2;

    /** Releases a channel ID. */
    public static final byte RELEASE_CHANNEL = 3;

    /** Aborts a named channel. */
    public static final byte ABORT_CHANNEL = 4;

    /** Enables or disables watching for channels. */
    public static final byte WATCH_CHANNELS = 5;

    /** Announces a list of new channel names. */
    public static final byte NEW_CHANNEL = 6;

    /** A channel is now open for communications. */
    public static final byte CHANNEL_UP = 7;

    /** Enables or disables watching of a single channel. */
    public static final byte WATCH_CHANNEL = 8;

    /** Adds members to a channel. */
    public static final byte JOIN_CHANNEL = 9;

    /** Removes members from a channel. */
    public static final byte LEAVE_CHANNEL = 10;

    /** Requests the protocol of a named channel. */
    public static final byte GET_PROTOCOL = 11;

    /** Provides the protocol of a named channel. */
    public static final byte CHANNEL_PROTOCOL = 12;

    /** Announces new members. */
    public static final byte ADD_MEMBER = 17;

    /** Announces the removal of a member. */
    public static final byte REMOVE_MEMBER = 18;

    /** Defines properties with their scope and value. */
    public static final byte DEFINE_PROPERTIES = 33;

    /** Sets property values. */
    public static final byte SET_PROPERTIES = 34;

    /** Request the creation of a set of new groups. */
    public static final byte CREATE_GROUP = 49;

    /** Request the destruction of a set of groups. */
    public static final byte DELETE_GROUP = 50;

    /** Assign a set of client IDs to a given group. */
    public static final byte JOIN_GROUP = 51;

    /** Request the rename of an existing group. */
    public static final byte RENAME_GROUP = 52;

    /*================================================================
     * Protocol Constants
     *================================================================*/
    /** Name of the channel this protocol implementation lives on. */
    public static final String CHANNEL = "control";

    /** The priority of the control channel. */
    public static final byte PRIORITY = 1;

    /*================================================================
     * Property Encoding
     *================================================================*/
    /** Java-Serialization scheme is used for the data. */
    public static final byte OBJECT_PROP = 0;

    /** Java-Boolean scheme is used for the data. */
    public static final byte BOOLEAN_PROP = 1;

    /** Java-Byte scheme is used for the data. */
    public static final byte BYTE_PROP = 2;

    /** Java-Short scheme is used for the data. */
    public static final byte SHORT_PROP = 3;

    /** Java-Integer scheme is used for the data. */
    public static final byte INTEGER_PROP = 4;

    /** Java-Long scheme is used for the data. */
    public static final byte LONG_PROP = 5;

    /** Java-Float scheme is used for the data. */
    public static final byte FLOAT_PROP = 6;

    /** Java-Double scheme is used for the data. */
    public static final byte DOUBLE_PROP = 7;

    /** Java-Character scheme is used for the data. */
    public static final byte CHAR_PROP = 8;

    /** Java-String scheme is used for the data. */
    public static final byte STRING_PROP = 9;

    /**
     * Filter for streams of property values: the only values coded with Java serialization are short[] address lists (e.g. the chair),
     * which hold each address at most once.
     */
    public static final ObjectInputFilter PROPERTY_FILTER = info -> info.serialClass() == null
            || info.serialClass() == short[].class && info.arrayLength() <= 1 << Short.SIZE
            ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;

    /*================================================================
     * Property Scopes
     *================================================================*/
    /** The property is scoped to a single client. */
    public static final byte CLIENT_SCOPE = 0;

    /** The property is global. */
    public static final byte GLOBAL_SCOPE = 1;

    /** The property is scoped to a group. */
    public static final byte GROUP_SCOPE = 2;

    /*================================================================
     * Constructors
     *================================================================*/
    /**
     * Constructs a ControlProtocol object and defines the control protocol channel.
     */
    public ControlProtocol() {
        defineChannel(CHANNEL, PRIORITY);
    }

    /*================================================================
     * Data Traffic Interpreter
     *================================================================*/
    /**
     * Return a description of the requested command code completely independent of any meaningful payload.  Note, most of the messages contain a meaningful payload unique to the
     * command...
     * 
     * @param cmd the command value to be converted to a string description.
     * @return the string description of the command cmd.
     */
    public String commandToString(byte cmd) {
        switch (cmd) {
        case REQUEST_CHANNEL:
            return "RequestChannel";
        case DEFINE_CHANNEL:
            return "DefineChannel";
        case RELEASE_CHANNEL:
            return "ReleaseChannel";
        case ABORT_CHANNEL:
            return "AbortChannel";
        case WATCH_CHANNELS:
            return "WatchChannels";
        case NEW_CHANNEL:
            return "NewChannel";
        case CHANNEL_UP:
            return "ChannelUp";
        case WATCH_CHANNEL:
            return "WatchChannel";
        case JOIN_CHANNEL:
            return "JoinChannel";
        case LEAVE_CHANNEL:
            return "LeaveChannel";
        case CHANNEL_PROTOCOL:
            return "ChannelProtocol";
        case GET_PROTOCOL:
            return "GetProtocol";
        case ADD_MEMBER:
            return "AddMember";
        case REMOVE_MEMBER:
            return "RemoveMember";
        case DEFINE_PROPERTIES:
            return "DefineProperties";
        case SET_PROPERTIES:
            return "SetProperties";
        case CREATE_GROUP:
            return "CreateGroup";
        case DELETE_GROUP:
            return "DeleteGroup";
        case JOIN_GROUP:
            return "JoinGroup";
        case RENAME_GROUP:
            return "RenameGroup";
        default:
            return "[ unknown control command - " + cmd + " ]";
        }
    }

    /**
     * Process a command code and return the human-readable string which describes the request being made. The command payload is read
     * from the DataInputStream.   After returning, <b>the stream can no longer be assumed to be pointed at the start of this command's payload</b> as some
     * commands may consume the contents while generating an exception.  If necessary, mark the stream at the start of this command's payload and reset
     * after this object returns.
     * 
     * @param cmd the command value to be converted to a string description.
     * @param stream the stream holding the command's payload.
     * @return the string description of the command cmd.
     */
    public String messageToString(byte cmd, DataInputStream stream) {
        String desc = commandToString(cmd);

        try {
            switch (cmd) {
            case REQUEST_CHANNEL:
            case ABORT_CHANNEL:
                desc += " - " + stream.readUTF();
                break;
            case DEFINE_CHANNEL: {
                String name = stream.readUTF();
                byte channel = stream.readByte();

                desc += " - " + name + "=" + channel;
            }
                break;
            case RELEASE_CHANNEL:
                desc += " - " + stream.readByte();
                break;
            case WATCH_CHANNELS:
                desc += " - " + stream.readBoolean();
                break;
            case NEW_CHANNEL: {
                int count = stream.readByte();
                desc += " - " + count + " channels:";
                while (count > 0) {
                    desc += "\n  " + stream.readUTF();
                    count--;
                }
            }
                break;
            case CHANNEL_UP:
                desc += " - " + stream.readByte();
                break;
            case WATCH_CHANNEL: {
                byte channel = stream.readByte();
                boolean subscribe = stream.readBoolean();

                desc += " - " + channel + "=" + subscribe;
            }
                break;
            case JOIN_CHANNEL:
            case LEAVE_CHANNEL: {
                byte channel = stream.readByte();

                int count = stream.readShort();
                desc += " - " + count + " members on channel " + channel + ": ";
                while (count-- > 0) {
                    short member = stream.readShort();
                    if (count == 0) desc += member + " ";
                    else
                        desc += member + ", ";
                }
            }
                break;
            case GET_PROTOCOL:
                desc += " - " + stream.readUTF();
                break;
            case CHANNEL_PROTOCOL: {
                String name = stream.readUTF();
                String protocol = stream.readUTF();

                desc += " - protocol[" + name + "] = " + protocol;
            }
                break;
            case ADD_MEMBER: {
                int count = stream.readInt();

                while (count-- > 0) {
                    String propName = stream.readUTF();
                    String protocol = stream.readUTF();
                    short member = stream.readShort();
                    short group = stream.readShort();

                    desc += "\n   " + protocol + "[" + propName + "]=" + member + "(" + group + ")";
                }
            }
                break;
            case REMOVE_MEMBER:
                desc += " - " + stream.readShort();
                break;
            case DEFINE_PROPERTIES: {
                ObjectInputStream ostr = new ObjectInputStream(stream);
                ostr.setObjectInputFilter(PROPERTY_FILTER);

                short count = ostr.readShort();
                while (count > 0) {
                    String protocol = ostr.readUTF();
                    byte scope = ostr.readByte();
                    Object val = decodePropertyValue(ostr);

                    switch (scope) {
                    case CLIENT_SCOPE:
                        desc += "\n   client(" + count + "): " + protocol + "=" + val;
                        break;
                    case GLOBAL_SCOPE:
                        desc += "\n   global(" + count + "): " + protocol + "=" + val;
                        break;
                    case GROUP_SCOPE:
                        desc += "\n   group(" + count + "): " + protocol + "=" + val;
                        break;
                    default:
                        desc += "\n   INVALID SCOPE(" + count + "): " + protocol;
                        break;
                    }

                    count = ostr.readShort();
                }
            }
                break;
            case SET_PROPERTIES: {
                ObjectInputStream ostr = new ObjectInputStream(stream);
                ostr.setObjectInputFilter(PROPERTY_FILTER);

                short count = ostr.readShort();
                while (count > 0) {
                    byte scope = ostr.readByte();
                    short client;

                    if (scope == GLOBAL_SCOPE) client = JinxAddress.NULL_ADDRESS;
                    else
                        client = ostr.readShort();
                    Object val = decodePropertyValue(ostr);

                    switch (scope) {
                    case CLIENT_SCOPE:
                        desc += "\n   client(" + count + "," + client + ")=" + val;
                        break;
                    case GLOBAL_SCOPE:
                        desc += "\n   global(" + count + "=" + val;
                        break;
                    case GROUP_SCOPE:
                        desc += "\n   group(" + count + "," + client + ")=" + val;
                        break;
                    default:
                        desc += "\n   INVALID SCOPE - " + scope + ": " + count;
                        break;
                    }

                    count = ostr.readShort();
                }
            }
                break;
            case CREATE_GROUP: {
                int count = stream.readShort();

                for (int i = 0; i < count; i++) {
                    short id = stream.readShort();
                    String name = stream.readUTF();
                    boolean temp = stream.readBoolean();

                    desc += "\n   " + name + "(" + id + "," + (temp ? "temp)" : "permanent)");
                }
            }
                break;
            case DELETE_GROUP: {
                int count = stream.readShort();

                for (int i = 0; i < count; i++) {
                    desc += "\n    " + stream.readShort();
                }
            }
                break;
            case JOIN_GROUP: {
                short group = stream.readShort();
                int count = stream.readShort();

                desc += "  adding ";
                for (int i = 0; i < count; i++) {
                    short member = stream.readShort();

                    if (i == 0) desc += member;
                    else
                        desc += "," + member;
                }
                desc += " to group " + group;
            }
                break;
            case RENAME_GROUP: {
                short id = stream.readShort();
                String name = stream.readUTF();

                desc += " - " + id + " renamed to '" + name + "'";
            }
                break;
            default:
                break;
            }
        } catch (Exception ex) {
            desc += "  [ exception " + ex + " while decoding packet ]";
        }

        return desc;
    }

    /**
     * Encode an object instance into an output stream in an optimized form.  A coding byte is written first, followed by the value in its
     * primitive form; values of other types are written with Java serialization.
     * 
     * @param out the output stream to which the property value should be written.
     * @param value the property value to encode.
     * @throws IOException if writing to the stream fails.
     */
    public static void encodePropertyValue(ObjectOutputStream out, Serializable value) throws IOException {
        if (value instanceof Boolean) {
            out.writeByte(BOOLEAN_PROP);
            out.writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof Byte) {
            out.writeByte(BYTE_PROP);
            out.writeByte(((Byte) value).byteValue());
        } else if (value instanceof Short) {
            out.writeByte(SHORT_PROP);
            out.writeShort(((Short) value).shortValue());
        } else if (value instanceof Integer) {
            out.writeByte(INTEGER_PROP);
            out.writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            out.writeByte(LONG_PROP);
            out.writeLong(((Long) value).longValue());
        } else if (value instanceof Float) {
            out.writeByte(FLOAT_PROP);
            out.writeFloat(((Float) value).floatValue());
        } else if (value instanceof Double) {
            out.writeByte(DOUBLE_PROP);
            out.writeDouble(((Double) value).doubleValue());
        } else if (value instanceof Character) {
            out.writeByte(CHAR_PROP);
            out.writeChar(((Character) value).charValue());
        } else if (value instanceof String) {
            out.writeByte(STRING_PROP);
            out.writeUTF((String) value);
        } else {
            out.writeByte(OBJECT_PROP);
            out.writeObject(value);
        }
    }

    /**
     * Decode an object instance from an input stream in its optimized form.  The value returned is always an object type even for primitive
     * data types, so any primitive property is represented by its wrapper object (e.g. Integer).
     * 
     * @param stream the input stream from which the encoded data should be decoded.
     * @return an object instance representing the data coded into the binary form within the stream.
     * @throws Exception if any problems occur while decoding an object from the stream or if the coding is invalid.
     */
    public static Serializable decodePropertyValue(ObjectInputStream stream) throws Exception {
        byte val = stream.readByte();

        switch (val) {
        case BOOLEAN_PROP:
            return (stream.readBoolean()) ? Boolean.TRUE : Boolean.FALSE;
        case BYTE_PROP:
            return new Byte(stream.readByte());
        case SHORT_PROP:
            return new Short(stream.readShort());
        case INTEGER_PROP:
            return new Integer(stream.readInt());
        case LONG_PROP:
            return new Long(stream.readLong());
        case FLOAT_PROP:
            return new Float(stream.readFloat());
        case DOUBLE_PROP:
            return new Double(stream.readDouble());
        case CHAR_PROP:
            return new Character(stream.readChar());
        case STRING_PROP:
            return stream.readUTF();
        case OBJECT_PROP:
            return (Serializable) stream.readObject();
        }

        throw new JinxException("Invalid property value coding.");
    }
} /* END OF CLASS */
