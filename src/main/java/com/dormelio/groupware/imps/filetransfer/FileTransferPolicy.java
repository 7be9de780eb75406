package com.dormelio.groupware.imps.filetransfer;

import com.dormelio.util.I18nMessage;

/***
 * This is the external interface that asks for approval whenever a registered
 * type of file is going to added, or removed.
 */
public interface FileTransferPolicy
{
	/***
	 * Gets the urgency of this transaction for speed of delivery.
	 * 
	 * @return the urgency of delivery
	 */
	byte getUrgency();
	
	/***
	 * Is the addition allowed by the manager? If an error message is returned 
	 * the server will throw a FileTransfer exception.
	 * 
	 * @param clientID the id of the issuing client
	 * @param clientName the full name of the client
	 * @param filename the file name for the item.
	 * @param mimeType the mime type for the item. Keep in mind that a directory
	 *   is just another type of file with one file name.
	 * @param description the description for this item
	 * @param length the filesize of the item
	 */
	I18nMessage mayAdd(String clientID, short clientName, String filename, String mimeType,
					   String description, long length);
	
	/***
	 * Is the removal allowed by the manager? If an error message is returned 
	 * the server will throw a FileTransfer exception.
	 * 
	 * @param clientID the id of the issuing client
	 * @param clientName the full name of the client
	 * @param requestID the request identifier attached with a request to the server
	 * @param filename the file name for the item.
	 * @param mimeType the mime type for the item. Keep in mind that a directory
	 *   is just another type of file with one file name.
	 * @param description the description for this item on the server
	 */
	I18nMessage  mayRemove(String clientID, short clientName, int requestID, String filename,
						 String mimeType, String description);
}
