package com.dormelio.groupware.transfer;

import com.dormelio.groupware.imps.filetransfer.FileTransferException;
import com.dormelio.groupware.imps.filetransfer.FileTransferItem;
import com.dormelio.groupware.imps.filetransfer.FileTransferListener;
import com.dormelio.groupware.imps.filetransfer.FileTransferRequestListener;
import com.dormelio.util.I18nMessage;
import java.util.Iterator;
import java.util.Map;

import java.io.File;
import java.net.URL;

/**
 * Provides protocol-independent client transfer services.
 */

public abstract class AbstractTransferClient implements SharedTransferClient
{
	/** The library of pending and loaded transfers */
	protected TransferLibrary lib;

//----------------------------------------------------------------------

	/**
     * Disposes of all resources utilized by the shared transfer client.
     */
	public abstract void dispose();

//	----------------------------------------------------------------------

	/**
     * Obtains the internal shared list lock.  This is a convenience method, and should be treated
     * as private.  The publicly exposed methods should be used when possible.
     *
     * @return the internal lock used for synchronization.
     */

	public Object getLock()
	{
		// The same object the library synchronizes on. Holding it blocks library updates.
		return (lib.getLock());
	}

//	----------------------------------------------------------------------

	public int size()
	{
		return (lib.size());
	}

//	----------------------------------------------------------------------

	public Iterator iterator()
	{
		return (lib.iterator());
	}
//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
	 * Obtains the item associated with the specified ID.
	 */

	public FileTransferItem getItem(int id)
	{
		return (lib.get(id));
	}

//----------------------------------------------------------------------
//----------------------------------------------------------------------

	/**
	 * Asks the protocol provider to add a file transfer item for the
	 * specified file.  The item's attributes are specified in the provided
	 * map.  This method is blocking.
	 */

	public FileTransferItem addItem(File f, Map attrs)
		throws FileTransferException
	{
		// The blocking form wraps the asynchronous call with a Result and waits for its callback.
		// A callback that arrives before waitFor is still seen, because waitFor checks the stored
		// state before waiting.
		Result res = new Result();
		addItem(f, attrs, res);
		// Throws the FileTransferException reported by the callback, or one raised on
		// interruption.
		int uid = res.waitFor();
		return (lib.get(uid));
	}

//----------------------------------------------------------------------
//----------------------------------------------------------------------

	/**
	 * Asks the protocol provider to add a file transfer item for the
	 * specified url.  The item's attributes are specified in the provided
	 * map.  This method is blocking.
	 */

	public FileTransferItem addItem(URL u, Map attrs)
		throws FileTransferException
	{
		Result res = new Result();
		addItem(u, attrs, res);
		int uid = res.waitFor();
		return (lib.get(uid));
	}

//----------------------------------------------------------------------
//----------------------------------------------------------------------

	/**
	 * Asks the protocol provider to remove a file transfer item with the
	 * specified id.  This method is blocking.
	 */

	public void removeItem(int id)
		throws FileTransferException
	{
		Result res = new Result();
		removeItem(id, res);
		// The ID delivered on completion is not needed; the call only waits for success or an
		// exception.
		res.waitFor();
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
	 * Asks the protocol provider to add a file transfer item for the
	 * specified file.  The item's attributes are specified in the provided
	 * map.
	 *
	 * <p>This method returns immediately.  The outcome is reported
	 * to the specified FileTransferRequestListener.
	 * </p>
	 */

	public int addItem(File f, Map attrs, FileTransferRequestListener lst)
	{
		return (lib.load(f, attrs, lst));
	}

//----------------------------------------------------------------------
//----------------------------------------------------------------------

	/**
	 * Asks the protocol provider to add a file transfer item for the
	 * specified url.  The item's attributes are specified in the provided
	 * map.
	 *
	 * <p>This method returns immediately.  The outcome is reported
	 * to the specified FileTransferRequestListener.
	 * </p>
	 */

	public int addItem(URL u, Map attrs, FileTransferRequestListener lst)
	{
		return (lib.load(u, attrs, lst));
	}

//----------------------------------------------------------------------
//----------------------------------------------------------------------

	/**
	 * Asks the protocol provider to remove the file transfer item with
	 * the specified unique ID.
	 *
	 * <p>This method returns immediately.  The outcome is reported
	 * to the specified FileTransferRequestListener.
	 * </p>
	 */

	public int removeItem(int id, FileTransferRequestListener lst)
	{
		return (lib.remove(id, lst));
	}

//----------------------------------------------------------------------
//----------------------------------------------------------------------

	/**
	 * Returns the status thresholds used to control the frequency of
	 * status notifications.
	 */

	public byte[] getStatusThresholds()
	{
		// A new array is built on every call, so callers may change it freely. Each value is
		// narrowed to a byte.
		byte[] pct = new byte[TransferProtocol.STATUS_PERCENT.length];
		for (int i = 0; i<pct.length; ++i)
			pct[i] = (byte) TransferProtocol.STATUS_PERCENT[i];
		return (pct);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
	 * Adds the specified FileTransferListener to the internal listener list.
	 */

	public void addFileTransferListener(FileTransferListener lst)
	{
		lib.addFileTransferListener(lst);
	}

//----------------------------------------------------------------------
//----------------------------------------------------------------------

	/**
	 * Removes the specified FileTransferListener from the internal listener
	 * list.
	 */

	public void removeFileTransferListener(FileTransferListener lst)
	{
		lib.removeFileTransferListener(lst);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
	 * A FileTransferRequestListener that waits for notification of an operation's outcome.
	 */

	protected class Result implements FileTransferRequestListener
	{
		public FileTransferException ex = null;

		/**
		 * -1 means no completion has arrived yet. waitFor treats only id >= 0 as complete, so a
		 * callback with a negative uid leaves it waiting.
		 */
		public int id = -1;

		public Result()
		{
		}

		/**
		 * Completion callback.
		 */

		public void notifyComplete(int req, int uid)
		{
			// State is set and the waiter notified under the same monitor waitFor holds, so the
			// wake-up cannot be lost.
			synchronized (this)
			{
				id = uid;
				notify();
			}
		}

		/**
		 * Exception callback.
		 */

		public void notifyException(int req, FileTransferException ex)
		{
			synchronized (this)
			{
				this.ex = ex;
				notify();
			}
		}

		/**
		 * Waits for either completion or exception callback and returns
		 * the id or throws the exception.
		 */

		public int waitFor()
			throws FileTransferException
		{
			synchronized (this)
			{
				for (;;)
				{
					// The exception is checked first, so if both callbacks fire, the exception
					// wins.
					if (ex != null)
						throw ex;

					if (id>=0)
						return (id);

					try
					{
						// wait() releases the monitor, which lets the callbacks enter and set id
						// or ex.
						wait();
					}
					catch (InterruptedException ix)
					{
						// Catching the interruption clears the thread's interrupt flag; the caller
						// sees only this exception.
						throw new FileTransferException(new I18nMessage(null,
								"Interrupted."));
					}
				}
			}
		}

	} // Result
}
