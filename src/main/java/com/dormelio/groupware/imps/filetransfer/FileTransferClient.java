package com.dormelio.groupware.imps.filetransfer;

import java.util.Iterator;
import java.util.Map;

import java.io.File;
import java.net.URL;

/***
 * A client application/object can use this exposed interface to manage a storage 
 * service of files that have INTERNATIONAL ASCII (7-bit) file names. This interface 
 * also provides access to the server's file transfer preferences.
 * <DL>
 * <DT>Adding items:
 *   <DD>The server storage manages a set of items of the same mime-type and
 *     directed towards the same client application. Both this interface and the 
 *     MeetingImplThread interface use {4 letter abbreviation for client 
 *     application} or {mime-type}/filename to uniquely identify transfer
 *     data. An item can be added spontaneously with success or failure reporting
 *     by the synchronous addItem() or with a reply event from an asynchronous 
 *     addItem(). A call-back listener is passed in to handle the event.
 *   <DD>Files are written to the server storage using the write() subroutine
 *     of the object returned by addItem().
 *   </DD>
 *   <DD>Directories are written conveniently using the jar format but the
 *     structure  of the item is maintained. When writing to OutputStream an
 *     IOException will not occur when trying to read a directory item.
 *  <DT>Removing items:
 *   <DD>Items are removed by using a reference to the actual item.
 * </DL>
 * </DD>
 * 
 * Tier: 3
 * 
 * @see InitialTier
 *
 */
public interface FileTransferClient
{

    /***
     * Gets the object used to thread lock the client.
     * @return the lock object
     */
    public Object getLock();


    /***
     * Gets the number of all the transfer items the server keeps for the client.
     * This method thread locks the client.
     * @return the number of items kept in storage
     */
    public int size();

    /**
     * Gets an iterator through all items in the server storage. This method thread 
     * locks the client. The iterator object is immutable.
     */
     public Iterator iterator();
    
    /***
     * Gets a shared reference to one of the items in the server storage.
     * @param index A numerical index for the item. It's bounded by the number of 
     *   stored items
     * @return A reference to an item whose attributes can be examined and
     *   written to an OutputStream or file.
     */
     public FileTransferItem getItem(int index);
     
    /***
     * Adds and localizes a file from the local or network file system to the server 
     * storage.
     * @param f A reference to the file to be added to server storage. This file is 
     *   copied into the FileTransferItem from Local file system immediately.
     * @param attributes A Map of attributes to add with the file. The attributes
     *   are retrievable from the returned item's getAttributes() method. Setting
     *   a value to null causes the default value for the attribute to be used.
     * @return an object containing the addition response
     * 
     * @throws FileTransferException if the item could not be stored in the storage
     *   service or the server returns an error.
     */
     public FileTransferItem addItem(File f, Map attributes)
     throws FileTransferException;

    /***
     * Adds and localizes a file from the local or network file system to the server 
     * storage.
     * @param u A reference to the URL to the file to be added to server storage. This 
     *   file is copied into the FileTransferItem from Local file system immediately.
     * @param attributes A Map of attributes to add with the file. The attributes
     *   are retrievable from the returned item's getAttributes() method. Setting
     *   a value to null causes the default value for the attribute to be used.
     * @return an object containing the addition response
     * 
     * @throws FileTransferException if the item could not be stored in the storage
     *   service or the server returns an error.
     */
     public FileTransferItem addItem(URL u, Map attributes) 
     throws FileTransferException;

    /***
     * Removes an item from the server storage service.
     * 
     * @param index An index a numerical index for an item in the server 
     *   storage between [0,size()].
     * @throws FileTransferException an error occurred or right not active
     */
    public void removeItem(int index)
    throws FileTransferException;

    /***
     * Adds and localizes a file from the local or network file system to the server 
     * storage.
     * @param f A reference to the file to be added to server storage. This file is 
     *   copied into the FileTransferItem from Local file system immediately.
     * @param attributes A Map of attributes to add with the file. The attributes
     *   are retrievable from the returned item's getAttributes() method. Setting
     *   a value to null causes the default value for the attribute to be used.
     * @param caller contains the methods to call when an addition has been 
     *   acknowledged
     * @return request id
     */
    public int addItem(File f, Map attributes, FileTransferRequestListener caller);

    /***
     * Adds and localizes a file from the local or network file system to the server 
     * storage.
     * @param u A reference to the URL to the file to be added to server storage. This 
     *   file is copied into the FileTransferItem from Local file system immediately.
     * @param attributes A Map of attributes to add with the file. The attributes
     *   are retrievable from the returned item's getAttributes() method. Setting
     *   a value to null causes the default value for the attribute to be used.
     * @param caller contains the methods to call when an addition has been 
     *   acknowledged
     * @return request id
     */
    public int addItem(URL u, Map attributes, FileTransferRequestListener caller);

    /***
     * Removes an item from the server storage service and returns an ID which
     * can be given to a callback. This is for an asynchronous remove.
     * 
     * @param index An index a numerical index for an item in the server 
     *   storage between [0,size]
     * @param caller contains the methods to call when an removal has been 
     *   acknowledged
     * @return request id
     */
    public int removeItem(int index, FileTransferRequestListener caller);

    /***
     * Gets an array of thresholds for status seen on a status bar representing 
     * storage usage. The thresholds increase in value and mark the rising percentage 
     * of available storage used. The values for the thresholds change depending on 
     * user policy.
     * @return quota threshold percentages for a storage status bar
     */
    public byte[] getStatusThresholds();

    /***
     * Disposes this client.  This should only be done be the 
     * {@link FileTransferClientAPIImpl}.
     */
    public void dispose();
}
