package com.dormelio.groupware.multimedia;

import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.WorkerThread;

import java.awt.Component;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Reads a media source on a thread of its own and hands the stream to its listener block by
 * block. Subclasses open, read and close the source. Errors go to the member who asked for the
 * load, as a LIB_ERROR on the multimedia channel, or, for a load of one's own, to a message
 * over the given component.
 */
public abstract class AbstractLoader {

    /** The most bytes read at a time. */
    private static final int BLOCK_SIZE = 500;

    private I18n i18n = new I18n(this);

    /** The name of the source, as shown to the members. */
    private String name;

    /** The media ID of the stream. */
    private int id;

    /** The lock the listener is called under. */
    private Object lock;

    private LoaderListener listener;

    /** The channel and address errors are sent to, or null. */
    private Channel channel = null;
    private short addr = 0;

    /** The component errors are shown over, when not sent. */
    private Component parent = null;

    /** The length of the source, -1 while unknown. */
    private long length = -1;

    private String mime = "application/octet-stream";

    /**
     * Creates a loader whose errors are sent to the given address.
     */
    protected AbstractLoader(String nm, int id, Object sl, LoaderListener ll,
			     Channel chnl, short addr) {
	name = nm;
	this.id = id;
	lock = sl;
	listener = ll;
	channel = chnl;
	this.addr = addr;
    }

    /**
     * Creates a loader whose errors are shown over the given component.
     */
    protected AbstractLoader(String nm, int id, Object sl, LoaderListener ll,
			     Component parent) {
	name = nm;
	this.id = id;
	lock = sl;
	listener = ll;
	this.parent = parent;
    }

    /**
     * Opens the source and sets its length and type; false if the load is not to go on.
     */
    protected abstract boolean open() throws IOException;

    protected abstract void close();

    /**
     * Reads the given number of bytes into the buffer; false (the error reported) if they could
     * not be read.
     */
    protected abstract boolean read(ProtocolBuffer buf, int nBytes);

    /**
     * Reports an error of this load, with the source's name and the given details.
     *
     * @param msg the key of the message in the multimedia strings
     */
    public void reportError(String msg, String details) {
	if (channel == null) {
	    ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, parent, i18n.getString(msg, name, details),
					       i18n.getString("AbstractLoader.errorTitle"),
					       JOptionPane.ERROR_MESSAGE);
	    return;
	}
	ChannelDataEvent e = ChannelDataEvent.getInstance(this, addr, MultimediaProtocol.LIB_ERROR);

	try {
	    DataOutputStream ostr = e.write();

	    ostr.writeUTF(msg);
	    ostr.writeUTF(name);
	    ostr.writeUTF(details);
	    ostr.close();
	    channel.onChannelData(e);
	} catch (IOException ex) {
	    Debug.exception(this, "reportError", ex, true);
	    e.dispose();
	}
    }

    public String getName() {
	return name;
    }

    public int getID() {
	return id;
    }

    public long getLength() {
	return length;
    }

    protected void setLength(long len) {
	length = len;
    }

    public String getMimeType() {
	return mime;
    }

    protected void setMimeType(String type) {
	mime = type;
    }

    /**
     * Starts loading on a worker thread.
     */
    public void start() {
	WorkerThread t = new WorkerThread(new Runnable() {
		public void run() {
		    load();
		}
	    }, "Multimedia Loader " + id);

	t.setDaemon(true);
	t.start();
    }

    /**
     * Opens the source, tells the listener, and hands it the stream until all of it is read or
     * a read fails.
     */
    private void load() {
	try {
	    try {
		if (!open()) {
		    return;
		}
	    } catch (IOException ex) {
		reportError("AbstractLoader.readError",
			    (ex.getMessage() == null) ? ex.toString() : ex.getMessage());
		return;
	    }
	    synchronized (lock) {
		if (!listener.startingLoad(this)) {
		    return;
		}
	    }
	    for (long left = length; left > 0; ) {
		ProtocolBuffer buf = ProtocolBuffer.getInstance();
		int n = (int) Math.min(BLOCK_SIZE, left);

		if (!read(buf, n)) {
		    buf.dispose();
		    return;
		}
		left -= n;
		synchronized (lock) {
		    listener.streamingData(StreamEvent.getInstance(this, id, buf));
		}
	    }
	} finally {
	    close();
	}
    }

} // AbstractLoader
