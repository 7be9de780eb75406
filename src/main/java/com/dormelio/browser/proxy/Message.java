package com.dormelio.browser.proxy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message exchanged with the browser helper process.  On the stream a
 * message is its ID (short), its context (short, the slot of the browser
 * pane it concerns), the number of arguments (short), and each argument as
 * a type tag byte followed by its value: 's' a UTF string, 'i' an int,
 * 'j' a long, 'h' a short, 'z' a boolean.
 */
public class Message
{
    short       id;
    short       context;
    Object[]    args;


    /**
     * Creates a message to be transmit.
     *
     * @param id       The message ID.
     * @param context  The slot the message concerns.
     * @param args     The arguments: String, Integer, Long, Short or Boolean.
     */
    public Message( short id, short context, Object... args )
    {
        this.id = id;
        this.context = context;
        this.args = args;
    }


    /**
     * Reads the next message from a stream.
     *
     * @param in  The stream from the helper process.
     * @throws IOException If the stream fails, ends, or holds an unknown argument type.
     */
    public Message( DataInputStream in ) throws IOException
    {
        id = in.readShort();
        context = in.readShort();
        args = new Object[in.readShort()];
        for ( int i = 0; i < args.length; i++ ) {
            int tag = in.readByte();
            switch ( tag ) {
                case 's': args[i] = in.readUTF(); break;
                case 'i': args[i] = Integer.valueOf( in.readInt() ); break;
                case 'j': args[i] = Long.valueOf( in.readLong() ); break;
                case 'h': args[i] = Short.valueOf( in.readShort() ); break;
                case 'z': args[i] = Boolean.valueOf( in.readBoolean() ); break;
                default:  throw new IOException( "Unknown argument type " + tag + " in message " + id );
            }
        }
    }


    /**
     * Writes this message to a stream.
     *
     * @param out  The stream to the helper process.
     * @throws IOException If the stream fails.
     */
    public void writeMessage( DataOutputStream out ) throws IOException
    {
        out.writeShort( id );
        out.writeShort( context );
        out.writeShort( args.length );
        for ( int i = 0; i < args.length; i++ ) {
            Object a = args[i];
            if ( a instanceof String )       { out.writeByte( 's' ); out.writeUTF( (String)a ); }
            else if ( a instanceof Integer ) { out.writeByte( 'i' ); out.writeInt( ((Integer)a).intValue() ); }
            else if ( a instanceof Long )    { out.writeByte( 'j' ); out.writeLong( ((Long)a).longValue() ); }
            else if ( a instanceof Short )   { out.writeByte( 'h' ); out.writeShort( ((Short)a).shortValue() ); }
            else if ( a instanceof Boolean ) { out.writeByte( 'z' ); out.writeBoolean( ((Boolean)a).booleanValue() ); }
            else throw new IOException( "Argument " + i + " of message " + id + " cannot be written: " + a );
        }
    }


    /**
     * Returns the message ID.
     */
    public short getMessageID() { return id; }


    /**
     * Returns the slot the message concerns.
     */
    public short getContext() { return context; }


    /**
     * Returns a string argument.
     *
     * @param i  The index of the argument.
     */
    public String getString( int i ) { return (String)args[i]; }


    /**
     * Returns a boolean argument.
     *
     * @param i  The index of the argument.
     */
    public boolean getBool( int i ) { return ((Boolean)args[i]).booleanValue(); }


    /**
     * Returns the number of arguments.
     */
    int getArgCount() { return args.length; }


    /**
     * Returns an argument.
     *
     * @param i  The index of the argument.
     */
    Object getArg( int i ) { return args[i]; }
}
