package com.dormelio.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * The <code>HttpResponse</code> class implements an HTTP 1.0 or 1.1
 * response header built to be sent.<p>
 */
public class HttpResponse extends HttpHeaders {
    /** The response information. */
    protected int     code;
    protected String  msg;
    protected int     httpVer;
    protected boolean debug;
    protected boolean sent = false;


    /**
     * Construct a response which may be sent.
     * @param code     the status code
     * @param msg      the reason phrase
     * @param len      length of data to attach
     * @param done     if true close the connection after the response
     * @param httpVer  HTTP version to use (HttpRequest.HTTP_10 or HTTP_11)
     * @param debug    if true print each header to the Debug stream
     */
    public HttpResponse(int code, String msg, int len, boolean done,
                        int httpVer, boolean debug)
    {
        this.code    = code;
        this.msg     = msg;
        this.httpVer = httpVer;
        this.debug   = debug;
        setHeader("Connection", done ? "Close" : "Keep-Alive");
        setHeader("Content-Length", Integer.toString(len));
    }


    /**
     * Writes the HTTP response header to the specified stream, once.
     *
     * @param str the stream to write the response to.
     */
    public void send(DataOutputStream str) throws IOException {
        if (sent) {
            return;
        }

        String httpHdr = toString();
        byte[] bytes;

        if (debug) {
            Debug.message(this, "send", httpHdr);
        }

        try {
            bytes = httpHdr.getBytes("ASCII7");
        } catch (UnsupportedEncodingException ex) {
            bytes = httpHdr.getBytes();  // fall back to the platform default encoding
        }
        str.write(bytes);
        sent = true;
    }


    /**
     * Returns the status line and headers, ending with the empty line.
     */
    public String toString() {
        StringBuffer hdr = new StringBuffer();

        hdr.append(httpVer == HttpRequest.HTTP_10 ? "HTTP/1.0 " : "HTTP/1.1 ");
        hdr.append(code);
        hdr.append(" ");
        hdr.append(msg);
        hdr.append("\r\n");
        encodeHeaders(hdr);
        hdr.append("\r\n");

        return hdr.toString();
    }
}
