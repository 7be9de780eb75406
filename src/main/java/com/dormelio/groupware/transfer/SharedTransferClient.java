package com.dormelio.groupware.transfer;

import com.dormelio.groupware.imps.filetransfer.FileTransferClient;
import com.dormelio.groupware.imps.filetransfer.FileTransferListener;

/**
 * A file transfer client shared by several users, each of which listens to it through a
 * {@link TransferClientWrapper}.
 */
public interface SharedTransferClient extends FileTransferClient
{
	public void addFileTransferListener(FileTransferListener lst);

	public void removeFileTransferListener(FileTransferListener lst);
}
