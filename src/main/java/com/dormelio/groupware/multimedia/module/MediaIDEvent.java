package com.dormelio.groupware.multimedia.module;

import java.math.BigInteger;
import java.util.EventObject;

/**
 * A media ID assigned by the server: the request it answers, the ID, and the secret agreed with
 * the server, which authorizes the owner of the ID.
 */
public class MediaIDEvent extends EventObject
{
    private int req;
    private int id;
    private BigInteger auth;

    public MediaIDEvent(Object src, int req, int id, BigInteger auth)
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

    public int getMediaID()
    {
        return id;
    }

    public BigInteger getAuthCode()
    {
        return auth;
    }
}
