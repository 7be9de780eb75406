package com.dormelio.jinx;

import com.dormelio.util.BufferFillEvent;
import com.dormelio.util.BufferFillListener;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.RandomAccessURL;
import com.dormelio.util.RandomDataInput;
import com.dormelio.util.RandomInputFile;
import com.dormelio.util.crypto.DES;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Random;
import java.util.zip.CRC32;

/**
 * <b>Title:&nbsp;&nbsp;</b>VCR File Implementation<br />
 * <b>Description:&nbsp;&nbsp;</b>This class encapsulates a stream used to store
 * a "Video Cassette Recorder" recording of communications activity in a
 * collaboration session.  It is possible to open a URL for reading, but
 * writing to URLs is not supported.<br />
 */
public class VCRFile implements BufferFillListener
{
   /** Username for VCR recorder */
   public static final String USERNAME = " recorder";
   /** Expected VCR file version */
   public static String getExpectedVersion() { return "1.2"; }
   
   /** Recording file magic number: "VCR\0" */
   public static final int VCR_TAG = 0x56435200;
   /** Recording file version 1.2.x */
   public static final int VCR_VER_12 = 0x312E3200;
   /** Message magic number */
   public static final int VCR_MAGIC_MSG = 0x2ED00C81;
   /** Marker magic number */
   public static final int VCR_MAGIC_MRK = 0x2ED00C82;
   /** Annotation magic number */
   public static final int VCR_MAGIC_ANN = 0x2ED00C83;

   /** File offset of VCRTag int value */
   public static final long VCR_TAG_OFFSET = 0;
   /** File offset of VCRVerion int value */
   public static final long VCR_VER_OFFSET = 4;
   /** File offset of VCRTimestamp long value */
   public static final long VCR_TIME_OFFSET = 8;
   /** File offset of VCRAnnotation long value */
   public static final long VCR_ANNO_OFFSET = 16;
   /** File offset of first message definition */
   public static final long VCR_MSG_OFFSET = 24;

   /** Marker for regular messages in recording */
   public static final byte VCR_MESSAGE = 0;
   /** Marker type for discontinuity in recording (disconnect/reconnect) */
   public static final byte VCR_DISCONNECT = 1;
   /** Marker type for beginning of new session */
   public static final byte VCR_NEW_SESSION = 2;

   /** States for scanning for magic numbers and timestamps */
   private static final byte LOOK_MAGIC = 1;
   private static final byte LOOK_TIMESTAMP = 2;
   private static final byte LOOK_MSG_LEN = 3;
   private static final byte LOOK_ANNOT_LEN = 4;
   private static final byte LOOK_RESYNC = 5;
   private static final String[] LOOK_NAME = { "N/A", "MAGIC", "TIMESTAMP",
                                               "MSG_LEN", "ANNOT_LEN", "RESYNC" };
   /** Length of "magic" number field */
   private static final byte SKIP_MAGIC_BYTES = 4;
   /** Offset of length field after the message timestamp */
   private static final byte SKIP_LEN_OFFSET = 8;
   /** Length of length field for messages and annotations */
   private static final byte SKIP_LEN_BYTES = 4;
   /** Length of timestamp field */
   private static final byte SKIP_TS_BYTES = 8;
   /** Length of the marker type field following the timestamp */
   private static final byte SKIP_MARKER_OFFSET = 1;

   /** Replacement for time argument meaning use current time */
   private static final long CURRENT_TIME = -1;

   /** DES masking key */
   private static final byte[] ANNOT_KEY = { 0, 0, 0, 0,
                                             0, 0, 0, 0 };
   /** Tag for a valid annotation (not included in clear file) : "Note" */
   private static final int ANNOT_TAG = 0x4e6f7465;
   
   /** Size in bytes of buffers */
   private static final int OUT_BUFFER_SIZE = 64 * 1024;
   /** Amount of time to allow data to accumulate in buffers for efficient
    * I/O transfers, in milliseconds */
   private static final long FLUSH_LIMIT = 60 * 1000;
   /** Maximum number of bytes in a VCR (just under 1 GB) */
   private static final long VCR_MAX_LENGTH = 0x3fffffff;

   /** Map of open file names (used as keys) to instances */
   private static final HashMap OPEN_FILES = new HashMap(1000);


   /** URL for reading only */
   private URL url = null;
   /** File being accessed (problematic for URLs) */
   private File file = null;
   /** Source when writing */
   private RandomInputFile writer = null;
   /** Source when reading */
   private RandomDataInput reader = null;
   /** Timestamp of latest written data, -1 is empty file */
   private volatile long lastTime = CURRENT_TIME;
   /** File open mode */
   private char openMode = ' ';
   /** Base timestamp when writing, guaranteed to never result in time going
    * backwards (-1 until first value written) */
   private long timeBase = CURRENT_TIME;
   /** Map of annotations */
   private HashMap annotations = new HashMap();

   /** Last available time */
   private volatile long lastAvailable = CURRENT_TIME;
   /** Number of bytes still to be skipped before the next field of interest */
   private int bufSkip = (int)VCR_MSG_OFFSET;
   /** State for parsing a buffer */
   private byte bufLookFor = LOOK_MAGIC;
   /** Magic indicator value being assembled */
   private int bufMagic = 0x0;
   /** Time value being assembled */
   private long bufTS = 0x0;
   /** Length of marker or message being assembled */
   private int bufLN = 0x0000;
   /** Accumulated count of all messages seen */
   private long msgCount = 0;
   /** Index of next message read */
   private long msgIndex = 0;
   
