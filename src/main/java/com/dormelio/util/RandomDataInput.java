package com.dormelio.util;

import java.io.IOException;

/**
 * Data that can be read in any order, like a file opened with
 * {@link java.io.RandomAccessFile}: a file pointer that can be moved, and
 * the reads of {@link java.io.DataInput} from there.
 *
 * @see RandomInputFile
 * @see RandomAccessURL
 */
public interface RandomDataInput
{
	/**
	 * Gets the current position, counted in bytes from the start.
	 */
	public long getFilePointer() throws IOException;

	/**
	 * Moves the position.
	 *
	 * @param pos the new position, counted in bytes from the start.
	 */
	public void seek(long pos) throws IOException;

	/**
	 * Gets the length of the data in bytes.
	 */
	public long length() throws IOException;

	/**
	 * Reads bytes until the array is full.
	 *
	 * @exception java.io.EOFException the data ends first.
	 */
	public void readFully(byte[] b) throws IOException;

	/**
	 * Reads a signed byte.
	 */
	public byte readByte() throws IOException;

	/**
	 * Reads a big-endian 16-bit number.
	 */
	public short readShort() throws IOException;

	/**
	 * Reads a big-endian 32-bit number.
	 */
	public int readInt() throws IOException;

	/**
	 * Reads a big-endian 64-bit number.
	 */
	public long readLong() throws IOException;

	/**
	 * Releases the data source.
	 */
	public void close() throws IOException;
}
