package com.dormelio.groupware.imps;

import com.dormelio.groupware.imps.filetransfer.FileTransferPolicy;
import com.dormelio.imps.ImpsAPI;

/***
 * This is the application program interface for getting managers of areas, such as
 * notes taking, for a file transfer client. A manager registers itself for the
 * filetype area and then lets the FileTransferServer know how to manage that area. 
 * 
 * Tier: 3
 *
 * @see InitialTier
 */
public interface FileTransferMgrAPI extends ImpsAPI
{
	/***
	 * Registers a manager of the area as the interface for that area.
	 *
	 * @param filetype The file type, perhaps the mime type. Examples are
	 *   filetransfer.NOTES.
	 * @param policy The interface to be used by the FileTransferServer.
	 */
	void register(String filetype, FileTransferPolicy policy);

	/***
	 * Unregisters a manager for the area.
	 *
	 * @param filetype The file type, perhaps the mime type. Examples are
	 *   filetransfer.NOTES.
	 */
	void unregister(String filetype);

	/***
	 * Gets the server's quota for the area.
	 *
	 * @param filetype The file type, perhaps the mime type. Examples are
	 *   filetransfer.NOTES.
	 */
	long getQuota(String filetype);

	/***
	 * Gets the server's quota currently used for the area.
	 *
	 * @param filetype The file type, perhaps the mime type. Examples are
	 *   filetransfer.NOTES.
	 */
	long getQuotaUsed(String filetype);

	/***
	 * Sets a new quota for the server area. 
	 *
	 * @param filetype The file type, perhaps the mime type. Examples are
	 *   filetransfer.NOTES.
	 * @param quota The new quota in bytes for the area.
	 */
	void setQuota(String filetype, long quota);

}
