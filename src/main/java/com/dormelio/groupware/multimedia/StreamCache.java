package com.dormelio.groupware.multimedia;

import com.dormelio.compatibility.TempFile;
import com.dormelio.jinx.ProtocolBuffer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Keeps the data of a media stream in a temporary file as it arrives, and lets readers take it
 * from any position, waiting for data that has not come yet.
 */
public class StreamCache {

    /** How long a reader waits for more data before it is given none (milliseconds). */
    private static final long READ_WAIT = 1000L;

    /** The temporary file holding the data. */
    private File file;

    /** The file, open for writing and reading; null once disposed. */
    private RandomAccessFile store;

    /** The length of the stream. */
    private long size;

    /** How much of the stream is stored. */
    private long cursor = 0;

    /**
     * Creates an empty cache for a stream of the given length.
     */
    public StreamCache(long len) throws IOException {
	file = TempFile.get("StreamCache", ".media");
	TempFile.deleteOnExit(file);
	store = new RandomAccessFile(file, "rw");
	size = len;
    }

    /**
     * Returns how much of the stream is stored.
     */
    public synchronized long getLocation() {
	return cursor;
    }

    /**
     * Stores the next block of the stream and disposes of the event.
     */
    public synchronized void streamingData(StreamEvent e) {
	ProtocolBuffer buf = e.getBuffer();

	try {
	    if (store != null) {
		store.seek(cursor);
		buf.writeTo(store);
		cursor += buf.getSize();
	    }
	} catch (IOException ex) {
	    // what could not be stored is lost: the stream ends here
	    size = cursor;
	}
	e.dispose();
	notifyAll();
    }

    /**
     * Reads stored data from the given position, waiting a while if none is there yet.
     *
     * @return the number of bytes read, 0 if none came in time, or -1 at the end of the stream
     *         or once the cache is disposed
     */
    public synchronized int read(long pos, byte[] b, int off, int len) throws IOException {
	if (store != null && pos >= cursor && cursor < size) {
	    try {
		wait(READ_WAIT);
	    } catch (InterruptedException ex) {
		// give what there is
	    }
	}
	if (store == null || pos >= size) {
	    return -1;
	}
	int n = (int) Math.min(len, cursor - pos);

	if (n <= 0) {
	    return 0;
	}
	store.seek(pos);
	store.readFully(b, off, n);
	return n;
    }

    /**
     * Deletes the data; readers waiting are given the end of the stream.
     */
    public synchronized void dispose() {
	if (store != null) {
	    try {
		store.close();
	    } catch (IOException ex) {
		// the file goes anyway
	    }
	    store = null;
	    file.delete();
	}
	notifyAll();
    }

} // StreamCache
