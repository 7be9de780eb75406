package com.dormelio.browser.proxy;

import com.dormelio.browser.BrowserPaneImpl;
import com.dormelio.browser.BrowserPaneImplAdapter;
import com.dormelio.compatibility.TempFile;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.Resource;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 *
 * ProxyBrowserPaneImpl provides a browser implementation that runs in a supporting process.
 *
 */
public class ProxyBrowserPaneImpl extends BrowserPaneImplAdapter implements BrowserPaneImpl, ProxyMsgHandler
{
    /**
     * Set only by the static block below; instances are constructed only while available is true,
     * so instance code can use it freely.
     */
    static ProxyManager mgr = null;         ///< The shared proxy manager instance
    /**
     * Cleared again when any slot receives message 255, after which new instances throw from the
     * constructor.
     */
    static boolean      available = false;  ///< True if the helper app is available.

    private static final String HELPER = "eLiveBrowser.exe";

    /**
     * The frame is the empty string for the main frame. The url field is mutable so stInsert can
     * update an entry in place.
     */
    static class Pair
    {
        public String frm;
        public String url;

        public Pair( String f, String u ) { frm = f; url = u; }
    }

    Canvas  canvas = null;
    Object  handle = null;
    /**
     * Stays -1 until the canvas gets a peer, and becomes -1 again after dispose. Every send path
     * checks slot >= 0 first.
     */
    short   slot = -1;

    /**
     * Guards slot, handle and every st* field. It is held across mgr.transmit calls.
     */
    Object      stateLock = new Object();
    private String     stCurrent = null;                    ///< Page loaded by the helper process.
    private String     stNavigatingTo = null;               ///< Page the helper process is navigating to
    private LinkedList stFrameContents = new LinkedList();  ///< (Frame,URL) pairs showing page's actual frame state
    private LinkedList stPending = new LinkedList();        ///< (Frame,URL) pairs of pending navigation requests
    /**
     * While true, frame navigations are queued in stPending rather than sent, until the helper
     * reports completion of stNavigatingTo.
     */
    private boolean    stIsNavigating = false;              ///< True if we're in the middle of a main frame nav.


    /**
     * Static block executes to validate that the proxy components are available and to start
     * the manager object to execute the helper.
     */
    static
    {
        available = false;
        try
        {
            Object context = new Object(){};
            Resource rsrc = new Resource( context, HELPER );
            // A missing resource falls to the catch below and leaves available false.
            if ( !rsrc.exists() ) throw new RuntimeException();

            // erase any cached copies left in the temp directory.
            File tmpDir = Platform.getTempDir();
            File helper = null;
            File exeDir = null;
            // Checks eLiveBrowser0.tmp through eLiveBrowser8.tmp. Leftover copies and their
            // directories are deleted. The first name that no longer exists becomes exeDir. A
            // directory whose delete fails still exists, so it is skipped.
            for ( int i = 0; i < 9; i++ ) {
                File subdir = new File( tmpDir, "eLiveBrowser" + i + ".tmp" );
                if ( subdir.exists() && subdir.isDirectory() ) {
                    helper = new File( subdir, HELPER );
                    helper.delete();
                }
                subdir.delete();
                if ( exeDir == null && !subdir.exists() ) exeDir = subdir;
            }

            exeDir.mkdir();
            helper = new File( exeDir, HELPER );
            try {
                rsrc.save( helper.getPath() );
                TempFile.deleteOnExit( helper );
            } catch (IOException ex) {
                // A failed save is tolerated only if the file on disk already has the resource's
                // full length. Otherwise the exception reaches the outer catch.
                if ( helper.length() != rsrc.length() ) throw ex;
            }

            mgr = new ProxyManager( helper );
            available = mgr.isAvailable();
        }
        catch ( Throwable t )
        {
            available = false;
        }
    }


