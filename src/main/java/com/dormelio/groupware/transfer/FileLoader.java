package com.dormelio.groupware.transfer;

import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.platform.Platform;
import java.util.Map;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * This particular loader is used for File-based sources.
 */

public class FileLoader extends AbstractLoader
{
	/**
     * The object used to read bytes from a file.
     *
     * @see java.io.DataInputStream
     */
	private DataInputStream istr;

	/** The source file for load operation. */
	private File file;

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Creates a new FileLoader instance.
     *
     * @param seq        the request sequence number
     * @param f          the source file
     * @param id         the FID assigned to the load operation
     * @param attrs      a map of attributes for the operation
     * @param lock       an object used for synchronization
     * @param lst        a LoaderListener to receive notifications and events
     * @param lib        the library used to report the outcome of the load
     */

	public FileLoader(int seq, File f, int id,
			Map attrs, Object lock, LoaderListener lst, TransferLibrary lib)
	{
		// The name is the file's last path component, as returned by File.getName().
		super(seq, f.getName(), id, attrs, lock, lst, lib);
		file = f;
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
	protected boolean open()
		throws IOException
	{
		// A missing or unreadable file throws here. The loader thread then reports it as
		// Transfer.cantConnect.
		istr = new DataInputStream(
				new BufferedInputStream(new FileInputStream(file)));
		// The length is fixed when the file is opened. Bytes appended to the file later are not
		// sent.
		setLength(file.length());
		setMimeType(Platform.getMimeType(file));
		return (true);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
	protected void close()
	{
		// istr is nulled after closing, so repeated calls do nothing.
		if (istr != null)
		{
			try
				{
				istr.close();
			}
			catch (Throwable th)
			{
				//Ignored
			}
			istr = null;
		}
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
	protected boolean read(ProtocolBuffer buf, int nBytes)
	{
		try
		{
			buf.readFrom(istr, 0, nBytes);
			return (true);
		}
		catch (EOFException eof)
		{
			// End of file ends the load quietly. This happens when the file is shorter than the
			// length recorded at open.
			return (false);
		}
		catch (IOException ex)
		{
			// Any other read failure is reported, which also aborts the stream cache.
			reportError("FileLoader.readError", ex.toString());
			return (false);
		}
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------
}