   /** Accumulated count of bytes received to date */
   private long bufReceived = 0;
   /** Running CRC of buffer so far */
   private CRC32 bufCRC = null;

   /** Buffer status listeners */
   private LinkedList bufListeners = new LinkedList();
   /** Control access to listener list */
   private Object listenerLock = new Object();
   /** Mutex access for writers */
   Object writeLock = new Object();
   /** Whether there's any data in the file */
   private boolean empty = true;
   /** Offset of beginning of chain link to last annotation, for fast appending */
   private long lastAnnotation = -1;
   /** End of message area */
   private long msgEnd = VCR_MSG_OFFSET;
   /** Random number generator for initializing annotation encryption */
   private Random rnd = null;
   /** Timestamp to write with buffer */
   private long outTS = 0;
   /** Buffers for assembling messages and markers as they're written */
   private ByteArrayOutputStream outBuf = null;
   /** Stream paired with buffer */
   private DataOutputStream outStr = null;
   /** Stream used to copy from output buffer to underlying file */
   private CopyStream copyStr = null;

   /** Timer for triggering flush operation if no messages occur for a while */
   private LightweightTimer flushTimer = null;
   
   /** Flag indicating that the maximum capacity has been reached for the VCR */
   private volatile boolean fileTooLong = false;

   /** IO operation codes */
   private static final int IO_OP_NONE = 0;
   private static final int IO_OP_OPEN = 1;
   private static final int IO_OP_SEEK = 2;
   private static final int IO_OP_READ = 3;
   private static final int IO_OP_WRITE = 4;
   private static final int IO_OP_CLOSE = 5;
   private static final int IO_OP_LENGTH = 6;
   private static final int IO_OP_DONE = 7;
   private static final String[] IO_OP_NAME = { "None", "Open", "Seek", "Read", 
                                                "Write", "Close", "Length", "Done" };
   
   /** Recent history of I/O operations */
   private final ReaderInfoRec[] history = new ReaderInfoRec[32];
   /** Next slot to insert record into history (for debugging) */
   private int historyIdx = 0;

   /** Lazily cached class object of VCRFile */
   static Class vcrFileClass;

   /**
    * Creates a new instance of VCR File
    */
   public VCRFile(File f)
   {
      file = f;
   }

   /**
    * Creates a new instance of VCR File for reading only
    */
   public VCRFile(URL url)
   {
      this.url = url;
   }

   /**
    * Clear the history of recent operations
    */
   private void clearHistory()
   {
      synchronized (history)
      {
         historyIdx = 0;
         for (int ix = 0; ix < history.length; ix++)
         {
            history[ix] = null;
         }
      }
   }

   /**
    * Add a history record
    */
   private void addToHistory(String method, int action, long where)
   {
      synchronized (history)
      {
         historyIdx = (historyIdx + 1) % history.length;
         if (history[historyIdx] == null)
         {
            history[historyIdx] = new ReaderInfoRec();
         }
         history[historyIdx].setOperation(method, action, where);
      }
   }

   /**
    * Get the history of recent operations
    */
   public String getReaderHistory()
   {
      if ((reader == null) || (history == null))
      {
         return "";
      }
      
      StringBuffer result = new StringBuffer(4 * 1024);
      synchronized (history)
      {
         for (int i = 0; i < history.length; i++)
         {
            int idx = (historyIdx + i + 1) % history.length;
            if (history[idx] != null)
            {
               if (result.length() > 0)
               {
                  result.append('\n');
               }
               result.append(history[idx]);
            }
         }
      }
      
      return result.toString();
   }
   
   /**
    * Get the status of the reader state (for debugging)
    */
   public String getReaderStatus()
   {
      if (reader == null)
      {
         return "";
      }
      
      long pos = -1;
      try
      {
         pos = reader.getFilePointer();
      }
      catch (Throwable t)
      {
      }
      
      return ("" + this + 
              " mode=" + openMode +
              " pos=" + pos +
              ((bufCRC != null) 
                 ? (" received=" + bufReceived + " crc=" + bufCRC.getValue())
                 : "") +
              " lastTime=" + lastTime +
              " lastAvail=" + lastAvailable +
              " lastAnno=" + lastAnnotation + 
              " annotations=" + annotations);
   }
   