    /**
     * Creates a new ProxyBrowserPaneImpl instance.  Assuming the helper exists and is
     * available, it prepares the native component; a slot is acquired once the
     * component is added.
     */
    public ProxyBrowserPaneImpl()
    {
        if ( available && Platform.hasWindowHandles() ) {
            canvas = new Canvas() {
                // The slot is acquired only once the peer exists, so the window handle is valid.
                // Requests queued by openURL before this point are flushed here.
                public void addNotify() {
                    super.addNotify();
                    synchronized ( stateLock ) {
                        // Throws if all manager slots are taken; the exception propagates out of
                        // addNotify.
                        if ( slot < 0 ) slot = mgr.acquireSlot( ProxyBrowserPaneImpl.this );
                        handle = Platform.getWindowHandle( canvas );

                        Message msg;
                        msg = new Message( (short) 257, slot, handle );
                        mgr.transmit( msg );

                        sendPending();
                    }
                }
            };

            canvas.addComponentListener( new ComponentListener() {
                public void componentResized( ComponentEvent e ) {
                    synchronized ( stateLock ) {
                        // Resizes before a slot exists are not sent. The size is sent later, from
                        // the 258 handler and from onReconnect.
                        if ( slot >= 0 ) {
                            Message msg;
                            msg = new Message( (short) 260, slot,
                                               new Integer( canvas.getWidth() ),
                                               new Integer( canvas.getHeight() ) );
                            mgr.transmit( msg );
                        }
                    }
                }

                public void componentMoved( ComponentEvent e ) { }
                public void componentShown( ComponentEvent e ) { }
                public void componentHidden( ComponentEvent e ) { }
            } );
        } else {
            throw new RuntimeException( "ProxyBrowserPane is not available." );
        }
    }


    /**
     * Returns the native Component associated with the embedded browser instance.
     *
     * @see com.dormelio.browser.BrowserPaneImpl#getComponent
     */
    public Component getComponent()
    {
        return canvas;
    }


    /**
     * The ProxyBrowserPane does implement frame support.
     *
     * @see com.dormelio.browser.BrowserPaneImpl#hasFrameSupport()
     */
    public boolean hasFrameSupport()
    {
        return true;
    }


    /**
     * Direct the native browser to load an URL.
     *
     * @see com.dormelio.browser.BrowserPaneImpl#openURL
     *
     * @param url  URL to be loaded.
     */
    public void openURL( String url )
    {
        openURL( null, url );
    }


    /**
     * Opens the specified URL within the named frame of a frames page.
     *
     * @see com.dormelio.browser.BrowserPaneImpl#openURL
     *
     * @param frame  The target name of the frame to load as it appears in the HTML.
     * @param url    The URL to load into the specified frame.
     */
    public void openURL( String frame, String url )
    {
        // Null and "" both address the main frame.
        if ( frame == null ) frame = "";

        boolean main = frame.equals( "" );
        synchronized ( stateLock ) {
            // Queue the request if there is no slot yet, or if it targets a frame during a
            // main-frame navigation. A queued main-frame request discards earlier queued ones,
            // because it replaces the page. For example, openURL("a", u1) followed by openURL(u2)
            // before addNotify leaves only ("", u2) queued.
            if ( ( stIsNavigating && !main ) || slot < 0 ) {
                if ( main ) stPending.clear();
                if ( ProxyDebug.NAVIGATION.show() ) Debug.message( this, "openURL", "Pending navigate to '" + url + "' in '" + frame + "'" );
                stPending.addLast( new Pair( frame, url ) );
            } else {
                if ( main ) {
                    stCurrent = url;
                    stFrameContents.clear();
                    stPending.clear();

                    // stNavigatingTo stays null until the helper reports the main-frame URL with
                    // 769, so no 770 completion can end this navigation before that.
                    stIsNavigating = true;
                    stNavigatingTo = null;

                } else {
                    // Keeps the latest URL per frame, so onReconnect can replay it.
                    stInsert( stFrameContents, frame, url );
                }

                if ( ProxyDebug.NAVIGATION.show() ) Debug.message( this, "openURL", "Navigate to '" + url + "' in '" + frame + "'" );
                Message msg;
                msg = new Message( (short) 513, slot, frame, url );
                mgr.transmit( msg );
            }
        }
    }


