package com.dormelio.groupware.multimedia;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.platform.Platform;
import com.dormelio.util.LightweightTimer;

import java.awt.Component;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

/**
 * A URLLoader is used for loading media streams from a URL.
 * 
 */
public class URLLoader extends AbstractLoader {

    //------------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------------

    /** The length of time after which loading should be timed out */
    private static final long TIMEOUT = 15L * 1000L; // 15 seconds

    /**
     * IDLE before open; OPENING while connecting under the timer; TIMEOUT if the timer fired
     * first; CONNECTED once open won. Every change happens under this object's lock.
     */
    private static final byte ST_IDLE = 0;
    private static final byte ST_OPENING = 1;
    private static final byte ST_TIMEOUT = 2;
    private static final byte ST_CONNECTED = 3;

    //------------------------------------------------------------------------
    // Instance variables
    //------------------------------------------------------------------------

    /**
     * The URL from which we are loading the entry.
     */
    private URL url;

    /**
     * The url URLConnection
     */
    private URLConnection connection = null;

    /**
     * The input stream associated with the URL connection.
     */
    private DataInputStream str = null;

    private LightweightTimer timeout = null;
    private byte state = ST_IDLE;

    //------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------
    /**
     * Create a new URLLoader from the given source URL
     * 
     * @param id
     *            the ID to use for this loader
     * @param sl
     *            the stream layer lock to use
     * @param url
     *            the URL from which to load the content.
     * @param ll
     *            the loader listener
     * @param chnl
     *            the multimedia channel to send commands on.
     * @param addr
     *            the address to notify
     * @throws IOException
     */
    public URLLoader(int id, Object sl, URL url, LoaderListener ll,
            Channel chnl, short addr) throws IOException {
        super(extractDisplayName(url), id, sl, ll, chnl, addr);
        this.url = url;
    }

    /**
     * Create a new URLLoader from the given source URL
     * 
     * @param id
     *            the ID to use for this loader
     * @param sl
     *            the stream layer lock to use
     * @param url
     *            the URL from which to load the content
     * @param ll
     *            the loader listener
     * @param parent
     *            the Component associated with the popup error message
     * @throws IOException
     */
    public URLLoader(int id, Object sl, URL url, LoaderListener ll,
            Component parent) throws IOException {
        super(extractDisplayName(url), id, sl, ll, parent);
        this.url = url;
    }

    /**
     * Example: "/media/clip.mp3?id=7&displayname=Intro" gives "Intro"; "/media/clip.mp3?id=7"
     * gives "clip.mp3"; a path ending in '/' falls back to the whole URL string.
     */
    private static String extractDisplayName(URL url) {

        String name = null;
        String path = null;
        String qry = null;

        String file = url.getFile();
        int pos = file.indexOf('?');

        if (pos != -1) {
            path = file.substring(0, pos);
            // A trailing '?' with nothing after it leaves qry null.
            if (pos + 1 < file.length()) {
                qry = file.substring(pos + 1);
            }
        } else {
            path = file;
        }

        // Look for displayname=<name> in the query string. If it's there then
        // use it.
        loop: if (qry != null) {
            StringTokenizer st = new StringTokenizer(qry, "&");
            String tok;

            while (st.hasMoreTokens()) {
                tok = st.nextToken();

                pos = tok.indexOf('=');
                // Skips tokens with no key or an empty value, such as "=x" or "displayname=".
                if (pos <= 0 || pos >= (tok.length() - 1)) {
                    continue;
                }

                if (tok.substring(0, pos).equals("displayname")) {
                    name = tok.substring(pos + 1);
                    // Leaves the labelled if block, so the first displayname wins.
                    break loop;
                }
            }
        }

        // If a display name wasn't given, then pull it out of the path
        if (name == null && path != null && path.length() > 0) {

            pos = path.lastIndexOf('/');
            if (pos >= 0 && pos < (path.length() - 1)) {
                name = path.substring(pos + 1);
            }
        }

        // If there's still no name just use the url
        if (name == null) {
            name = url.toString();
        }

        // try to return a decoded version of the name
        try {
            return Compatibility.decodeURLPath(name, "UTF-8");
        } catch (Exception ex) {
            // default in case we have problems
            return name;
        }
    }