   /**
    * Open the VCR file
    */
   public void open(char mode)
      throws VCRException, IOException
   {
      boolean disc = false;
      if (isOpen())
      {
         throw new IllegalStateException(this + " is already open.");
      }
      clearHistory();
      fileTooLong = false;
      if (url != null)
      {
         if (mode != 'r')
         {
            throw new IllegalArgumentException("Unable to open URL '" + url + "' for writing.");
         }
         addToHistory("open", IO_OP_OPEN, 0);
         reader = new RandomAccessURL(url, this);
      }
      else
      {
         /* If opening file in write/append mode, use a cache to ensure we
          * don't have multiple writers in the same process... */
         if ((mode == 'w') || (mode == 'a'))
         {
            String path = null;
            try
            {
                path = file.getCanonicalPath();
            }
            catch (Throwable t)
            {
                path = file.getAbsolutePath();
                Debug.message(this, "open", "Getting canonical path of " + path + ": " + t);
            }
            Debug.lockEnter(this, "open", "OPEN_FILES", OPEN_FILES);
            synchronized (OPEN_FILES)
            {
               VCRFile vf = (VCRFile)OPEN_FILES.get(path);
               if (vf != null)
               {
                  throw new IllegalStateException(this + " is open in another context: " + vf);
               }
               OPEN_FILES.put(path, this);
            }
            Debug.lockLeave(this, "open", "OPEN_FILES", OPEN_FILES);
         }
         switch (mode)
         {
            case 'a':
               if (!file.exists())
               {
                  mode = 'w';
                  empty = true;
                  writer = new RandomInputFile(file, "rw");
               }
               else
               {
                  writer = new RandomInputFile(file, "rw");
               }
               break;
            case 'r' :
               addToHistory("open", IO_OP_OPEN, 0);
               reader = new RandomInputFile(file, "r");
               break;
            case 'w' :
               if (file.exists())
               {
                  file.delete();
               }
               writer = new RandomInputFile(file, "rw");
               empty = true;
               break;
         }
      }

      openMode = mode;
      if ((openMode == 'w') || (openMode == 'a'))
      {
         outBuf = new ByteArrayOutputStream(OUT_BUFFER_SIZE);
         outStr = new DataOutputStream(outBuf);
         copyStr = new CopyStream(this);
         
         flushTimer = new LightweightTimer(new Runnable()
         {
            public void run()
            {
               Debug.lockEnter(this, "run(flushTimer)", "writeLock", writeLock);
               synchronized (writeLock)
               {
                  try
                  {
                     flush();
                  }
                  catch (IOException iox)
                  {
                     Debug.error(this, "run", "Error flushing recording: " + iox);
                  }
               }
               Debug.lockLeave(this, "run", "writeLock", writeLock);
            }
         });
      }
      
      switch (mode)
      {
         case 'a':
            Debug.lockEnter(this, "open", "writeLock", writeLock);
            synchronized (writeLock)
            {
               writer.seek(0);
               if ((writer.readInt() != VCR_TAG)
                     || (writer.readInt() != VCR_VER_12))
               {
                  writer.close();
                  writer = null;
                  synchronized (OPEN_FILES)
                  {
                     OPEN_FILES.values().remove(this);
                  }
                  throw new VCRException(this + " does not appear to be a VCR file.");
               }
               writer.seek(VCR_TIME_OFFSET);
               lastTime = writer.readLong();
               outTS = lastTime;
               timeBase = System.currentTimeMillis() - (lastTime + 1);
               readAnnotations(writer);
               /* Read the last entry to check the file ends with a
                * DISCONNECT marker carrying the last timestamp */
               writer.seek(msgEnd - (SKIP_MAGIC_BYTES + SKIP_TS_BYTES + 1));
               if (lastTime == -1)
               {
                  disc = false;
               }
               else if (writer.readInt() != VCR_MAGIC_MRK)
               {
                  disc = true;
               }
               else if (writer.readLong() != lastTime)
               {
                  disc = true;
               }
               else if (writer.readByte() != VCR_DISCONNECT)
               {
                  disc = true;
               }
               if (disc)
               {
                  writeMarker(VCR_DISCONNECT);
                  flush();
               }
            }
            Debug.lockLeave(this, "open", "writeLock", writeLock);
            break;
         case 'r' :
            addToHistory("open", IO_OP_SEEK, 0);
            reader.seek(0);
            addToHistory("open", IO_OP_READ, 0);
            if ((reader.readInt() != VCR_TAG)
                  || (reader.readInt() != VCR_VER_12))
            {
               reader.close();
               reader = null;
               throw new VCRException(this + " does not appear to be a VCR file.");
            }
            lastTime = reader.readLong();
            readAnnotations(reader);
            empty = false;
            if (url == null)
            {
               lastAvailable = lastTime;
               addToHistory("open", IO_OP_LENGTH, 16);
               long fileLen = reader.length();
               fireBufferStatus(fileLen, fileLen, lastAvailable, lastTime, -1);
            }
            break;
         case 'w' :
            Debug.lockEnter(this, "open", "writeLock", writeLock);
            synchronized (writeLock)
            {
               writer.seek(0);
               writer.writeInt(VCR_TAG);
               writer.writeInt(VCR_VER_12);
               writer.writeLong(CURRENT_TIME);
               writer.writeLong(0);
               lastAnnotation = VCR_ANNO_OFFSET;
            }
            Debug.lockLeave(this, "open", "writeLock", writeLock);
            break;
      }
   }

   /**
    * Close the VCR file
    */
   public void close()
   {
      try
      {
         if ((reader != null) && (writer != null))
         {
            Debug.message(this, "close", "Warning: reader and writer were open simultaneously, " +
                  file + " may be corrupt.");
         }
         if (reader != null)
         {
            reader.close();
            reader = null;
            addToHistory("close", IO_OP_CLOSE, 0);
         }
         if (writer != null)
         {
            Debug.lockEnter(this, "close", "writeLock", writeLock);
            synchronized (writeLock)
            {
               try
               {
                  flush();
               }
               catch (IOException iox)
               {
                  Debug.error(this, "close", "Error flushing recording " + this + ": " + iox);
               }
               writer.close();
            }
            Debug.lockLeave(this, "close", "writeLock", writeLock);
            writer = null;
         }
         if (empty && (file != null))
         {
            file.delete();
         }
         if (file != null)
         {
            String path = null;
            try
            {
                path = file.getCanonicalPath();
            }
            catch (Throwable t)
            {
                path = file.getAbsolutePath();
                Debug.message(this, "close", "Getting canonical path of " + path + ": " + t);
            }
            Debug.lockEnter(this, "close", "OPEN_FILES", OPEN_FILES);
            synchronized (OPEN_FILES)
            {
               VCRFile vf = (VCRFile)OPEN_FILES.get(path);
               if (vf == this)
               {
                  OPEN_FILES.remove(path);
               }
            }
            Debug.lockLeave(this, "close", "OPEN_FILES", OPEN_FILES);
         }
      }
      catch (IOException e)
      {
         Debug.error(this, "close", "Error closing recording " + this + ": " + e);
      }
   }

