package com.dormelio.groupware.multimedia;

import com.dormelio.jinx.JinxAddress;
import com.dormelio.util.crypto.DiffieHellman;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * One media item of a library: its ID, name, MIME type and length, the cache holding the data
 * received so far, the owner's authorization (the secret agreed when its ID was assigned), how
 * much of it has been acknowledged, and the server's count of members in each band of
 * {@link MultimediaProtocol#STATUS_PCT}.
 */
public class MediaLibraryEntry {

    private int id;
    private long length;
    private BigInteger auth;
    private String name;
    private String mime;
    private StreamCache cache = null;
    private long acked = 0;
    private short[] status = new short[MultimediaProtocol.STATUS_PCT.length];

    public MediaLibraryEntry(int id, long len, BigInteger auth, String name, String type) {
	this.id = id;
	length = len;
	this.auth = auth;
	this.name = name;
	mime = type;
    }

    public int getID() {
	return id;
    }

    public String getName() {
	return name;
    }

    public String getMimeType() {
	return mime;
    }

    public long getLength() {
	return length;
    }

    /**
     * How much of the data is held: what the cache has, 0 without a cache.
     */
    public long getPosition() {
	return (cache == null) ? 0 : cache.getLocation();
    }

    public boolean isComplete() {
	return getPosition() == length;
    }

    public StreamCache getCache() {
	return cache;
    }

    public void setCache(StreamCache c) {
	cache = c;
    }

    public long getAcknowledged() {
	return acked;
    }

    public void setAcknowledged(long n) {
	acked = n;
    }

    /**
     * The number of members whose share of the data is in the given band.
     */
    public short getStatusCount(int idx) {
	return status[idx];
    }

    /**
     * Reads one LIB_STATUS record after its ID: the server's percentage, then one count per
     * band.
     */
    public void decodeStatus(DataInputStream in) throws IOException {
	in.readByte();
	for (int i = 0; i < status.length; i++) {
	    status[i] = in.readShort();
	}
    }

    /**
     * Writes the entry as a LIB_PUSH or LIB_SYNC record: id, name, type, length, position and
     * the owner's key for the given address (empty for address 0 or without authorization).
     */
    public void encodeStatus(DataOutputStream str, short addr) throws IOException {
	str.writeInt(id);
	str.writeUTF(name);
	str.writeUTF(mime);
	str.writeLong(length);
	str.writeLong(getPosition());
	if (addr != JinxAddress.SERVER_ADDRESS && auth != null) {
	    str.writeUTF(DiffieHellman.getKeyString(auth, Short.toString(addr)));
	} else {
	    str.writeUTF("");
	}
    }

    /**
     * Releases the cache.
     */
    public void dispose() {
	if (cache != null) {
	    cache.dispose();
	}
    }

} // MediaLibraryEntry
