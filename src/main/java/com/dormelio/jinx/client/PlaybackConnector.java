package com.dormelio.jinx.client;

import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.Connector;
import com.dormelio.jinx.DebugFlags;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.jinx.VCRBufferEvent;
import com.dormelio.jinx.VCRBufferListener;
import com.dormelio.jinx.VCREntry;
import com.dormelio.jinx.VCRException;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.PriorityQueue;
import com.dormelio.util.PriorityScheduler;
import com.dormelio.util.QueuedProcessor;
import com.dormelio.util.QueuedProcessorAdapter;
import java.util.ArrayList;
import java.util.Iterator;

import java.io.EOFException;
import java.io.IOException;
import java.net.URL;

/**
 * A connector used for playback of archived Jinx messages.
 *
 * <p>Description: This connector provides a source of Jinx events which are
 * being read from a {@link VCRFile VCRFile}. The actual playback
 * is done by a queue which is created when playback is started.</p>
 *
 ***********************************************************************************************************************
 */

public class PlaybackConnector extends Connector
  implements PriorityScheduler, VCRBufferListener, Debug.ExceptionListener
{
/*========================================= Class and Instance Data =================================================*/

  /** Time difference in millis to allow, else compress. */
  public static final long COMPRESS_THRESHOLD = 2000;

  /** Milliseconds of playback to buffer before starting. */
  public static final long BUFFER_MILLIS = 15000;

  /** Minimum number of messages to buffer before starting. */
  public static final long BUFFER_MSGS = 100;

  /** Minimum playback millis left before buffering more. */
  public static final long MIN_MILLIS = 1500;

  /** Minimum number of messages left before buffering more. */
  public static final long MIN_MSGS = 10;

  /** Bytes of message content delivered between garbage collections. */
  private static final long GC_INTERVAL = 0x80000;

  I18n i18n = new I18n(this);

/*========================================= Class and Instance Data =================================================*/

  /** Playback source from which messages are read. */
  private URL url = null;

  /** The playback queue. */
  private PriorityQueue queue = null;

  /** The execution thread. */
  private Thread thread = null;

  /** The VCR in which the data is stored. */
  private VCRFile vcr = null;

  /** System time corresponding to a playback time of zero. */
  private volatile long timeBase = 0;

  /** Is the message playback paused? */
  private volatile boolean paused = false;

  /** Flag used to signal change in base on unlimited rate... */
  private volatile boolean resetTimeBase = false;

  /** Relative rate of the playback. */
  private float rateScale = 1;

  /** Flag used to indicate linear rate optimization. */
  private volatile boolean linear = false;

  /** Connectivity to the playback environment. */
  private boolean connected = false;

  /** Jinx group ID assigned to the playback source. */
  private short group = JinxAddress.MAIN_GROUP;

  /** Bytes of message content delivered since the last garbage collection. */
  private long dataSent = 0;

  /** Milliseconds of playback to buffer before starting. */
  private long bufferMillis = BUFFER_MILLIS;

  /** Minimum number of messages to buffer before starting. */
  private long bufferMsgs = BUFFER_MSGS;

  /** Total time of the playback. */
  private long totalTime = -1;

  /** Time of the last entry in the buffer. */
  private long lastTime = -1;

  /** Index of the last entry in the buffer. */
  private long lastIdx = -1;

  /** Time of the next entry to wait for before starting. */
  private long bufferTime = -1;

  /** Index of the next entry to wait for before starting. */
  private long bufferIdx = -1;

  /** Time of the entry in the buffer that is being processed. */
  private long msgTime = -1;

  /** Index of the entry in the buffer that is being processed. */
  private long msgIdx = -1;

  /** Has all the playback been received? */
  private volatile boolean complete = false;

  /** Is the playback currently waiting on a buffer? */
  private volatile boolean buffering = false;

  /** Rewind on the next update? */
  private volatile boolean doRewind = false;

  /** Is message compression enabled? */
  private volatile boolean compressing = true;

  /**
   * Copy-on-write: add and remove install a new list, so firePlaybackStatus iterates a snapshot
   * that later changes do not alter.
   */
  private ArrayList listeners = new ArrayList();

/*========================================= Public Methods ==========================================================*/
  /**
   * Set the source VCR.
   *
   * @param source the URL of a {@link VCRFile}
   *
   * @throws PlaybackException if the resource cannot be opened.
   */
  public void setSource(URL source) throws PlaybackException
  {
    url = source;
    vcr = new VCRFile(url);
    vcr.addVCRBufferListener(this);
    lastTime = -1;
    // lastIdx starts at 0, not -1, so lastIdx minus an entry index in queueNext is measured from
    // zero.
    lastIdx = 0;
    bufferMillis = BUFFER_MILLIS;
    bufferMsgs = BUFFER_MSGS;
    bufferTime = -1;
    bufferIdx = -1;
    msgTime = -1;
    msgIdx = -1;
    complete = false;

    // An IOException means the file could not be opened. A VCRException is reported as a version
    // mismatch that names the expected version.
    try {
        vcr.open('r');
      }
    catch (IOException ex) {
      throw new PlaybackException(url,
          i18n.getString("PlaybackConnector.cannotOpen"));
}
    catch (VCRException ex){
      throw new PlaybackException(url,
          i18n.getString("PlaybackConnector.badVerson",
                            VCRFile.getExpectedVersion()));
    }
  }

  /**
   * Tells whether messages are paused while waiting on buffers.
   *
   * @return <code>true</code> if messages cannot be sent when buffering.
   */
  public boolean isBuffering()
  {
    return buffering;
  }

  /**
   * Tells whether or not message playback is paused.
   *
   * @return <code>true</code> if current messages are paused.
   */
  public boolean isPaused()
  {
    return paused;
  }

  /**
   * Set whether buffered data is compressed for speed.
   *
   * @param comp compress buffered data
   */
  public void setCompression(boolean comp)
  {
    compressing = comp;
  }

  /**
   * Method which tells whether buffered data is compressed for speed.
   *
   * @return <code>true</code> if stored messages are compressed when delayed.
   */
  public boolean isCompressing()
  {
    return compressing;
  }

  /**
   * Set the rate of playback relative to the normal speed.
   *
   * @param rate the relative speed as a float value, 0=stop, 2.0=double,
   *  2.37=237% etc.
   */
  public void setRate(float rate)
  {
    // rateScale and linear change together under the lock. getProcessDelay reads linear through
    // its volatile field.
    Debug.lockEnter(this,"setRate",null,this);
    synchronized (this) {
      rateScale = rate;
      // An exact float comparison; only a rate of exactly 1.0 counts as normal speed.
      linear = (rateScale == 1.0);
      }
    Debug.lockLeave(this,"setRate",null,this);
  }

  /**
   * Get the rate of playback relative to the normal speed.
   *
   * @return the relative speed as a float value, 0=stop, 2.0=double,
   *  2.37=237% etc.
   */
  public float getRate()
  {
    return rateScale;
  }

  /**
   * Start playing back the message stream.
   */
  public void play()
  {
    if (vcr == null)
      throw new IllegalStateException("Play with no source defined.");

    // On resume the time base is re-anchored, so the time spent paused does not make the following
    // entries all due at once.
    if (paused) {
      paused = false;
      resetTimeBase = true;
      }
    else if (!isEnabled()) {
      QueuedProcessor proc = new QueuedProcessorAdapter()
      {
        public void process(Object o, Object context)
        {
          PlaybackConnector.this.doProcess(o);
        }
      };

      // This connector is the scheduler, so each entry's wait comes from getProcessDelay.
      queue = new PriorityQueue("Playback queue", proc, this);

      // Signal that we want to change our time base on the next send.
      resetTimeBase = true;
      // The marker -1 entry makes doProcess reset the VCR and then queue the first real entry.
      msgTime = 0;
      msgIdx = -1;
      // Marker -1 resets the VCR file
      queue.process(new VCREntry(0,0,0,(byte)-1));
    }
  }

  /**
   * Stops message playback.
   */
  public void stop()
  {
    if (queue != null) {
      // Drops pending entries and waits up to 2000 ms for the queue to stop.
      queue.clearAndInterrupt();
      queue.stop(false, 2000);
      queue = null;
      disconnect();
      fireConnectionStatusChanged(JinxAddress.RECORDER_ADDRESS, " recorder", ConnectionEvent.EOF, ConnectionEvent.ENABLED, ConnectionEvent.REASON_NONE, null);
      // The position is cleared and the time base re-anchored, so the next play() starts a fresh
      // queue from the beginning.
      msgTime = 0;
      msgIdx = -1;
      paused = false;
      resetTimeBase = true;
      firePlaybackStatus();
      }
  }

  /**
   * Pauses message playback.
   */
  public void pause()
  {
    paused = true;
  }

  /**
   * Rewinds the playback stream
   */
  public void reset()
  {
    // With no queue, reset starts playback. Otherwise the rewind happens after the current entry
    // finishes in doProcess.
    if (queue == null)
      play();
    else doRewind = true;
  }

  /**
   * Connects to the message stream.
   */
  private void connect()
  {
    // The connected flag keeps these status events from repeating when every message calls
    // connect().
    if (!connected) {
      // Jinx recorder address is always 1
      fireConnectionStatusChanged(JinxAddress.RECORDER_ADDRESS, " recorder", ConnectionEvent.ESTABLISHED, ConnectionEvent.DISCONNECTED, ConnectionEvent.REASON_NONE, null);
      fireConnectionStatusChanged(JinxAddress.RECORDER_ADDRESS, " recorder", ConnectionEvent.ENABLED, ConnectionEvent.ESTABLISHED, ConnectionEvent.REASON_NONE, null);
      connected = true;
      }
  }

  /**
   * Disconnects from the message stream.
   */
  public void disconnect()
  {
    if (connected) {
      // Jinx recorder address is always 1
      fireConnectionStatusChanged(JinxAddress.RECORDER_ADDRESS, " recorder", ConnectionEvent.DISCONNECTED, ConnectionEvent.ENABLED, ConnectionEvent.REASON_NONE, null);
      connected = false;
      }
  }

  /**
   * Return the endpoint address for this connector.
   * The address is used to identify a specific user in the display.
   *
   * @return the Jinx MessageEvent address for sending to this user.
   */
  public short getAddress()
  {
    return JinxAddress.RECORDER_ADDRESS;
  }

  /**
   * Return the group ID for this connector.
   *
   * @return the Jinx MessageEvent group for sending to this user.
   */
  public short getGroupID()
  {
    return group;
  }

  /**
   * Set the Jinx group ID associated with this connector.
   *
   * @param grp the Jinx MessageEvent group of this host.
   */
  public void setGroupID(short grp)
  {
    this.group = grp;
  }

  /**
   * Return the name identifier associated with this connector.
   *
   * @return the name string to be used in messages to this address.
   */
  public String getName()
  {
    return " recorder";
  }

  public boolean isEnabled()
  {
    return queue != null;
  }

  /**
   * Returns the amount of time which has passed since the beginning
   * of the playback stream.
   *
   * @return the number of milliseconds since the playback time base,
   *  or 0 if no time base is set.
   */
  public long getConnectedMillis()
  {
     // Stays 0 until the first scheduled entry sets timeBase.
     if (timeBase <= 0)
       return 0;
     return System.currentTimeMillis() - timeBase;
  }

  /**
   * Messages sent to the playback connector are discarded.
   *
   * @param msg the message to be sent.
   */
  public void onMessage(MessageEvent msg)
  {
  }

  /**
   * Marks a transmission as complete without sending anything.
   *
   * @param e the TransmitStatusEvent to be completed.
   */
  public void onTransmitStatus(TransmitStatusEvent e)
  {
    // Nothing is transmitted, so the send is reported complete at once.
    e.setTransmitComplete();
    fireOnTranmitStatus(e);
  }

  /**
   * Method which adds an observer of playback status.
   *
   * @param l a PlaybackListener to be notified as playback status changes.
   */
  public void addPlaybackListener(PlaybackListener l)
  {
    // Duplicates are ignored. A new listener immediately receives the current status.
    ArrayList newListeners = (ArrayList) listeners.clone();
    if (!newListeners.contains(l)) {
      newListeners.add(l);
      listeners = newListeners;
      firePlaybackStatus();
      }
  }

  /**
   * Method which removes an observer of playback status.
   *
   * @param l the PlaybackListener to be removed as a listener.
   */
  public void removePlaybackListener(PlaybackListener l)
  {
    ArrayList newListeners = (ArrayList) listeners.clone();
    newListeners.remove(l);
    listeners = newListeners;
  }

  /**
   * Fires a playback status event to all listeners.
   */
  protected void firePlaybackStatus()
  {
    PlaybackEvent e = new PlaybackEvent(this,totalTime,lastTime,msgTime);
    Iterator i = listeners.iterator();
    while (i.hasNext()) {
      PlaybackListener l = (PlaybackListener) i.next();
      try {
        l.playbackStatus(e);
        }
      catch (Exception ex) {
        Debug.exception(this, "firePlaybackStatus", ex, true);
      }
    }
  }

  /**
   * Proposed processing delay for a VCR entry. Normally this is the
   * time difference between the wall clock and a playback time stored
   * in the object. When compressing or not playing at normal rate, delays
   * are limited to {@link #COMPRESS_THRESHOLD}.
   *
   * @param priority the scheduling priority of the object.
   *
   * @param obj the object scheduled to be processed.
   *
   * @return the number of milliseconds to delay. If the object
   *  is expired, this number should be &lt;=0.
   */
  public long getProcessDelay(int priority, Object obj)
  {
    VCREntry entry = (VCREntry)obj;
    // While buffering or paused, the entry is held by answering 100 ms on each query, leaving
    // timeBase unchanged. A pending time-base reset takes priority and releases the entry.
    long now = System.currentTimeMillis();

    // If the time has been flagged as reset, reset it.
    if (resetTimeBase) {
      // Anchors the entry to now. For an entry at 60000 ms, timeBase becomes now - 60000 and the
      // delay is 0.
      timeBase = now - entry.getTime();
      resetTimeBase = false;
      }
    else if (buffering || paused)
      return 100;

    long delay = timeBase + entry.getTime() - now;

    // Long gaps are cut to 2000 ms, and timeBase moves by the cut so later entries keep their
    // spacing. A 10000 ms delay becomes 2000 ms, with timeBase reduced by 8000. At a rate other
    // than 1.0 the cut applies even with compression off.
    if ((compressing || !linear) && delay > COMPRESS_THRESHOLD) {
      timeBase -= (delay - COMPRESS_THRESHOLD);
      delay = COMPRESS_THRESHOLD;
      }

    // If the rate does not equal one, adjust the delay accordingly
    if (!linear && delay > 0) {
      // The delay is divided by the rate and timeBase shifted by the difference. At rate 2, 2000
      // ms becomes 1000 and timeBase drops by 1000. Rates below 1 lengthen the delay and move
      // timeBase forward.
      long delta = delay;
      delay = (long)(delay / getRate());
      delta = delta - delay;
      timeBase -= delta;
    }

    return delay;
  }

  /**
   * Notification that the item has been processed and is being delivered.
   *
   * @param obj the object being processed.
   */
  public void processingNotify(Object obj)
  {
    VCREntry ent = (VCREntry)obj;
    MessageEvent msg = ent.getMessage();

    if (msg == null) {
      return;
      }

    ProtocolBuffer buf = msg.getContent();

    if (buf == null)
      return;

    // The remainder is kept, so every 0x80000 (524288) bytes of content forces a GC and a 250 ms
    // pause on the delivering thread.
    dataSent += buf.getSize();

    if (dataSent > GC_INTERVAL) {
      dataSent = dataSent % GC_INTERVAL;
      System.gc();

      try { Thread.sleep(250); }
      catch (InterruptedException e) {}
      }
    }

  /**
   * Process a message which has been scheduled.
   */
  final void doProcess(Object data)
  {
    VCREntry entry = (VCREntry)data;
    byte marker = entry.getMarker();

    // A negative time marks the end-of-stream entry built by queueNext. The playhead jumps to the
    // total length and playback stops.
    if (entry.getTime() < 0) {
      msgTime = totalTime;
      firePlaybackStatus();
      stop();
      return;
    }

    // Set our playback properties
    msgTime = entry.getTime();
    msgIdx = entry.getIndex();

    // Handle reset (-1), message (0) and disconnect (1) markers
    switch (marker) {
      case -1:
        try { vcr.reset(); }
        catch (Throwable t) {
          Debug.exception(this, "doProcess", t, true,
                          "Resetting VCR file: "+vcr);
        }
        break;
      case VCRFile.VCR_MESSAGE:
        // The playback reports itself connected only when a message actually flows. After a
        // disconnect marker, the next message reconnects.
        if (!connected) {
          connect();
          }

        MessageEvent msg = entry.getMessage();

        if (DebugFlags.PLAYBACK.show()) {
          Debug.message(this, "doProcess", "message - "+msg);
          }

        fireOnMessage(msg);
        break;
      case VCRFile.VCR_DISCONNECT:
        if (DebugFlags.PLAYBACK.show()) {
          Debug.message(this, "doProcess", "Disconnect");
          }
        // After a disconnect marker, the next entry plays immediately instead of waiting out the
        // recorded gap.
        resetTimeBase = true;
        disconnect();
        break;
    }

    firePlaybackStatus();

    // doRewind is read once: queueNext rewinds before reading, then the disconnect lets the next
    // message reconnect.
    boolean reset = doRewind;

    if (reset)
      resetTimeBase = true;

    queueNext(reset);

    if (reset) {
      disconnect();
      doRewind = false;
      }
  }

  /**
   * Indicates some update has occurred to the message buffer.
   * Warning this event may occur off the event thread!
   */
  public void bufferStatus(VCRBufferEvent e)
  {
    // May run on a thread other than the playback queue's.
    totalTime = e.getTotalTime();

    // Once everything is loaded, buffering ends for good and queueNext no longer starts it.
    if (e.getCurrentLength() == e.getTotalLength()) {
      buffering = false;
      complete = true;
      bufferTime = -1;
      bufferIdx = -1;
      }

    // If we were buffering and this event was triggered because of the
    // buffering state, change the time base so we aren't bogged down
    // in old data...
    if (buffering && e.getCurrentTime() > bufferTime &&
        e.getLastMessageIndex() > bufferIdx) {
      // Both the time and index targets have been passed. The time base is reset so entries that
      // fell due during the wait are not rushed through.
      bufferTime = -1;
      bufferIdx = -1;
      buffering = false;
      resetTimeBase = true;
      }

    lastTime = e.getCurrentTime();
    lastIdx = e.getLastMessageIndex();

    firePlaybackStatus();
  }

  /**
   * Queues up a VCR entry to the playback processor for delayed processing.
   */
  private void queueNext(boolean rewind)
  {

    // No entry is queued, so playback simply halts without the end-of-stream entry.
    if (vcr == null || !vcr.isOpen()) {
      return;
      }

    VCREntry entry;

    try {

      if (rewind) {
        vcr.reset();
        }

 	      // t0 and t1 bracket the read in playback time.
 	      long t0 = System.currentTimeMillis() - timeBase;
        entry = vcr.read();
 	      long t1 = System.currentTimeMillis() - timeBase;

 	      // Buffering starts when fewer than 10 messages or 1500 ms are loaded beyond this entry.
 	      // It waits for bufferMillis and bufferMsgs beyond it; for an entry at 30000 ms and index
 	      // 500 with the defaults, that is 45000 ms and index 600.
 	      if (!buffering && !complete &&
 	           (lastIdx - entry.getIndex() < MIN_MSGS ||
 	            lastTime - entry.getTime() < MIN_MILLIS)) {
 	        buffering = true;
 	        bufferTime = entry.getTime() + bufferMillis;
 	        bufferIdx = entry.getIndex() + bufferMsgs;

 	        // Each shortfall doubles the matching target (100, 200, 400 messages; 15000, 30000
 	        // ms). Only setSource resets them.
 	        if (lastIdx - entry.getIndex() < MIN_MSGS)
 	          bufferMsgs = bufferMsgs << 1;

 	        if (lastTime - entry.getTime() < MIN_MILLIS)
 	          bufferMillis = bufferMillis << 1;
        }
      else if (entry.getTime() > t0 && entry.getTime() < t1) {
        // The entry became due during the read itself; re-anchoring stops the read's lag from
        // carrying over to later entries.
        resetTimeBase = true;
        }
      }

    catch (Throwable t) {
      if (!(t instanceof EOFException))
        Debug.exception(this, "queueNext", t, true,
                        "Reading "+vcr);
      // Any read failure, including normal EOF, becomes an end-of-stream entry, so doProcess stops
      // playback. Only errors other than EOF are logged.
      entry = new VCREntry(-1, -1, -1, null);
      }

    // queue is copied because stop() may set it to null at any time.
    PriorityQueue execQueue = queue;
    if (execQueue!=null) {
      execQueue.process(entry);
    }
  }

/*========================================= Exception Listener      =================================================*/

	public void exceptionReported(Debug.ExceptionEvent ev){
		// Adds the VCR reader history and status to exception reports, skipping empty strings.
		if ( vcr != null ) {
			String s = vcr.getReaderHistory();
			if ( s.length() > 0 ) ev.getExtraProperties().put("vcrhistory", s);
			s = vcr.getReaderStatus();
			if ( s.length() > 0 ) ev.getExtraProperties().put("vcrfile", s);
		}
	}

}