   /**
    * Determines whether the file is currently open for reading or writing
    */
   public boolean isOpen()
   {
      return (reader != null) || (writer != null);
   }

   /**
    * Determines whether this file has any data in it or not
    */
   public boolean isEmpty()
   {
      return empty;
   }

   /**
    * Retrieve the value of an annotation
    */
   public String getAnnotation(String name)
   {
      return (String)annotations.get(name);
   }

   /**
    * Add a new annotation to the file.
    *
    * @param name   Annotation key
    * @param value  Annotation value
    *
    * @exception IOException Unable to write annotation
    * @exception DuplicateAnnotationException An annotation by this name has already been set
    */
   public void addAnnotation(String name, String value)
         throws IOException, DuplicateAnnotationException
   {
      checkMode('w');
      if (lastAnnotation < 0)
      {
         Debug.error(this, "addAnnotation", "No annotation tail offset: " + name);
         return;
      }
      
      Debug.lockEnter(this, "addAnnotation", "writeLock", writeLock);
      synchronized (writeLock)
      {
         if (annotations.containsKey(name))
         {
            String oldValue = (String)annotations.get(name);
            Debug.lockLeave(this, "addAnnotation", "writeLock", writeLock);
            if (!value.equals(oldValue))
            {
               throw new DuplicateAnnotationException(name);
            }
            return;
         }
         byte[] data = encodeAnnotation(name, value);
         if (data.length < 1)
         {
            throw new IllegalArgumentException("Invalid annotation: "
                                               + name + "='" + value + "' len=" + data.length);
         }
         annotations.put(name, value);
         flush();
         long end = writer.length();
         writer.seek(lastAnnotation);
         writer.writeLong(end);
         writer.seek(end);
         writer.writeInt(VCR_MAGIC_ANN);
         writer.writeInt(data.length);
         writer.write(data);
         lastAnnotation = writer.getFilePointer();
         writer.writeLong(0);
      }
      Debug.lockLeave(this, "addAnnotation", "writeLock", writeLock);
   }

   /**
    * Get the set of annotations in the file
    */
   public Set annotations()
   {
      return Collections.unmodifiableSet(annotations.keySet());
   }

   /**
    * Locate annotations at beginning of file.
    */
   private void readAnnotations(RandomDataInput str)
         throws IOException
   {

      empty = true;
      str.seek(VCR_ANNO_OFFSET);
      long next = str.readLong();
      if (next == 0)
      {
         lastAnnotation = VCR_ANNO_OFFSET;
         empty = str.length() <= VCR_MSG_OFFSET;
         msgEnd = str.length();
         return;
      }
      if (next >= VCR_MSG_OFFSET)
      {
         str.seek(next);
         msgEnd = next;
         empty = false;
      }
      while (next >= VCR_MSG_OFFSET)
      {
         int magic = str.readInt();
         if (magic != VCR_MAGIC_ANN)
         {
            Debug.error(this, "readAnnotations",
                        "Malformed recording file " + this + ": invalid entry in annotation chain at " + next
                        + ", expecting 0x" + Integer.toHexString(VCR_MAGIC_ANN)
                        + ": 0x" + Integer.toHexString(magic) + ", remaining annotations discarded.");
            empty = false;
            msgEnd = str.length();
            return;
         }
         int len = str.readInt();
         if (len <= 0)
         {
            Debug.error(this, "readAnnotations",
                        "Malformed recording file " + this + ": invalid entry in annotation chain at "
                        + (str.getFilePointer() - SKIP_LEN_BYTES) + ", negative length: " + len +
                        ", remaining annotations discarded.");
            empty = false;
            msgEnd = str.length();
            return;
         }
         byte[] data = new byte[len];
         str.readFully(data);
         decodeAnnotation(data);
         lastAnnotation = str.getFilePointer();
         next = str.readLong();
         if (next != 0)
         {
            if (next != str.getFilePointer())
            {
               str.seek(next);
               msgEnd = next;
               empty = false;
            }
         }
         else
         {
            if (str.getFilePointer() != str.length())
            {
               msgEnd = str.length();
               empty = false;
            }
            break;
         }
      }
   }

   /**
    * Encode the given annotation
    */
   private byte[] encodeAnnotation(String name, String value)
         throws IOException
   {
      ByteArrayOutputStream byteStr = new ByteArrayOutputStream();
      DataOutputStream dataStr = new DataOutputStream(byteStr);
      DES des = new DES();
      if (rnd == null)
      {
         rnd = new SecureRandom();
      }

      dataStr.writeLong(rnd.nextLong());
      dataStr.writeInt(ANNOT_TAG);
      dataStr.writeUTF(name);
      dataStr.writeUTF(value);
      while ((byteStr.size() % 8) != 0)
      {
         dataStr.writeByte(0);
      }
      dataStr.close();
      byte[] data = byteStr.toByteArray();

      des.init(ANNOT_KEY, true);
      for (int i = 8; i < data.length; i += 8)
      {
         for (int j = 0; j < 8; j++)
         {
            data[i + j] ^= data[i + j - 8];
         }
         des.processBlock(data, i, data, i);
      }
      return data;
   }

