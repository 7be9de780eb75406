package com.dormelio.groupware.transfer.module;

import java.math.BigInteger;
import java.util.EventObject;

/**
 * A file ID assigned by the server: the request it answers, the ID, and the secret agreed with
 * the server, which authorizes the owner of the ID.
 */
public class FIDEvent extends EventObject
{
	private int req;
	private int id;
	private BigInteger auth;

	public FIDEvent(Object src, int req, int id, BigInteger auth)
	{
		super(src);
		this.req = req;
		this.id = id;
		this.auth = auth;
	}

	public int getRequestID()
	{
		return req;
	}

	public int getFID()
	{
		return id;
	}

	public BigInteger getAuthCode()
	{
		return auth;
	}
}
