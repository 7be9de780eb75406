package com.dormelio.groupware.imps;

import com.dormelio.groupware.imps.filetransfer.FileTransferClient;
import com.dormelio.groupware.imps.filetransfer.FileTransferException;
import com.dormelio.groupware.imps.filetransfer.FileTransferListener;
import com.dormelio.imps.ImpsAPI;

/***
 * This is the application program interface for getting an instance of the
 * {@link FileTransferClient}.
 * 
 * Tier: 3
 *
 * @see InitialTier
 */
public interface FileTransferClientAPI extends ImpsAPI
{
	/***
	 * Gets an instance of the FileTransferClient. The client can be used without
	 * registering with the API. Registration is only required if quotas need to 
	 * be imposed or stored transfer items need prevention against automatic 
	 * deletion by the server.
	 *
	 * @param filetype The file type, perhaps the mime type. Examples are
	 *   filetransfer.NOTES.
	 * @param listener Call back listener for transfer changes
	 *
	 * @return a FileTransferClient instance
	 * @throws FileTransferException if the class cannot be instantiated
	 */
	FileTransferClient getInstance(String filetype,
								   FileTransferListener listener)
			throws FileTransferException;
}