   /**
    * Decode the given annotation
    */
   private void decodeAnnotation(byte[] data)
         throws IOException
   {
      DES des = new DES();
      des.init(ANNOT_KEY, false);
      for (int i = data.length - 8; i > 0; i -= 8)
      {
         des.processBlock(data, i, data, i);
         for (int j = 0; j < 8; j++)
         {
            data[i + j] ^= data[i + j - 8];
         }
      }
      ByteArrayInputStream byteStr = new ByteArrayInputStream(data);
      DataInputStream dataStr = new DataInputStream(byteStr);
      dataStr.skipBytes(8);
      int tag = dataStr.readInt();
      if (tag != ANNOT_TAG)
      {
         throw new IOException("Corrupted VCR file.  Annotation found with invalid annotation tag.");
      }
      String name = dataStr.readUTF();
      String value = dataStr.readUTF();
      annotations.put(name, value);
   }

   /**
    * Add a listener for buffer writes
    */
   public void addVCRBufferListener(VCRBufferListener lst)
   {
      Debug.lockEnter(this, "addVCRBufferListener", "listenerLock", listenerLock);
      synchronized (listenerLock)
      {
         if (!bufListeners.contains(lst))
         {
            LinkedList copy = (LinkedList)bufListeners.clone();
            copy.add(lst);
            bufListeners = copy;
         }
      }
      Debug.lockLeave(this, "addVCRBufferListener", "listenerLock", listenerLock);
   }

   /**
    * Remove a buffer listener
    */
   public void removeVCRBufferListener(VCRBufferListener lst)
   {
      Debug.lockEnter(this, "removeVCRBufferListener", "listenerLock", listenerLock);
      synchronized (listenerLock)
      {
         if (bufListeners.contains(lst))
         {
            LinkedList copy = (LinkedList)bufListeners.clone();
            copy.remove(lst);
            bufListeners = copy;
         }
      }
      Debug.lockLeave(this, "removeVCRBufferListener", "listenerLock", listenerLock);
   }

   /**
    * Calls bufferStatus() on all registered listeners
    */
   private void fireBufferStatus(long nByte, long tByte, long nMilli, long tMilli, long nMsgs)
   {
      VCRBufferEvent e = new VCRBufferEvent(this, nByte, tByte, nMilli, tMilli, nMsgs);
      for (Iterator i = bufListeners.iterator(); i.hasNext(); )
      {
         VCRBufferListener lst = (VCRBufferListener)i.next();

         try
         {
            lst.bufferStatus(e);
         }
         catch (Exception ex)
         {
            Debug.exception(this, "fireBufferEvent", ex, true);
         }
      }
   }

   /**
    * Write a message to the file with the current time
    */
   public void writeMessage(MessageEvent msg)
         throws IOException
   {
      writeMessageAt(msg, System.currentTimeMillis());
   }
   
   /**
    * Write a message to the file with the given timestamp
    */
   public void writeMessageAt(MessageEvent msg, long at)
         throws IOException
   {
      if (fileTooLong)
      {
         return;
      }
      ProtocolBuffer buffer = msg.getContent();
      int msgLen = (int)VCR_MSG_OFFSET + buffer.getSize();
      Debug.lockEnter(this, "writeMessage", "writeLock", writeLock);
      synchronized (writeLock)
      {
         checkFlush(msgLen);
         outStr.writeInt(VCR_MAGIC_MSG);
         writeTimestamp(at);
         outStr.writeShort(msg.getSourceAddress());
         outStr.writeShort(msg.getDestinationAddress());
         outStr.writeShort(msg.getGroupID());
         outStr.writeByte(msg.getChannel());
         outStr.writeByte(msg.getCommand());
         outStr.writeInt(buffer.getSize());
         buffer.writeTo(outStr);
         if (!flushTimer.isScheduled())
         {
            flushTimer.scheduleIn(FLUSH_LIMIT);
         }
         empty = false;
      }
      Debug.lockLeave(this, "writeMessage", "writeLock", writeLock);
   }

   /**
    * Write a non-message marker to the recording file with the current time
    */
   public void writeMarker(byte marker)
         throws IOException
   {
      writeMarkerAt(marker, System.currentTimeMillis());
   }

   /**
    * Write a non-message marker to the recording file with the given timestamp
    */
   public void writeMarkerAt(byte marker, long at)
         throws IOException
   {
      Debug.lockEnter(this, "writeMarker", "writeLock", writeLock);
      synchronized (writeLock)
      {
         checkFlush(SKIP_MAGIC_BYTES + SKIP_TS_BYTES + 1);
         outStr.writeInt(VCR_MAGIC_MRK);
         writeTimestamp(at);
         outStr.writeByte(marker);
         if (!flushTimer.isScheduled())
         {
            flushTimer.scheduleIn(FLUSH_LIMIT);
         }
         empty = false;
      }
      Debug.lockLeave(this, "writeMarker", "writeLock", writeLock);
   }

   /**
    * Write the next timestamp to the stream.  The time written is not always
    * the system clock.  It is based on a running timestamp which is guaranteed
    * to never go backwards (accommodating clock changes) and start at 0.
    */
   private void writeTimestamp(long now)
         throws IOException
   {
      checkMode('w');
      long prev = lastTime;
      if (timeBase < 0)
      {
         timeBase = now - 1;
      }
      lastTime = now - timeBase;
      if (lastTime < prev)
      {
         timeBase = now - prev;
         lastTime = prev;
      }
      outTS = lastTime;
      outStr.writeLong(lastTime);
   }

   /**
    * Flush the buffer if enough data has been written that it would exceed
    * the buffer capacity
    */
   private void checkFlush(int len)
         throws IOException
   {
      if (outBuf.size() + len >= OUT_BUFFER_SIZE)
      {
         flush();
      }
   }

