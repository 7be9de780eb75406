package com.dormelio.groupware.transfer;

import com.dormelio.groupware.imps.filetransfer.FileTransferException;
import com.dormelio.groupware.imps.filetransfer.FileTransferItem;
import com.dormelio.groupware.imps.filetransfer.FileTransferListener;
import com.dormelio.groupware.imps.filetransfer.FileTransferRequestListener;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.RecvWindow;
import com.dormelio.jinx.RecvWindowListener;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.jinx.TransmitStatusListener;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 *  This class is used to abstract the management of file transfers between
 *  clients.
 *  <p>
 *
 *  Subclasses must fill in missing protocol-specific methods and events for
 *  sending data.
 */
public abstract class TransferLibrary implements ChannelDataListener,
    TransmitStatusListener, Urgency
{
    /**
     * The block size used in sending and receiving data.
     */
    protected static final int WINDOW_SIZE = 32000;

    
    /**
     * Identifier to indicate that a request is invalid or being ignored.
     */
    public static final int NULL_REQUEST = -1;

    /**
     *  Localzation
     */
    protected I18n i18n = new I18n(this);

    /**
     *  The channel that is using this library
     */
    protected Channel channel = null;

    /**
     *  Entries in this library, keyed by network UID.
     */
    private HashMap entries = new HashMap();

    /**
     * Request IDs start at 1 and only increase under requestLock, so they stay apart from
     * NULL_REQUEST.
     */
    private int requestID = 1;

    private Object requestLock = new Object();

    /**
     *  FileTransferItem listeners.  These will be notified of events of
     *  interest to FileTransferItems (addition of items, removal of items, etc).
     */
    private LinkedList listeners = new LinkedList();
    private Object            listenerLock = new Object();

    /**
     *  Pending request listeners, keyed by request id.
     */
    private HashMap requests = new HashMap();

    /**
     *  Debug flag used for logging messages.
     */
    private DebugFlag logFlag = null;

    /**
     * Routes ack requests from a receive window to doSendAck. The source must be a RecvWindow and
     * the context a TransferLibraryEntry, or the cast fails.
     */
    protected RecvWindowListener windowListener = new RecvWindowListener()
    {
        public void sendAck(Object src, Object context)
        {
            doSendAck((RecvWindow)src, (TransferLibraryEntry)context);
        }
    };


    public TransferLibrary(Channel chnl)
    {
        channel = chnl;

        // The debug flag is named after the channel; for example, channel "x" uses "log.x", and no
        // channel uses "log.transfer".
        if (chnl == null)
        {
            logFlag = Debug.getDebugFlag("log.transfer");
        }
        else
        {
            logFlag = Debug.getDebugFlag("log." + chnl.getName());
        }
    }

    public void setChannel(Channel chnl)
    {
        channel = chnl;

        if (chnl == null)
        {
            logFlag = Debug.getDebugFlag("log.transfer");
        }
        else
        {
            logFlag = Debug.getDebugFlag("log." + chnl.getName());
        }
    }
    /**
     *  Gets an iterator over the items in the library.
     *
     * @return    An iterator over the library's items.
     */
    public Iterator iterator()
    {
        // insert and delete swap in a new map rather than changing the current one, so this
        // iterator sees a stable snapshot.
        return Collections.unmodifiableCollection(entries.values()).iterator();
    }

    /**
     *  Gets a copy of the set of item ids in the library.
     *
     * @return   The library's item keys.
     */
    public Set keys()
    {
        // A copy, so callers may change it without touching the library.
        return new HashSet(entries.keySet());
    }


    /**
     *  Gets the entry in this library for a given entry id.
     *
     * @param  id  The id of entry to retrieve.
     * @return     The entry value if it exists; null if it doesn't.
     */
    public TransferLibraryEntry get(int id)
    {
        return (TransferLibraryEntry)entries.get(new Integer(id));
    }

    /**
     * Adds a FileTransferListener to this client to be notified of changes.
     *
     * @param  ftl  The FileTransferListener to add.
     */
    public void addFileTransferListener(FileTransferListener ftl)
    {
        synchronized(listenerLock)
        {
            // Adding a listener already present does nothing.
            if (!listeners.contains(ftl))
            {
                // Copy-on-write. The fire methods read listeners without the lock, so the list is
                // replaced rather than edited, and an iteration in progress keeps the old list.
                LinkedList nl = (LinkedList)listeners.clone();
                nl.add(ftl);
                listeners = nl;
            }
        }
    }

   /**
     * Removes a FileTransferListener from this client.  You should call this
     * method to remove each FileTransferListener added to this client prior
     * to disposing of the client to prevent dangling references and memory
     * leaks.
     *
     * @param  ftl  The FileTransferListener to remove.
     */
    public void removeFileTransferListener(FileTransferListener ftl)
    {
        synchronized(listenerLock)
        {
            LinkedList nl = (LinkedList)listeners.clone();
            nl.remove(ftl);
            listeners = nl;
        }
    }

    /**
     * Fires a notification that the given file item has been added to the
     * shared transfer library.
     *
     * @param  item  The item that has been added.
     */
    protected void fireFileAdded(FileTransferItem item)
    {
        // Unlocked read of the current list. A listener that throws is logged, and the rest still
        // run.
        Iterator i = listeners.iterator();
        while (i.hasNext())
        {
            FileTransferListener ftl = (FileTransferListener)i.next();
            try
            {
                ftl.fileAdded(item);
            }
            catch(Throwable t)
            {
	        Debug.exception(this, "fireFileAdded", t, true);
            }
        }

            if (logFlag.show())
            {
                String chnl = channel != null ? channel.getName() : "transfer";
                String owner = item.getOwner();
                // The owner " ---" is logged as preload.
                if (owner.equals(" ---"))
                    owner = "preload";
                else
                    owner = "\"" + owner + "\"";

                Debug.log(item.getName() +
                          "(" + item.getMimeType() + "," + 
                          item.getLength() + "b) added to the " +
                          chnl + " library by " + owner);
            }
    }

    /**
     * Fires a notification that the given file item has been removed from
     * the shared transfer library.
     *
     * @param  item  The item that has been removed.
     */
    protected void fireFileRemoved(FileTransferItem item)
    {
        Iterator i = listeners.iterator();
        while (i.hasNext())
        {
            FileTransferListener ftl = (FileTransferListener)i.next();
            try
            {
                ftl.fileRemoved(item);
            }
            catch(Throwable t)
            {
	        Debug.exception(this, "fireRemoveFile", t, true);
            }
        }
    }

    /** Notify listeners that this item changed (i.e., status) */
    protected void fireFileChanged(FileTransferItem item)
    {
        Iterator i = listeners.iterator();
        while (i.hasNext())
        {
            FileTransferListener ftl = (FileTransferListener)i.next();
            try
            {
                ftl.fileChanged(item);
            }
            catch(Throwable t)
            {
	        Debug.exception(this, "fireRemoveFile", t, true);
            }
        }
    }

    /**
     * Fires a notification of an exception occurring during a file transfer.
     * For consistency, if a transfer requested by the local user causes the
     * error, the FileTransferException object generated should include the
     * transfer request id.  In all other cases, the request id is set to
     * {@link #NULL_REQUEST}.
     *
     * @param  err  The exception that has occurred.
     */
    protected void fireTransferError(FileTransferException err)
    {
        Iterator i = listeners.iterator();
        while (i.hasNext())
        {
            FileTransferListener ftl = (FileTransferListener)i.next();
            try
            {
                ftl.transferError(err);
            }
            catch(Throwable t)
            {
	        Debug.exception(this, "fireTransferError", t, true);
            }
        }
    }

    /**
     * Adds an entry to the library and notifies the listeners.
     *
     * @param  id     Entry's network id number
     * @param  entry  Entry to insert
     */
    protected void insert(int id, TransferLibraryEntry entry)
    {
        synchronized (this)
        {
            // Copy-on-write under this lock. Listeners are notified after the lock is released.
            HashMap newEntries = (HashMap)entries.clone();
            newEntries.put(new Integer(id), entry);
            entries = newEntries;
        }
        fireFileAdded(entry);
    }

    /**
     * Removes an entry from the library and notifies the listeners.  If the
     * network id supplied does not represent a file in the library, null is
     * returned.
     *
     * @param  id     Network id of entry to remove
     * @return        The file that has been removed
     */
    protected TransferLibraryEntry delete(int id)
    {
	TransferLibraryEntry ent = null;
	    
        synchronized (this)
        {
            HashMap newEntries = (HashMap)entries.clone();
            // Null if the id is absent; listeners are still notified, with null.
            ent = (TransferLibraryEntry)newEntries.remove(new Integer(id));
            entries = newEntries;
        }

	fireFileRemoved(ent);
	return ent;
    }

    /**
     * Determines whether the entry list contains an id.
     *
     * @param  id     Entry id to check
     * @return        True if library contains the specified id
     */
    public boolean contains(int id)
    {
        return entries.containsKey(new Integer(id));
    }

    /**
     * Determines whether the library is empty
     *
     * @return        True if library contains no id numbers
     */
    public boolean isEmpty()
    {
        return entries.isEmpty();
    }

    /**
     * Gets the number of items in the library.
     */
    public int size()
    {
        return entries.size();
    }

    public abstract int load(File f, Map props, FileTransferRequestListener listener);
    public abstract int load(URL url, Map props, FileTransferRequestListener listener);
    
    public abstract int remove(int id, FileTransferRequestListener listener);

    /**
     * Specify that transfers of the given item should be made at a high
     * urgency.
     *
     * @param  id  The id of the transfer item.
     * @param  urgent  If true, transfers should be done at a high urgency.
     *
     * @see Urgency
     */
    public abstract void setUrgent(int id, boolean urgent);

    protected abstract void doSendAck(RecvWindow window, TransferLibraryEntry entry);

    /**
     * Takes a ChannelDataEvent and responds to it, calling the appropriate
     * methods depending on the applyicable datagram type.
     *
     * @param  evt  The event that occured.
     */
    public abstract void onChannelData(ChannelDataEvent evt);
    public abstract void transmitStatusChange(TransmitStatusEvent evt);

    public abstract void addProxy(short addr);
    public abstract void removeProxy(short addr);

    protected Connection getConnection()
    {
        if (channel == null)
        {
            return null;
        }
        else
        {
            return channel.getConnection();
        }
    }
    
    public Object getLock()
    {
        // Without a channel, the library itself is the lock; otherwise the connection's message
        // lock is used.
        if (channel == null)
            return this;
        else
            return getConnection().getMessageLock();
    }

    public void dispose()
    {
        ArrayList disposal = new ArrayList();
        
        // Entries are gathered under the lock and disposed outside it, so entry.dispose never runs
        // while this lock is held.
        synchronized(this)
        {
            Iterator i = ((HashMap)entries.clone()).values().iterator();
            while (i.hasNext())
            {
                TransferLibraryEntry entry = (TransferLibraryEntry)i.next();
                i.remove();
                disposal.add(entry);
            }
            entries = new HashMap();
        }

        Iterator i = disposal.iterator();
        while (i.hasNext())
        {
            TransferLibraryEntry entry = (TransferLibraryEntry)i.next();
            i.remove();
            entry.dispose();
        }
    }

    protected void disconnectProxy(StreamProxy proxy)
    {
        short addr = proxy.getAddress();
        synchronized(this)
        {
            Iterator i = entries.values().iterator();
            while (i.hasNext())
            {
                TransferLibraryEntry entry = (TransferLibraryEntry)i.next();
                proxy.disconnect(entry);
                
                // Entries from this proxy's address lose their source
                if (entry.getSource() == addr)
                    entry.setSource(JinxAddress.NULL_ADDRESS);
            }
        }
    }

    protected void sendOK(short addr, int seq, int id)
    {
        // Address -32767 or 0 means the request is local. It is completed directly instead of
        // being sent.
        if (addr == JinxAddress.NULL_ADDRESS || addr == JinxAddress.SERVER_ADDRESS)
        {
            completeRequest(seq, id);
        }
        else
        {
            try
            {
                // Type 11 reply: the request sequence, then the item id.
                ChannelDataEvent e = ChannelDataEvent.getInstance(this, addr, TransferProtocol.LIB_OK);
                DataOutputStream str = e.write();
                str.writeInt(seq);
                str.writeInt(id);
                str.close();
                channel.onChannelData(e);
            }
            catch (IOException iox)
            {
                Debug.exception(this, "sendOK", iox, true);
            }
        }
    }

    protected void sendError(short addr, int seq, I18nMessage msg)
    {
        if (addr == JinxAddress.NULL_ADDRESS || addr == JinxAddress.SERVER_ADDRESS)
        {
            // A negative sequence has no pending request, so the error goes to every listener
            // instead.
            if (seq >= 0)
            {
                completeRequest(seq, new FileTransferException(seq, msg));
            }
            else
            {
                fireTransferError(new FileTransferException(seq, msg));
            }
        }
        else
        {
            try
            {
                // Type 15 reply: the request sequence, then the message.
                ChannelDataEvent e = ChannelDataEvent.getInstance(this, addr, TransferProtocol.LIB_ERROR);
                DataOutputStream str = e.write();
                str.writeInt(seq);
                msg.write(str);
                str.close();
                channel.onChannelData(e);
            }
            catch (IOException ex)
            {
                Debug.exception(this, "sendError", ex, true);
            }
        }
    }

    protected void sendError(short addr, int seq, String msg, String context, String details)
    {
        // Messages are resolved against the TransferLibrary class, kept in transferLibraryClass
        // after the first lookup.
        sendError(addr, seq, new I18nMessage(transferLibraryClass == null ? transferLibraryClass = classForName("com.dormelio.groupware.transfer.TransferLibrary") : transferLibraryClass, msg, context, details));
    }

    protected void beginRequest(int id, FileTransferRequestListener lst)
    {
        // Negative ids mean no listener and are skipped by completeRequest, so they cannot be
        // registered.
        if (id < 0)
        {
            throw new IllegalArgumentException("Invalid Request id: " + id);
        }

        synchronized(requests)
        {
            // A later call with the same id replaces the earlier listener.
            requests.put(new Integer(id), lst);
        }
    }

    protected void completeRequest(int id, int uid)
    {
        if (id < 0)     //  No listener
        {
            return;
        }

        FileTransferRequestListener lst = null;
        synchronized(requests)
        {
            // Removed, so each request completes at most once; a second completion finds nothing.
            lst = (FileTransferRequestListener)requests.remove(new Integer(id));
        }
        
        if (lst != null)
        {
            try
            {
                // Called outside the requests lock; a throwing listener is only logged.
                lst.notifyComplete(id, uid);
            }
            catch (Throwable t)
            {
                Debug.exception(this, "completeRequest", t, true);
            }
        }
    }

    protected FileTransferRequestListener getRequest(int id) 
    {
	FileTransferRequestListener req = null;
	    
	synchronized (requests) {
	    // Unlike completeRequest, this leaves the request pending.
	    req = (FileTransferRequestListener)requests.get(new Integer(id));
	}
	
	return req;
    }

    protected void completeRequest(int id, FileTransferException ex)
    {
        if (id < 0)     //  No listener
        {
            return;
        }

        FileTransferRequestListener lst = null;
        synchronized(requests)
        {
            lst = (FileTransferRequestListener)requests.remove(new Integer(id));
        }

        if (lst != null)
        {
            try
            {
                lst.notifyException(id, ex);
            }
            catch (Throwable t)
            {
                Debug.exception(this, "completeRequest", t, true);
            }
        }
    }
    
    protected int getNextRequestID()
    {
        int id;
        
        synchronized(requestLock)
        {
            id = requestID++;
        }

        return id;
    }

    // Static Fields

    static Class transferLibraryClass;

    // Static Methods

    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
