package com.dormelio.groupware.imps.filetransfer;

import java.util.Map;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/***
 * <P>This is the view of a item stored in the storage service. The interface is 
 * shared with the client application or object and so should no thread locking 
 * be required. Methods exist for storing and retrieving stream or file item content.
 * </P>
 */
public interface FileTransferItem
{
    /***
     * A number between 0 and size of a server managed storage area. The UID is used to 
     * remove an item.
     * 
     * @return the UID for the item
     */
    public int getUID();

    /***
     * Gets the file name of the item.
     * 
     * @return the name
     */
    public String getName();

    /***
     * The mime-type* defines the content and client that can process
     * the item and in the case of a directory is represented by "x-directory/normal"
     * * (MIME types)
     * 
     * @return the file type
     */
    public String getMimeType();

    /***
     * Gets the user host, user ID and user name File name of the forwarding user. 
     * It's in ITOTR format.
     * 
     * @see FileTransferConstants#ITOTR
     * @return user host name
     */
    public String getOwner();

    /***
     * Gets the size of the item's data in bytes.
     * @return the length
     */
    public long getLength();

    /***
     * Gets the stream offset for the data. The position can't exceed
     * the length only when the data is stored in OUTPUT mode. When written in
     * TRANSPORT mode the position is the position the data starts to be stored.
     *
     * @return the offset
     */
    public long getPosition();

    /***
     * Gets a flag saying whether the item is being forwarded synchronously and so
     * no other clients can download the item.
     * 
     * @return true if forwarding synchronously
     */
    public boolean isActive();

    /***
     * Asks whether the item has a current transfer with status.
     * 
     * @param status current transfer
     * @return true if data streaming
     */
    public boolean isActive(short status);
    
    /***
     * Sets the active transfer state when the status variable is one of the already 
     * active types;
     * <DL>
     * <DT>downloading:
     *   <DD>events here include the MeetingImpl server writing data directly to a 
     *    InputStream, the FileServer streaming the data from the MeetingImpl server 
     *    backing store and a FileClient streaming the data from local storage to a 
     *    MeetingImpl local storage.</DD>
     *   <DD>When streaming off of local storage in "download" mode the 
     *     FILE_CLIENT_DOWNLOAD value can be used as the status and true used as 
     *     the state. The caller of the method must keep track of other current 
     *     states.</DD>
     *   <DD>When streaming from the server storage to the local storage in 
     *     "download" mode the FILE_SERVER_DOWNLOAD value can be used as the status 
     *     and true used as the state. The caller of the method must keep track of
     *     other current states.</DD>
     * </DL>
     *
     * @param status one of the supported transfer types 
     * @param state true if a transfer with the status has been started,
     *  false if a transfer with the status should be stoped. Wrong usage 
     *  could put items  in perpetual forwarded states that can be removed but
     *  not downloaded. 
     */
    public void setActive(short status, boolean state);

    /***
     * Asks whether a file or directory is completely downloaded onto the local machine.
     * If a directory is downloaded without error the item is marked as complete.
     */
    public boolean isComplete();

    /***
     * Gets the current count of the clients using a particular status mode.
     * @return a short[] of counts indexed from the the enumerated transfer status 
     *   values. The length of the array is {@link #FILE_OUTPUT}+1;
     */
    public short[] getStatusHist();

    /***
     * Fills the given array with the current count of the clients using a
     * particular status mode, indexed from the enumerated transfer status values.
     * @param hist the array to fill
     */
    public void getStatusHist(short[] hist);

    /***
     * This is the average filetransfer upload progress for the conference. From looking at the server it is
     * the uploadmin of clients still uploading
     */
    public int getServerPercent();

    /***
     * Gets the upload status of this file for debugging and consistency checking
     */
    public boolean isUploading();

    /***
     * Writes either the full file data or item meta-data to a file in the local file system.
     * This call is optimized for the "Open" file mode of a client's host system
     * so the data written from the server is optimally flatten file data.
     * ( At the moment File.exists needs to have permissions too. )
     * 
     * @param f the file on the local system
     * @throws IOException an error occurred
     */
    public void write(File f)
    throws IOException;

    /***
     * Writes either the full file data or item meta-data to an oustream.
     * This call is optimized for the client side of a the OS file "Open" mode.
     * The data written from the server is optimally flatten file data.
     * 
     * @param out the stream to write to
     * @throws IOException an error occurred
     */
    public void write(OutputStream out)
    throws IOException;

    /***
     * Attempt to access the file off the network.
     * 
     * @param f the file to write to locally
     * @param status a listener that gets called when the transfer has completed or
     *   thrown an exception
     * 
     * @return the request ID associated with the call
     */
     public int write(File f, FileTransferProgressListener status);

    /***
     * Write the file off of the network to an OutputStream.
     * 
     * @param out the stream to write to
     * @param status a listener that gets called when the transfer has completed or
     *   thrown an exception
     * 
     * @return the request ID associated with the call
     */
     public int write(OutputStream out, FileTransferProgressListener status);

     /***
      * Cancel an active write.
      * @param id request
      */
     public void cancelWrite(int id);
 
    /***
     * Gets the attribute for the key in the item.
     * 
     * @param key the key for the attribute
     * 
     * @return the attribute
     */
     public String getAttribute(String key);

    /***
     * Get the complete attributes set for the item. The client should not
     * change the map in any way.
     * 
     * @return the attributes map
     */
     public Map getAttributes();
 }
