package com.dormelio.groupware.imps.filetransfer;

import java.io.IOException;

/***
 * This is the external interface for displaying the progress of a streamed file transfer. It's 
 * notified upon extreme changes in the progress of a download.
 */
public interface FileTransferProgressListener
{
	/***
	 * This is the internal callback for executing an task from a QueueRunnable
	 * queue.
	 */
	public void progressNotify(int requestID, int percent, boolean send);
	
	/***
	 * This is the internal callback for executing an task from a QueueRunnable
	 * queue.
	 */
	public void exceptionNotify(int requestID, IOException e);
	
}
