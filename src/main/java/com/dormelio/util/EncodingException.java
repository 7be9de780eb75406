package com.dormelio.util;

/**
 * Thrown when encoded data (for example Base64 text) is malformed.
 */
public class EncodingException extends Exception
{
	/**
	 * Creates an exception with a detail message.
	 *
	 * @param msg what is wrong with the data.
	 */
	public EncodingException(String msg)
	{
		super(msg);
	}
}
