package com.dormelio.util.gifProcessing;

import java.util.ArrayList;
import java.util.Iterator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Represents a Gif Image file.  GIF 87A and 89A files are supported.
 *
 */
public class GifFile {
	// DEBUG VALUES
	private static final boolean DEBUG_DATA = false;

	private static final boolean DEBUG_DECODE = false;

	// DEFAULT VALUES
	/**
	 * The default value for the amount of time to wait between frames if the
	 * value in the gif file is less
	 */
	public static final long MIN_DELAY_TIME = 100;

	// ENCODING
	/**
	 * the mime type associated with a Gif File
	 */
	public static final String MIME_TYPE = "image/gif";

	// MAGIC BYTES
	private static final byte[] GIF_MAGIC_87A = {
			(byte)0x47, (byte)0x49, (byte)0x46, (byte)0x38, (byte)0x37, (byte)0x61
	};

	private static final byte[] GIF_MAGIC_89A = {
			(byte)0x47, (byte)0x49, (byte)0x46, (byte)0x38, (byte)0x39, (byte)0x61
	};

	// MASKS
	private static final int GLOBAL_COLOR_TABLE_FLAG = 1 << 7;
	private static final int COLOR_RESOLUTION_MASK = 7 << 4;
	private static final int COLOR_RESOLUTION_SHIFT = 4;
	private static final int SORT_FLAG = 1 << 3;
	private static final int GLOBAL_COLOR_TALBE_SIZE_MASK = 7;
	private static final int GLOBAL_COLOR_TABLE_SIZE_SHIFT = 0;

	// BLOCKS
	private static final int HEADER_LENGTH = 12;
	private static final int IMAGE_SEPARATOR = ','; //0x2C;
	private static final int EXTENSION = '!'; //0x21;
	public static final int END_OF_FILE = ';'; //0x3b;
	private static final int BLOCK_TERMINATOR = 0;

	// EXTENSION BLOCKS
	private static final int APPLICATION_EXTENSION = 0xFF;
	private static final int COMMENT_EXTENSION = 0xFE;
	private static final int GRAPHIC_CONTROL_EXTENSION = 0xF9;
	private static final int PLAIN_TEXT_EXTENSION = 0x01;

	// DISPOSAL METHODS
	/**
	 * no disposal specified -- do not dispose of image
	 */
	public static final int DISPOSE_NO_DISPOSE = 0;
	/**
	 * do not dispose of image
	 */
	public static final int DISPOSE_DO_NOT_DISPOSE = 1;
	/**
	 * dispose of image by drawing it over with the background specified in the global color
	 */
	public static final int DISPOSE_RESTORE_TO_BACKGROUND = 2;
	/**
	 * dispose of image by restoring which ever image was present before the
	 * previous image was drawn
	 */
	public static final int DISPOSE_RESTORE_TO_PREVIOUS = 3;

	// ----  private instance methods ----
	/**
	 * A reference to the actual byte array representing the gif file
	 */
	private byte []imageDataBytes;

	/**
	 * The entire length of the gif file in bytes
	 */
	private int bytesLength = 0;

	/**
	 * The name of the gif file
	 */
	private String name;

	/**
	 * the number of images in this gif file
	 */
	private int imageCount;

	/**
	 * true if the gif file adheres to the 87A spec
	 */
	private boolean gif87A = false;

	/**
	 * true if the gif file adheres to the 89A spec
	 */
	private boolean gif89A = false;

	/**
	 * specifies the number of bits per color in the original file
	 */
	private int colorResolution = 0;

	/**
	 * specifies which index in the color table corresponds to the background
	 * color for the background raster that the individual images will be
	 * drawn against
	 */
	private int globalBackgroundColorIndex = 0;

	/**
	 * the number of bytes in the global color table
	 */
	private int globalColorTableLength = 0;

	/**
	 * the offset into the original byte array where the global color table begins
	 */
	private int globalColorTableOffset = 0;

	/**
	 * true if there is a global color table
	 */
	private boolean globalColorTableFlag = false;

	/**
	 * if globalColorTableFlag is set, then the global color table will contain
	 * 2 ^ (globalColorTableSize + 1) entries each of which are three bytes in
	 * length.
	 */
	private int globalColorTableSize = 0;

	/**
	 * a field of bit flags for the gif file
	 */
	private int globalFlags = 0;

	/**
	 * the length of the gif file header (before the first frame)
	 */
	private int headerLength = 0;

	/**
	 * the number of iterations to loop through the animation; zero specifies
	 * an infinite number of loops
	 */
	private int iterationCount = 0;

