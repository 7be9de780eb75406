package com.dormelio.util;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

/**
 * <code>VClassURI</code> handles URI strings for VClass.
 * <p>
 * The following schemes are known:
 * <table>
 * <tr>
 * <th>Scheme</th>
 * <th>Index</th>
 * </tr>
 * <tr>
 * <td>http</td>
 * <td>0</td>
 * </tr>
 * <tr>
 * <td>https</td>
 * <td>1</td>
 * </tr>
 * <tr>
 * <td>news</td>
 * <td>2</td>
 * </tr>
 * <tr>
 * <td>ftp</td>
 * <td>3</td>
 * </tr>
 * <tr>
 * <td>mailto</td>
 * <td>4</td>
 * </tr>
 * </table>
 * </p>
 * <p>
 * There are retrieval methods for each possible part of the URI. If you request
 * a part and it is not set the returned String will be length zero (not null).
 * </p>
 */
public class VClassURI
{
    /**
     * Array position is the scheme index, so the order here must stay in step with the *_SCHEME
     * constants and with HAS_SLASHES.
     */
    public static final String[] SCHEMES =
    { "http", "https", "news", "ftp", "mailto" };

    static final boolean[] HAS_SLASHES =
    { true, true, true, true, false };

    public static final int UNKNOWN_SCHEME = -1;

    public static final int HTTP_SCHEME = 0;

    public static final int HTTPS_SCHEME = 1;

    public static final int NEWS_SCHEME = 2;

    public static final int FTP_SCHEME = 3;

    public static final int MAILTO_SCHEME = 4;

    private String uriString;

    /** Number of the scheme. */
    private int schemeIndex = -1;

    /** The host name. */
    private String host = "";

    /** The port string. */
    private String port = "";

    /** The port number. */
    private int portNumber = -1;

    /** All further URI arguments. */
    private String arguments = "";

    /** The user name for the scheme. */
    private String user = "";

    /** Is host valid? */
    private boolean hostValid = false;

    /** Has host validity been tested? */
    private boolean hostValidTested = false;

    private boolean hasSlashes = false;

    private StringBuffer resultString = new StringBuffer();

    /**
     * Construct a URI object from a normal/standard URI.
     * 
     * @param uri
     *            URI-string to parse.
     * @exception MalformedURLException
     *                if <var>uri</var> is a bogus string.
     */
    public VClassURI(String uri) throws MalformedURLException
    {
        int from = 0;
        boolean schemeFound = false;

        // Find and extract the scheme.
        uriString = uri.trim();
        String lowerURI = uriString.toLowerCase();

        // The match ignores case and includes the colon, so "https:..." never matches "http:" and
        // the first full prefix wins.
        for (schemeIndex = 0; schemeIndex < SCHEMES.length; schemeIndex++)
        {
            String prefix = SCHEMES[schemeIndex] + ":";

            if (lowerURI.startsWith(prefix))
            {
                schemeFound = true;
                break;
            }
        }

        if (!schemeFound)
        {
            schemeIndex = UNKNOWN_SCHEME;

            throw new MalformedURLException("Unknown scheme: " + uri);
        }

        // Skip the scheme and its colon, e.g. "ftp:" puts from at 4.
        from = SCHEMES[schemeIndex].length() + 1;

        if (lowerURI.substring(from).startsWith("//"))
        {
            from += 2;
            hasSlashes = true;
        }

        // The user is the text before the first '@' after the scheme. Host parsing continues after
        // it, e.g. "mailto:bob@host" gives user "bob", host "host".
        if (schemeIndex == MAILTO_SCHEME)
        {
            int at = lowerURI.substring(from).indexOf("@");

            if (at < 0)
            {
                throw new MalformedURLException("mailto without @");
            }

            user = uriString.substring(from, from + at);
            from += at + 1;
        }

        // Set the output string anew.
        resultString.append(SCHEMES[schemeIndex] + ":");

        if (HAS_SLASHES[schemeIndex])
        {
            resultString.append("//");
        }

        if (!user.equals(""))
        {
            resultString.append(user + "@");
        }

        resultString.append(uriString.substring(from));

        // Find host and port in rest of string.
        int index = uriString.substring(from).split("[/?#]", -1)[0].indexOf(":");

        // The first ':' after the scheme (and user) and before any '/', '?' or '#' splits host
        // from port. A leading ':' means an empty host.
        if (index == 0)
        {
            throw new MalformedURLException("zero-length host part");
        }
        else if (index > 0)
        {
            // Get host part.
            host = uriString.substring(from, from + index);
            from += index + 1;

            // Get port part.
            index = uriString.substring(from).indexOf("/");

            if (index < 0)
            {
                port = uriString.substring(from);
            }
            else
            {
                port = uriString.substring(from, from + index);
                from += index + 1;
            }

            try
            {
                // A non-numeric or empty port, as in "h:/", throws. With no ':' the port stays ""
                // and portNumber stays -1.
                portNumber = Integer.parseInt(port);
            }
            catch (NumberFormatException ex)
            {
                throw new MalformedURLException("non-integer port number: " +
                        port);
            }
        }
        else
        {
            // No port part.
            index = uriString.substring(from).indexOf("/");

            if (index < 0)
            {
                host = uriString.substring(from);
            }
            else
            {
                host = uriString.substring(from, from + index);
                from += index + 1;
            }
        }

        arguments = uriString.substring(from);
    }

    /**
     * Return the arguments part.
     * 
     * @return The arguments part.
     */
    public String getArguments()
    {
        return arguments;
    }

    /**
     * Return the host part.
     * 
     * @return The host part.
     */
    public String getHost()
    {
        return host;
    }

    /**
     * Is this host valid?
     * 
     * @return true if the host does seem to be valid.
     */
    public boolean isHostValid()
    {
        // The lookup runs at most once and its result is cached. An empty host reports false
        // without any lookup.
        if (!hostValidTested)
        {
            if ((host != null) && !host.equals(""))
            {
                try
                {
                    InetAddress.getByName(host);

                    hostValid = true;
                }
                catch (UnknownHostException ex)
                {
                    hostValid = false;
                }
            }

            hostValidTested = true;
        }

        return hostValid;
    }

    /**
     * Return the port part.
     * 
     * @return The port part.
     */
    public String getPort()
    {
        return port;
    }

    /**
     * Return the port number part.
     * 
     * @return The port number part.
     */
    public int getPortNumber()
    {
        return portNumber;
    }

    /**
     * Return the protocol scheme.
     * 
     * @return The protocol scheme.
     */
    public String getScheme()
    {
        if (schemeIndex < 0)
        {
            return "UNKNOWN_SCHEME";
        }
        else
        {
            return SCHEMES[schemeIndex];
        }
    }

    /**
     * Return the protocol scheme index.
     * 
     * @return The protocol scheme index.
     */
    public int getSchemeIndex()
    {
        return schemeIndex;
    }

    /**
     * Return the user part.
     * 
     * @return The user part.
     */
    public String getUser()
    {
        return user;
    }

    /**
     * Return a readable representation of this object.
     * 
     * @return The string representation.
     */
    public String toString()
    {
        return resultString.toString();
    }
}