   /**
    * Flush the buffer to the underlying file
    */
   final void flush()
         throws IOException
   {
      if (flushTimer != null)
      {
         flushTimer.cancel();
      }
      if (writer != null)
      {
         writer.seek(VCR_TIME_OFFSET);
         writer.writeLong(outTS);
         long endPos = writer.length();
         writer.seek(endPos);
         outStr.flush();
         int nBytes = outStr.size();
         outBuf.writeTo(copyStr);
         outBuf.reset();
         
         /* If the file is getting close to the max size, mark it as too long to
          * accept new messages */
         if ((endPos + nBytes) > VCR_MAX_LENGTH)
         {
            fileTooLong = true;
         }

         if (DebugFlags.VCR_FILE.show())
         {
            long curPos = writer.getFilePointer();
            if (curPos != endPos + nBytes)
            {
               Debug.message(this, "flush", "Positioning failure: clobbered " + nBytes +
                             " bytes at " + (curPos - nBytes) + " .. " + curPos +
                             " of file " + this);
            }
         }
      }
   }

   /**
    * Reset the file pointer to the initial message
    */
   public void reset()
         throws IOException
   {
      checkMode('r');
      addToHistory("reset", IO_OP_SEEK, VCR_MSG_OFFSET);
      reader.seek(VCR_MSG_OFFSET);
      msgIndex = 0;
   }

   /**
    * Reset the file pointer for a seek to the given timestamp.  Currently
    * always resets to the initial message.
    *
    * @return Always 0, the timestamp of the start of the recording
    */
   public long resetNearest(long target)
         throws IOException
   {
      checkMode('r');
      /* TODO As an optimization, when existing files are scanned and opened,
       * should create an index for quick seeking.  For now, use simplest...  */
      addToHistory("resetNearest", IO_OP_SEEK, VCR_MSG_OFFSET);
      reader.seek(VCR_MSG_OFFSET);
      msgIndex = 0;
      return 0;
   }

   /**
    * Get the next VCR entry (including markers and other annotation).  The
    * VCR file pointer will be advanced to the end of what has been read.
    */
   public VCREntry read()
         throws IOException
   {
      VCREntry entry = null;
      checkMode('r');
      long off = reader.getFilePointer();
      addToHistory("read", IO_OP_READ, off);
      int magic = reader.readInt();
      addToHistory("read", IO_OP_LENGTH, off + SKIP_MAGIC_BYTES);
      while ((magic == VCR_MAGIC_ANN)
             && (off < reader.length()))
      {
         if (lastAnnotation < 0)
         {
            throw new IOException("Corrupted VCR file.  Annotation found with no annotation header!");
         }
         int len = reader.readInt();
         if (len > (reader.length() - reader.getFilePointer()))
         {
            throw new IOException("Corrupted VCR file. Annotation at offset " + off + " has length("
                                  + len + ") exceeding file length");
         }
         off = reader.getFilePointer() + len + SKIP_LEN_BYTES + SKIP_MAGIC_BYTES;
         addToHistory("read(2)", IO_OP_SEEK, off);
         reader.seek(off);
         addToHistory("read(3)", IO_OP_READ, off);
         magic = reader.readInt();
      }
      if (magic == VCR_MAGIC_MRK)
      {
         addToHistory("read(4)", IO_OP_READ, off + SKIP_MAGIC_BYTES);
         long ts = reader.readLong();
         byte marker = reader.readByte();
         entry = new VCREntry(ts, msgIndex++, off, marker);
      }
      else if (magic == VCR_MAGIC_MSG)
      {
         try
         {
            addToHistory("read(5)", IO_OP_READ, off + SKIP_MAGIC_BYTES);
            long ts = reader.readLong();
            short src = reader.readShort();
            short dst = reader.readShort();
            short grp = reader.readShort();
            byte chnl = reader.readByte();
            byte cmd = reader.readByte();
            int len = reader.readInt();
            if (len > (reader.length() - reader.getFilePointer()))
            {
               throw new IOException("Corrupted VCR file.  Message at offset "
                                     + off + " has length(" + len + ") exceeding file length");
            }
            byte[] content;
            try
            {
               content = new byte[len];
            }
            catch (Throwable ex)
            {
               throw new IOException("Invalid message at offset " + off + " (" +
                                     "src=" + src + ",dst=" + dst + ",grp=" + grp +
                                     "chnl=" + chnl + ",cmd=" + cmd + ",len=" + len + ")");
            }
            reader.readFully(content);
            MessageEvent msg = MessageEvent.getInstance(this, src, dst, grp,
                               (byte)2, chnl, cmd, content);
            entry = new VCREntry(ts, msgIndex++, off, msg);
         }
         catch (EOFException eof)
         {
            throw new IOException("Corrupted VCR file, EOF part way throught message header at offset "
                                  + off);
         }
      }
      else
      {
         throw new StreamCorruptedException("Corrupted VCR file, invalid magic number "
                                            + Integer.toHexString(magic) + " at " + off);
      }
      return entry;
   }

   /**
    * Get the timestamp of the next message, without changing file pointer
    */
   public long getNextTime()
         throws IOException
   {
      long ts;
      checkMode('r');
      long mark = reader.getFilePointer();
      try
      {
         addToHistory("getNextTime", IO_OP_READ, mark);
         int magic = reader.readInt();
         long pos = mark + 4;
         while (magic == VCR_MAGIC_ANN)
         {
            int dataLen = reader.readInt();
            pos += dataLen + 12;
            addToHistory("getNextTime", IO_OP_SEEK, pos);
            reader.seek(pos);
            addToHistory("getNextTime", IO_OP_READ, pos);
            magic = reader.readInt();
            pos += 4;
         }
         ts = reader.readLong();
      }
      finally
      {
         addToHistory("getNextTime", IO_OP_SEEK, mark);
         reader.seek(mark);
      }
      return ts;
   }

