/*
 * Supplies file transfer clients built on one shared Client. getInstance looks up or creates a
 * TransferClient in the instances map while holding that map's lock, passing this object in as
 * well, then returns it wrapped with the caller's listener.
 */
package com.dormelio.groupware.transfer.module;

import com.dormelio.groupware.imps.FileTransferClientAPI;
import com.dormelio.groupware.imps.filetransfer.FileTransferClient;
import com.dormelio.groupware.imps.filetransfer.FileTransferException;
import com.dormelio.groupware.imps.filetransfer.FileTransferListener;
import com.dormelio.groupware.transfer.TransferClientWrapper;
import com.dormelio.jinx.Client;
import java.util.HashMap;

public class ClientAPIImpl
    implements FileTransferClientAPI
{
    private Client client;

    /**
     * Maps each id to its TransferClient. Nothing here removes entries, so a client stays for this
     * object's lifetime.
     */
    private HashMap instances = new HashMap();

    public ClientAPIImpl(Client client)
    {
        super();
        this.client = client;
    }


    public FileTransferClient getInstance(String id, FileTransferListener listener) throws
        FileTransferException
    {
        TransferClient tc = null;
        // One TransferClient exists per id and is shared by all callers with that id. Each call
        // gets a new wrapper carrying its own listener.
        synchronized (instances)
        {
            if (instances.containsKey(id))
                tc = (TransferClient) instances.get(id);
            else
            {
                // Created while the lock is held, so two concurrent first calls with the same id
                // can't create two clients.
                tc = new TransferClient(client, this, id);
                instances.put(id, tc);
            }
        }
        return new TransferClientWrapper(tc, listener);
    }

    public String getProvider()
    {
        return "Transfer";
    }

    public byte getTier()
    {
        return 32;
    }
}
