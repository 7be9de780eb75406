package com.dormelio.net;

import com.dormelio.net.direct.DirectEndpoint;
import java.util.HashMap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * <P>A factory class for obtaining <TT>Endpoint</TT> instances.  This class
 * provides static routines that can be used to create Endpoint instances
 * which connect to remote servers.</P>
 *
 */
public class EndpointCaller
{
    /**
     * Only static factory methods are offered; no instances are made.
     */
    private EndpointCaller() {}

   /**
    * <P>Creates a direct <VAR>Endpoint</VAR> connected to the given host and
    * port.</P>
    *
    *	@param host The target server hostname.
    *	@param port The target server port.
    *	@return The constructed <VAR>Endpoint</VAR>.
    */
    public static Endpoint direct(String host, int port)
	throws IOException
    {
	return new DirectEndpoint(host, port);
    }

   /**
    * <P>Creates a direct <VAR>Endpoint</VAR> connected to the given address
    * and port.</P>
    *
    *	@param addr The target server IP address.
    *	@param port The target server port.
    *	@return The constructed <VAR>Endpoint</VAR>.
    */
    public static Endpoint direct(InetAddress addr, int port)
	throws IOException
    {
	return new DirectEndpoint(addr, port);
    }

   /**
    * <P>Creates an <VAR>Endpoint</VAR> instance with default
    * tunneling options.</P>
    *
    *	@param host The target server hostname.
    *	@param port The target server port.
    *	@param proxyHost The proxy server hostname.
    *	@param proxyPort The proxy server port.
    *	@param method The tunneling method.
    *	@return The constructed <VAR>Endpoint</VAR>.
    *	@throws UnknownHostException If a hostname is unknown.
    *	@throws IOException If a socket error occurs.
    *	@throws EndpointException If the requested connection cannot be
    *		   made due to exceptional conditions.
    */
    public static Endpoint tunnel(String host, int port, String proxyHost, 
                                  int proxyPort, String method)
	throws EndpointException, IOException, UnknownHostException
    {
	return tunnel(host, port, proxyHost, proxyPort, method, null);
    }

   /**
    * <P>Creates an <VAR>Endpoint</VAR> instance.</P>
    *
    *	@param host The target server hostname.
    *	@param port The target server port.
    *	@param proxyHost The proxy server hostname.
    *	@param proxyPort The proxy server port.
    *	@param method The tunneling method.
    *	@param options Options for the tunneling method.
    *		If this parameter is <TT>null</TT>, then default tunneling
    *		options are used.
    *	@return The constructed <VAR>Endpoint</VAR>.
    *	@throws UnknownHostException If a hostname is unknown.
    *	@throws IOException If a socket error occurs.
    *	@throws EndpointException If the requested connection cannot be
    *		   made due to exceptional conditions.
    */
    public static Endpoint tunnel(String host, int port, String proxyHost, 
                                  int proxyPort, String method, String options)
	throws EndpointException, IOException, UnknownHostException
    {
	// An unknown or unloadable method gives null and is reported as EndpointException; an empty
	// method name throws StringIndexOutOfBoundsException instead, and a null one
	// NullPointerException.
	EndpointTunnelImpl impl = getTunnelImpl(method);

	if (impl == null)
	    throw new EndpointException("Unknown tunnelling method '" +
					method + "'");

	// With null options this is the default map stored for the method, or null if none was set;
	// the same map object is passed on every call.
	HashMap opts = getOptions(method, options);

	return impl.getInstance(host, port, proxyHost, proxyPort, opts);
    }

   /**
    * <P>Returns whether the given tunneling method is supported.</P>
    *
    *	@param method The name of a tunneling method.
    */
    public static boolean isTunnelMethodAvailable(String method)
    {
	return getTunnelImpl(method) != null;
    }    