    /**
     * Direct the native browser to move forward in its history.
     *
     * @see com.dormelio.browser.BrowserPaneImpl#goForward
     */
    public void goForward()
    {
        synchronized ( stateLock ) {
            if ( slot >= 0 ) {
                mgr.transmit( new Message( (short) 515, slot ) );
                // The target page is unknown here. stCurrent is updated only when the helper
                // reports it with 769.
                stIsNavigating = true;
            }
            stFrameContents.clear();
            stPending.clear();
            stNavigatingTo = null;
        }
    }


    /**
     * Direct the native browser to move backward in its history.
     *
     * @see com.dormelio.browser.BrowserPaneImpl#goBack
     */
    public void goBack()
    {
        synchronized ( stateLock ) {
            if ( slot >= 0 ) {
                mgr.transmit( new Message( (short) 514, slot ) );
                stIsNavigating = true;
            }
            stFrameContents.clear();
            stPending.clear();
            stNavigatingTo = null;
        }
    }


    /**
     * Abort a navigation in progress.
     *
     * @see com.dormelio.browser.BrowserPaneImpl#stop
     */
    public void stop()
    {
        synchronized ( stateLock ) {
            if ( slot >= 0 ) {
                mgr.transmit( new Message( (short) 516, slot ) );
                // after stopping, also navigate the helper to about:blank
                mgr.transmit( new Message( (short) 513, slot, "", "about:blank" ) );
                stIsNavigating = true;
            }
            // Cleared so that onReconnect and the 258 handler do not replay the stopped page.
            stCurrent = null;
            stFrameContents.clear();
            stNavigatingTo = null;
        }
    }


    /**
     * Releases native resources.  This instance can no longer be used.  Implementors must
     * remove the embedded component from layout hierarchy as soon as possible.  Disposal
     * of native resources may be performed lazily.
     *
     */
    public void dispose()
    {
        synchronized ( stateLock ) {
            if ( slot >= 0 ) {
                // Must be sent before releaseSlot, because transmit drops messages for a slot with
                // no handler.
                mgr.transmit( new Message( (short) 259, slot ) );
                mgr.releaseSlot( this, slot );
                slot = -1;
                stCurrent = null;
            }
        }
    }


    /**
     * Returns the outcome of the initialization test from the static block.
     *
     * @return +1 if the helper application is available, -1 if not.
     */
    public byte getInitState() {
        if ( available ) return INIT_OK;
        return INIT_FAILED;
    }


    /**
     * Handles a message from the native component.  Message handlers are called by
     * the listener thread, so they should not hold up the execution of other handlers.
     *
     * @param msg  The incoming message to be handled.
     */
    public void onMessage( Message msg )
    {
        // Called on the manager's listener thread. The fire* callbacks run outside stateLock.
        switch ( msg.getMessageID() ) {
            case 255:
                available = false;
                break;

            // Resends the current page, if any, and the canvas size to the helper.
            case 258:
                synchronized ( stateLock ) {
                    if ( slot >= 0 ) {
                        if ( stCurrent != null ) {
                            Message m2 = new Message( (short) 513, slot, "", stCurrent );
                            mgr.transmit( m2 );
                        }
                        Message bounds = new Message( (short) 260, slot,
                                                      new Integer( canvas.getWidth() ),
                                                      new Integer( canvas.getHeight() ) );
                        mgr.transmit( bounds );
                    }
                }
                break;


            case 769:
                {
                    String frame = msg.getString( 0 );
                    String url = msg.getString( 1 );
                    // ignore res: urls
                    if ( url.startsWith( "res:" ) ) return;
                    // ignore javascript: urls
                    if ( url.startsWith( "javascript:" ) ) return;

                    // An empty frame name is a main-frame notification.
                    if ( frame == null || frame.equals( "" ) )  frame = null;
                    if ( ProxyDebug.NAVIGATION.show() ) Debug.message( this, "onMessage", "Notify: '" + url + "' in '" + frame + "'" );
                    if ( frame == null ) {
                        fireOnNavigate( url );
                        fireSetCurrentURL( url );
                        synchronized ( stateLock ) {
                            // Records the target, so only the matching 770 completion ends the
                            // navigating state.
                            stNavigatingTo = url;
                            stCurrent = url;
                        }
                    } else {
                        fireOnNavigate( frame, url );
                    }
                }
                break;

            case 770:
                synchronized ( stateLock ) {
                    String url = msg.getString( 0 );
                    if ( ProxyDebug.NAVIGATION.show() ) Debug.message( this, "onMessage", "Completed '" + url + "'" );
                    // Completions for frames or for earlier pages do not match, so they leave
                    // queued frame requests waiting.
                    if ( stIsNavigating && url.equals( stNavigatingTo ) ) {
                        stIsNavigating = false;
                        sendPending();
                    }
                }
                break;

            case 772:
                fireSetPageTitle( msg.getString( 0 ) );
                break;


            case 773:
                fireSetBackEnabled( msg.getBool( 0 ) );
                break;

            case 774:
                fireSetFwdEnabled( msg.getBool( 0 ) );
                break;

        }
    }


