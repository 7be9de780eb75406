package com.dormelio.jinx;

import com.dormelio.util.AbstractObjectPool;
import com.dormelio.util.Debug;
import com.dormelio.util.ManagedObjectPool;
import com.dormelio.util.PooledObject;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/** The container object used everywhere that actually has network packets in
  * it.
  */
public class ProtocolBuffer extends PooledObject implements Cloneable, ByteListCloseListener
{
	//---------------------------------------------------------------------------
	/** Byte pools for protocol buffer content. */
	private static BytePool		hdrPool = new BytePool (BytePool.HEADER);
	/**
	 * Header lists always come from hdrPool and payload lists from bodyPool; the two pools differ
	 * only in the byte they are built with.
	 */
	private static BytePool		bodyPool = new BytePool (BytePool.BODY);

	/** Object pool for protocol buffers. */
	private static Object		bufferPoolLock = new Object ();
	/**
	 * Created lazily by alloc () on first use. clone () reads it directly, which works because any
	 * instance being cloned was itself allocated from this pool.
	 */
	private static volatile AbstractObjectPool	bufferPool = null;

	//---------------------------------------------------------------------------
	/** The raw data content. */
	private ByteList				content = null;

	/** StreamWriter thread safety. Track whether the header is being written. */
	private volatile boolean	writingHeader = false;

	/** StreamWriter thread safety. Track whether the payload is being written. */
	private volatile boolean	writingPayload = false;
	
	/** The ByteList's generation. */
	private long					signature;

	/** Flag that gets settled on poInit so that its easy to conditionally do ByteList signature checks. */
	private boolean				doValidate = false;

	/** Cached class object used to create the buffer pool. */
	static Class					protocolBufferClass;

	//---------------------------------------------------------------------------
	/** Allocate a buffer from the pool.
	  * @return				A buffer.
	  */
	private static ProtocolBuffer alloc ()
	{
		// This unlocked check skips the lock once the pool exists. The second check inside the
		// lock stops two racing threads from each creating a pool.
		if (bufferPool == null)
		{
			synchronized (bufferPoolLock)
			{
				if (bufferPool == null)
					bufferPool = new ManagedObjectPool (protocolBufferClass == null ? protocolBufferClass = classForName ("com.dormelio.jinx.ProtocolBuffer") : protocolBufferClass);
			} // end synchronized
		} // end if
		return ((ProtocolBuffer)bufferPool.alloc ());
	} // end alloc ()

	/** Obtain an instance to be used for adding a payload.
	  * @return				Instance, with an empty payload.
	  */
	public static ProtocolBuffer getInstance ()
	{
		ProtocolBuffer buf = alloc ();
		buf.setContent (bodyPool.getList ());
		return (buf);
	} // end getInstance ()

	/** Obtain an instance with a given payload.
	  * @param payload		The payload to use.
	  * @return				Instance.
	  */
	public static ProtocolBuffer getInstance (byte[] payload)
	{
		ProtocolBuffer buf = alloc ();
		ByteList list = bodyPool.getList ();
		// Write failures are only logged
		try { list.write (payload, 0, payload.length); } catch (IOException ex) { Debug.exception (buf, "<init>", ex, true); }
		buf.setContent (list);
		return (buf);
	} // end getInstance ()

	/** Obtain an instance with a given payload.
	  * @param payload		The payload to use.
	  * @param off			Offset in payload.
	  * @param len			Length of payload.
	  * @return				Instance.
	  */
	public static ProtocolBuffer getInstance (byte[] payload, int off, int len)
	{
		ProtocolBuffer buf = alloc ();
		ByteList list = bodyPool.getList ();
		// Write failures are only logged
		try { list.write (payload, off, len); } catch (IOException ex) { Debug.exception (buf, "<init>", ex, true); }
		buf.setContent (list);
		return (buf);
	} // end getInstance ()

	/** Obtain an instance with a given ByteList as the payload.
	  * @param lst			The payload to use.
	  * @return				Instance.
	  */
	private static ProtocolBuffer getInstance (ByteList lst)
	{
		ProtocolBuffer buf = alloc ();
		buf.setContent (lst);
		return (buf);
	} // end getInstance ()

