package com.dormelio.util;

import java.util.Iterator;
import java.util.TreeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Holds the headers of an HTTP message. Header names are case insensitive.
 */
public class HttpHeaders {
    /** Contains all key/value pairs for this HTTP message. */
    protected TreeMap headers = new TreeMap(new HttpHeaderComparator());

    /**
     * Adds or replaces the value associated with the specified header.
     *
     * @param name  the name of the HTTP header.
     * @param value the value of the HTTP header.
     */
    public void setHeader(String name, String value)
    {
      // The map compares names case-insensitively, so this replaces any value stored under the
      // same name in another case.
      headers.put(name, value);
    }

    /**
     * Gets the value associated with the specified header. Header names are
     * case insensitive.
     *
     * @param name the name of the HTTP header.
     *
     * @return the header value or null if the header was not found.
     */
    public String getHeader(String name)
    {
      return (String) headers.get(name);
    }

    /**
     * Gets the value associated with the specified header. Header names are
     * case insensitive. If the specified header is not found, the default
     * value is returned.
     *
     * @param name the name of the HTTP header.
     * @param dft  the default value.
     *
     * @return the header value or the default if the header was not found.
     */
    public String getHeader(String name, String dft)
    {
      String value = getHeader(name);
      if (value == null) {
        value = dft;
      }
      return value;
    }

    /**
     * Reads the HTTP headers from the specified stream. The stream is
     * positioned after the last header.
     *
     * @param istr  the stream to read the headers from.
     * @param debug if true print each header to the Debug stream
     * @throws IOException if an I/O error ocurs reading from the stream.
     */
    protected void parseHeaders(DataInputStream istr, boolean debug) throws IOException {
        String line;
        String last = null;
        // Reading stops at end of stream or at the first empty line. That empty line is consumed,
        // so the stream is left at the message body.
        while ((line = istr.readLine()) != null) {
            if (line.length() == 0)
                break;

            if (debug)
                Debug.message(this, "<init>", line);

            // A line starting with a space or tab folds into the previous header, joined by a
            // single space. A fold before any header is rejected.
            if (line.startsWith(" ") || line.startsWith("\t")) {
                // parse continuation
                if (last == null)
                    throw new IOException("Invalid contination.");

                String value = (String) headers.get(last);
                value += " " + line.trim();
                headers.put(last, value);
            } else {
                // parse header
                int colon = line.indexOf(':');
                // This rejects a line with no colon, and also one whose name would be empty
                // because the colon comes first.
                if (colon <= 0)
                    throw new IOException("Invalid request header '" + line + "'");

                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();

                // check for duplicates
                String prev = (String) headers.get(name);
                // A repeated header is merged into a comma list. For example, "Accept: a" then
                // "accept: b" gives "a, b".
                if (prev == null) {
                    headers.put(name, value);
                } else {
                    headers.put(name, prev + ", " + value);
                }
                last = name;
            }
        }
    }


    /**
     * Write the HTTP headers to the specified stream.
     *
     * @param ostr the stream to write the headers to.
     */
    protected void writeHeaders(DataOutputStream ostr) throws IOException {
        String hdrs = encodeHeaders();
        byte[] bytes = null;
        try {
            // Any failure to encode with this charset name falls back to the platform default.
            bytes = hdrs.getBytes("ASCII7");
        } catch (Exception ex) {
            bytes = hdrs.getBytes();  // fall back to the platform default encoding
        }
        ostr.write(bytes);
    }

    /**
     * Get the HTTP headers as a <code>String</code>.
     *
     * @return the HTTP headers
     */
    protected String encodeHeaders() {
        StringBuffer buf = new StringBuffer();
        encodeHeaders(buf);
        return buf.toString();
    }

    /**
     * Encode the HTTP headers to the specified <code>StringBuffer</code>.
     *
     * @param buf the buffer
     */
    protected void encodeHeaders(StringBuffer buf) {
        // Keys come out in case-insensitive sorted order, not the order they were read or set. No
        // blank line is written after the last header.
        for (Iterator i = headers.keySet().iterator(); i.hasNext(); ) {
            String key = (String) i.next();
            String value = (String) headers.get(key);

            buf.append(key);
            buf.append(": ");
            buf.append(value);
            buf.append("\r\n");
        }
    }

}
