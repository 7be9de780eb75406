package com.dormelio.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * The <code>HttpRequest</code> class implements an HTTP 1.0 or 1.1
 * request header, either read from a stream or built to be sent.<p>
 */
public class HttpRequest extends HttpHeaders {
    /** Codes that represent the HTTP version for this connection. */
    public static final int HTTP_10    = 10;
    /**
     * These codes are internal; toString turns them back into "HTTP/1.0" or "HTTP/1.1".
     */
    public static final int HTTP_11    = 11;

    /** NONE command code. */
    public static final int NONE       = -1;
    /** POST command code. */
    public static final int POST       = 0;
    /** GET command code. */
    public static final int GET        = 1;
    /** PUT command code. */
    public static final int PUT        = 2;
    /** CONNECT command code. */
    public static final int CONNECT    = 3;

    /** Available commands. */
    public static final String[] COMMANDS = { "POST", "GET", "PUT", "CONNECT" };

    /** Flags indicating whether the request is readable, writable or sent. */
    protected boolean readable = false;
    protected boolean writable = false;
    protected boolean sent     = false;

    /** The request information. */
    protected int                   cmd    = NONE;
    protected String                uri    = null;
    protected boolean               close  = true;
    protected int                   length = 0;
    protected boolean               toProxy = false;
    protected boolean               debug   = false;
    protected int                   httpVer = HTTP_10;


    /**
     * Construct a request which may be sent.
     * @param method   the HTTP method
     * @param uri      the URI
     * @param len      length of data to attach
     * @param done     if true close the connection after the response
     * @param httpVer  HTTP version to use
     * @param proxy    direct the request to a proxy server
     * @param debug    if true print each header to the Debug stream
     */
    public HttpRequest(int method, String uri, int len, boolean done, 
                       int httpVer, boolean proxy, boolean debug)
    {
        this.httpVer = httpVer;
        this.uri     = uri;
        cmd          = method;
        close        = done;
        length       = len;
        toProxy      = proxy;      
        this.debug   = debug;
        if (toProxy) {
            // A request meant for a proxy carries Proxy-Connection instead of Connection.
            setHeader("Proxy-Connection", close ? "Close" : "Keep-Alive");
        } else {
            setHeader("Connection", close ? "Close" : "Keep-Alive");
        }

        // Content-Length is always sent, even when it is 0.
        setHeader("Content-Length", Integer.toString(length));

        // Only requests built by this constructor can be sent; parsed requests never become
        // writable.
        writable = true;
    }


    /**
     * Construct a request which may be read.
     * @param istr  input stream
     * @param debug if true print each header to the Debug stream
     */
    public HttpRequest(DataInputStream istr, boolean debug) throws IOException
    {
        // The first line must be the request line, such as "GET /path HTTP/1.1". End of stream
        // before it arrives gives EOFException.
        String line = istr.readLine();
        this.debug = debug;

        if (line == null) throw new EOFException();
        if (debug)        Debug.message(this, "<init>", line);

        // parse out arguments from line
        StringTokenizer parser = new StringTokenizer(line);
        if (!parser.hasMoreTokens())
            throw new IOException("Invalid request '" + line + "'");

        // parse out the command
        String token = parser.nextToken();
        cmd = NONE;
        for (int i = 0; i < COMMANDS.length; i++) {
            // Methods match case-insensitively, and cmd becomes the matching index into COMMANDS.
            if (token.equalsIgnoreCase(COMMANDS[i])) {
                cmd = i;
                break;
            }
        }
        if (cmd == NONE)
            throw new IOException("Invalid method '" + token + "'");

        // parse out the url
        if (!parser.hasMoreTokens())
            throw new IOException("Invalid request '" + line + "'");
        uri = parser.nextToken();

        // parse out the HTTP version
        if (!parser.hasMoreTokens())
            throw new IOException("Invalid request '" + line + "'");

        token = parser.nextToken();
        // Only HTTP/1.0 and HTTP/1.1 are accepted. Any tokens after the version are ignored.
        if (token.equalsIgnoreCase("http/1.0")) {
            httpVer = HTTP_10;
        } else if (token.equalsIgnoreCase("http/1.1")) {
            httpVer = HTTP_11;
        } else {
            throw new IOException("Unsupported HTTP version '" +
                                      line + "'");
        }

        // parse header stream
        parseHeaders(istr, debug);

        // parse out headers
        if (httpVer == HTTP_10) {
            // The default depends on the version: 1.0 closes after the response and 1.1 keeps the
            // connection open. The headers below may override it.
            close = true;
        } else {
            close = false;
        }

        // get connection
        String hdr = getHeader("Connection");
        // Connection takes precedence over Proxy-Connection. Values other than keep-alive or close
        // leave the version default in place.
        if (hdr == null) hdr = getHeader("Proxy-Connection");
        if (hdr != null) {
            if (hdr.equalsIgnoreCase("keep-alive")) {
                close = false;
            } else if (hdr.equalsIgnoreCase("close")) {
                close = true;
            }
        }

        // get length
        hdr = getHeader("Content-Length", "0");
        // A missing length counts as 0. A value that is not a number marks the connection for
        // closing and fails the parse, and the error message quotes the request line.
        try {
            length = Integer.parseInt(hdr);
        } catch (NumberFormatException ex) {
            close = true;
            throw new IOException("Invalid request header '" + line + "'");
        }

        readable = true;
    }


