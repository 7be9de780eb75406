package com.dormelio.groupware.multimedia;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * This class extends the MediaLibrary class to both carry media byte
 * streams as well as handle interaction with Multimedia to start, resume
 * and stop entry delivery.
 *
 */
public class ResponderMediaLibrary extends MediaLibrary {

    //------------------------------------------------------------------------
    // RMLEntry inner class
    //------------------------------------------------------------------------
    
    /**
     * An RMLEntry is just like a MediaLibraryEntry but with a resume position.
     */
    class RMLEntry extends MediaLibraryEntry {

	//--------------------------------------------------------------------
	// Instance variables
	//--------------------------------------------------------------------

	/** The position for resuming loading. */
	long posn = 0;

	//-------------------------------------------------------------------
	// Constructor
	//-------------------------------------------------------------------

	public RMLEntry(int id, long l, String n, String t) {
	    // Responder entries always pass null as the third argument. They hold no data, only a
	    // resume position.
	    super(id, l, null, n, t);
	}

	//-------------------------------------------------------------------
	// Accessors
	//-------------------------------------------------------------------

	public long getPosition() {
	    return posn;
	}

	public void setPosition(long pos) {
	    posn = pos;
	}

	/**
	 * Responder entries never cache stream data. setCache discards its argument, so this is always
	 * null.
	 */
	public StreamCache getCache() {
	    return null;
	}

	public void setCache(StreamCache c) {
	    // Ignored
	}

    } // RMLEntry
    
    //------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------

    /**
     * Create a new instance of the class.
     */
    public ResponderMediaLibrary() {

	super(null);
	
    }

    //------------------------------------------------------------------------
    // Public behavior
    //------------------------------------------------------------------------

    /**
     * Remove a library entry.
     */
    public void remove(int id) {
	// Always throws. Entries leave this library only through LIB_DELETE, which calls delete(id).
	throw new RuntimeException("Remove operation not supported from"
				   + " responders.");
    }

    public void onChannelData(ChannelDataEvent event) {
	
	DataInputStream istr = null;
	DataOutputStream ostr = null;
	RMLEntry entry = null;
	String name = null;
	String type = null;
	long len = 0;
	long posn = 0;
	int id = 0;
	ChannelDataEvent resp = null;
	ProtocolBuffer buf = null;

	try {

	    istr = event.read();

	    switch (event.getCommand()) {

	    case MultimediaProtocol.LIB_PUSH: // (id, name, type, len, posn, auth)

		// The Multimedia client wants to add a stream.
		// (id, name, type, len, posn, auth)
		id = istr.readInt();
		
		name = istr.readUTF();

		type = istr.readUTF();

		len = istr.readLong();

		posn = istr.readLong();

		istr.readUTF(); // auth, unused
		
		// The cast assumes every entry is an RMLEntry; this is the only insert shown. An existing
		// entry keeps its original length, name and type; only its position is taken from the
		// push.
		entry = (RMLEntry) get(id);

		if (entry == null) {
		    entry = new RMLEntry(id, len, name, type);
		    insert(id, entry);
		}
		    
		entry.setPosition(posn);

		break;

	    case MultimediaProtocol.LIB_DATA: // (id, data)*

		buf = event.getBuffer();

		istr.close();

		// The id is read from the buffer's 4-byte header on a fresh stream, after closing the one
		// from event.read().
		istr = buf.readHeader(4);

		id = istr.readInt();

		istr.close();

		istr = null;

		entry = (RMLEntry) get(id);

		// Data for an unknown id is dropped without an acknowledgement.
		if (entry == null) {
		    break;
		}

		posn = entry.getPosition() + buf.getSize();

		entry.setPosition(posn);

		// Example: position 20000 with 0 acknowledged gives 20000, which reaches the 16000
		// threshold. The ack then reports 20000 and the acknowledged mark moves to 20000.
		long unacked = entry.getPosition() - entry.getAcknowledged();

		// Acknowledge once enough data has arrived since the last ack
		if (unacked >= 16000L) {
		    resp = ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS,
							MultimediaProtocol.LIB_ACK);

		    ostr = resp.write();

		    ostr.writeInt(entry.getID());

		    // Cast to int to fit the int,int LIB_ACK layout; the gap stays small because each ack
		    // resets it.
		    ostr.writeInt((int) unacked);

		    ostr.close();

		    channel.onChannelData(resp);

		    entry.setAcknowledged(entry.getPosition());
		}

		break;

	    case MultimediaProtocol.LIB_STATUS:
	    case MultimediaProtocol.LIB_SYNC: // (id, name, type, len, posn, auth)*
	    // These commands are accepted and deliberately have no effect on the responder.
	    case MultimediaProtocol.EVENT_PLAY: // id
		break;
		
	    case MultimediaProtocol.LIB_DELETE: // id

		id = istr.readInt();

		delete(id);

		break;

	    }

	} catch (IOException ex) {
	    Debug.exception(this, "onChannelData", ex, true);
	}

	// istr is null when the LIB_DATA path already closed its streams. Otherwise this closes it,
	// including after an IOException.
	if (istr != null) {
	    try {
		istr.close();
	    } catch (IOException io) {
	    }
	}
    }
    
    //------------------------------------------------------------------------
    // MediaLibrary method overrides
    //------------------------------------------------------------------------
    
    public void transmitStatusChange(TransmitStatusEvent e) {
	// Ignore - no transfer needed
    }

    public void removeProxy(short addr) {
	// Ignored - server is always the proxy
    }

    public void startHook(int id) {

	// An unknown id, or an entry that already holds all its data, sends nothing.
	MediaLibraryEntry ent = (MediaLibraryEntry) get(id);

	if (ent == null) return;

	if (ent.isComplete()) return; // No need to prod Multimedia

	ChannelDataEvent e =
	    ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS,
					 MultimediaProtocol.LIB_URGENT);

	try {
	    DataOutputStream ostr = e.write();

	    ostr.writeInt(id);

	    ostr.close();

	} catch (IOException ex) {
	    Debug.exception(this, "startHook", ex, true);
	    return;
	}
	
	// The urgent request is sent only if its id was written completely.
	channel.onChannelData(e);
    }

    public void addProxy(short addr) {
	    
	// Only address 0 is accepted as a proxy.
	if (addr != JinxAddress.SERVER_ADDRESS) {
	    throw new IllegalArgumentException("Only the server may be a client"
					       + " proxy.");
	}
	
	if (channel == null) {
	    throw new IllegalStateException("Cannot add procy when not"
					    + " connected.");
	}
	
	ChannelDataEvent e =
	    ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS,
					 MultimediaProtocol.LIB_SYNC);

	try {
	    DataOutputStream ostr = e.write();
	    
	    // Each entry's status is written and then marked acknowledged at its current position, so
	    // later acks count only data received after this sync.
	    Iterator i = iterator();
	    
	    while (i.hasNext()) {
		MediaLibraryEntry ent = (MediaLibraryEntry) i.next();

		ent.encodeStatus(ostr, getConnection().getAddress());

		ent.setAcknowledged(ent.getPosition());
	    }

	    // A zero id ends the list; the LIB_SYNC decoder stops at any id that is not positive.
	    ostr.writeInt(0);

	    ostr.close();

	    channel.onChannelData(e);

	} catch (IOException ex) {
	    Debug.exception(this, "addProxy", ex, true);
	}
    }
    
} // ResponderMediaLibrary
