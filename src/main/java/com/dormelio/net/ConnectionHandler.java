package com.dormelio.net;

import java.util.LinkedList;

/**
 * <P>An interface for connection handler implementations.  When a socket
 * is connected to an <TT>EndpointListener</TT>, the <TT>EndpointListener</TT>
 * passes metadata about the connection to each registered
 * <TT>ConnectionHandler</TT> to determine how (and if) the incoming
 * connection should be accepted.</P>
 *
 */
public interface ConnectionHandler
{
    /**
     * Returns whether this <TT>ConnectionHandler</TT> is a <I>universal</I>
     * connection handler.  A universal handler will accept ANY connection
     * attempt.  If no specialized handlers accept a connection, then any
     * universal handlers will be given a chance to accept it.
     *
     *  @return True if this connection handler is a universal connection
     *  handler.
     */
    public abstract boolean isUniversal();


    /**
     * Examines the received connection metadata to determine if it fits the
     * connection method of this <TT>ConnectionHandler</TT> instance.  This
     * method has no side effects:  for example on invocation some bytes from
     * the inbound socket stream may be read and examined, but none of the
     * incoming data will be <I>consumed</I> so that future operations such as
     * <TT>InputStream.read()</TT> will behave as expected.
     *
     *  @param conn The connection to examine.
     *	@return <TT>true</TT> if the incoming connection data matches the
     *	connection method supported by this <TT>ConnectionHandler</TT>
     *	instance, and if this handler wishes to attempt acceptance of the
     *	connection.  <TT>false</TT> if the incoming connection data does not
     *	match this even if it might match future handlers, and also
     *	<TT>false</TT> to indicate that though this handler supports the
     *	inbound connection type, it cannot or will not handle this particular
     *	one.
     */
    public abstract boolean check(Endpoint conn);

    /**
     * Called by <TT>EndpointListener</TT> to allow a <TT>ConnectionHandler</TT>
     * to attempt acceptance of a connection.  After having returned
     * <TT>true</TT> from a <TT>check()</TT> invocation, this method will be
     * called to allow the <TT>ConnectionHandler</TT> to attempt to accept
     * the connection.
     *
     *  @param conn The connection to be accepted.
     *  @param conQueue The listener queue that the <TT>ConnectionHandler</TT>
     *	should either deposit the accepted connection, an <TT>IOException</TT>
     *	describing a failure, or no result (return normally) if the
     *	acceptance failed but not in an exceptional way.  If the acceptance
     *	failed in an exceptional way and an <TT>IOException</TT> describing
     *	the problem is deposited, then the <TT>ConnectionHandler</TT> <I>must
     *	close</I> the socket to free its system resources immediately.
     *	Otherwise a <I>local socket leak</I> will occur.
     */
    public abstract void accept(Endpoint conn, LinkedList conQueue);
}
