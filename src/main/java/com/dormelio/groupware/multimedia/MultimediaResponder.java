package com.dormelio.groupware.multimedia;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * This class implements the ProtocolResponder interface for Multimedia.
 *
 */
public class MultimediaResponder implements ProtocolResponder, ChannelListener,
    ChannelDataListener {

    /** The active client user */
    private Connection client = null;

    /** The multimedia channel we are responding to */
    private Channel chnl = null;

    /** The shared media library */
    private ResponderMediaLibrary lib = null;

    /**
     * Create a new MultimediaResponder.
     */
    public MultimediaResponder() {
	// One library serves the responder for its whole life. Join and leave only attach and detach
	// its channel.
	lib = new ResponderMediaLibrary();
    }

    /**
     * Bind this responder to the specified connection for the specified
     * channel.
     *
     * @param connection the connection to which this responder should bind
     */
    public void join(Connection connection, String channel) {

	try{
	    chnl = connection.acquireChannel(MultimediaProtocol.CHANNEL,
					     MultimediaProtocol.PRIORITY,
					     this, // channel state
					     this); // channel data
	    
	} catch (JinxChannelException e) {

	    // On failure, chnl and client stay unset, so a later leave releases nothing.
	    Debug.exception(this, "join", e, true);

	    return;
	}
	
	// Configure the shared media library
	lib.setChannel(chnl);
	
	// Keep track of connection for future reference:
	client = connection;
    }
    
    /**
     * Unbind this responder from a connection and a channel.
     */
    public void leave(String channel) {
	
	// Leave is safe without a successful join. The library is detached before the channel is
	// released.
	if (chnl != null) {
	    // Remove the shared media library from service
	    lib.setChannel(null);
	    
	    // Per-user clean up:
	    client.releaseChannel(chnl);

	    chnl = null;
	}

	client = null;
    }

    /**
     * Called when the channel state has changed.
     */
    public void channelStateChanged(ChannelEvent e) {

	// State 1: channel added, state 2: channel removed; address 0 is the server
	switch(e.getState()) {
	// addProxy throws IllegalStateException unless join has already given the library a channel.
	case ChannelEvent.UP:
	    lib.addProxy(JinxAddress.SERVER_ADDRESS);
	    break;

	case ChannelEvent.DOWN:
	    lib.removeProxy(JinxAddress.SERVER_ADDRESS);
	    break;
	}
    }
    
    /**
     * Handle data received on the multimedia channel.
     *
     * @param e the channel data event.
     */
    public void onChannelData(ChannelDataEvent e) {

	byte command = e.getCommand();

	// The high nibble selects the category, e.g. 0x16 & 0xF0 = 0x10, which is a library command.
	byte category = (byte) (command & MultimediaProtocol.CATEGORY);

	if (category == MultimediaProtocol.CAT_LIBRARY) {
	    lib.onChannelData(e);
	} else if (command == MultimediaProtocol.EVENT_PLAY) {
	    try {
		DataInputStream istr = e.read();
		int id = istr.readInt();
		
		lib.startPlaying(id);
	    } catch (IOException ex) {
		Debug.exception(this, "onChannelData", ex, true);
	    }
	}
    }

} // MultimediaResponder
