package com.dormelio.browser.proxy;

/**
 * Describes browser helper messages for debug traces.
 */
public class BrowserMsg
{
    /**
     * Holds static routines only and is never instantiated.
     */
    private BrowserMsg() { }


    /**
     * Returns a description of a message: its name (or ID), slot and
     * arguments.
     *
     * @param msg  The message.
     */
    public static String toString( Message msg )
    {
        StringBuffer buf = new StringBuffer();
        buf.append( getName( msg.getMessageID() ) );
        buf.append( " [slot " ).append( msg.getContext() ).append( ']' );
        for ( int i = 0; i < msg.getArgCount(); i++ ) {
            buf.append( i == 0 ? " (" : ", " );
            Object a = msg.getArg( i );
            if ( a instanceof String ) buf.append( '\'' ).append( a ).append( '\'' );
            else buf.append( a );
        }
        if ( msg.getArgCount() > 0 ) buf.append( ')' );
        return buf.toString();
    }


    /**
     * Returns the name of a message ID, as ProxyBrowserPaneImpl uses it.
     */
    static String getName( int id )
    {
        switch ( id ) {
            case 255: return "UNAVAILABLE";
            case 257: return "SET_WINDOW";
            case 258: return "READY";
            case 259: return "DISPOSE";
            case 260: return "SET_SIZE";
            case 513: return "NAVIGATE";
            case 514: return "GO_BACK";
            case 515: return "GO_FORWARD";
            case 516: return "STOP";
            case 769: return "NAVIGATE_NOTIFY";
            case 770: return "NAVIGATE_COMPLETE";
            case 772: return "SET_TITLE";
            case 773: return "BACK_ENABLED";
            case 774: return "FORWARD_ENABLED";
            default:  return "MSG_" + id;
        }
    }
}
