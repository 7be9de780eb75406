package com.dormelio.groupware.multimedia;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.Connection;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The media items shared on a multimedia channel, keyed by media ID. Subclasses fill in the
 * protocol of their side: the client library of a member, or the responder's mirror.
 */
public abstract class MediaLibrary {

    /** The multimedia channel the library works on, or null while not connected. */
    protected Channel channel = null;

    /**
     * The entries by ID (Integer). insert and delete replace the map rather than change it, so
     * an iterator sees a stable snapshot.
     */
    private HashMap entries = new HashMap();

    public MediaLibrary(Channel chnl) {
	channel = chnl;
    }

    public void setChannel(Channel chnl) {
	channel = chnl;
    }

    protected Connection getConnection() {
	return (channel == null) ? null : channel.getConnection();
    }

    /**
     * Returns the entry of the given ID, or null.
     */
    public MediaLibraryEntry get(int id) {
	return (MediaLibraryEntry) entries.get(new Integer(id));
    }

    /**
     * Returns an iterator over the entries as they are now.
     */
    public Iterator iterator() {
	return Collections.unmodifiableCollection(entries.values()).iterator();
    }

    protected synchronized void insert(int id, MediaLibraryEntry entry) {
	HashMap m = (HashMap) entries.clone();

	m.put(new Integer(id), entry);
	entries = m;
    }

    /**
     * Removes and returns the entry of the given ID, or null if there is none.
     */
    protected synchronized MediaLibraryEntry delete(int id) {
	HashMap m = (HashMap) entries.clone();
	MediaLibraryEntry ent = (MediaLibraryEntry) m.remove(new Integer(id));

	entries = m;
	return ent;
    }

    /**
     * An entry starts playing; the subclass's hook decides what that asks of the library.
     */
    public void startPlaying(int id) {
	startHook(id);
    }

    public abstract void startHook(int id);

    public abstract void remove(int id);

    public abstract void addProxy(short addr);

    public abstract void removeProxy(short addr);

    public abstract void onChannelData(ChannelDataEvent e);

} // MediaLibrary