   public String toString()
   {
      StringBuffer buf = new StringBuffer("VCRFile '");
      if (url != null)
      {
         buf.append(url);
         buf.append('(');
         buf.append(file);
         buf.append(')');
      }
      else
      {
         buf.append(file);
      }
      buf.append('\'');
      return buf.toString();
   }

   /**
    * Ensure the file is open in the correct mode before attempting any operation
    */
   private void checkMode(char reqd)
   {
      switch (reqd)
      {
         case 'r' :
            if (openMode != 'r')
            {
               throw new IllegalStateException(this + " is not open for reading.");
            }
            break;
         case 'w' :
            if ((openMode != 'w') && (openMode != 'a'))
            {
               throw new IllegalStateException(this + " is not open for writing.");
            }
            break;
      }
   }

   /**
    * Inner class used for copying from the output buffer to the output
    * file.
    */
   private static class CopyStream extends OutputStream
   {
      private final VCRFile owner;
      private CopyStream(VCRFile owner)
      {
         this.owner = owner;
      }

      public void write(byte[] buf)
            throws IOException
      {
         owner.writer.write(buf);
      }

      public void write(byte[] buf, int off, int len)
            throws IOException
      {
         owner.writer.write(buf, off, len);
      }

      public void write(int b)
            throws IOException
      {
         owner.writer.write(b);
      }
   }

   /**
    * Tap into buffer logic so that it's possible to seek within buffers being
    * written, or recorded.
    */
   public void onBufferWrite(BufferFillEvent e)
   {
      byte[] data = e.getLastBuffer();
      bufReceived = e.getCurrentLength();
      try
      {
         if (data == null)
         {
            addToHistory("onBufferWrite", IO_OP_DONE, e.getCurrentLength());
            // all done...march lastTime to match lastAvailable
            lastTime = lastAvailable;
         }
         else
         {
            long bufStartPos = e.getCurrentLength() - e.getLastLength();
            addToHistory("onBufferWrite", IO_OP_SEEK, bufStartPos);
            addToHistory("onBufferWrite", IO_OP_WRITE, bufStartPos);
            if (bufCRC == null)
            {
               bufCRC = new CRC32();
            }
            bufCRC.update(data, 0, e.getLastLength());
            int remaining = e.getLastLength();
            int offset = 0;
            while (remaining > 0)
            {
               if (bufSkip > 0)
               {
                  if (bufSkip > remaining)
                  {
                     bufSkip -= remaining;
                     offset += remaining;
                     remaining = 0;
                  }
                  else
                  {
                     remaining -= bufSkip;
                     offset += bufSkip;
                     bufSkip = 0;
                  }
               }
               else
               {
                  switch (bufLookFor)
                  {
                     case LOOK_MAGIC :
                     case LOOK_RESYNC :
                        bufMagic = (bufMagic << 8) + (data[offset++] & 0xFF);
                        --remaining;
                        --bufSkip;
                        if ((bufLookFor == LOOK_RESYNC) && (bufSkip > (-1 * (SKIP_MAGIC_BYTES))))
                        {
                           int prefix = VCR_MAGIC_MSG >> ((4 + bufSkip) * 8);
                           if (bufMagic != prefix)
                           {
                              bufSkip = 0;
                              bufMagic = 0x0;
                           }
                        }
                        else if (bufSkip == (-1 * SKIP_MAGIC_BYTES))
                        {
                           bufSkip = 0;
                           if (bufMagic == VCR_MAGIC_MSG)
                           {
                              bufLookFor = LOOK_TIMESTAMP;
                           }
                           else if (bufMagic == VCR_MAGIC_MRK)
                           {
                              bufLookFor = LOOK_TIMESTAMP;
                           }
                           else if (bufMagic == VCR_MAGIC_ANN)
                           {
                              bufLookFor = LOOK_ANNOT_LEN;
                           }
                           else if (bufLookFor != LOOK_RESYNC)
                           {
                              Debug.error(this, "onBufferWrite", "Invalid magic number " +
                                          Integer.toHexString(bufMagic) + " at " +
                                          (offset - SKIP_MAGIC_BYTES) +
                                          " in buffer at file position " + bufStartPos);
                              bufLookFor = LOOK_RESYNC;
                           }
                           if (bufLookFor == LOOK_RESYNC)
                           {
                              bufMagic = 0x0;
                           }
                        }
                        break;
                     case LOOK_TIMESTAMP :
                        bufTS = (bufTS << 8) + (data[offset++] & 0xFF);
                        --remaining;
                        --bufSkip;
                        if (bufSkip == (-1 * SKIP_TS_BYTES))
                        {
                           if (bufMagic == VCR_MAGIC_MSG)
                           {
                              bufSkip = SKIP_LEN_OFFSET;
                              bufLookFor = LOOK_MSG_LEN;
                              lastAvailable = bufTS;
                              ++msgCount;
                           }
                           else if (bufMagic == VCR_MAGIC_MRK)
                           {
                              bufSkip = SKIP_MARKER_OFFSET;
                              bufLookFor = LOOK_MAGIC;
                              bufMagic = 0x0;
                              lastAvailable = bufTS;
                              ++msgCount;
                           }
                           else
                           {
                              Debug.error(this, "onBufferWrite", "Unexpected timestamp " +
                                          Long.toHexString(bufTS) + " after magic " +
                                          Integer.toHexString(bufMagic) + " at " +
                                          (offset - SKIP_TS_BYTES) +
                                          " in buffer at file position " + bufStartPos);
                              bufSkip = 0;
                              bufLookFor = LOOK_RESYNC;
                              bufMagic = 0x0;
                           }
                           bufTS = 0x0;
                        }
                        break;
                     case LOOK_MSG_LEN :
                        bufLN = (bufLN << 8) + (data[offset++] & 0xFF);
                        --remaining;
                        --bufSkip;
                        if (bufSkip == (-1 * SKIP_LEN_BYTES))
                        {
                           if (bufMagic == VCR_MAGIC_MSG)
                           {
                              bufSkip = bufLN;
                              bufLookFor = LOOK_MAGIC;
                              bufMagic = 0x0;
                           }
                           else
                           {
                              Debug.error(this, "onBufferWrite", "Unexpected message length " +
                                          bufLN + " after magic " + Integer.toHexString(bufMagic) +
                                          " at " + (offset - SKIP_LEN_BYTES) +
                                          " in buffer at file position " + bufStartPos);
                              bufSkip = 0;
                              bufLookFor = LOOK_RESYNC;
                              bufMagic = 0x0;
                           }
                           bufLN = 0x0000;
                        }
                        break;
                     case LOOK_ANNOT_LEN :
                        bufLN = (bufLN << 8) + (data[offset++] & 0xFF);
                        --remaining;
                        --bufSkip;
                        if (bufSkip == (-1 * SKIP_LEN_BYTES))
                        {
                           if (bufMagic == VCR_MAGIC_ANN)
                           {
                              bufSkip = bufLN + SKIP_LEN_OFFSET;
                              bufLookFor = LOOK_MAGIC;
                              bufMagic = 0x0;
                           }
                           else
                           {
                              Debug.error(this, "onBufferWrite", "Unexpected annotation length " +
                                          bufLN + " after magic " + Integer.toHexString(bufMagic) +
                                          " at " + (offset - SKIP_LEN_BYTES) +
                                          " in buffer at file position " + bufStartPos);
                              bufSkip = 0;
                              bufLookFor = LOOK_RESYNC;
                              bufMagic = 0x0;
                           }
                           bufLN = 0x0000;
                        }
                        break;
                  }
               }
            }
         }
      }
      finally
      {
         fireBufferStatus(e.getCurrentLength(), e.getTotalLength(), lastAvailable, lastTime, msgCount);
      }
   }
   