   /**
    * <P>Returns a pointer to a <TT>EndpointTunnelImpl</TT> instance for the
    * given connection method.</P>
    *
    *	@param method The connection method.
    */
    private static EndpointTunnelImpl getTunnelImpl(String method)
    {
	// Case is normalized to pick the class by naming convention, e.g. "HTTP" becomes "Http" and
	// loads com.dormelio.net.http.HttpTunnelImpl.
	method = method.substring(0,1).toUpperCase() + 
	    method.substring(1).toLowerCase();
	String className = "com.dormelio.net." + method.toLowerCase() + "." + 
	    method + "TunnelImpl";

	EndpointTunnelImpl impl = null;
	
	// Any failure to find, instantiate or cast the class yields null, which callers treat as an
	// unsupported method.
	try
	{
	    Class cls = Class.forName(className);
    	    impl = (EndpointTunnelImpl)cls.newInstance();
	}
	catch (Exception e) { return null; }

	return impl;
    }


   /**
    * <P>Returns a pointer to an options map for a given tunneling method
    * and set of options.  This method will return default options if
    * the options parameter is null.</P>
    *
    *	@param method The tunneling method specified.
    *	@param options The options passed to the connection method.
    */
    private static HashMap getOptions(String method, String options)
    {      
	// Defaults are looked up by lower-case name, as setDefaultOptions stores them, so "HTTP" and
	// "http" share them.
	if (options == null)
	    return (HashMap)defaultOptions.get(method.toLowerCase());
      
	return parseOptions(options);
    }
   

   /**
    * <P>Parses an options string into HashMap of name/value pairs.</P>
    *
    *	@param options The name and value pairs.
    */
    private static HashMap parseOptions(String options)
    {
	// Delimiters come back as tokens so the state machine can enforce the exact order name, "=",
	// value, then comma.
	StringTokenizer parser = new StringTokenizer(options, ",=", true);
	HashMap map = new HashMap();

	// Name, value, and parser state variables
	String name = null;
	String value = null;
	byte state = STATE_NAME;

	while(parser.hasMoreTokens())
	{
	    String token = parser.nextToken();
	    boolean isComma = token.equals(",");
	    boolean isEquals = token.equals("=");
	    boolean isDelim = isComma || isEquals;

	    switch (state)
	    {
	    case STATE_NAME:
		if (isDelim) throw new IllegalArgumentException(options);
		// Names are trimmed but values are kept as given: "a = 1" maps "a" to " 1". A repeated
		// name keeps its last value.
		name = token.trim();
		state = STATE_EQUALS;
		break;

	    case STATE_EQUALS:
		if (!isEquals) throw new IllegalArgumentException(options);
		state = STATE_VALUE;
		break;
	
	    case STATE_VALUE:
		if (isDelim) throw new IllegalArgumentException(options);
		map.put(name, token);
		name = null;
		state = STATE_SEP;
		break;

	    case STATE_SEP:
		if (!isComma) throw new IllegalArgumentException(options);
		state = STATE_NAME;
		break;
	    }
	}

	// Input must end right after a value: "a=1,b=2" gives two entries, while "", "a=1," or "a"
	// throw IllegalArgumentException.
	if (state != STATE_SEP)
	    throw new IllegalArgumentException(options);

	return map;
    }
   

   /**
    * <P>Sets default connection method options.</P>
    *
    *	@param method The tunneling method specified.
    *	@param options The default options for the connection method.
    */
    public static void setDefaultOptions(String method, String options)
    {
	// Parsing comes first, so a malformed string throws and leaves the previous defaults for the
	// method in place.
	HashMap opts = parseOptions(options);
	defaultOptions.put(method.toLowerCase(), opts);
    }


   /**
    * <P>Sets the provider of proxy authentication data.</P>
    */
    public static void setProxyAuthDataSource(ProxyAuthDataProvider src)
    {
	ProxyAuthDataStore.setProvider(src);
    }


   /*-------------------------------------------------------------------------*\
   ** Private Variable
   \*-------------------------------------------------------------------------*/

    /** Default tunneling options, keyed by lower-case method name. */
    private static HashMap defaultOptions = new HashMap();

    /** Parser state when looking for a name. */
    private static final byte STATE_NAME = 1;

    /** Parser state when looking for an = delimiter. */
    private static final byte STATE_EQUALS = 2;

    /** Parser state when looking for a value. */
    private static final byte STATE_VALUE = 3;

    /** Parser state when looking for a comma separator. */
    private static final byte STATE_SEP = 4;
}