	/** Assign a content list and set the signature.
	  * @param list		The list.
	  */
	private void setContent (ByteList list)
	{
		content = list;
		// Records the list's generation at the moment it is attached. validate () later hands this
		// value to ByteList.validate, so it must be refreshed whenever content is replaced.
		signature = content.poGetGeneration ();
	} // end setContent ()

	//---------------------------------------------------------------------------
	/** Initialize the pooled instance, reading whether ByteList signature checking is enabled
	  * and clearing the writing flags.
	  */
	public void poInit ()
	{
		super.poInit ();
		// The debug flag is read once per allocation from the pool. Changing it affects only
		// buffers allocated afterwards.
		doValidate = DebugFlags.BYTELIST_CHECK.show ();
		// A pooled instance may have been released while a stream was still open. Without this
		// reset, the first addHeader or addPayload on reuse would be refused.
		writingPayload = writingHeader = false;
	} // end poInit ()

	/** Get rid of all used resources. */
	public void poCleanup ()
	{
		// This only drops the reference and does not dispose the list. Returning list segments to
		// their pool is done by dispose ().
		content = null;
	} // end poCleanup ()

	/** @return			Size of the underlying real data content.
	  */
	public int getSize ()
	{
		// content is null after getNextSegment has drained the buffer, or after the buffer was
		// passed to addPayload (ProtocolBuffer). This accessor and the others below require a live
		// content list.
		if (doValidate)
			validate ();
		return (content.getLength ());
	} // end getSize ()

	//---------------------------------------------------------------------------
	/** Writer access by way of streams to a new header block, which is pushed on the front of the content when the stream is closed.
	  * @return			An open data stream on the header list, or null.
	  */
	public DataOutputStream addHeader ()
	{
		// Only one header stream may be open at a time. The flag is cleared in streamClosed when
		// that stream is closed.
		if (writingHeader)
		{
			Debug.error (this, "addHeader", "An attempt was made to start a second header while one was still being written");
			return (null);
		} // end if
		if (doValidate)
			validate ();
		writingHeader = true;
		ByteList hdr = hdrPool.getList ();
		ByteListOutputStream str = hdr.getOutputStream ();
		// Registering here makes streamClosed prepend the header list to the content. Until the
		// stream is closed, the header bytes are not part of the buffer.
		str.setCloseListener (this);
		return (PooledDataOutputStream.getInstance (str));
	} // end addHeader ()

	/** Shortcut for prepending a small datum already in byte[] form to the buffer.
	  * @param data			Data to add.
	  */
	public void addHeader (byte[] data)
	{
		if (writingHeader)
		{
			Debug.error (this, "addHeader", "An attempt was made to start a second header while one was still being written");
			return;
		} // end if
		if (doValidate)
			validate ();
		writingHeader = true;
		ByteList hdr = hdrPool.getList ();
		try
		{
			hdr.write (data, 0, data.length);
			// Each prepend goes in front of everything already present, so the header added last
			// is the first one on the wire.
			content.prepend (hdr);
		} // end try
		catch (IOException ex)
		{
			Debug.exception (this, "addHeader", ex, true);
		} // end catch
		// The catch does not return, so the flag is cleared even when the write failed.
		writingHeader = false;
	} // end addHeader ()

	/** Writer access to the content list by way of streams, appending to the payload.
	  * @return			An open data stream on the underlying list, or null.
	  */
	public DataOutputStream addPayload ()
	{
		if (writingPayload)
		{
			Debug.error (this, "addPayload", "An attempt was made to start a second block of payload while one was still being written");
			return (null);
		} // end if
		if (doValidate)
			validate ();
		writingPayload = true;
		// The payload stream writes straight into content. streamClosed relies on that identity to
		// tell a payload stream from a header stream.
		ByteListOutputStream str = content.getOutputStream ();
		str.setCloseListener (this);
		return (PooledDataOutputStream.getInstance (str));
	} // end addPayload ()

	/** Shortcut for appending a small datum already in byte[] form to the buffer.
	  * @param payload		Data to add.
	  */
	public void addPayload (byte[] payload)
	{
		if (writingPayload)
		{
			Debug.error (this, "addPayload", "An attempt was made to start a second block of payload while one was still being written");
			return;
		} // end if
		if (doValidate)
			validate ();
		writingPayload = true;
		// Write failures are only logged
		try { content.write (payload, 0, payload.length); } catch (IOException ex) { Debug.exception (this, "addPayload", ex, true); }
		writingPayload = false;
	} // end addPayload ()