   /**
    * Static method to show state of the open files table (mostly for debugging)
    */
   public static void dumpOpenFiles()
   {
      StringBuffer data = new StringBuffer(4 * 1024);
      Debug.lockEnter(vcrFileClass == null ? 
                              (vcrFileClass = VCRFile.class$("com.dormelio.jinx.VCRFile")) : 
                              vcrFileClass, 
                       "dumpOpenFiles", "OPEN_FILES", OPEN_FILES);
      synchronized (OPEN_FILES)
      {
         Set keys = OPEN_FILES.keySet();
         Iterator it = keys.iterator();
         while (it.hasNext())
         {
            Object key = it.next();
            VCRFile vf = (VCRFile)OPEN_FILES.get(key);
            if (data.length() > 0)
            {
               data.append('\n');
            }
            data.append(vf + " " + vf.isOpen());
         }
      }
      Debug.lockLeave(vcrFileClass == null ? 
                              (vcrFileClass = VCRFile.class$("com.dormelio.jinx.VCRFile")) : 
                              vcrFileClass, 
                      "dumpOpenFiles", "OPEN_FILES", OPEN_FILES);
      Debug.message(vcrFileClass == null ? 
                          (vcrFileClass = VCRFile.class$("com.dormelio.jinx.VCRFile")) : 
                          vcrFileClass, 
                    "dumpOpenFiles", data.toString());
   }
   
   /** Inner class for keeping careful track of random file accesses */
   static class ReaderInfoRec
   {
      String method = null;
      int action = 0;
      long where = -1;
      long time = 0;
      String thread = null;
      String trace = null;
      
      void clear()
      {
         method = null;
         action = 0;
         where = -1;
         time = 0;
         thread = null;
         trace = null;
      }
      
      void setOperation(String method, int action, long where)
      {
         this.method = method;
         this.action = action;
         this.where = where;
         this.time = System.currentTimeMillis();
         this.thread = Thread.currentThread().toString();
         this.trace = null;
         if (DebugFlags.VCR_TRACE.show())
         {
            this.trace = Debug.getStackTrace(new Exception());
         }
      }
      
      public String toString()
      {
         StringBuffer result = new StringBuffer();
         result.append(method);
         result.append(" ");
         if ((action < 0) || (action >= IO_OP_NAME.length))
         {
            result.append("" + action);
         }
         else
         {
            result.append(IO_OP_NAME[action]);
         }
         result.append(" ");
         result.append(where);
         result.append(" ");
         result.append(time);
         result.append(" ");
         result.append(thread);
         if (trace != null)
         {
            result.append(" ");
            result.append(trace);
         }
         return result.toString();
      }
   }

   /**
    * Look up a class by name
    */
   static Class class$(String className)
   {
       try
       {
           return Class.forName(className); 
       }
       catch (ClassNotFoundException e)
       {
           throw new NoClassDefFoundError(e.getMessage());
       }
   }

   /** Empty marker interface */
   interface Placeholder
   {
   }
}
