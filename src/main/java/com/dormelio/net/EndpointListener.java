package com.dormelio.net;

import java.util.Iterator;
import java.util.LinkedList;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.StringTokenizer;

/**
 * <P>An implementation of server-side Endpoint connections.  This class
 * listens for multiple types of connections at the same time.  The types
 * of connection methods accepted may be specified at construction time,
 * and separate instances of <TT>EndpointListeners</TT> are required for
 * separate connections types.</P>
 *
 */
public class EndpointListener
  implements Runnable
{
  /*-------------------------------------------------------------------------*\
  ** Public Constructor
  \*-------------------------------------------------------------------------*/
  
  /**
   * Constructs an <TT>EndpointListener</TT> instance with a default backlog
   * of 50 connections and a comma-delimited string of supported connection
   * types to accept.
   *
   *	@param protocols The comma-delimeted string of supported connection
   *	types.
   *	@param port The listening port.  A port of 0 indicates that the
   *	server should select an ephemeral port.
   *	@throws IOException If a socket error occurs or corresponds to the
   *	invocation of the constructor.
   */
  public EndpointListener(String protocols, int port) throws IOException
  {
    // Defaults are a backlog of 50 and a null bind address, which binds all local addresses.
    this(protocols, port, 50, null);
  }
  
  
  /**
   * Constructs an <TT>EndpointListener</TT> instance with the requested
   * backlog length and comma-delimited string of supported connection types
   * to accept.
   *
   *	@param protocols The comma-delimeted string of supported
   *	connection types.
   *	@param port The listening port.  A port of 0 indicates that the
   *	server should select an ephemeral port.
   *	@param backlog The maximum length of queued incoming connections.  Must
   *	be greater than 0, otherwise 50 will be used.
   *	@throws IOException If a socket error occurs or corresponds to the
   *	invocation of the constructor.
   */
  public EndpointListener(String protocols, int port, int backlog)
    throws IOException
  {
    this(protocols, port, backlog, null);
  }
  
  
  /**
   * Constructs an <TT>EndpointListener</TT> instance bound to the requested
   * address with the requested backlog length and comma-delimited string of
   * supported connection types to accept.
   *
   *  @param protocols The comma-delimeted string of supported
   *  connection types.
   *  @param port The listening port.  A port of 0 indicates that the
   *  server should select an ephemeral port.
   *  @param backlog The maximum length of queued incoming connections.  Must
   *  be greater than 0, otherwise 50 will be used.
   *	@param bindAddr The specific address to bind to on the local host.  If
   *	<TT>null</TT> this will result in a wildcard bind.
   *	@throws IOException If a socket error occurs or corresponds to the
   *	invocation of the constructor.
   */
  public EndpointListener(String protocols, int port, int backlog,
      InetAddress bindAddr) throws IOException
  {
    // port and bindAddr are replaced by the actual bound values once parseProtocols() creates the
    // socket.
    this.port = port;
    this.bindAddr = bindAddr;
    this.backlog = backlog;

    // Parse the protocols and locate handlers per validated protocols.  Only
    // one protocol can be universal so check that, too.
    parseProtocols(protocols);
  }


  /*-------------------------------------------------------------------------*\
  ** Public Routines
  \*-------------------------------------------------------------------------*/
  
  /**
   * Accepts an incoming connection, blocking until either the connection
   * completes or fails, or until the requested listening timeout (see
   * setSoTimeout) occurs.
   *
   *	@return The accepted connection.
   *	@throws InterruptedIOException If the specified timeout
   *	is non-zero and expires.
   */
  public Endpoint accept() throws IOException
  {
    // Get the isntance variables that are "stable" for passing into other
    // routines.
    ServerSocket serverSocket = socket;
    // The fields are copied once because close() may set them to null concurrently; this call
    // keeps working on the queue it started with.
    LinkedList localQueue = queue;

    // If the "accept queue" is non-null, then we're running through the
    // burrowing implementation of accept().  Otherwise, fall-back to a
    // simple direct socket accept implementation.
    if (localQueue != null) 
    {
      // Define the local variable that will hold the new connection (either
      // socket or exception) on the server side.  Wait for it to be
      // deposited into the queue.
      Object obj = null;
      
      // The accept timeout, if positive, specifies the absolute time (in ms)
      // that the listener must finish.
      long timeoutAt;
      // soTimeout is in seconds, e.g. 5 gives a deadline 5000 ms from now. Zero or negative means
      // wait without limit.
      if (soTimeout <= 0) timeoutAt = -1;
      else timeoutAt = System.currentTimeMillis() + (soTimeout * 1000);
      
      synchronized (localQueue)
      {
        // Wait while the queue is empty, until a timeout possibly
        // expires.
        while (localQueue.isEmpty())
        {
          // Once the listener has stopped using this queue, nothing more will arrive in it.
          if (queue != localQueue)
            throw new SocketException("Socket is closed");

          if (timeoutAt > 0) // If a timeout is expected, figure it out.
          {
            long now = System.currentTimeMillis();
            long delay = timeoutAt - now;

            // The non-positive check must come first because wait(0) would block forever rather
            // than time out.
            if (delay <= 0)
              throw new InterruptedIOException();

            try
            {
              // The enclosing loop rechecks the queue after each wake-up, since another accept()
              // caller may have taken the item or the wake-up may be spurious.
              localQueue.wait(delay);
            }
            catch (InterruptedException ex)
            {
              // An interrupt of the waiting thread is reported as InterruptedIOException, the same
              // as a timeout.
              throw new InterruptedIOException();
            }
          }
          else
          {
            // If there's no timeout in place, then wait forever.
            try
            {
              localQueue.wait();
            }
            catch (InterruptedException ex)
            {
              throw new InterruptedIOException();
            }
          }
        }

        // If we made it here, then there's something in the queue.  This
        // something is an Endpoint, unless it's an IOException.
        obj = localQueue.removeFirst();
      }

      // At this point, obj represents a remotely accepted connection or
      // exception.  If it's an exception, then throw it.
      if (obj instanceof IOException) throw (IOException)obj;
      // Items are Endpoints or IOExceptions deposited by handlers, by the accept thread, or by
      // close().
      if (obj instanceof Endpoint) return (Endpoint)obj;

      // If we made it here, then there is something funky in the queue.  We're
      // not sure what's going on.  Throw an unexpected server state exception.
      throw new IllegalStateException
        ("Invalid object in EndpointListener queue.");
    } // if the local queue variable is non-null
    else
    {
      // If we made it here, then there is no pending accept queue, but there
      // should be an accept socket.  If we cannot find it, then throw an
      // exception.
      
      if (serverSocket != null)
      {
        // Direct mode runs no handlers; every socket is wrapped as it comes, and blocking is
        // governed by the server socket's own timeout.
        Socket s = serverSocket.accept();

        return new ProxyEndpoint(s);
      }
      else throw new SocketException("Socket is closed");
    }
  }
  
  
  /**
   * Checks whether this <TT>EndpointListener</TT> has been closed by the
   * user.
   *
   *	@return True if this <TT>EndpointListener</TT> has been closed by
   *	the user.
   */
  public boolean isClosed()
  {
    boolean closed = false;

    synchronized (lock)
    {
      // In direct mode queue is always null, so closed means the socket is gone; in queued mode
      // both must be null.
      closed = (socket == null) && (queue == null);
    }

    return closed;
  }
  
  
  /**
   * Closes this <TT>EndpointListener</TT>, preventing the establishment of new
   * connections but not affecting already accepted connections.  Threads
   * waiting in <TT>accept()</TT> receive a <TT>SocketException</TT>.
   */
  public void close()
  {
    synchronized (lock)
    {
      // Closing the socket first makes the accept thread's blocking accept() fail, which ends its
      // loop.
      if (socket != null)
      {
        try { socket.close(); } catch (IOException ex) {}
        
        socket = null;
      }
      
      if (queue != null)
      {
        synchronized (queue)
        {
          // addFirst puts the exception ahead of any queued connections, so the next accept() on
          // this queue throws it. Locks are taken as lock then queue; run() never holds both at
          // once.
          queue.addFirst(new SocketException("Socket is closed"));
          queue.notifyAll();

          // With both socket and queue null, isClosed() turns true and new accept() calls take the
          // direct path, which throws SocketException.
          queue = null;
        }
      }
      
      if (thread != null)
      {
        thread.interrupt();
        thread = null;
      }
      
      // The handlers and protocols are not cleared on close.
    }
  }

  /**
   * Closes this listener, ignoring any error raised while closing.
   */
  public void closeForce(){
      try{
          close();
      }catch(Throwable t){
      }
  }

  /**
   * Returns the current timeout in seconds
   * for operations on this <TT>EndpointListener</TT>.  A positive timeout
   * value represents the maximum time that a thread can block while waiting
   * for a connection.  A value of zero represents an infinite timeout.
   */
  public int getSoTimeout()
  {
    return soTimeout;
  }
  
  
  /**
   * Sets the timeout for operations on this
   * <TT>EndpointListener</TT>.  A positive timeout value represents the
   * maximum time that a thread can block while waiting for a connection.  A
   * value of zero represents an infinite timeout.  In direct mode the value
   * is also passed on to the underlying server socket.
   *
   *  @param timeout The desired timeout.
   *  @throws SocketException If there is an error in the underlying protocol.
   */
  public void setSoTimeout(int timeout) throws SocketException
  {
    synchronized (lock)
    {
      soTimeout = timeout;
      
      if (socket != null && queue == null) socket.setSoTimeout(timeout);
    }
  }
  

  /**
   * Return the port that is listening for connections on this
   * <TT>EndpointListener</TT>.  If an ephemeral port was specified, this
   * property can be used to determine what actual port the server has bound
   * to.
   *
   *	@return The local port for this <TT>EndpointListener</TT>.
   */
  public int getLocalPort()
  {
    return port;
  }


  /**
   * Return the address that is listening for connections on 
   * this <TT>EndpointListener</TT>.  This will be the "all" address
   * (i.e. 0.0.0.0) unless a <TT>bindAddr</TT> was specified
   * upon construction.
   *
   *	@return The bind address for this <TT>EndpointListener</TT>.
   */
  public InetAddress getInetAddress()
  {
    return bindAddr;
  }


 /**
  * <P>Returns whether a connection handler exists for the given
  * connection method.</P>
  *
  *	@param name The name of a connection method.
  */
  public static boolean isTunnelMethodAvailable(String name)
  {
    return getConnectionHandler(name) != null;
  }    

  
  /*-------------------------------------------------------------------------*\
  ** Private/Protected Methods
  \*-------------------------------------------------------------------------*/


  /**
   * <P>A small routine to parse a list of protocol (connection types) and attempt
   * to locate valid <TT>ConnectionHandler</TT> classes for each.  If a valid
   * class with matching name is not found, this routine will generate an
   * exception.
   * 
   *	@param protocols The comma-delimeted string of connection types
   *	(i.e. HTTP/RHTTP)
   *	@throws IOException Thrown if an invalid protocol is specified or,
   *	if multiple universal protocols are specified.
   */
  private void parseProtocols(String protocols) throws IOException
  {
    // First, determine if the protocols specified are all direct
    // connections
    StringTokenizer parser = new StringTokenizer(protocols, ",");
    // direct stays true only if every token is "Direct" in any case; an empty protocol list also
    // leaves it true, giving direct mode with no handlers.
    boolean direct = true;

    String universalName = null;
    ConnectionHandler universalHandler = null;
    
    while (parser.hasMoreTokens())
    {
      // A token of only spaces trims to empty and makes getConnectionHandler() throw
      // StringIndexOutOfBoundsException.
      String token = (parser.nextToken()).trim();

      // If any handlers are not "direct" handlers, then we will create and
      // maintain an accept thread for the listening socket.  Otherwise, if
      // *all* handlers are "direct", then we will fall back to a simple,
      // direct-connection accept mode.
      if (!token.equalsIgnoreCase("Direct")) direct = false;

      // Determine if an appropriate handler exists within the
      // specified protocol packages.
      ConnectionHandler handler = getConnectionHandler(token);
      
      if (handler == null)
        throw new EndpointException
        ("Handler for protocol '" + token + "' not found.");

      // A universal handler accepts anything, so only one is allowed, and it is appended after the
      // loop so every specialized handler is checked first.
      if (handler.isUniversal())
      {
        if (universalHandler != null)
          throw new EndpointException
            ("Only one of '" + token + "' and '" + universalName + "' may " +
             "be specified as tunneling methods, as both will accept " +
             "ANY connection.");

        universalHandler = handler;
        universalName = token;
      }
      else handlers.addLast(handler);
    }
    
    // If we found a universal handler, then it is tried last.
    if (universalHandler != null) handlers.addLast(universalHandler);
    
    // All protocols are validated before binding, so a bad list throws without opening a port.
    synchronized (lock)
    {
      // Create the server socket and do other related housekeeping.
      socket = new ServerSocket(port, backlog, bindAddr);
      // Reads back the bound values; a port of 0 becomes the ephemeral port the system chose.
      bindAddr = socket.getInetAddress();
      port = socket.getLocalPort();

      // This block is to support the thread to accept incoming connections
      // and add them into a queue.
      // 
      // If all of the connection handlers are "direct", we do *not*
      // create a listener thread and queue.  The behavior of accept()
      // and close() differs depending on whether the queue is null.
      if (!direct)
      {
        // queue and socket are set before start(), so run() sees them when it copies the fields.
        queue = new LinkedList();
        thread = new Thread(this);
        // As a daemon the accept thread does not keep the JVM running; priority 5 is
        // Thread.NORM_PRIORITY.
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
      }
    }
  }

  /** 
   * <P>Returns an instance of a connection handler for the given protocol,
   * if and only if a handler for that protocol is found.  Otherwise, this
   * routine returns <TT>null</TT>.</P>
   * 
   *	@param method The method name.
   */
  private static ConnectionHandler getConnectionHandler(String method)
  {
    // Same naming convention as the tunnel classes: "rhttp" loads
    // com.dormelio.net.rhttp.RhttpConnectionHandler. Any load or instantiation failure gives
    // null.
    String name = method.substring(0,1).toUpperCase() + 
	method.substring(1).toLowerCase();
    String hPath = "com.dormelio.net." + name.toLowerCase() + "." +
	name + "ConnectionHandler";

    Class hClass = null;

    // First, does the class exist?
    try { hClass = Class.forName(hPath); }
    catch(ClassNotFoundException ex) { return null; }

    try { return (ConnectionHandler)hClass.newInstance(); }
    catch(Exception ex) { return null; }
  }


  /**
   * The main run loop for accepting Endpoint connections.  This routine
   * will loop until the user has successfully closed this <TT>Endpoint
   * Listener</TT> instance and will field each connection attempt by trying to
   * match the connection mechanism of the connection attempt with a
   * connection method enabled at the time of construction.
   */
  public void run()
  {
    ServerSocket mySocket = socket;
    LinkedList myQueue = queue;

    // In direct mode there is no queue, so the thread has nothing to do.
    if (myQueue == null) return;
    
    while(!isClosed())
    {
      Socket s = null;
      
      try { s = mySocket.accept(); }
      catch(InterruptedIOException iioe)
      {
        // If we land here, then an interrupted exception ocurred, which
        // is basically equivalent to a timeout.  In this case, deposit
        // the exception and listen some more.
        synchronized(myQueue)
        {
          // A timeout is handed to a waiting accept() as InterruptedIOException, but this thread
          // keeps listening.
          myQueue.addLast(iioe);
          myQueue.notifyAll();
        }
        
        continue;
      }
      catch(IOException ex)
      {
        // The accept failed, either because this listener was closed or
        // because of a socket error.  Pass the exception on to accept().
        
        synchronized (myQueue)
        {
          // Any other error ends the thread; clearing queue and thread makes later accept() calls
          // take the direct path.
          myQueue.addLast(ex);
          myQueue.notifyAll();
        }

        // Stop the queued accept mechanism for this listener.
        synchronized (lock)
        {
          queue = null;
          thread = null;
        }
        
        return;
      }

      ProxyEndpoint ep = new ProxyEndpoint(s);

      Iterator i = handlers.iterator();

      while(i.hasNext())
      {
        ConnectionHandler h = (ConnectionHandler)i.next();
        
        // Handlers are tried in list order, universal last; the first whose check() succeeds owns
        // the endpoint, and ep is cleared so it is not closed below.
        if (h.check(ep))
        {
          // The handler deposits an Endpoint or an IOException into myQueue, or nothing; this
          // thread does not wait for a result.
          h.accept(ep, myQueue);
          ep = null;
          break;
        }
      }

      // No handler accepted the connection, so close it.
      if (ep != null)
        try { ep.close(); } catch(Throwable t) {}
    }
  }


  /*-------------------------------------------------------------------------*\
  ** Private Variables
  \*-------------------------------------------------------------------------*/

  /** The port to which connections are to be made. */
  private int port = 0;

  /** The address (and thus network interface) to which connections are
      to be made. If null, any address can be used.*/
  private InetAddress bindAddr = null;
  
  /** The number of connections that the server will queue while it is
      waiting for new connections. */
  private int backlog = 50;
  
  /** The number of seconds to block when waiting for connection accepts. */
  private int soTimeout = 0;

  /** Per-instance lock on above and below variables. */
  private Object lock = new Object();

  /** The internal server socket for accepting connections. */
  private ServerSocket socket = null;

  /** The connection queue, or null if the queued accept mechanism is unused. */
  private LinkedList queue = null;

  /** The accept thread, or null if the queued accept mechanism is unused. */
  private Thread thread = null;

  /** The list of connection handlers that could be used to handle an incoming
      connection, in the order in which the user requested. */
  private LinkedList handlers = new LinkedList();
}