	/**
	 * the logical width of the gif file (nominally this is the width of each
	 * individual frame).
	 */
	private int logicalWidth = -1;

	/**
	 * the logical height of the gif file
	 */
	private int logicalHeight = -1;

	/**
	 * used to specify the pixel aspect ratio
	 */
	private int pixelAspectRatio = 0;

	/**
	 * the sort flag of the global color table
	 */
	private boolean sortFlag = false;

	// frame data (we only need to retain this for the duration of the normalization phase)

	/**
	 * specifies all of the information extracted from the file for a specific
	 * frame; this includes the individual image, plain text image, extraction
	 * extensions, graphic control extensions, etc.
	 */
	class FrameData {
		String appIdentifier = null;
		byte[] authenticationCode = null;
		private int charCellHeight = 0;
		private int charCellWidth = 0;
		boolean colorTableFlag = false;
		int colorTableLength = 0;
		int colorTableOffset = 0;
		String comment = null;
		long displayTime = 0L;
		int disposalMethod = 0;
		int height = 0;
		int imageByteLength = 0;
		int imageByteOffset = 0;
		boolean interlaceFlag = false;
		int left = 0;
		boolean localColorTableFlag = false;
		private String plainTextData = null;
		boolean sortFlag = false;
		private int textGridHeight = 0;
		private int textGridLeft = 0;
		private int textGridTop = 0;
		private int textGridWidth = 0;
		private int textBackgroundColorIndex = 0;
		private int textForegroundColorIndex = 0;
		int top = 0;
		boolean transparentColorFlag = false;
		int transparentColorIndex = 0;
		boolean userInputFlag = false;
		int width = 0;
	}

	/**
	 * a frame object that represents the data for the current frame that is
	 * being processed
	 */
	private FrameData currentFrame = null;

	/**
	 * a raster array of pixel values that will be used as the basis for
	 * drawing the individual images on to; this is created the first time a
	 * frame is processed and then modified as each subsequent frame is
	 * processed, except in the case where the disposal method mandates that
	 * the background raster array should be used as the basis for the next
	 * frame
	 */
	private int []currentRaster = null;

	/**
	 * an array the size of the logical image, painted with the background color
	 * so that individual frames can be drawn against it
	 */
	private int []backgroundRaster = null;

	/**
	 * the pixel value of the background color taken from the global color table
	 */
	private int globalBackgroundPixel;

	/**
	 * local version of the globalBackgroundPixel (used locally so we don't have to
	 * recalculate if there are local color tables for a frame
	 */
	private int localBackgroundPixel;

	/**
	 * a collection of all the frames that this gif file is comprised of
	 */
	private ArrayList imageList = new ArrayList();

	/**
	 * the total time (in milliseconds) for the normalized gif
	 */
	private long totalTime = 0;

	/**
	 * @param imageDataBytes the original byte array of image data
	 * @param name the name of the gif file
	 */
	public GifFile(byte imageDataBytes[], String name) {
		this.imageDataBytes = imageDataBytes;
		this.name = name;
		bytesLength = imageDataBytes.length;

		int offset = decodeHeader(0);

		processBlock(imageDataBytes, offset);

		this.imageDataBytes = null;
	}

	public void dispose() {
		imageList.clear();
		imageList = null;
	}

