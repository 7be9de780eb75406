package com.dormelio.groupware.imps.filetransfer;

/***
 * This is the external interface for displaying the "transferedness" of a 
 * FileTransfer's request. The calling listener is notified upon success
 * or failure of a transfer request to the server.
 */
public interface FileTransferRequestListener
{
	/***
	 * This is the internal callback for executing an task from a QueueRunnable
	 * queue.
	 */
	public void notifyException(int requestID, FileTransferException e);

	/***
	 * This is the internal callback for executing an task from a QueueRunnable
	 * queue.
	 */
	public void notifyComplete(int requestID, int completed);
}
