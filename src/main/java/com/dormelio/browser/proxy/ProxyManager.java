package com.dormelio.browser.proxy;

import com.dormelio.browser.BrowserDebug;
import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointListener;
import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Spawns and monitors the browser helper process and routes messages between it
 * and the registered slot handlers.
 */
public class ProxyManager implements Runnable
{
    /**
     * STOP_NONE only sets the flag. A running helper keeps going, but it is not respawned after it
     * dies.
     */
    public static final int STOP_NONE  = 0;  ///< Don't do anything, just mark shutdown true.
    public static final int STOP_CLOSE = 1;  ///< Force close the channel.
    public static final int STOP_KILL  = 2;  ///< Destroy the process.

    File                    path;
    Endpoint                ep;
    Process                 proc;
    DataInputStream         istr;
    DataOutputStream        ostr;
    /**
     * Index is the slot number carried as the message context; null marks a free slot.
     */
    ProxyMsgHandler[]       slots;
    Thread                  thread;
    /**
     * Volatile because it is written by the shutdown caller and read by the listener thread when
     * deciding whether to respawn.
     */
    volatile boolean        shutdown;


    /**
     * Create an ProxyManager which monitors the specified helper process and
     * eventually respawn it if it dies.
     *
     * @param path  Path of the helper process executable to spawn.
     */
    public ProxyManager( File path )
    {
        // Preallocates 32 slots, which is the limit on concurrent browser panes.
        this( path, 32 );
    }


    /**
     * Creates a ProxyManager which monitors the specified helper process and eventually
     * respawns it if it dies.
     *
     * @param path      The path of the helper process to spawn.
     * @param nSlots    The number of slots to preallocate.
     */
    public ProxyManager( File path, int nSlots )
    {
        ep = null;
        proc = null;
        istr = null;
        ostr = null;
        slots = null;
        thread = null;
        shutdown = false;

        this.path = path;

        // Must exist before spawn, which calls onReconnect on every occupied slot.
        slots = new ProxyMsgHandler[nSlots];
        // Blocks while the helper starts and connects. On failure ep stays null and isAvailable
        // returns false.
        spawn();
    }


    /**
     * Returns true if successfully connected to the helper process.
     *
     */
    public boolean isAvailable() { return ep != null; }


    /**
     * Obtains a free slot for use to address messages to and from the browser instance.
     *
     * @param handler  Handler object which will be given messages created by the browser helper.
     *
     * @return A new slot number suitable for use by the caller as a message context.
     */
    public short acquireSlot( ProxyMsgHandler handler )
    {
        synchronized ( this ) {
            // Returns the lowest free index.
            for ( short i = 0; i < slots.length; i++ ) {
                if ( slots[i] == null ) {
                    slots[i] = handler;
                    return i;
                }
            }
        }
        throw new RuntimeException( "No more proxy slots available" );
    }


    /**
     * Release a slot obtained using the acquireSlot() method.
     *
     * @param handler The handler object associated with the slot to free.
     * @param slot    The slot number that is to be released.
     */
    public void releaseSlot( ProxyMsgHandler handler, short slot )
    {
        synchronized ( this ) {
            // Frees the slot only if this handler still owns it, so a stale release cannot evict a
            // newer owner.
            if ( slots[slot] == handler ) slots[slot] = null;
        }
    }


    /**
     * Transmit a Message to the native component.
     *
     * @param msg   The message to be transmit.  The slot will be extracted from its
     *              context.
     */
    public void transmit( Message msg )
    {
        int slot = msg.getContext();

        if ( BrowserDebug.PROXY_MSG.show() ) Debug.message( this, "transmit", "XMIT: " + BrowserMsg.toString( msg ) );
        // Messages with a negative context, or addressed to a slot without a handler, are never
        // written.
        if ( slot < 0 || slot >= slots.length ) return;

        // The lock keeps messages from different threads from interleaving on the stream.
        synchronized ( this ) {
            if ( slots[slot] == null ) return;
            try {
                msg.writeMessage( ostr );
                ostr.flush();
            } catch ( Throwable t ) {
                // A write failure only signals the listener thread; it does not respawn the helper
                // here.
                if ( thread != null ) thread.interrupt();
            }
        }
    }