	/**
	 * for debugging, this method will pull out each image in the collection
	 * and output it as a separate gif file; useful for determining if a gif
	 * file has been processed correctly
	 */
	public void emitFiles(String prefix) {
		int count = 0;
		for (Iterator I = imageList.iterator(); I.hasNext();) {
			GifImage gifImage = (GifImage)I.next();

			File out = new File(prefix + ".subImage" + (count++) + ".gif");

			try{
				BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(out));
				try {
					stream.write(gifImage.getImageData());
				}
				finally {
					stream.close();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return the number individual frames in the gif file
	 */
	public int getImageCount() {
		return imageList.size();
	}

	/**
	 * @param imageIndex which subset image (frame) should be returned
	 * @return the frame associated with the value imageIndex
	 */
	public GifImage getGifImage(int imageIndex) {
		return (GifImage)imageList.get(imageIndex);
	}

	public boolean isGif() {
		return (gif87A || gif89A);
	}

	/**
	 * @return returns true if this is a GIF87A image
	 */
	public boolean isGif87A() {
		return gif87A;
	}

	/**
	 * @return returns true if this is a GIF89A image
	 */
	public boolean isGif89A() {
		return gif89A;
	}

	/**
	 * @return the width of the normalized gif file
	 */
	public int getWidth() {
		return logicalWidth;
	}

	/**
	 * @return the height of the normalized gif file
	 */
	public int getHeight() {
		return logicalHeight;
	}

	/**
	 * @return the total time of a single pass through the gif file
	 */
	public long getTotalTime() {
		return totalTime;
	}

	private int decodeHeader(int offset) {
		gif87A = equals(imageDataBytes, offset, GIF_MAGIC_87A, 0, GIF_MAGIC_87A.length);
		if (gif87A == false) {
			gif89A = equals(imageDataBytes, offset, GIF_MAGIC_89A, 0, GIF_MAGIC_89A.length);

			if (gif89A == false) {
				throw new RuntimeException(name + "Not a GIF87A or GIF89A file");
			}
		}
		offset += 6;

		logicalWidth = getShortLittleEndian(imageDataBytes, offset);
		logicalHeight = getShortLittleEndian(imageDataBytes, offset + 2);

		globalFlags = imageDataBytes[offset + 4] & 0xff;
		globalColorTableFlag = (globalFlags & GLOBAL_COLOR_TABLE_FLAG) != 0;
		globalColorTableSize = (globalFlags & GLOBAL_COLOR_TALBE_SIZE_MASK) >> GLOBAL_COLOR_TABLE_SIZE_SHIFT;
		sortFlag = (globalFlags & SORT_FLAG) != 0;
		colorResolution = 1 + ((globalFlags & COLOR_RESOLUTION_MASK) >> COLOR_RESOLUTION_SHIFT);

		globalBackgroundColorIndex = imageDataBytes[offset + 5] & 0xff;
		pixelAspectRatio = imageDataBytes[offset + 6] & 0xff;

		offset += 6;

		offset += 1;


		if (globalColorTableFlag) {
			globalColorTableOffset = offset;
			globalColorTableLength = 3 * (1 << globalColorTableSize + 1);
			globalBackgroundPixel = getPixel(imageDataBytes, offset + 3 * globalBackgroundColorIndex);
			offset += globalColorTableLength;
		}
		else {
			globalColorTableLength = 0;
			globalBackgroundPixel = 0;
		}
		localBackgroundPixel = globalBackgroundPixel;

		headerLength = offset;

		return offset;
	}

	private void processBlock(byte []bytes, int offset) {
		int offsetStart = offset;
		currentFrame = new FrameData();

		int blockType = bytes[offset++];

		while (offset < bytes.length) {
			switch (blockType) {
				case IMAGE_SEPARATOR:
					offset = processImageDescriptor(bytes, offsetStart, offset);
					offsetStart = offset;
					currentFrame = new FrameData();
					break;
				case EXTENSION:
					offset = processExtension(bytes, offset);
					break;
				case END_OF_FILE:
					return;
				case BLOCK_TERMINATOR:
					break;
				default:
					dumpBytes();
					throw new RuntimeException(name + ": Unknown Block Type: " + Integer.toHexString(blockType & 0xff) + " at offset: " + (offset - 1));
			}

			blockType = bytes[offset++];
		}
	}

	private int processImageDescriptor(byte []bytes, int blockStart, int offset) {
		currentFrame.left = getShortLittleEndian(bytes, offset + 0);
		currentFrame.top = getShortLittleEndian(bytes, offset + 2);
		currentFrame.width = getShortLittleEndian(bytes, offset + 4);
		currentFrame.height = getShortLittleEndian(bytes, offset + 6);

		offset += 8;
		int packedFields = bytes[offset++] & 0xff;
		currentFrame.colorTableFlag = ((packedFields & 0x80) != 0);
		currentFrame.interlaceFlag = ((packedFields & 0x40) != 0);
		currentFrame.sortFlag = ((packedFields & 0x20) != 0);
		int colorTableSize = packedFields & 0x07;

		if (currentFrame.colorTableFlag) {
			currentFrame.colorTableOffset = offset;

			currentFrame.colorTableLength = 3 * (1 << colorTableSize + 1);
			localBackgroundPixel = getPixel(imageDataBytes, offset + 3 * globalBackgroundColorIndex);
			offset += currentFrame.colorTableLength;
		}
		else {
			currentFrame.colorTableLength = 0;
			localBackgroundPixel = globalBackgroundPixel;
		}
		// skip the LZW minimum code size
		offset++;

		DataBlock block = getBlockData(bytes, offset);
		byte[] data = block.data;
		offset = block.offset;

		// compute the background (if appropriate) now even though we won't use it unless
		// the disposal method is DISPOSE_RESTORE_TO_BACKGROUND
		if (backgroundRaster == null || backgroundRaster[0] != localBackgroundPixel) {
			backgroundRaster = fillRaster(null, logicalWidth, logicalHeight, localBackgroundPixel);
		}

		boolean resetCurrentRaster = false;
		if (currentRaster == null) {
			resetCurrentRaster = true;
			currentRaster = backgroundRaster;
		}

		GifImage currentImage = new GifImage(
			currentRaster,
			MIME_TYPE,
			getBytes(bytes, 0, headerLength),
			bytes,
			blockStart,
			offset,
			currentFrame.left,
			currentFrame.top,
			currentFrame.width,
			currentFrame.height,
			logicalWidth,
			logicalHeight,
			currentFrame.displayTime,
			currentFrame.disposalMethod
		);

		switch (currentFrame.disposalMethod) {
			case DISPOSE_NO_DISPOSE:
				currentRaster = currentImage.getRaster();
				break;
			case DISPOSE_DO_NOT_DISPOSE:
				currentRaster = currentImage.getRaster();
				break;
			case DISPOSE_RESTORE_TO_BACKGROUND:
				currentRaster = backgroundRaster;
				break;
			case DISPOSE_RESTORE_TO_PREVIOUS:
				// leave the currentRaster as it is (this is inaccurate, because the master raster could have changed)
				break;
			default:
				currentRaster = currentImage.getRaster();
				break;
		}

		imageList.add(currentImage);

		block = null;
		data = null;

		return offset;
	}

	// create a byte array from the supplied byte array at the pointed offset for length bytes
	private byte[] getBytes(byte[] bytes, int offset, int length) {
		byte[] result = new byte[length];

		System.arraycopy(bytes, offset, result, 0, length);

		return result;
	}

	private int processExtension(byte []bytes, int offset) {
		int extensionCode = bytes[offset++] & 0xff;

		switch (extensionCode) {
			case PLAIN_TEXT_EXTENSION:
				offset = processTextExtension(bytes, offset);
				break;
			case COMMENT_EXTENSION:
				offset = processCommentExtension(bytes, offset);
				break;
			case APPLICATION_EXTENSION:
				offset = processAppExtension(bytes, offset);
				break;
			case GRAPHIC_CONTROL_EXTENSION:
				offset = processGraphicExtension(bytes, offset);
				break;
			default:
				// for future extensions we will skip all embedded data
				DataBlock block = getBlockData(bytes, offset);
				offset = block.offset;
		}

		return offset;
	}

	private int processCommentExtension(byte []bytes, int offset) {
		DataBlock block = getBlockData(bytes, offset);
		currentFrame.comment = new String(block.data);
		offset = block.offset;

		return offset;
	}

	private int processTextExtension(byte []bytes, int offset) {
		int charsInBuffer = bytes[offset++] & 0xff;

		currentFrame.textGridLeft = getShortLittleEndian(bytes, offset + 0);
		currentFrame.textGridTop = getShortLittleEndian(bytes, offset + 2);
		currentFrame.textGridWidth = getShortLittleEndian(bytes, offset + 4);
		currentFrame.textGridHeight = getShortLittleEndian(bytes, offset + 6);

		offset += 8;

		currentFrame.charCellWidth = bytes[offset++] & 0xff;
		currentFrame.charCellHeight = bytes[offset++] & 0xff;
		currentFrame.textForegroundColorIndex = bytes[offset++] & 0xff;
		currentFrame.textBackgroundColorIndex = bytes[offset++] & 0xff;

		DataBlock block = getBlockData(bytes, offset);
		currentFrame.plainTextData = new String(block.data);
		offset = block.offset;

		// NOTE: the plain text data is not currently supported or used, so we just flush it
		currentFrame.plainTextData = null;

		return offset;
	}

	private int processGraphicExtension(byte []bytes, int offset) {
		int blockSize = bytes[offset++] & 0xff;  //should be 0x04

		int packedFields = bytes[offset + 0] & 0xff;
		currentFrame.displayTime = Math.max(MIN_DELAY_TIME, (getShortLittleEndian(bytes, offset + 1) * 10));
		currentFrame.transparentColorIndex = bytes[offset + 3] & 0xff;
		currentFrame.disposalMethod = (packedFields >> 2) & 0xff;
		currentFrame.userInputFlag = (packedFields & 0x02) != 0;
		currentFrame.transparentColorFlag = (packedFields & 0x01) != 0;

		offset += blockSize;

		if (bytes[offset] != BLOCK_TERMINATOR) {
			throw new RuntimeException(
				"Graphic Extension block terminated by: "
				+ Integer.toHexString(bytes[offset] & 0xff)
				+ " at offset: " + offset
				);
		}

		offset += 1;

		// NOTE: this should really be controlled by user input
		totalTime += currentFrame.displayTime;

		return offset;
	}

	private int processAppExtension(byte []bytes, int offset) {
		int blockSize = bytes[offset++] & 0xff;

		currentFrame.appIdentifier = new String(bytes, offset, 8);
		offset += currentFrame.appIdentifier.length();

		currentFrame.authenticationCode = new byte[3];
		System.arraycopy(bytes, offset, currentFrame.authenticationCode, 0, currentFrame.authenticationCode.length);
		offset += currentFrame.authenticationCode.length;

		DataBlock block = getBlockData(bytes, offset);
		currentFrame.appIdentifier = null;
		offset = block.offset;

		return offset;
	}

	// get block data from section that is before the actual data
	private DataBlock getBlockData(byte []bytes, int offset) {
		int accumulatedLength = 0;
		int myOffset = offset;

		int blockSize = bytes[myOffset++] & 0xff;

		while (blockSize > 0 && blockSize + myOffset < bytes.length) {
			myOffset += blockSize;
			accumulatedLength += blockSize;

			blockSize = bytes[myOffset++] & 0xff;
		}

		byte []data = new byte[accumulatedLength];

		accumulatedLength = 0;
		blockSize = bytes[offset++] & 0xff;

		while (blockSize > 0 && blockSize + offset < bytes.length) {
			System.arraycopy(bytes, offset, data, accumulatedLength, blockSize);
			offset += blockSize;
			accumulatedLength += blockSize;

			blockSize = bytes[offset++] & 0xff;
		}

		return new DataBlock(data, offset);
	}

	/**
	 * for debugging, this method will take the byte array data in
	 * imageDataBytes and emit the original gif file to a GifDebug folder in
	 * the user's home directory for further examination
	 */
	private void dumpBytes() {
		OutputStream stream = null;
		try {
			File parent = new File(System.getProperty("user.home") + File.separator + "GifDebug");
			if (!parent.exists()) {
				parent.mkdir();
			}

			File out;
			if (name.endsWith(".gif")) {
				out = new File(parent, name);
			}
			else {
				out = new File(parent, name + ".gif");
			}

			if (out.exists()) {
				out.delete();
			}

			stream = new BufferedOutputStream(new FileOutputStream(out));
			stream.write(imageDataBytes);
		}
		catch (IOException e) {
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				}
				catch (IOException e) {
				}
			}
		}
	}

	private boolean equals(byte[] src, int srcOffset, byte[] dest, int destOffset, int length) {
		int srcLen = Math.min(dest.length - srcOffset, src.length - srcOffset);
		srcLen = Math.min(srcLen, length);

		for (int I = 0; I < srcLen; I++) {
			if (src[I + srcOffset] != dest[I + destOffset]) {
				return false;
			}
		}

		return true;
	}

	private int getShortLittleEndian(byte []bytes, int offset) {
		int byte0 = bytes[offset] & 0xff;
		int byte1 = bytes[offset + 1] & 0xff;

		return (byte1 << 8) + byte0;
	}

	private int getPixel(byte []table, int offset) {
		int result = 0;
		result = 0xFF & table[offset];
		result = (result << 8) | (0xFF & table[offset +1]);
		result = (result << 8) | (0xFF & table[offset +2]);

		return result;
	}

	/**
	 * fill in an existing int[] with a single color, or create a new array if the
	 * in array us null
	 *
	 * @param rasterIn the array to fill in, if this is null, a new raster of size width * height will be created and filled with pixel;
	 * otherwise, this raster will be filled with pixel
	 * @param width the width of the specified array, used when creating a new array
	 * @param height the height of the specified array, used when creating a new array
	 * @param pixel the pixel to populate values in the raster with
	 *
	 */
	public static int[] fillRaster(int []rasterIn, int width, int height, int pixel) {
		int []raster;
		if (rasterIn == null) {
			raster = new int[width * height];
		}
		else {
			raster = rasterIn;
		}

		int offset = 0;
		for (int J = 0; J < height; J++) {
			for (int I = 0; I < width; I++) {
				raster[offset++] = pixel;
			}
		}

		return raster;
	}

	public String toString() {
		StringBuffer tmp = new StringBuffer();
		tmp.append(
			"Name: " + name +
			", GifFile.length: " + bytesLength +
			", images: " + imageList.size()
		);

		return tmp.toString();
	}

	class DataBlock {
		int offset;
		byte []data;

		public DataBlock(byte[] data, int offset) {
			this.data = data;
			this.offset = offset;
		}
	}
}
