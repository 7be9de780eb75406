/*
 * Encodes and decodes the messages of the application sharing channel. A received channel data
 * event goes through construct, which uses create to pick the nested type by command number and
 * lets that type read its own fields. If a read fails, construct substitutes an Unknown that
 * dispatches to nothing. The caller then calls dispatch, which calls the handler method for that
 * type. Outgoing messages are built with a public constructor and sent with send, which serializes
 * the fields through write once and caches the bytes; a Multiple carries several received messages
 * in one payload.
 */
package com.dormelio.groupware.appshare;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.Debug;
import com.dormelio.util.I18nMessage;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One message of the application sharing channel. Each command of {@link AppShareProtocol} has
 * a nested type here that is built either to be sent ({@link #send}) or from received channel
 * data ({@link #construct}), and that is handed to its {@code handleX} method of the
 * {@link AppShareMessageHandler} by {@link #dispatch()}. The fields go on the wire in the order
 * the nested type reads and writes them, big-endian as DataOutputStream writes them.
 */
public abstract class AppShareMessage
{
    /** The command number, one of the AppShareProtocol *_CMD values. */
    private final int command;

    /** The address the message came from (received messages only). */
    private short sender = 0;

    /** The size of the payload in bytes, once known. */
    private int length = -1;

    /** The handler the message is dispatched to (received messages only). */
    AppShareMessageHandler handler = null;

    /** The payload of a message to send, written once. */
    private byte[] payload = null;

    /**
     * Only subclasses create messages; the command is fixed for the life of the message, and send
     * casts it to a single byte.
     */
    protected AppShareMessage(int command)
    {
        this.command = command;
    }

    /**
     * Builds the message carried by a channel data event.
     *
     * @param e the received data
     * @param handler the handler the message is dispatched to
     * @return the message; a message of an unknown command dispatches to nothing
     */
    public static AppShareMessage construct(ChannelDataEvent e, AppShareMessageHandler handler)
    {
        // The payload is read first because the two-argument construct knows only the command and
        // the stream; the event's sender and size are filled in after it returns.
        AppShareMessage msg = construct(e.getCommand(), e.read(), handler);

        // These overwrite the defaults of 0 and -1, so getLength reports the received size without
        // writing the payload again.
        msg.sender = e.getSourceAddress();
        msg.length = e.size();
        return msg;
    }

    /**
     * Builds the message of the given command from its payload.
     *
     * @param cmd the command
     * @param in the payload
     * @param handler the handler the message is dispatched to, or null
     * @return the message; a message of an unknown command or a short payload dispatches to
     *         nothing
     */
    public static AppShareMessage construct(byte cmd, DataInputStream in,
                                            AppShareMessageHandler handler)
    {
        AppShareMessage msg;

        // The type is picked first and then reads its own fields. If reading throws, for example a
        // Front whose payload is empty so readBoolean reaches the end, the half-read message is
        // dropped and replaced by an Unknown holding the exception text, so dispatch then does
        // nothing.
        try {
            msg = create(cmd);
            msg.read(in);
        } catch (IOException ex) {
            msg = new Unknown(cmd, ex.toString());
        }
        // The handler is set only after read returns, so it is still null while the fields are
        // being read; Multiple.getMessage copies it again onto the inner messages.
        msg.handler = handler;
        return msg;
    }

    /** Returns an empty message of the given command, to be read. */
    private static AppShareMessage create(int cmd)
    {
        // The constructor arguments below are placeholders that read overwrites. Each listed
        // number maps to one type, and any number not listed becomes an Unknown with no problem
        // text, described as unknown.
        switch (cmd) {
            case AppShareProtocol.MULTI_CMD:           return new Multiple();
            case AppShareProtocol.START_CMD:           return new Start();
            case AppShareProtocol.START_ACK_CMD:       return new StartAck();
            case AppShareProtocol.STOP_CMD:            return new Stop();
            // The true given here is replaced by the flag that read takes from the stream.
            case AppShareProtocol.FRONT_CMD:           return new Front(true);
            case AppShareProtocol.FLUSH_CMD:           return new Flush();
            case AppShareProtocol.FLUSH_ACK_CMD:       return new FlushAck();
            case AppShareProtocol.AOI_MOVE_CMD:        return new AOIMove((byte) 0, (short) 0, (short) 0, (short) 0, (short) 0);
            case AppShareProtocol.AOI_REMOVE_CMD:      return new AOIRemove();
            case AppShareProtocol.AOI_ADD_CMD:         return new AOIAdd();
            case AppShareProtocol.SCREEN_DATA_CMD:     return new ScreenData(new byte[0], 0, 0);
            case AppShareProtocol.DATA_ACK_CMD:        return new ScreenDataAck(0);
            case AppShareProtocol.CURSOR_CMD:          return new Cursor((short) 0, (short) 0);
            case AppShareProtocol.CONTROL_GRANT_CMD:   return new Control((short) 0);
            case AppShareProtocol.CONTROL_RELEASE_CMD: return new Release();
            case AppShareProtocol.CONTROL_REVOKE_CMD:  return new Revoke();
            case AppShareProtocol.MOUSE_MOVE_CMD:      return new MouseMove((short) 0, (short) 0);
            // The four mouse button commands share one type that keeps the command number, which
            // Mouse.dispatch uses to pick the handler method.
            case AppShareProtocol.MOUSE_DOWN_CMD:
            case AppShareProtocol.MOUSE_UP_CMD:
            case AppShareProtocol.MOUSE_CLICK_CMD:
            case AppShareProtocol.MOUSE_DRAG_CMD:      return new Mouse(cmd);
            case AppShareProtocol.KEY_CMD:             return new Key(0, (char) 0, false);
            // Subscribe copies this empty list, and read then appends the received requests to its
            // copy.
            case AppShareProtocol.SUBSCRIBE_CMD:       return new Subscribe(new ArrayList());
            case AppShareProtocol.STATUS_CMD:          return new Status();
            case AppShareProtocol.WINDOW_CHANGE_CMD:   return new WindowChange(0);
            case AppShareProtocol.CACHE_CHANGE_CMD:    return new CacheChange(0);
            case AppShareProtocol.CHANGE_ACK_CMD:      return new ChangeAck(0, 0);
            case AppShareProtocol.REMOTE_START_CMD:    return new RemoteStart(0, 0);
            case AppShareProtocol.REMOTE_REPLY_CMD:    return new RemoteReply(0, 0, null);
            case AppShareProtocol.SCROLL_WHEEL_CMD:    return new ScrollWheel(0);
            case AppShareProtocol.REFRESH_CMD:         return new Refresh();
            case AppShareProtocol.RESOLUTION_CHANGE_CMD: return new ResolutionChange();
            default:                                   return new Unknown(cmd, null);
        }
    }

    /** Reads the payload of a received message. */
    abstract void read(DataInputStream in) throws IOException;

    /** Writes the payload of a message to send. */
    abstract void write(DataOutputStream out) throws IOException;

    /** Hands the message to its method of the handler it was received for. */
    public abstract void dispatch();

    /**
     * Sends the message on the channel through the handler.
     *
     * @param to the address to send to (0: the server)
     * @param handler the handler whose channel carries it
     */
    public void send(short to, AppShareMessageHandler handler)
    {
        // The payload is written on the first call and cached, so fields changed after the first
        // send or getLength are not sent; build the message fully before sending it.
        byte[] data = getPayload();

        // The command goes out as one byte, and the same cached bytes are reused if the message is
        // sent again to another address.
        handler.sendMessage(ChannelDataEvent.getInstance(handler, to, (byte) command, data));
    }

    /** Returns the payload, written once. */
    private synchronized byte[] getPayload()
    {
        // Synchronized so that two threads sending the same message write the payload only once.
        if (payload == null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream(32);

            // A write failure is reported through Debug rather than thrown, and whatever reached
            // the buffer is kept as the payload.
            try {
                write(new DataOutputStream(buf));
            } catch (IOException ex) {
                Debug.exception(this, "getPayload", ex, true);
            }
            payload = buf.toByteArray();
            // Recording the length here lets getLength answer later calls from the field.
            length = payload.length;
        }
        return payload;
    }

    /** Returns the number of payload bytes (received or to send). */
    public int getLength()
    {
        // A received message has its length set by construct. A message built to send has -1 until
        // its payload exists, and this call writes the payload to find out its size.
        return length >= 0 ? length : getPayload().length;
    }

    public int getCommand()
    {
        return command;
    }

    /** Returns the address the message came from. */
    public short getSender()
    {
        return sender;
    }

    public String toString()
    {
        return getAsString(false);
    }

    /**
     * Describes the message: its command, sender and fields; with data, the bytes it carries too.
     */
    public String getAsString(boolean withData)
    {
        // The command is cast back to a byte for the name lookup; sender stays 0 for messages
        // built locally, because only construct and Multiple.getMessage set it.
        return AppShareProtocol.getCommandString((byte) command) + " from " + sender
            + describe(withData);
    }

    /** Describes the fields, for toString. */
    String describe(boolean withData)
    {
        // Types without fields keep this empty description; the others override it, and only
        // ScreenData makes use of withData.
        return "";
    }

    /**
     * Formats len bytes from off as two-digit lowercase hex separated by spaces. A line break
     * replaces the space whenever the absolute index is a multiple of 32, so with off 0 the text
     * starts with a line break.
     */
    static String hex(byte[] data, int off, int len)
    {
        StringBuffer buf = new StringBuffer(len * 3);

        for (int i = off; i < off + len; i++) {
            buf.append(i % 32 == 0 ? "\n" : " ");
            // OR-ing in 0x100 forces three hex digits and substring drops the leading 1, keeping a
            // leading zero: byte 0x0a becomes 0x10a, then "10a", then "0a". Masking with 0xff
            // first turns a negative byte such as -1 into "ff".
            buf.append(Integer.toHexString((data[i] & 0xff) | 0x100).substring(1));
        }
        return buf.toString();
    }

    //=========================================================================
    // message types
    //=========================================================================

    /** A message of an unknown command, or one whose payload could not be read. */
    static final class Unknown extends AppShareMessage
    {
        /**
         * Null for a command with no type; for a payload that could not be read, the exception
         * text, which describe shows.
         */
        private final String problem;

        Unknown(int cmd, String problem)
        {
            super(cmd);
            this.problem = problem;
        }

        /**
         * Reads, writes and dispatches nothing, so an unrecognised or unreadable message is passed
         * over when dispatched.
         */
        void read(DataInputStream in) {}
        void write(DataOutputStream out) {}
        public void dispatch() {}

        String describe(boolean withData)
        {
            return problem == null ? " (unknown)" : " (unreadable: " + problem + ")";
        }
    }

    /** A message without fields; subclasses name the command and handler method. */
    abstract static class Empty extends AppShareMessage
    {
        Empty(int cmd)
        {
            super(cmd);
        }

        /**
         * No payload: these messages are sent with zero bytes, and read leaves the stream
         * untouched, so any bytes received after the command are ignored.
         */
        void read(DataInputStream in) {}
        void write(DataOutputStream out) {}
    }

    /** Several messages in one: a count, then each command, payload length and payload. */
    public static final class Multiple extends AppShareMessage
    {
        /**
         * The inner messages in wire order, each built by construct during read.
         */
        private final List messages = new ArrayList();

        Multiple()
        {
            super(AppShareProtocol.MULTI_CMD);
        }

        public int getCount()
        {
            return messages.size();
        }

        public AppShareMessage getMessage(int ix)
        {
            // Sender and handler are copied from this message on each call, because the inner
            // messages were built before either was known.
            AppShareMessage msg = (AppShareMessage) messages.get(ix);

            msg.sender = getSender();
            msg.handler = handler;
            return msg;
        }

        void read(DataInputStream in) throws IOException
        {
            // The count is one unsigned byte, so at most 255 messages; each inner message is a
            // command byte, an unsigned 16-bit length, and then that many payload bytes.
            for (int n = in.readUnsignedByte(); n > 0; n--) {
                byte cmd = in.readByte();
                byte[] data = new byte[in.readUnsignedShort()];

                // readFully takes exactly the stated length, so an inner message cannot read into
                // the next one. If the outer payload is shorter than a stated length, readFully
                // throws and the whole Multiple becomes an Unknown.
                in.readFully(data);
                // Each inner payload gets its own stream, so a failed inner read turns only that
                // inner message into an Unknown.
                AppShareMessage msg = construct(cmd, new DataInputStream(
                    new java.io.ByteArrayInputStream(data)), handler);
                // The inner payload's size replaces the -1 that the two-argument construct leaves.
                msg.length = data.length;
                messages.add(msg);
            }
        }

        /** Received only: no client composes one. */
        void write(DataOutputStream out) {}

        public void dispatch()
        {
            // Dispatches the inner messages in the order they were received, each through
            // getMessage so that it carries the handler.
            for (int i = 0; i < getCount(); i++) {
                getMessage(i).dispatch();
            }
        }

        String describe(boolean withData)
        {
            return " " + messages;
        }
    }

    /** One area of interest offered in a Start. */
    public static final class AoiInfo
    {
        /**
         * Public mutable fields: Start.read fills them from signed 16-bit values (the id from one
         * byte), and Start.write keeps the low 16 bits of each.
         */
        public byte id;
        public int x;
        public int y;
        public int w;
        public int h;

        AoiInfo(byte id, int x, int y, int w, int h)
        {
            this.id = id;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        public String toString()
        {
            return "#" + id + " " + w + "x" + h + "@" + x + "," + y;
        }
    }

    /** A host asks to start sharing; the server offers the share to the viewers. */
    public static final class Start extends AppShareMessage
    {
        private int format;
        private int type;
        private int cacheSize;
        private int windowSize;
        private int width;
        private int height;
        private short baseColour;
        /**
         * Areas in the order addAOI added them; their count goes on the wire as one byte.
         */
        private final List aois = new ArrayList();

        Start()
        {
            super(AppShareProtocol.START_CMD);
        }

        /**
         * @param format the protocol version
         * @param type the host's platform
         * @param cacheSize the tile history size in bytes
         * @param windowSize the transmit window in bytes
         * @param width the host's screen width
         * @param height the host's screen height
         * @param baseColour the background colour, 15-bit
         */
        public Start(int format, int type, int cacheSize, int windowSize, int width, int height,
                     short baseColour)
        {
            // Delegating to the no-argument constructor sets the command and leaves the area list
            // empty.
            this();
            this.format = format;
            this.type = type;
            this.cacheSize = cacheSize;
            this.windowSize = windowSize;
            this.width = width;
            this.height = height;
            this.baseColour = baseColour;
        }

        public void addAOI(byte id, int x, int y, int w, int h)
        {
            aois.add(new AoiInfo(id, x, y, w, h));
        }

        public int getFormat()       { return format; }
        public int getType()         { return type; }
        public int getCacheSize()    { return cacheSize; }
        public int getWindowSize()   { return windowSize; }
        public int getWidth()        { return width; }
        public int getHeight()       { return height; }
        public short getBaseColour() { return baseColour; }
        public int getNumAOI()       { return aois.size(); }
        public AoiInfo getAOI(int i) { return (AoiInfo) aois.get(i); }

        void read(DataInputStream in) throws IOException
        {
            // Fields are read in exactly the order write puts them. Positions and sizes travel as
            // signed 16-bit values, so they come back unchanged only between -32768 and 32767.
            format = in.readShort();
            type = in.readShort();
            cacheSize = in.readInt();
            windowSize = in.readInt();
            width = in.readShort();
            height = in.readShort();
            baseColour = in.readShort();
            // The area count is an unsigned byte, so 0 to 255 areas follow, each an id byte and
            // four shorts.
            for (int n = in.readUnsignedByte(); n > 0; n--) {
                addAOI(in.readByte(), in.readShort(), in.readShort(), in.readShort(),
                       in.readShort());
            }
        }

        void write(DataOutputStream out) throws IOException
        {
            out.writeShort(format);
            out.writeShort(type);
            out.writeInt(cacheSize);
            out.writeInt(windowSize);
            out.writeShort(width);
            out.writeShort(height);
            out.writeShort(baseColour);
            // The count is written as one byte, followed by each area's five fields in the order
            // read expects.
            out.writeByte(aois.size());
            for (Iterator i = aois.iterator(); i.hasNext();) {
                AoiInfo a = (AoiInfo) i.next();

                out.writeByte(a.id);
                out.writeShort(a.x);
                out.writeShort(a.y);
                out.writeShort(a.w);
                out.writeShort(a.h);
            }
        }

        public void dispatch()
        {
            handler.handleStart(this);
        }

        String describe(boolean withData)
        {
            // toHexString widens the short with its sign, so a negative colour shows as eight hex
            // digits, for example -1 as ffffffff.
            return " v" + format + " type=" + type + " cache=" + cacheSize + " window=" + windowSize
                + " screen=" + width + "x" + height + " bg=0x" + Integer.toHexString(baseColour)
                + " aoi=" + aois;
        }
    }

    /** The answer to a Start: granted with the cache and window sizes, or denied with a reason. */
    public static final class StartAck extends AppShareMessage
    {
        /**
         * A message from the reason constructor keeps granted false and cache and window at 0.
         */
        private boolean granted;
        private int cacheSize;
        private int windowSize;
        private String reason = null;

        StartAck()
        {
            super(AppShareProtocol.START_ACK_CMD);
        }

        /** Grants or acknowledges a start. */
        public StartAck(int cacheSize, int windowSize)
        {
            // Granted: no reason is written, and read then leaves reason null.
            this();
            this.granted = true;
            this.cacheSize = cacheSize;
            this.windowSize = windowSize;
        }

        /** Denies a start. */
        public StartAck(String reason)
        {
            // Denied: granted stays false, and the cache and window sizes go out as 0.
            this();
            this.reason = reason;
        }

        public boolean isGranted()   { return granted; }
        public int getCacheSize()    { return cacheSize; }
        public int getWindowSize()   { return windowSize; }
        public boolean hasReason()   { return reason != null; }
        public String getReason()    { return reason; }

        void read(DataInputStream in) throws IOException
        {
            granted = in.readBoolean();
            cacheSize = in.readInt();
            windowSize = in.readInt();
            // The reason follows only when the start was not granted, mirroring write; for a
            // granted ack, reason stays null and hasReason is false.
            reason = granted ? null : in.readUTF();
        }

        void write(DataOutputStream out) throws IOException
        {
            out.writeBoolean(granted);
            out.writeInt(cacheSize);
            out.writeInt(windowSize);
            if (!granted) {
                // A null reason is written as an empty string, so on the receiving side hasReason
                // is true even then.
                out.writeUTF(reason == null ? "" : reason);
            }
        }

        public void dispatch()
        {
            handler.handleStartAck(this);
        }

        String describe(boolean withData)
        {
            return granted ? " granted cache=" + cacheSize + " window=" + windowSize
                           : " denied: " + reason;
        }
    }

    /**
     * The share ends; the command alone is the message.
     */
    public static final class Stop extends Empty
    {
        public Stop()                   { super(AppShareProtocol.STOP_CMD); }
        public void dispatch()          { handler.handleStop(this); }
    }

    /** The host's shared area comes to the front (visible) or goes behind. */
    public static final class Front extends AppShareMessage
    {
        private boolean visible;

        public Front(boolean visible)
        {
            super(AppShareProtocol.FRONT_CMD);
            this.visible = visible;
        }

        public boolean isVisible()      { return visible; }
        /**
         * One boolean byte, read back into the flag the constructor set.
         */
        void read(DataInputStream in) throws IOException    { visible = in.readBoolean(); }
        void write(DataOutputStream out) throws IOException { out.writeBoolean(visible); }
        public void dispatch()          { handler.handleFront(this); }
        String describe(boolean withData) { return visible ? " visible" : " hidden"; }
    }

    public static final class Flush extends Empty
    {
        public Flush()                  { super(AppShareProtocol.FLUSH_CMD); }
        public void dispatch()          { handler.handleFlush(this); }
    }

    public static final class FlushAck extends Empty
    {
        public FlushAck()               { super(AppShareProtocol.FLUSH_ACK_CMD); }
        public void dispatch()          { handler.handleFlushAck(this); }
    }

    public static final class Refresh extends Empty
    {
        public Refresh()                { super(AppShareProtocol.REFRESH_CMD); }
        public void dispatch()          { handler.handleRefresh(this); }
    }

    /** An area of interest: its id and bounds. */
    abstract static class AOI extends AppShareMessage
    {
        private byte id;
        /**
         * Kept private and copied out by getBounds, so callers cannot change the bounds of a
         * message.
         */
        private Rectangle bounds = new Rectangle();

        AOI(int cmd, byte id, short x, short y, short w, short h)
        {
            super(cmd);
            this.id = id;
            bounds.setBounds(x, y, w, h);
        }

        public byte getID()             { return id; }
        public Rectangle getBounds()    { return new Rectangle(bounds); }

        void read(DataInputStream in) throws IOException
        {
            id = in.readByte();
            bounds.setBounds(in.readShort(), in.readShort(), in.readShort(), in.readShort());
        }

        /**
         * The four bounds values are written as 16 bits each, so they must fit a signed short to
         * be read back as sent.
         */
        void write(DataOutputStream out) throws IOException
        {
            out.writeByte(id);
            out.writeShort(bounds.x);
            out.writeShort(bounds.y);
            out.writeShort(bounds.width);
            out.writeShort(bounds.height);
        }

        String describe(boolean withData)
        {
            return " #" + id + " " + bounds.width + "x" + bounds.height + "@" + bounds.x + ","
                + bounds.y;
        }
    }

    public static final class AOIMove extends AOI
    {
        public AOIMove(byte id, short x, short y, short w, short h)
        {
            super(AppShareProtocol.AOI_MOVE_CMD, id, x, y, w, h);
        }

        public void dispatch()          { handler.handleAOIMove(this); }
    }

    public static final class AOIAdd extends AOI
    {
        /**
         * The package-private constructor leaves id and bounds at zero until read fills them;
         * unlike AOIMove, this type has no public constructor that takes values.
         */
        AOIAdd()                        { super(AppShareProtocol.AOI_ADD_CMD, (byte) 0, (short) 0, (short) 0, (short) 0, (short) 0); }
        public void dispatch()          { handler.handleAOIAdd(this); }
    }

    public static final class AOIRemove extends AOI
    {
        AOIRemove()                     { super(AppShareProtocol.AOI_REMOVE_CMD, (byte) 0, (short) 0, (short) 0, (short) 0, (short) 0); }
        public void dispatch()          { handler.handleAOIRemove(this); }
    }

    /** Encoded tiles of the shared screen (see AppShareTileDecoder). */
    public static final class ScreenData extends AppShareMessage
    {
        private byte[] data;

        public ScreenData(byte[] buf, int off, int len)
        {
            super(AppShareProtocol.SCREEN_DATA_CMD);
            // Copies len bytes starting at off, so the caller may reuse its buffer once the
            // message is built.
            data = new byte[len];
            System.arraycopy(buf, off, data, 0, len);
        }

        public byte[] getTileData()     { return data; }

        void read(DataInputStream in) throws IOException
        {
            // The tile data is whatever the stream reports as still available, so it must be the
            // last and only field; a ByteArrayInputStream, as used inside Multiple, reports
            // exactly its remaining bytes.
            data = new byte[in.available()];
            in.readFully(data);
        }

        void write(DataOutputStream out) throws IOException
        {
            // No length is written; the receiver takes the rest of the payload as the data.
            out.write(data);
        }

        public void dispatch()          { handler.handleScreenData(this); }

        String describe(boolean withData)
        {
            // With data, the hex dump begins on a new line and breaks again every 32 bytes.
            return " " + data.length + " bytes" + (withData ? hex(data, 0, data.length) : "");
        }
    }

    /** Acknowledges the given number of bytes of windowed data received. */
    public static final class ScreenDataAck extends AppShareMessage
    {
        private int bytes;

        public ScreenDataAck(int bytes)
        {
            super(AppShareProtocol.DATA_ACK_CMD);
            // Counts above MAX_ACK_LENGTH are clamped to it, but only here: read takes the value
            // as received.
            this.bytes = Math.min(bytes, AppShareProtocol.MAX_ACK_LENGTH);
        }

        public int getBytes()           { return bytes; }
        /**
         * Read as unsigned 16 bits, so 0 to 65535 come back unchanged; write keeps only the low 16
         * bits.
         */
        void read(DataInputStream in) throws IOException    { bytes = in.readUnsignedShort(); }
        void write(DataOutputStream out) throws IOException { out.writeShort(bytes); }
        public void dispatch()          { handler.handleScreenDataAck(this); }
        String describe(boolean withData) { return " " + bytes + " bytes"; }
    }

    /**
     * The host's pointer: its position, optionally which cursor image shows (an index) and
     * optionally that image's definition (15-bit pixels, negative ones transparent).
     */
    public static final class Cursor extends AppShareMessage
    {
        private short x;
        private short y;
        /**
         * -1 means no cursor index. Read sets it only when flag bit 1 is present, and then to a
         * value from 0 to 255.
         */
        private int id = -1;
        private int width;
        private int height;
        private int format;
        private int hotX;
        private int hotY;
        /**
         * Null means no image definition; a non-null image sets flag bit 2 when the message is
         * written.
         */
        private short[] image = null;

        public Cursor(short x, short y)
        {
            super(AppShareProtocol.CURSOR_CMD);
            this.x = x;
            this.y = y;
        }

        public Cursor(short x, short y, int id)
        {
            this(x, y);
            this.id = id;
        }

        public Cursor(short x, short y, int id, int width, int height, int format, int hotX,
                      int hotY, short[] image)
        {
            this(x, y, id);
            this.width = width;
            this.height = height;
            this.format = format;
            this.hotX = hotX;
            this.hotY = hotY;
            this.image = image;
        }

        public short getX()             { return x; }
        public short getY()             { return y; }
        public boolean hasID()          { return id >= 0; }
        public int getID()              { return id; }
        public boolean hasImage()       { return image != null; }
        public int getWidth()           { return width; }
        public int getHeight()          { return height; }
        public int getHotSpotX()        { return hotX; }
        public int getHotSpotY()        { return hotY; }
        public short[] getImageDataShort() { return image; }

        void read(DataInputStream in) throws IOException
        {
            x = in.readShort();
            y = in.readShort();
            // Bit 1 of the flags says an index byte follows, and bit 2 says an image definition
            // follows; either, both or neither may be set.
            int flags = in.readUnsignedByte();

            if ((flags & 1) != 0) {
                id = in.readUnsignedByte();
            }
            if ((flags & 2) != 0) {
                width = in.readUnsignedByte();
                height = in.readUnsignedByte();
                format = in.readUnsignedByte();
                hotX = in.readUnsignedByte();
                hotY = in.readUnsignedByte();
                // Width and height are single unsigned bytes, so an image holds at most 255 by 255
                // signed 16-bit pixels; a 16 by 16 cursor is 256 values, or 512 bytes.
                image = new short[width * height];
                for (int i = 0; i < image.length; i++) {
                    image[i] = in.readShort();
                }
            }
        }

        void write(DataOutputStream out) throws IOException
        {
            out.writeShort(x);
            out.writeShort(y);
            // The flags come from what is present: an index alone gives 1, an image alone gives 2,
            // and both give 3.
            out.writeByte((hasID() ? 1 : 0) | (hasImage() ? 2 : 0));
            if (hasID()) {
                out.writeByte(id);
            }
            if (hasImage()) {
                out.writeByte(width);
                out.writeByte(height);
                out.writeByte(format);
                out.writeByte(hotX);
                out.writeByte(hotY);
                // Writes width times height values from image, so the array must hold at least
                // that many.
                for (int i = 0; i < width * height; i++) {
                    out.writeShort(image[i]);
                }
            }
        }

        public void dispatch()          { handler.handleCursor(this); }

        String describe(boolean withData)
        {
            return " " + x + "," + y + (hasID() ? " #" + id : "")
                + (hasImage() ? " " + width + "x" + height + " hot " + hotX + "," + hotY : "");
        }
    }

    /** The host gives control to a user. */
    public static final class Control extends AppShareMessage
    {
        /**
         * The user address, sent and read as a signed 16-bit value.
         */
        private short user;

        public Control(short user)
        {
            super(AppShareProtocol.CONTROL_GRANT_CMD);
            this.user = user;
        }

        public short getUser()          { return user; }
        void read(DataInputStream in) throws IOException    { user = in.readShort(); }
        void write(DataOutputStream out) throws IOException { out.writeShort(user); }
        public void dispatch()          { handler.handleControl(this); }
        String describe(boolean withData) { return " to " + user; }
    }

    public static final class Release extends Empty
    {
        public Release()                { super(AppShareProtocol.CONTROL_RELEASE_CMD); }
        public void dispatch()          { handler.handleRelease(this); }
    }

    public static final class Revoke extends Empty
    {
        public Revoke()                 { super(AppShareProtocol.CONTROL_REVOKE_CMD); }
        public void dispatch()          { handler.handleRevoke(this); }
    }

    /** The controller's pointer position on the host's screen. */
    public static final class MouseMove extends AppShareMessage
    {
        private short x;
        private short y;

        public MouseMove(short x, short y)
        {
            super(AppShareProtocol.MOUSE_MOVE_CMD);
            this.x = x;
            this.y = y;
        }

        public short getX()             { return x; }
        public short getY()             { return y; }

        void read(DataInputStream in) throws IOException
        {
            x = in.readShort();
            y = in.readShort();
        }

        void write(DataOutputStream out) throws IOException
        {
            out.writeShort(x);
            out.writeShort(y);
        }

        public void dispatch()          { handler.handleMouseMove(this); }
        String describe(boolean withData) { return " " + x + "," + y; }
    }

    /**
     * A mouse button of the controller: the button (from 1), the modifiers held (shift 1,
     * ctrl 2, meta 4, alt 8) and the position.
     */
    public static class Mouse extends AppShareMessage
    {
        /**
         * Button and modifiers each travel as one unsigned byte, so 0 to 255.
         */
        private int button;
        private int modifiers;
        private short x;
        private short y;

        /**
         * Used by create for the four button commands; the fields stay zero until read fills them.
         */
        Mouse(int cmd)
        {
            super(cmd);
        }

        Mouse(int cmd, int button, boolean shift, boolean ctrl, boolean meta, boolean alt,
              short x, short y)
        {
            super(cmd);
            this.button = button;
            // Packs the four keys into bits: shift with alt gives 1 | 8 = 9, and ctrl alone gives
            // 2.
            this.modifiers = (shift ? 1 : 0) | (ctrl ? 2 : 0) | (meta ? 4 : 0) | (alt ? 8 : 0);
            this.x = x;
            this.y = y;
        }

        public int getButton()          { return button; }
        public short getX()             { return x; }
        public short getY()             { return y; }

        void read(DataInputStream in) throws IOException
        {
            button = in.readUnsignedByte();
            modifiers = in.readUnsignedByte();
            x = in.readShort();
            y = in.readShort();
        }

        void write(DataOutputStream out) throws IOException
        {
            out.writeByte(button);
            out.writeByte(modifiers);
            out.writeShort(x);
            out.writeShort(y);
        }

        public void dispatch()
        {
            // Down, up and click have their own handler methods; any other command, MOUSE_DRAG_CMD
            // included, goes to handleMouseDrag.
            switch (getCommand()) {
                case AppShareProtocol.MOUSE_DOWN_CMD:  handler.handleMouseDown(this);  break;
                case AppShareProtocol.MOUSE_UP_CMD:    handler.handleMouseUp(this);    break;
                case AppShareProtocol.MOUSE_CLICK_CMD: handler.handleMouseClick(this); break;
                default:                               handler.handleMouseDrag(this);  break;
            }
        }

        String describe(boolean withData)
        {
            return " button " + button + " mods=" + modifiers + " at " + x + "," + y;
        }
    }

    /**
     * These subclasses exist for sending. A received down or up arrives as a plain Mouse built by
     * create, not as an instance of these classes.
     */
    public static final class MouseDown extends Mouse
    {
        public MouseDown(int button, boolean shift, boolean ctrl, boolean meta, boolean alt,
                         short x, short y)
        {
            super(AppShareProtocol.MOUSE_DOWN_CMD, button, shift, ctrl, meta, alt, x, y);
        }
    }

    public static final class MouseUp extends Mouse
    {
        public MouseUp(int button, boolean shift, boolean ctrl, boolean meta, boolean alt,
                       short x, short y)
        {
            super(AppShareProtocol.MOUSE_UP_CMD, button, shift, ctrl, meta, alt, x, y);
        }
    }

    /** A key of the controller: its Java key code, its character and whether it went down. */
    public static final class Key extends AppShareMessage
    {
        private int keyCode;
        private char glyph;
        private boolean down;

        public Key(int keyCode, char glyph, boolean down)
        {
            super(AppShareProtocol.KEY_CMD);
            this.keyCode = keyCode;
            this.glyph = glyph;
            this.down = down;
        }

        public int getKeyCode()         { return keyCode; }
        public char getGlyph()          { return glyph; }
        public boolean isDown()         { return down; }

        void read(DataInputStream in) throws IOException
        {
            // The key code is a full int and the character is a 16-bit char, followed by the down
            // flag.
            keyCode = in.readInt();
            glyph = in.readChar();
            down = in.readBoolean();
        }

        void write(DataOutputStream out) throws IOException
        {
            out.writeInt(keyCode);
            out.writeChar(glyph);
            out.writeBoolean(down);
        }

        public void dispatch()          { handler.handleKey(this); }

        String describe(boolean withData)
        {
            return " code=" + keyCode + " char=0x" + Integer.toHexString(glyph)
                + (down ? " down" : " up");
        }
    }

    /** The whole list of status values a client subscribes to (an empty list ends them). */
    public static final class Subscribe extends AppShareMessage
    {
        /**
         * A list owned by the message: create passes an empty list and read appends to its copy.
         */
        private List requests;

        /** @param requests the Subscribe.Request list */
        public Subscribe(List requests)
        {
            super(AppShareProtocol.SUBSCRIBE_CMD);
            // Because the list is copied, later changes to the caller's list do not reach the
            // message or its cached payload.
            this.requests = new ArrayList(requests);
        }

        /** Returns the Subscribe.Request list. */
        public List getRequests()       { return requests; }

        void read(DataInputStream in) throws IOException
        {
            // Request and argument counts are unsigned bytes, so each is at most 255; the code and
            // each argument are signed 16-bit values.
            for (int n = in.readUnsignedByte(); n > 0; n--) {
                Request req = new Request(in.readShort());

                for (int a = in.readUnsignedByte(); a > 0; a--) {
                    req.addArg(Short.valueOf(in.readShort()));
                }
                requests.add(req);
            }
        }

        void write(DataOutputStream out) throws IOException
        {
            // The request count goes out as one byte, then each code, its argument count and its
            // arguments, in the order read expects them.
            out.writeByte(requests.size());
            for (Iterator i = requests.iterator(); i.hasNext();) {
                Request req = (Request) i.next();

                out.writeShort(req.code);
                out.writeByte(req.args.size());
                for (Iterator a = req.args.iterator(); a.hasNext();) {
                    out.writeShort(((Short) a.next()).shortValue());
                }
            }
        }

        public void dispatch()          { handler.handleSubscribe(this); }
        String describe(boolean withData) { return " " + requests; }

        /** A subscription to one status code, with the code's arguments. */
        public static class Request
        {
            private final int code;
            /**
             * The arguments in the order added, each written as a signed 16-bit value.
             */
            private final List args = new ArrayList();

            public Request(int code)
            {
                this.code = code;
            }

            public int getCode()        { return code; }

            /** Returns the arguments (Short), in the order added. */
            public List getArgs()       { return args; }

            public void addArg(Short arg)
            {
                args.add(arg);
            }

            public String toString()
            {
                return AppShareProtocol.getStatusString(code) + args;
            }
        }
    }

    /**
     * Status values, each a status code, the client it is about and a value of the code's type
     * (AppShareProtocol.getStatusType).
     */
    public static final class Status extends AppShareMessage
    {
        /**
         * The values in the order added; read appends each value it decodes.
         */
        private final List values = new ArrayList();

        public Status()
        {
            super(AppShareProtocol.STATUS_CMD);
        }

        /** Adds a value: a Byte, Short, Integer or String as the code's type asks. */
        public void addValue(int code, short client, Object value)
        {
            Element e = new Element();

            e.code = code;
            e.client = client;
            e.value = value;
            values.add(e);
        }

        public ValueIterator getValues()
        {
            return new ValueIterator(values.iterator());
        }

        void read(DataInputStream in) throws IOException
        {
            // The value count is an unsigned 16-bit number, unlike the one-byte counts of other
            // messages, so up to 65535 values.
            for (int n = in.readUnsignedShort(); n > 0; n--) {
                int code = in.readShort();
                short client = in.readShort();
                Object value;

                // The code alone decides how the value is encoded. A code with no known type
                // throws, because the rest of the payload cannot be parsed, and construct turns
                // the whole Status into an Unknown.
                switch (AppShareProtocol.getStatusType(code)) {
                    case AppShareProtocol.VAL_TYPE_BOOL:   value = Boolean.valueOf(in.readBoolean()); break;
                    case AppShareProtocol.VAL_TYPE_BYTE:   value = Byte.valueOf(in.readByte()); break;
                    case AppShareProtocol.VAL_TYPE_SHORT:  value = Short.valueOf(in.readShort()); break;
                    case AppShareProtocol.VAL_TYPE_INT:    value = Integer.valueOf(in.readInt()); break;
                    case AppShareProtocol.VAL_TYPE_STRING: value = in.readUTF(); break;
                    default: throw new IOException("Unknown status code " + code);
                }
                addValue(code, client, value);
            }
        }

        void write(DataOutputStream out) throws IOException
        {
            out.writeShort(values.size());
            for (Iterator i = values.iterator(); i.hasNext();) {
                Element e = (Element) i.next();

                out.writeShort(e.code);
                out.writeShort(e.client);
                // Write picks the encoding by the value's class, not by its code, so each value
                // must have the class that its code's type calls for, or the receiver misreads the
                // stream. Any value that is not a Boolean, Byte, Short or Integer is written in
                // its string form.
                if (e.value instanceof Boolean) {
                    out.writeBoolean(((Boolean) e.value).booleanValue());
                } else if (e.value instanceof Byte) {
                    out.writeByte(((Byte) e.value).byteValue());
                } else if (e.value instanceof Short) {
                    out.writeShort(((Short) e.value).shortValue());
                } else if (e.value instanceof Integer) {
                    out.writeInt(((Integer) e.value).intValue());
                } else {
                    out.writeUTF(String.valueOf(e.value));
                }
            }
        }

        public void dispatch()          { handler.handleStatus(this); }

        String describe(boolean withData)
        {
            StringBuffer buf = new StringBuffer();

            for (Iterator i = values.iterator(); i.hasNext();) {
                Element e = (Element) i.next();

                buf.append(" ").append(AppShareProtocol.getStatusString(e.code)).append("[")
                   .append(e.client).append("]=").append(e.value);
            }
            return buf.toString();
        }

        /** One status value, filled by ValueIterator.getNext. */
        public static final class Element
        {
            /**
             * Public fields, filled either by addValue or by ValueIterator.getNext.
             */
            public int code;
            public short client;
            public Object value;
        }

        /** Walks the values of a Status. */
        public static final class ValueIterator
        {
            private final Iterator it;

            ValueIterator(Iterator it)
            {
                this.it = it;
            }

            public boolean hasMoreValues()
            {
                return it.hasNext();
            }

            /** Copies the next value into the element given. */
            public void getNext(Element elem)
            {
                // Copies the fields into the caller's element, so one Element can be reused for
                // every value. Call hasMoreValues first: going past the end makes the underlying
                // iterator throw NoSuchElementException.
                Element e = (Element) it.next();

                elem.code = e.code;
                elem.client = e.client;
                elem.value = e.value;
            }
        }
    }

    /** A new window size in bytes. */
    public static final class WindowChange extends AppShareMessage
    {
        private int size;

        public WindowChange(int size)
        {
            super(AppShareProtocol.WINDOW_CHANGE_CMD);
            this.size = size;
        }

        public int getWindowSize()      { return size; }
        void read(DataInputStream in) throws IOException    { size = in.readInt(); }
        void write(DataOutputStream out) throws IOException { out.writeInt(size); }
        public void dispatch()          { handler.handleWindowChange(this); }
        String describe(boolean withData) { return " " + size; }
    }

    /** A new tile history size in bytes. */
    public static final class CacheChange extends AppShareMessage
    {
        private int size;

        public CacheChange(int size)
        {
            super(AppShareProtocol.CACHE_CHANGE_CMD);
            this.size = size;
        }

        public int getCacheSize()       { return size; }
        void read(DataInputStream in) throws IOException    { size = in.readInt(); }
        void write(DataOutputStream out) throws IOException { out.writeInt(size); }
        public void dispatch()          { handler.handleCacheChange(this); }
        String describe(boolean withData) { return " " + size; }
    }

    /** Confirms a window or cache change: the command answered and the size in force. */
    public static final class ChangeAck extends AppShareMessage
    {
        private int reference;
        private int size;

        public ChangeAck(int reference, int size)
        {
            super(AppShareProtocol.CHANGE_ACK_CMD);
            this.reference = reference;
            this.size = size;
        }

        public int getReference()       { return reference; }
        public int getConfirmSize()     { return size; }

        void read(DataInputStream in) throws IOException
        {
            // The reference is one unsigned byte and the size a full int.
            reference = in.readUnsignedByte();
            size = in.readInt();
        }

        void write(DataOutputStream out) throws IOException
        {
            out.writeByte(reference);
            out.writeInt(size);
        }

        public void dispatch()          { handler.handleChangeAck(this); }
        String describe(boolean withData) { return " to " + reference + ": " + size; }
    }

    /**
     * Asks a user to start sharing, to give control or to stop (REMOTE_START_* modes), with
     * REMOTE_START_*_FLAG flags; with the password flag, the answer to the host's password
     * challenge follows.
     */
    public static final class RemoteStart extends AppShareMessage
    {
        private int mode;
        private int flags;
        private byte[] password = null;

        public RemoteStart(int mode, int flags)
        {
            super(AppShareProtocol.REMOTE_START_CMD);
            this.mode = mode;
            // The password flag is cleared here so that only setPassword sets it; read uses that
            // flag to decide whether password bytes follow.
            this.flags = flags & ~AppShareProtocol.REMOTE_START_PASSWORD_FLAG;
        }

        public void setPassword(byte[] password)
        {
            this.password = password;
            // With the flag set, the reader expects a length byte and then the password bytes
            // after the flags.
            flags |= AppShareProtocol.REMOTE_START_PASSWORD_FLAG;
        }

        public int getStartMode()       { return mode; }
        /**
         * True only when every bit of flag is set: with flags 0x5, checkFlag(0x1) and
         * checkFlag(0x5) are true but checkFlag(0x3) is false.
         */
        public boolean checkFlag(int flag) { return (flags & flag) == flag; }
        public byte[] getPassword()     { return password; }

        /** A remote start shares the desktop: no request names applications. */
        public Object[] getApps()       { return null; }

        /** A remote start shares the desktop: no request names a region. */
        public Rectangle getRegion()    { return null; }

        void read(DataInputStream in) throws IOException
        {
            mode = in.readUnsignedByte();
            flags = in.readInt();
            // The password is a one-byte length followed by that many bytes, so it can be 0 to 255
            // bytes long.
            if (checkFlag(AppShareProtocol.REMOTE_START_PASSWORD_FLAG)) {
                password = new byte[in.readUnsignedByte()];
                in.readFully(password);
            }
        }

        void write(DataOutputStream out) throws IOException
        {
            out.writeByte(mode);
            out.writeInt(flags);
            // Written when a password is present; setPassword sets both the password and the flag
            // the reader checks.
            if (password != null) {
                out.writeByte(password.length);
                out.write(password);
            }
        }

        public void dispatch()          { handler.handleRemoteStart(this); }

        String describe(boolean withData)
        {
            // Modes count from 1, so mode 1 is shown as REMOTE_START_MODES[0]; a mode outside the
            // table is shown as its number.
            return " " + (mode >= 1 && mode <= AppShareProtocol.REMOTE_START_MODES.length
                          ? AppShareProtocol.REMOTE_START_MODES[mode - 1] : "mode " + mode)
                + " flags=0x" + Integer.toHexString(flags);
        }
    }

    /**
     * Answers a remote start: the command answered, a REMOTE_REPLY_* code, a message to show
     * (localized where it is shown) and keyed data (REMOTE_REPLY_DATA_*_KEY).
     */
    public static final class RemoteReply extends AppShareMessage
    {
        private int request;
        private int response;
        private I18nMessage message;
        /**
         * A TreeMap, so keys are written in ascending order, and adding the same key twice keeps
         * only the last value.
         */
        private final java.util.Map info = new java.util.TreeMap();

        public RemoteReply(int request, int response, I18nMessage message)
        {
            super(AppShareProtocol.REMOTE_REPLY_CMD);
            this.request = request;
            this.response = response;
            this.message = message;
        }

        public void addInfo(int key, byte value)
        {
            // A single byte is stored as a one-element array, which getInfoInt reads back.
            addInfo(key, new byte[] {value});
        }

        public void addInfo(int key, byte[] value)
        {
            info.put(Integer.valueOf(key), value);
        }

        /** Returns the data under the key, or null. */
        public byte[] getInfo(int key)
        {
            return (byte[]) info.get(Integer.valueOf(key));
        }

        /** Returns the one-byte data under the key, or the default. */
        public int getInfoInt(int key, int dft)
        {
            byte[] value = getInfo(key);

            // Masks the first byte to 0..255, so a stored -1 comes back as 255; missing or empty
            // data gives the default.
            return value == null || value.length == 0 ? dft : value[0] & 0xff;
        }

        public int getRequest()         { return request; }
        public int getResponse()        { return response; }
        public I18nMessage getMessage() { return message; }

        void read(DataInputStream in) throws IOException
        {
            request = in.readUnsignedByte();
            response = in.readUnsignedByte();
            // I18nMessage reads and writes its own format, which sits between the two codes and
            // the keyed data.
            message = I18nMessage.read(in);
            for (int n = in.readUnsignedByte(); n > 0; n--) {
                int key = in.readUnsignedByte();
                // Each entry is a key byte, an unsigned 16-bit length and that many data bytes, so
                // a value can be up to 65535 bytes.
                byte[] value = new byte[in.readUnsignedShort()];

                in.readFully(value);
                addInfo(key, value);
            }
        }

        void write(DataOutputStream out) throws IOException
        {
            out.writeByte(request);
            out.writeByte(response);
            // A message to send needs a non-null message here, since its write is called directly.
            message.write(out);
            // The entry count is one byte, so at most 255 keys, each written as a single byte.
            out.writeByte(info.size());
            for (Iterator i = info.entrySet().iterator(); i.hasNext();) {
                java.util.Map.Entry e = (java.util.Map.Entry) i.next();
                byte[] value = (byte[]) e.getValue();

                out.writeByte(((Integer) e.getKey()).intValue());
                out.writeShort(value.length);
                out.write(value);
            }
        }

        public void dispatch()          { handler.handleRemoteReply(this); }

        String describe(boolean withData)
        {
            return " to " + request + ": " + response + " keys=" + info.keySet();
        }
    }

    /** The controller's scroll wheel: the distance turned. */
    public static final class ScrollWheel extends AppShareMessage
    {
        private int distance;

        public ScrollWheel(int distance)
        {
            super(AppShareProtocol.SCROLL_WHEEL_CMD);
            this.distance = distance;
        }

        public int getDistance()        { return distance; }
        /**
         * A signed 16-bit value, so negative distances come back negative; write keeps only the
         * low 16 bits of the int.
         */
        void read(DataInputStream in) throws IOException    { distance = in.readShort(); }
        void write(DataOutputStream out) throws IOException { out.writeShort(distance); }
        public void dispatch()          { handler.handleScrollWheel(this); }
        String describe(boolean withData) { return " " + distance; }
    }

    /** The host's screen changed size. */
    public static final class ResolutionChange extends AppShareMessage
    {
        private int width;
        private int height;

        ResolutionChange()
        {
            super(AppShareProtocol.RESOLUTION_CHANGE_CMD);
        }

        void read(DataInputStream in) throws IOException
        {
            // Width and height as signed 16-bit values, in the same order write puts them;
            // describe shows them as width x height.
            width = in.readShort();
            height = in.readShort();
        }

        void write(DataOutputStream out) throws IOException
        {
            out.writeShort(width);
            out.writeShort(height);
        }

        public void dispatch()          { handler.handleResolutionChange(this); }
        String describe(boolean withData) { return " " + width + "x" + height; }
    }
}
