package com.dormelio.groupware.transfer;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.jinx.XmitWindow;
import com.dormelio.util.Debug;
import java.util.HashMap;
import java.util.Iterator;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 *  This class is used to proxy for the remote connection for a stream
 *  source.  It manages the sending of the data among other purposes.
 */
public class StreamProxy
{
    private Channel  chnl;
    private short    addr;
    /**
     * Active outgoing streams, keyed by Integer stream ID, each mapped to its StreamInfo.
     */
    private HashMap  streams = new HashMap();

    /**
     *  This class used to track streams that are being sent
     */
    class StreamInfo implements StreamListener
    {
        StreamCache  cache;
        /**
         * Flow-control window for this stream: xmit reports when it is full, and ack reopens it.
         */
        XmitWindow   window = new XmitWindow(3000L, 1024, 8*4096);
        /**
         * volatile, because setUrgent and setQuiesced may write these while another thread
         * delivers data.
         */
        volatile byte        urgency = 0;
        volatile boolean     quiescing = false;
        long        loc;
        
        public StreamInfo(StreamCache c)
        {
            cache = c;
            loc   = 0L;
        }

        public void attach(long f)
        {
            loc = f;
            cache.addStreamListener(this, f);
        }

        public void dispose()
        {
            cache.suspendStreamListener(this);
            cache.removeStreamListener(this);
            cache = null;
        }

        /**
         * Forwards each chunk over the channel as a type 6 message prefixed with the stream ID,
         * then disposes the event, which also disposes its buffer.
         */
        public void streamingData(StreamEvent e)
        {
            ProtocolBuffer buf = e.getBuffer();
            ChannelDataEvent cde = null;
            boolean suspend = false;

            if (quiescing)
            {       
                Debug.error(this, "streamingData", "Data received while quiescing stream");
            }
            else
            {
                int size = buf.getSize();
                // A full window does not hold back this chunk. It still goes out, and the listener
                // is suspended afterwards until an ack reopens the window.
                suspend = !window.xmit(size);
                // Counts bytes handed to the channel; getLocation reports it as the resume point.
                loc += size;

                try
                {
                    DataOutputStream ostr = buf.addHeader();
                    ostr.writeInt(e.getStreamID());
                    ostr.close();
                }
                catch (IOException ex)
                {
                    Debug.exception(this, "streamingData", ex, true);
                    e.dispose();
                    return;
                }

                cde = ChannelDataEvent.getInstance(this, addr, TransferProtocol.LIB_DATA, buf);
            }

            if (cde != null)
            {
                if (suspend && cache != null)
                {
                    cache.suspendStreamListener(this);
                }

                // The priority is the urgency offset from -2; for example, urgency 1 sends at -1.
                chnl.onChannelData(cde, (byte)(Channel.BULK_DATA + urgency));
            }

            e.dispose();
        }

        public void streamAbort(StreamEvent e)
        {
            // Something went wrong, and I don't know what to do...
        }

        public void ack(int nBytes)
        {
            // While quiescing, an ack never resumes the stream; setQuiesced does that once the
            // channel reports completion.
            boolean resume = window.ack(nBytes) && !quiescing;

            if (resume)
            {
                cache.resumeStreamListener(this);
            }
        }

        public void setUrgent(byte delta)
        {
            // Negative urgencies are clamped to 0.
            if (delta < 0)
            {
                delta = 0;
            }

            // Only a rise in urgency needs quiescing. Lowering it, or changing it mid-quiesce,
            // takes effect at once.
            if (!quiescing && (delta > urgency))
            {
                //  The stream says it needs to change to a higher
                //  urgency, but doesn't know when it can do it.
                //  We won't promote it until we've notified the
                //  client that the stream has stopped.

                quiescing = true;
                cache.suspendStreamListener(this);

                // Find out when the stream goes quiet
                chnl.requestCompletionNotify(addr, (byte)(Channel.BULK_DATA + urgency), this);
            }

            // Set after the completion request, which therefore waits on the old priority the
            // earlier data used.
            urgency = delta;
        }