    /**
     * Shuts down the native component.  After it's shutdown, it will no longer be respawned.
     *
     * @param method The method to use for shutting down the native component.
     */
    public boolean shutdown( int method )
    {
        // Set first, so that when the channel dies the listener sees it and does not respawn.
        shutdown = true;
        Endpoint stopEp = ep;
        Process stopProc = proc;

        switch ( method ) {
            case STOP_CLOSE:
                if ( stopEp != null ) {
                    // The field is cleared before the close, so isAvailable reports false from
                    // then on.
                    ep = null;
                    stopEp.closeForce();
                    return true;
                }
                break;

            case STOP_KILL:
                if ( stopProc != null ) {
                    proc = null;
                    stopProc.destroy();
                    return true;
                }
                break;
        }
        return false;
    }


    /**
     * Shuts down the native component by killing its process.  After it's shutdown, it
     * will no longer be respawned.  This method is the same as calling shutdown( STOP_KILL ).
     */
    public void shutdown()
    {
        shutdown( STOP_KILL );
    }


    /**
     * Attempts to spawn a new instance of the helper process and accept its
     * connection.
     */
    private void spawn()  // private
    {
        EndpointListener lst = null;
        try {
            // Port 0 lets the system pick a free port, which is passed to the helper on its
            // command line.
            lst = new EndpointListener( "direct", 0 );
            int port = lst.getLocalPort();
            // Bounds the wait in accept below to 30000 ms, which is 30 seconds.
            lst.setSoTimeout( 30000 );

            String command = path.getAbsolutePath() + " -port " + port;
            if ( ProxyDebug.NATIVE.show() ) command += " -debug";
            if ( ProxyDebug.HELPER.show() ) Debug.message( this, "spawn", "Spawning new helper instance: '" + command + "'" );

            proc = Runtime.getRuntime().exec( ProxyDebug.NATIVE.show()
                    ? new String[] { path.getAbsolutePath(), "-port", String.valueOf( port ), "-debug" }
                    : new String[] { path.getAbsolutePath(), "-port", String.valueOf( port ) } );
            ProcessUtils.ignoreProcessOutput( proc );

            ep = lst.accept();
            istr = new DataInputStream( ep.getInputStream() );
            ostr = new DataOutputStream( ep.getOutputStream() );
            lst.closeForce();

            // Handlers restore their window handle, size and page before the new listener thread
            // starts. The manager lock is not held here, because their transmit calls take it.
            for ( int i = 0; i < slots.length; i++ ) {
                if ( slots[i] != null ) slots[i].onReconnect();
            }

            // Each spawn starts a new listener. When spawn is called from run, the old listener
            // returns right after it.
            thread = new Thread( this, "ProxyManager msg listener" );
            thread.setDaemon( true );
            thread.start();
        } catch ( IOException ex ) {
            // On failure ep is null again. No further respawn is attempted, because no listener
            // thread is running.
            if ( proc != null ) proc.destroy();
            if ( lst != null ) {
                try { lst.closeForce(); } catch ( Throwable t ) { }
            }
            ep = null;
            istr = null;
            ostr = null;
        }
    }


    /**
     * Execution method for the listener thread.
     */
    public void run()
    {
        try {
            Message msg;
            // Each pass reads one message. The loop ends only through an exception, and then the
            // helper is respawned unless shutdown is set.
            while ( ( msg = new Message( istr ) ) != null ) {
                if ( BrowserDebug.PROXY_MSG.show() ) Debug.message( this, "run", "RECV: " + BrowserMsg.toString( msg ) );

                int slot = msg.getContext();
                // The handler runs on this thread without the manager lock, so a slow handler
                // delays all other slots.
                if ( slots[slot] != null ) slots[slot].onMessage( msg );
            }
        } catch ( Throwable t ) {
        }

        // if we get here, the channel has died.  Respawn the helper unless shut down.
        if ( !shutdown ) {
            Endpoint oldEp = ep;
            Process oldProc = proc;
            if ( oldEp != null ) oldEp.closeForce();
            if ( oldProc != null ) oldProc.destroy();
            spawn();
        }
    }
}
