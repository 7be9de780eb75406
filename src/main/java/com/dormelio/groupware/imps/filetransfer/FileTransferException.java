package com.dormelio.groupware.imps.filetransfer;

import com.dormelio.util.I18nMessage;

public class FileTransferException extends Exception 
{
    private I18nMessage msg = null;
    
    /**
     * The id assigned when the request was made.
     * @serial The request id.
     */
    private int req = -1;
    
    /**
     * No message or request id: getMessage() returns null and getRequestID() returns -1.
     */
    public FileTransferException()
    {
    }
    
    public FileTransferException(I18nMessage msg)
    {
        this.msg = msg;
    }
    
    /**
     * The request id matches the id returned by an asynchronous addItem or removeItem call.
     */
    public FileTransferException(int req, I18nMessage msg)
    {
        this.req = req;
        this.msg = msg;
    }
    
    public String getMessage()
    {
       if (msg == null) return null;
       return msg.toString();
    }
    
    /** 
     * Returns the request id from the general file transfer listener call.
     * <BR/>
     * There are two types of transfer listener calls and this exception
     * can be sent from one type or the other.
     * 
     * @return the request id, or -1 if none was given
     */
    public int getRequestID() {return req;}
 }