	/** Shortcut for appending the content of another buffer to this one. The values copied over to this
	  * instance will be released from the source buffer.
	  * @param buf			Buffer whose content is added.
	  */
	public void addPayload (ProtocolBuffer buf)
	{
		if (writingPayload)
		{
			Debug.error (this, "addPayload", "An attempt was made to start a second block of payload while one was still being written");
			return;
		} // end if
		if (doValidate)
			validate ();
		writingPayload = true;
		// The source buffer's list is moved here, not copied. The source is left with null
		// content, so its later dispose () skips the list and any other access to it fails.
		content.append (buf.content);
		writingPayload = false;
		buf.content = null;
	} // end addPayload ()

	//---------------------------------------------------------------------------
	/** Reader access to the front of the content list by way of streams.
	  * @param nBytes		Number of bytes to read.
	  * @return				An open data stream on the front of the content.
	  */
	public DataInputStream readHeader (int nBytes)
	{
		if (doValidate)
			validate ();
		// Reads up to nBytes from the front of the content, where prepended headers sit.
		return (PooledDataInputStream.getInstance (content.getInputStream (nBytes)));
	} // end readHeader ()

	/** Convenience method for cases where we really don't care that we're reading the normal
	  * payload section.
	  */
	public DataInputStream readPayload ()
	{
		if (doValidate)
			validate ();
		return (PooledDataInputStream.getInstance (content.getInputStream ()));
	} // end readPayload ()

	/** Direct access to the payload of the buffer for cases where might just want the entire
	  * uninterpreted payload as a byte[]. Goes through the entire list (ie, non-destructive).
	  * @return The payload of the buffer.
	  */
	public byte[] getPayload ()
	{
		if (doValidate)
			validate ();
		// Non-destructive: the content is read from offset 0 and left intact.
		byte[] payload = new byte[content.getLength ()];
		try
		{
			content.read (0, payload, 0, content.getLength ());
		}
		catch (IOException ex)
		{
			Debug.exception (this, "getPayload", ex, true);
		}
		return (payload);
	} // end getPayload ()

	/** The number of segments of at most 500 bytes that this buffer could be decomposed into
	  * for transmission.
	  * @return Number of segments.
	  */
	public int getSegmentCount ()
	{
		if (doValidate)
			validate ();
		// Each segment holds at most 500 bytes, so for example 1200 bytes gives 3 segments of 500,
		// 500 and 200.
		return (content.getBlockCount (500));
	} // end getSegmentCount ()

	/** Extract the 'next' segment of at most 500 bytes from the front of the buffer.
	  * When the content is exhausted (its isValid () returns false), it is disposed and this buffer
	  * no longer holds any content.
	  * @return The 'next' ProtocolBuffer in the segmented iteration.
	  */
	public ProtocolBuffer getNextSegment ()
	{
		if (doValidate)
			validate ();
		// Removes up to 500 bytes from the front on each call, so the content shrinks with every
		// segment taken.
		ByteList list = content.extractBlock (500);
		// Once drained, the content is disposed and set to null. Callers should stop after
		// getSegmentCount () calls, because further calls on this buffer fail.
		if (!content.isValid ())
		{
			content.dispose ();
			content = null;
		} // end if
		// The returned buffer owns the extracted list, and the caller is responsible for disposing
		// it.
		return (getInstance (list));
	} // end getNextSegment ()

	//---------------------------------------------------------------------------
	/** We need to override clone(), as ProtocolBuffer has internal state.
	  * @return			A copy of ourselves.
	  */
	public Object clone ()
	{
		if (doValidate)
			validate ();
		// An open header stream has not yet been prepended, and an open payload stream may still
		// be writing, so a copy taken now would not match the finished buffer.
		if (writingHeader)
			throw new IllegalStateException ("Cannot clone a ProtocolBuffer while writing header.");
		if (writingPayload)
			throw new IllegalStateException ("Cannot clone a ProtocolBuffer while writing payload.");
		try
		{
			// The copy gets its own cloned list and its own signature, so disposing one buffer
			// does not release the other's content.
			ProtocolBuffer copy = (ProtocolBuffer)bufferPool.alloc ();
			copy.setContent ((ByteList)content.clone ());
			return (copy);
		} // end try
		catch (Exception ex)
		{
			Debug.exception (this, "clone", ex, true);
		} // end catch
		// Reached only when allocation or the list clone failed. Callers receive null in that
		// case.
		return (null);
	} // end clone ()