    /**
     * Gets the URI for this message.
     *
     * @return the URI for this message.
     */
    public String getURI() {
        return uri;
    }

    
    /**
     * Get the HTTP protocol version used for this request.
     *
     * @return        the HTTP protocol version used for this request.
     */
    public int getHttpVersion() {
        return httpVer;
    }


    /**
     * Get the HTTP request method.
     *
     * @return the HTTP request method
     */
    public int getMethod() {
        return cmd;
    }

    /**
     * Return true if the connection is to be closed after this message.
     *
     * @return true if the connection is to be closed after this message.
     */
    public boolean isDone() {
        return close;
    }

    /**
     * Gets the expected length of the data portion of the HTTP message.
     *
     * @return the expected length of the data portion of the HTTP
     * message.
     */
    public int getLength() {
        return length;
    }


    /**
     * Writes the HTTP request header to the specified stream. The header
     * is only written once; a request that was never writable cannot be
     * sent.
     *
     * @param str the stream to write the request to.
     */
    public void send(DataOutputStream str) throws IOException {
        // The header is written at most once. A later call writes nothing and does not throw. A
        // request that was never writable throws below.
        if (!sent && writable) {
            String httpHdr  = toString();
            byte[] bytes    = null;
            
            if (debug) {
                // Splitting on "\n" leaves the trailing "\r" on each logged line.
                for (StringTokenizer lines = new StringTokenizer(httpHdr, "\n"); 
                     lines.hasMoreTokens(); ) {
                    String token = lines.nextToken();
                    Debug.message(this, "send", token);
                }
            }
            
            try {
                bytes = httpHdr.getBytes("ASCII7");
            } catch (UnsupportedEncodingException ex) {
                bytes = httpHdr.getBytes();  // fall back to the platform default encoding
            }
            str.write(bytes);

            sent = true;
        }

        if (!sent) {
            throw new IllegalStateException("Attempt to send a write-protected response.");
        }

        readable = false;
        writable = false;
    }


    /**
     * Returns a string representation for this object.
     *
     * @return  a string representation for this object.
     */
    public String toString() {
        StringBuffer hdr = new StringBuffer();
        // cmd indexes COMMANDS directly, so each command code must equal its position in the
        // array. NONE (-1) would throw here.
        hdr.append(COMMANDS[cmd]);
        hdr.append(" ");
        hdr.append(getURI());

        if (httpVer == HTTP_10) {
            hdr.append(" HTTP/1.0\r\n");
        } else {
            hdr.append(" HTTP/1.1\r\n");
        }

        encodeHeaders(hdr);

        // The empty line marks the end of the header block.
        hdr.append("\r\n");
          
        return hdr.toString();
    }

}
