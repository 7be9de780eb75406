/*
 * Gives each caller its own handle on a shared transfer client. Every call passes straight to that
 * client, while construction and disposal keep a count of live wrappers per client in a static
 * map. The wrapper registers its listener on the shared client when built and removes it on
 * dispose, which disposes the shared client once the count reaches zero.
 */
package com.dormelio.groupware.transfer;

import com.dormelio.groupware.imps.filetransfer.FileTransferClient;
import com.dormelio.groupware.imps.filetransfer.FileTransferException;
import com.dormelio.groupware.imps.filetransfer.FileTransferItem;
import com.dormelio.groupware.imps.filetransfer.FileTransferListener;
import com.dormelio.groupware.imps.filetransfer.FileTransferRequestListener;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import java.io.File;
import java.net.URL;

/**
 * Wrapper class for SharedTransferClient objects.
 */
public class TransferClientWrapper implements FileTransferClient
{
    private SharedTransferClient actual;
    private FileTransferListener listener;
    /**
     * Keyed by object identity, so two distinct clients that compare equal still get separate
     * counts; access is guarded by synchronizing on the map itself.
     */
    private static final Map refs = new IdentityHashMap();

    /**
     * Adds delta to the stored count and returns the new value; an entry whose count falls to zero
     * or below is dropped, so an absent key means zero. Example: two wrappers give 2, the first
     * dispose returns 1 and keeps the entry, the second returns 0 and removes it.
     */
    private static int retain(SharedTransferClient c, int delta)
    {
        synchronized (refs)
        {
            Integer n = (Integer)refs.get(c);
            int count = (n == null ? 0 : n.intValue()) + delta;
            if (count > 0)
                refs.put(c, Integer.valueOf(count));
            else
                refs.remove(c);
            return count;
        }
    }

    public TransferClientWrapper(SharedTransferClient real, FileTransferListener lst)
    {
        real.addFileTransferListener(lst);
        // The listener is registered before counting, so if registration throws, no count is
        // taken.
        retain(real, 1);
        actual = real;
        listener = lst;
    }

    public Object getLock()
    {
        // Wrappers of one shared client return the same lock, so their callers synchronize against
        // each other through it.
        return actual.getLock();
    }

    public int size()
    {
        return actual.size();
    }

    public Iterator iterator()
    {
        return actual.iterator();
    }

    public FileTransferItem getItem(int id)
    {
        return actual.getItem(id);
    }

    public FileTransferItem addItem(File f, Map attrs)
        throws FileTransferException
    {
        return actual.addItem(f, attrs);
    }

    public FileTransferItem addItem(URL u, Map attrs)
        throws FileTransferException
    {
        return actual.addItem(u, attrs);
    }

    public void removeItem(int id)
        throws FileTransferException
    {
        actual.removeItem(id);
    }

    public int addItem(File f, Map attrs, FileTransferRequestListener lst)
    {
        return actual.addItem(f, attrs, lst);
    }

    public int addItem(URL u, Map attrs, FileTransferRequestListener lst)
    {
        return actual.addItem(u, attrs, lst);
    }

    public int removeItem(int id, FileTransferRequestListener lst)
    {
        return actual.removeItem(id, lst);
    }

    public byte[] getStatusThresholds()
    {
        return actual.getStatusThresholds();
    }

    public void dispose()
    {
        // The listener is removed before the shared client is disposed. The shared client is
        // disposed only with its last wrapper, and afterwards the null fields make any further call fail.
        actual.removeFileTransferListener(listener);
        if (retain(actual, -1) == 0)
            actual.dispose();
        actual = null;
        listener = null;
    }
}