        public void setQuiesced()
        {
            // Cleared first so later acks can resume too. Resuming here only if the window has
            // room; otherwise the next ack does it.
            quiescing = false;

            if (window.isOpen())
            {
                cache.resumeStreamListener(this);
            }
        }

        public long getLocation()
        {
            return loc;
        }
    }

    /**
     * Creates a stream proxy for the given channel and address.
     */
    public StreamProxy(Channel ch, short uid)
    {
	addr  = uid;
	chnl = ch;
    }

    /**
     * This just turns around and calls the two-argument form with no
     * request id (-1).
     */
    public void connect(TransferLibraryEntry ent)
    {
        connect(ent, TransferLibrary.NULL_REQUEST);
    }
    
    /**
     * Connects the proxy to a stream.  The identification number is recorded
     * for later use in dealing with received data.
     *
     */
    public void connect(TransferLibraryEntry ent, int req)
    {
	// Our own address, written into the status record.
	short myAddr = chnl.getConnection().getAddress();

	// Get the status information
	ChannelDataEvent e = 
		ChannelDataEvent.getInstance(this, addr, TransferProtocol.LIB_PUSH);
	// Type 2 status message: the request ID, then the entry's status from offset 0.
	try
	{
	    DataOutputStream str = e.write();
	    str.writeInt(req);
	    ent.encodeStatus(str, myAddr, 0L);
	    str.close();
	}
	catch (IOException ex)
	{
	    Debug.exception(this, "connect", ex, true);
	}

        chnl.onChannelData(e);
        // Then the stream is attached from its start.
        reconnect(ent, 0L);
    }

    public void reconnect(TransferLibraryEntry ent, long from)
    {
        // Connect the proxy stream
        StreamCache c = ent.getCache();
        // Keyed by the cache's stream ID, the same ID that ack and setUrgent use for lookup.
        Integer key = new Integer(c.getStreamID());
        StreamInfo si = new StreamInfo(c);
        streams.put(key, si);
        si.attach(from);
    }

    /**
     * Disconnects the proxy from a stream.  The connection is removed from
     * the internally managed list of active connections.
     */
    public void disconnect(TransferLibraryEntry ent)
    {
        Integer key = new Integer(ent.getUID());
        StreamInfo si = (StreamInfo)streams.remove(key);

	if (si != null)
	{
	    si.dispose();
	}
    }

    public void dispose()
    {
        Iterator i = streams.values().iterator();
        while (i.hasNext())
        {
            StreamInfo si = (StreamInfo)i.next();
            si.dispose();
        }
    }

    public boolean isConnected(TransferLibraryEntry ent)
    {
        return streams.containsKey(new Integer(ent.getUID()));
    }

    public long getLocation(TransferLibraryEntry ent)
    {
        StreamInfo si = (StreamInfo)streams.get(new Integer(ent.getUID()));
        if (si == null)
        {
            // -1 means this entry has no stream on this proxy.
            return -1L;
        }
        
        return si.getLocation();
    }

    public short getAddress()
    {
        return addr;
    }

    public void ack(int streamid, int nBytes)
    {
        Integer key = new Integer(streamid);
        StreamInfo si = (StreamInfo)streams.get(key);

        if (si != null)
        {
            si.ack(nBytes);
        }
    }

    public void onTransmitStatusChanged(TransmitStatusEvent e)
    {
        try
        {
            // The context is the StreamInfo given to requestCompletionNotify in setUrgent. Any
            // other context fails the cast and is ignored below.
            StreamInfo si = (StreamInfo)e.getContext();
            Debug.message("got Transmit status from " + e.getSourceAddress() + 
                          " at priority " + e.getPriority());
            si.setQuiesced();
        }
        catch (Exception ex)
        {
            //  Don't care if the context isn't a StreamInfo.
        }
    }

    public void setUrgent(int streamid, byte delta)
    {
        Integer key = new Integer(streamid);
        StreamInfo si = (StreamInfo)streams.get(key);
        
        if (si != null)
        {
            si.setUrgent(delta);
        }
    }
}
