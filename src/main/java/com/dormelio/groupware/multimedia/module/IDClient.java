package com.dormelio.groupware.multimedia.module;

import com.dormelio.groupware.multimedia.MultimediaProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.util.Debug;
import com.dormelio.util.crypto.DiffieHellman;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Obtains media IDs from the server: each request carries a Diffie-Hellman challenge, and the
 * server's answer with the ID gives the secret that authorizes the owner of the ID.
 */
public class IDClient
{
    /** The channel requests are sent on. */
    private Channel chnl;

    /** The listeners, replaced rather than changed, so a firing sees a stable set. */
    private volatile HashSet listeners = new HashSet();

    /** The pending requests' key exchanges, by request number (Integer). */
    private HashMap requests = new HashMap();

    private int nextReq = 1;

    public IDClient(Channel chnl)
    {
        this.chnl = chnl;
    }

    /**
     * Asks the server for a media ID.
     *
     * @return the request number the assignment will carry
     */
    public int requestMediaID()
    {
        DiffieHellman dh = new DiffieHellman();
        int req;

        synchronized (requests)
        {
            req = nextReq++;
            requests.put(new Integer(req), dh);
        }
        ChannelDataEvent e = ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS,
            MultimediaProtocol.ID_REQUEST);
        try
        {
            DataOutputStream ostr = e.write();
            ostr.writeInt(req);
            ostr.writeUTF(dh.getChallenge());
            ostr.close();
        }
        catch (IOException ex)
        {
            Debug.exception(this, "requestMediaID", ex, true);
            e.dispose();
            return req;
        }
        chnl.onChannelData(e);
        return req;
    }

    /**
     * Takes an ID assignment and tells the listeners.
     */
    public void onChannelData(ChannelDataEvent e)
    {
        if (e.getCommand() != MultimediaProtocol.ID_ASSIGN)
            return;
        try
        {
            DataInputStream istr = e.read();
            int req = istr.readInt();
            int id = istr.readInt();
            String rsp = istr.readUTF();
            DiffieHellman dh;

            istr.close();
            synchronized (requests)
            {
                dh = (DiffieHellman) requests.remove(new Integer(req));
            }
            if (dh == null)
                return; // not ours, or answered before
            dh.setResponse(rsp);
            fireMediaIDAssigned(new MediaIDEvent(this, req, id, dh.getSecret()));
        }
        catch (IOException ex)
        {
            Debug.exception(this, "onChannelData", ex, true);
        }
    }

    public synchronized void addMediaIDListener(MediaIDListener lst)
    {
        HashSet s = (HashSet) listeners.clone();
        s.add(lst);
        listeners = s;
    }

    public synchronized void removeMediaIDListener(MediaIDListener lst)
    {
        HashSet s = (HashSet) listeners.clone();
        s.remove(lst);
        listeners = s;
    }

    private void fireMediaIDAssigned(MediaIDEvent e)
    {
        for (Iterator i = listeners.iterator(); i.hasNext();)
        {
            try
            {
                ((MediaIDListener) i.next()).mediaIDAssigned(e);
            }
            catch (Throwable t)
            {
                Debug.exception(this, "fireMediaIDAssigned", t, true);
            }
        }
    }
}