	/** Return any pooled resources to their pools. */
	public void dispose ()
	{
		if (content != null)
		{
			if (doValidate)
				validate ();
			// We need to do a dispose here to ensure that all segments are returned to the pool.
			content.dispose ();
			// Setting content to null makes a repeated dispose () skip the list instead of
			// returning it to its pool twice.
			content = null;
		} // end if
		super.dispose ();
	} // end dispose ()

	//---------------------------------------------------------------------------
	/** ByteListCloseListener interface implementation to get notification of when a given
	  * stream has been closed. A closed header stream is prepended to the content.
	  * @param str		The stream being closed.
	  */
	public void streamClosed (ByteListOutputStream str)
	{
		ByteList list = str.getByteList ();
		if (doValidate)
			validate ();
		// Any list other than content must come from a header stream opened by addHeader (),
		// because the payload stream writes into content itself.
		if (list != content)
		{
			content.prepend (list);
			writingHeader = false;
		} // end if
		else
		{
			writingPayload = false;
		} // end else
	} // end streamClosed ()

	//---------------------------------------------------------------------------
	/** Write the content of the buffer to the given output.
	  * @param str		The output to write to.
	  * @throws IOException If there are problems writing to the output.
	  */
	public void writeTo (DataOutput str) throws IOException
	{
		if (doValidate)
			validate ();
		content.writeTo (str);
	} // end writeTo ()

	/** Copy data out of the source object onto the given byte[] array.
	  * @param buf		The array.
	  * @param off		Offset of first value in the array.
	  * @param len		How many bytes to read.
	  */
	public void writeTo (byte[] buf, int off, int len)
	{
		if (doValidate)
			validate ();
		try { content.read (0, buf, off, len); } catch (IOException ex) { Debug.exception (this, "writeTo", ex, true); }
	} // end writeTo ()

	/** Read the content of the buffer from a given stream.
	  * @param src		The source stream.
	  * @param hdrLen	Header length.
	  * @param payloadLen Payload length.
	  * @throws IOException If there are problems reading from the stream.
	  */
	public void readFrom (DataInput src, int hdrLen, int payloadLen) throws IOException
	{
		if (doValidate)
			validate ();
		if (writingHeader || writingPayload)
		{
			Debug.error (this, "readFrom", "An attempt was made to start a second header or payload block while one was still being written");
			return;
		} // end if
		// Both flags are raised in turn so that concurrent addHeader or addPayload calls are
		// refused while reading. The header is read first and put in front of any existing
		// content, then the payload is appended.
		writingHeader = true;
		ByteList hdr = hdrPool.getList ();
		try
		{
			hdr.readFrom (src, hdrLen);
			content.prepend (hdr);
		} // end try
		catch (IOException ex)
		{
			hdr.dispose ();
			throw ex;
		} // end catch
		finally
		{
			writingHeader = false;
		} // end finally
		writingPayload = true;
		content.readFrom (src, payloadLen);
		writingPayload = false;
	} // end readFrom ()

	/** Wrap {@link ByteList#validate ByteList.validate ()}. */
	private void validate ()
	{
		content.validate (signature);
	} // end validate ()

	//---------------------------------------------------------------------------
	/** @return			String representation of the buffer.
	  */
	public String toString ()
	{
		return ("ProtocolBuffer[" + content.toString () + "]");
	} // end toString ()

	//---------------------------------------------------------------------------
	/** @param className	Name of class to find.
	  * @return				Class for the name.
	  */
	static Class classForName (String className)
	{
		try
		{
			return (Class.forName (className));
		}
		catch (ClassNotFoundException ex)
		{
			// Turns the checked exception into an Error. The name looked up is this class's own,
			// so a failure here is not recoverable.
			throw new NoClassDefFoundError (ex.getMessage ());
		} // end catch
	} // end classForName ()
} // end ProtocolBuffer