    //------------------------------------------------------------------------
    // AbstractLoader method overrides
    //------------------------------------------------------------------------

    /**
     * Start loading the entry, returning whether the loading could be started
     * successfully - if the connection attempt times out, then the loading
     * will not begin.
     * 
     * @return whether it was possible to start the loading process.
     */
    protected boolean open() throws IOException {

        // A fresh timer is made on each open, so a cancelled one is never reused.
        timeout = new LightweightTimer(new Runnable() {
            public void run() {
                timeout();
            }
        });

        long length;
        String type;

        try {
            // Scheduling and entering OPENING share one lock, so timeout() cannot see IDLE once
            // the timer is armed.
            synchronized (this) {
                timeout.scheduleIn(TIMEOUT);
                state = ST_OPENING;
            }

            connection = url.openConnection();

            if (connection instanceof HttpURLConnection) {
                HttpURLConnection hc = (HttpURLConnection) connection;
                // Codes of 400 and above become an IOException carrying the code and message.
                int code = hc.getResponseCode();
                if (code >= 400) {
                    throw new IOException(code + ": " +
                            hc.getResponseMessage());
                }
            }

            // -1 when the server gives no length; it is passed to setLength unchanged.
            length = connection.getContentLength();

            type = connection.getContentType();

            if (type != null) {
                // Drops parameters: "text/html; charset=UTF-8" becomes "text/html".
                int semi = type.indexOf(';');
                if (semi > 0) {
                    type = type.substring(0, semi);
                }
            }

            // Guess the type from the file name when none or a generic one is given.
            if (type == null || type.equals("text/plain") ||
                    type.equals("application/octet-stream")) {

                String file = url.getFile();
                int q = file.lastIndexOf('?');
                if (q != -1) {
                    file = file.substring(0, q);
                }

                String guess = Platform.getMimeType(file);

                if (guess != "application/octet-stream") {
                    type = guess;
                }
            }
        } catch (IOException io) {
            boolean rethrow;

            // If the timer fired first, it has already reported the error. The exception is
            // swallowed and open reports failure.
            synchronized (this) {
                rethrow = (state == ST_OPENING);
            }

            if (rethrow) {
                throw io;
            }

            return false;
        } finally {
            // The timer is cancelled on every path, success or failure.
            timeout.cancel();
        }

        synchronized (this) {
            // The timer may fire after the connection succeeds but before this check. The timeout
            // then wins and open returns false.
            if (state == ST_TIMEOUT) {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
                return false;
            } else {
                state = ST_CONNECTED;
            }
        }

        // The input stream is opened only after the state is CONNECTED.
        str = new DataInputStream(connection.getInputStream());

        setLength(length);

        setMimeType(type);

        return true;
    }

    private void timeout() {

        // A late timer firing after CONNECTED does nothing. reportError is called outside the
        // lock.
        synchronized (this) {
            if (state == ST_CONNECTED) {
                return;
            } else {
                state = ST_TIMEOUT;
            }
        }

        reportError("Multimedia.timedOut", "");
    }

    /**
     * Cleanup the resources associated with this stream.
     */
    protected void close() {
        // connection is cleared only when a stream was opened.
        if (str != null) {
            try {
                str.close();
            } catch (Throwable t) {
                // ... Doesn't matter.
            }
            str = null;
            connection = null;
        }
    }

    private void setup(URL url) throws IOException {

        this.url = url;

    }

    //------------------------------------------------------------------------
    // Protected behavior
    //------------------------------------------------------------------------

    /**
     * Read data from a stream into a ProtocolBuffer
     */
    protected boolean read(ProtocolBuffer buf, int nBytes) {
        // Fills the buffer from offset 0. A read failure is reported and returned as false rather
        // than thrown.
        try {
            buf.readFrom(str, 0, nBytes);
            return true;
        } catch (IOException ex) {
            reportError("AbstractLoader.readError", ex.toString());
            return false;
        }
    }

} // URLLoader
