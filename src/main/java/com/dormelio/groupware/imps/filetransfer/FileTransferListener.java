package com.dormelio.groupware.imps.filetransfer;

/***
 * This is the external interface for displaying the "transferedness" of a
 * FileTransfer change. It's called to update the status of an add request, or to 
 * notify of another client's addition. Subsequent access by this listener or its 
 * calling listener will deal with how the file get's transfered.
 */
public interface FileTransferListener
{
	/***
	 * Notice that the file has been added by another client.
	 */
	public void fileAdded(FileTransferItem file);
	
	/***
	 * Notice that the file has been removed by another client.
	 */
	public void fileRemoved(FileTransferItem file);
	
	/***
	 * Notice that the file has changed by another client. Only the
	 * owner can get this notice.
	 */
	public void fileChanged(FileTransferItem file);
	

	/***
	 * Notice of an error that occurred either asynchronously
	 * or from another client's operation.
	 */
	public void transferError(FileTransferException e);
	

}