    /**
     * Callers hold stateLock. Sends queued requests in FIFO order, and stops if the slot has been
     * released.
     */
    final void sendPending()
    {
        while ( !stPending.isEmpty() && slot >= 0 ) {
            Pair p = (Pair)stPending.removeFirst();
            if ( ProxyDebug.NAVIGATION.show() )  Debug.message( this, "sendPending", "navigate to '" + p.url + "' in '" + p.frm + "'" );
            Message m = new Message( (short) 513, slot, p.frm, p.url );
            mgr.transmit( m );
        }
    }


    /**
     * Called when the helper process has been respawned.  Resends the window handle and
     * size, and replays the current page where possible.
     *
     * @see com.dormelio.browser.proxy.ProxyMsgHandler
     */
    public void onReconnect()
    {
        synchronized ( stateLock ) {
            // A null handle means the canvas never got a peer. addNotify will then send everything
            // itself.
            if ( handle == null ) return;

            Message msg;
            msg = new Message( (short) 257, slot, handle );
            mgr.transmit( msg );

            msg = new Message( (short) 260, slot,
                               new Integer( canvas.getWidth() ),
                               new Integer( canvas.getHeight() ) );
            mgr.transmit( msg );

            // can we attempt to replay the page?
            // a pending main frame navigation replaces the page, so don't replay then
            boolean pushContents = false;
            // Replay is allowed if nothing is queued or the first queued request targets a frame.
            if ( stPending.isEmpty() ) {
                pushContents = true;
            } else {
                Pair p = (Pair)stPending.getFirst();
                pushContents = !p.frm.equals( "" );
            }
            // Without a known page there is nothing to replay.
            pushContents &= stCurrent != null;

            // replay the main page, then merge the contents of stFrameContents and stPending
            // and set up pending with the results
            if ( pushContents ) {
                msg = new Message( (short) 513, slot, "", stCurrent );
                mgr.transmit( msg );
                stIsNavigating = true;
                stNavigatingTo = null;
                // Merge example: contents [(a,1),(b,2)] with pending [(a,3)] gives [(b,2),(a,3)].
                // These are sent once the replayed page completes.
                LinkedList newPending = (LinkedList)stFrameContents.clone();
                for ( Iterator i = stPending.iterator(); i.hasNext(); ) {
                    Pair p = (Pair)i.next();
                    stInsert( newPending, p.frm, p.url );
                }
                stPending = newPending;
            }
        }
    }


    /**
     * Keeps at most one entry per frame name. An updated entry moves to the tail, so later
     * requests are sent last. frm must be non-null.
     */
    private static void stInsert( LinkedList l, String frm, String url ) // private static
    {
        for ( Iterator i = l.iterator(); i.hasNext(); ) {
            Pair p = (Pair)i.next();
            if ( frm.equals( p.frm ) ) {
                i.remove();
                p.url = url;
                l.addLast( p );
                return;
            }
        }

        l.addLast( new Pair( frm, url ) );
    }


    /**
     * Attempt to shutdown the browser helper if running.
     */
    public static void shutdown()
    {
        if ( mgr != null ) mgr.shutdown();
    }
}
