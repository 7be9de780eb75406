package com.dormelio.jinx.client;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointSecurity;

import java.io.IOException;
import java.util.Properties;

/**
 * This class is a DirectCaller subclass for making connections to a
 * server through an HTTP proxy. It uses EndpointCaller.tunnel() to do
 * the work of establishing HTTP connections rather than adding any new
 * functionality.
 *
 */
public class ProxyCaller extends DirectCaller
{
    /**
     * The time after the proxy connects to a 'jinx' server that the
     * server's protocol ID string must arrive.  This is currently 10 seconds.
     */
    public static final int RESPONSE_TIMEOUT = 10000;

    /** The IP address or host name of the proxy to connect through. */
    private String proxyHost = null;

    /** The numeric TCP port used to connect to the proxy. */
    private int proxyPort = -1;

    /** The TCP port of the proxy, as specified using a String */
    private String proxyPortStr = null;

    /** The options for the proxy Connection header. */
    private String proxyOptions = null;

    /**
     * Creates a tunneling caller and initializes it from the system
     * properties. The ProxyCaller will use the current Java system properties
     * to determine the IP address and port of an HTTP proxy to use for
     * tunneling data back to the final server. The properties that should
     * be defined are <tt>&lt;protocol&gt;.proxyHost</tt> and
     * <tt>&lt;protocol&gt;.proxyPort</tt>, where <tt>&lt;protocol&gt;</tt>
     * is the argument passed in this constructor.
     *
     * @param protocol the protocol to use for connection establishment.
     */
    public ProxyCaller(String protocol)
    {
        // Init superclass fields
        this.method = protocol;

        Properties props = System.getProperties();
        // Any of these may be absent and then stay null. The names come from the protocol: for
        // example, "http" reads http.proxyHost, http.proxyPort and http.proxyOptions.
        proxyHost = props.getProperty(protocol + ".proxyHost");
        proxyPortStr = props.getProperty(protocol + ".proxyPort");
        proxyOptions = props.getProperty(protocol + ".proxyOptions");

        // Parse the port; on failure keep the default value
        try
        {
            // A missing or non-numeric port, including null, makes parseInt throw. The port then
            // stays -1, while proxyPortStr keeps the raw text.
            proxyPort = Integer.parseInt(proxyPortStr);
        }
        catch (Exception ex)
        {
            // Ignore
        }
    }

    /**
     * Creates a tunneling caller and initializes it with the
     * given proxy connection fields.
     *
     * @param protocol the protocol to use for connection establishment.
     */
    public ProxyCaller(String protocol, String proxyHost, int proxyPort,
        String proxyOptions)
    {
        // Init superclass fields
        this.method = protocol;

        this.proxyHost = proxyHost;
        // Keeps the string form in step with the numeric port given.
        this.proxyPortStr = Integer.toString(proxyPort);
        this.proxyOptions = proxyOptions;
        this.proxyPort = proxyPort;
    }

    /**
     * Connects to the proxy and tunnels a connection to the host using
     * EndpointCaller, and then verifies that a jinx protocol connection is
     * established by sending an ID sequence and waiting for the host's
     * response. If the connection is successful, the result is an
     * Endpoint representing the open connection, otherwise it is an
     * Exception explaining what went wrong.
     */
    public void run()
    {
        // Declared outside the try so the failure path can close whichever endpoint was opened,
        // plain or secured.
        Endpoint ep = null;
        String why = null;

        try
        {
            // The method-specific switch
            ep = EndpointCaller.tunnel(host, port,
                proxyHost, proxyPort, method, proxyOptions);

            // The first 'jinx' connect response must arrive within a fixed
            // period of time, or the protocol is jacked.
            ep.setSoTimeout(RESPONSE_TIMEOUT);

            // Sign up for SSL services if we need to
            if (url.getProtocol().equals("ssljinx"))
            {
                // From here on ep is the secured endpoint. The destination is checked against the
                // URL's host before the hello exchange sends any protocol data.
                ep = EndpointSecurity.secureClient(ep, url.getHost(),
                    url.getPort());
                EndpointSecurity.verifyDestination(ep, url.getHost(),
                    targetQuery);
            }

            // Attempt the send/receive protocol sequence
            sayHello(ep);
            // Success is reported only after the hello exchange completes. An IOException anywhere
            // above goes to the failure path instead.
            finish(ep, null);
        }
        catch (IOException ioex)
        {
            // Try to close the connection without disturbing
            // anything else.
            if (ep != null)
                ep.closeForce();

            // Finish with failure status
            finish(ioex);
        }
    }

    /**
     * Returns a description of the target server. This description
     * includes the host name and port, as well as the proxy to use
     * for making the connection.
     *
     * @return a description of the server target.
     */
    public String getTarget()
    {
        // If null
        if (host == null)
            return "none";

        // The URL we are connecting to
        if (proxyHost == null)
            return super.getTarget();

        // Display the proxy target
        Integer iPort = new Integer(port);
        // A port that could not be parsed shows as -1 here.
        Integer pPort = new Integer(proxyPort);
        return i18n.getString("ProxyCaller.target", method,
            host, iPort, proxyHost, pPort);
    }

    /**
     * Converts this ProxyCaller to a string, for debugging purposes.
     *
     * @return a string representation of this ProxyCaller.
     */
    public String toString()
    {
        // Built under the caller's lock so the done flag, endpoint and reason are read as one
        // consistent state.
        String desc;

        // Generate a description.
        synchronized (getLock())
        {
            // If completed...
            if (isDone())
            {
                // Result depends on whether we connected
                if (getEndpoint() != null)
                    desc = i18n.getString("ProxyCaller.successDesc",
                        getTarget());
                else
                    desc = i18n.getString("ProxyCaller.failedDesc",
                        getTarget(), getReason());
            }
            // Otherwise return a working message
            else
                desc = i18n.getString("ProxyCaller.workingDesc", getTarget());
        }

        return desc;
    }
}
