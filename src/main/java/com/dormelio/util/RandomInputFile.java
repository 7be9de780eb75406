package com.dormelio.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * A random access file that is also a {@link RandomDataInput}, so that it
 * can be read like data from a URL.
 */
public class RandomInputFile extends RandomAccessFile implements RandomDataInput
{
	/**
	 * Opens a file.
	 *
	 * @param file the file.
	 * @param mode "r" to read, "rw" to read and write.
	 *
	 * @exception FileNotFoundException the file can not be opened.
	 */
	public RandomInputFile(File file, String mode)
		throws FileNotFoundException
	{
		super(file, mode);
	}
}
