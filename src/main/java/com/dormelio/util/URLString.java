package com.dormelio.util;

import java.net.MalformedURLException;

/**
 * This class represents the information contained in a URL.
 * 
 */
public class URLString
{	
    /** structure helper variable */
	String proto = "http";
    /** structure helper variable */
	String host = "localhost";
    /** structure helper variable */
	int port = -1;
    /** structure helper variable */
	String path = null;
    
    /**
     * No argument, default constructor.  The host will be set to "localhost" and
     * the port and path will be undefined.
     */
	public URLString()
	{
	}
	
    /**
     * Creates a set of URLString data from the given String, which must
     * be a valid URL.
     *
     * @throws MalformedURLException if the url paramater is malformed (or not
     * exactly what we expect.)
     */
	public URLString(String url) throws MalformedURLException
	{
		String tmpProto, tmpHost, tmpPort, tmpPath;
	    int separator, colon, slash;
	    
	    try
	    {
    		separator = url.indexOf("://");
    		if (separator<0) throw new MalformedURLException("No protocol specified in URL '" + url + "'");
    		tmpProto = url.substring(0, separator);
    		separator += 3;
    		
    		colon = url.indexOf(':', separator);
    		slash = url.indexOf('/', separator);
    		
    		if (colon<0 && slash<0)
    		{
    			tmpHost = url.substring(separator).trim();
    			tmpPort = null;
    			tmpPath = null;
    		}
    		else if (colon<0)
    		{
    			tmpHost = url.substring(separator, slash).trim();
    			tmpPort = null;
    			tmpPath = url.substring(slash).trim();
    		}
    		else if (slash<0)
    		{
    			tmpHost = url.substring(separator, colon).trim();
    			tmpPort = url.substring(colon+1).trim();
    			tmpPath = null;
    		}
    		else if (slash<colon)
    		{
    			tmpHost = url.substring(separator, slash).trim();
    			tmpPort = null;
    			tmpPath = url.substring(slash).trim();
    		}
    		else
    		{
    			tmpHost = url.substring(separator, colon).trim();
    			tmpPort = url.substring(colon+1, slash).trim();
    			tmpPath = url.substring(slash).trim();
    		}
    		
    		// Host and port are trimmed before these checks, so blank values are rejected too.
    		if (tmpHost.equals("")) throw new MalformedURLException("Empty host name not allowed '" + url + "'");
    		if (tmpPort!=null && tmpPort.equals("")) throw new MalformedURLException("Empty port specification not allowed '" + url + "'");
    		if (tmpPort!=null)
    		{
    		    // A non-numeric port raises NumberFormatException, which is rewrapped below as
    		    // MalformedURLException.
    		    port = Integer.parseInt(tmpPort);
    		    if (port<1 || port>65535) throw new MalformedURLException("Port '" + port + "' out of range 1-65535");
            }
    		
    		host = tmpHost;
    		proto = tmpProto;
    		path = tmpPath;
        }
	    catch (MalformedURLException ex)
	    {
	        // Rethrown unchanged so the generic handler below does not wrap it again. A null url
	        // ends up in that handler.
	        throw ex;
        }
	    catch (Exception ex)
	    {
	        throw new MalformedURLException("Exception while parsing URL '" + url + "'\n  " + ex.toString());
        }
	}
	
	/**
	 * Construct a URLString with all data specified.
	 *
	 * @param proto the Protocol, ie, http or https
	 * @param host the Host to contact
	 * @param port the Port on that host
	 * @param path the path name to use when contacting that port on that host
	 */
	public URLString(String proto, String host, int port, String path)
	{
		// Going through the setters normalizes the path, so "x" becomes "/x" and "" becomes "/".
		// Unlike the parsing constructor, this one does no port range check.
		setProtocol(proto);
		setHost(host);
		setPort(port);
		setPath(path);
	}
    
    /**
     * Set the protocol subfield
     *
     * @param proto the protocol to use for contacting the Host port/path
     */
    public void setProtocol(String proto)
    {
    	this.proto = proto;
    }
    
    /**
     * Get the protocol field
     *
     * @return the protocol this URL should be used over
     */
    public String getProtocol()
    {
    	return proto;
    }
	
	/**
	 * Set the host subfield
	 *
	 * @param host the Host to contact (this can be an IP address, or a name
	 * understood by the name resolution systems available)
	 */
	public void setHost(String host)
	{
		this.host = host;
	}

    /**
     * Get the host subfield
     *
     * @return the host to contact for this URL
     */
    public String getHost()
    {
    	return host;
    }
	
	/**
	 * Set the port subfield
	 *
	 * @param port the port to contact on the specified host
	 */
	public void setPort(int port)
	{
		this.port = port;
	}

    /**
     * Get the port subfield
     *
     * @return the port to contact over this URL
     */
    public int getPort()
    {
    	return port;
    }
	
	/**
	 * Set the path subfield
	 *
	 * @param path the name to use when contacting the given host and port
	 */
	public void setPath(String path)
	{
	    if (path!=null)
	    {
		// An empty path becomes "/" and a missing leading slash is added. Null stays null.
		if (path.length()==0) this.path = "/";
		else if (path.charAt(0)=='/') this.path = path;
		else this.path = "/" + path;
        }
        else this.path = null;
	}

    /**
     * Get the path sub-field
     *
     * @return the path to use over this URL
     */
    public String getPath()
    {
    	return path;
    }
	
	/**
     * Get the name sub-field.  This is the path without its leading
     * slash, or null if the path is missing or only a slash.
     *
     * @return the name portion of this URL
     */
    public String getName()
    {
        if (path==null) return null;
        // For example, "/" gives null and "/a/b" gives "a/b".
        if (path.length()<2) return null;
        else return path.substring(1);
    }
	
	/**
	 * Return this URLString as a String
	 * 
	 * @return This URL
	 */
	public String toString()
	{
	    StringBuffer buf = new StringBuffer(proto);
	    buf.append("://");
	    buf.append(host);
	    // A port of zero or less, such as the default -1, is treated as unspecified and left out.
	    if (port>0)
	    {
	        buf.append(":");
	        buf.append(port);
        }
        if (path!=null) buf.append(path);
        
        return buf.toString();    
	}
}
