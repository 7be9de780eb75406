package com.dormelio.util.gifProcessing;

import com.dormelio.compatibility.Utils;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

/**
 * Returns information about an individual image
 */
public class GifImage
{
	private long delay;
	private byte[] imageData;
	private int[] raster = null;

	private String mimeType;
	private int left;
	private int top;
	private int width;
	private int height;

	private int logicalWidth;
	private int logicalHeight;

	private Image image = null;
	private MemoryImageSource imageSource;

	// Indicates that this is a partial frame requiring the prior frame
	// for reconstruction
	private boolean partFrame = false;

	private int disposalMethod = 0;

	private int pixelCount = 0;

	/**
	 * Construct a gif image from raw GIF data.
	 * @param previousRaster the previous raster
	 * @param mimeType the mime type of the image.
	 * @param imageData the raw GIF data
	 * @param top top of this image
	 * @param left left of this image
	 * @param width width of this image
	 * @param height height of this image
	 * @param delay delay time before next image
	 * @param disposalMethod desired disposal method
	 */
	public GifImage
	(
		int[] previousRaster,
		String mimeType,
		byte[] imageData,

		int top,
		int left,
		int width,
		int height,
		long delay,
		int disposalMethod
	)
	{
		this.mimeType = mimeType;
		this.imageData = imageData;

		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.delay = delay;
		this.disposalMethod = disposalMethod;
		this.logicalWidth = width;
		this.logicalHeight = height;

		// In this form the frame is its own logical canvas, so the pixel count is just the frame
		// area; for example, 20 x 10 gives 200.
		pixelCount = logicalWidth * logicalHeight;
		makeRaster(previousRaster);
	}

	/**
	 * Construct from a grouping of raw GIF blocks
	 * @param previousRaster the previous raster
	 * @param mimeType the MimeType of the image
	 * @param header the GIF header
	 * @param bytes the array of bytes
	 * @param startOffset the offset of the beginning of the image
	 * @param offset the offset of the end of the image
	 * @param left left of this image
	 * @param top top of this image
	 * @param width width of this image
	 * @param height height of this image
	 * @param logicalWidth total width of the GIF
	 * @param logicalHeight total height of the GIF
	 * @param delay delay time before next image
	 * @param disposalMethod the disposal method of this image
	 */
	public GifImage
	(
		int[] previousRaster,
		String mimeType,
		byte[] header,
		byte[] bytes,
		int startOffset,
		int offset,
		int left,
		int top,
		int width,
		int height,
		int logicalWidth,
		int logicalHeight,
		long delay,
		int disposalMethod
	)
	{
		this.mimeType = mimeType;
		// The buffer holds the header, the image blocks in [startOffset, offset) and one trailer
		// byte. For example, a 13-byte header with blocks from 100 to 600 gives 13 + 500 + 1 = 514
		// bytes, and the trailer goes at index 513.
		imageData = new byte[header.length + offset - startOffset + 1];
		System.arraycopy(header, 0, imageData, 0, header.length);
		System.arraycopy(bytes, startOffset, imageData, header.length,
			offset - startOffset);

		// Add end GIF block
		imageData[imageData.length-1] = 0x3b;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.logicalWidth = logicalWidth;
		this.logicalHeight = logicalHeight;
		this.delay = delay;
		this.disposalMethod = disposalMethod;

		pixelCount = logicalWidth * logicalHeight;
		makeRaster(previousRaster);
	}

	/**
	 * Get top offset of this image.
	 * @return the top offset of this image.
	 */
	public int getTopOffset()
	{
		return top;
	}

	/**
	 * Get left offset of this image.
	 * @return left offset of this image.
	 */
	public int getLeftOffset()
	{
		return left;
	}

	/**
	 * Get the width of this image.
	 * @return the width of this image.
	 */
	public int getWidth()
	{
		return width;
	}

	/**
	 * Get the height of this image.
	 * @return the height of this image.
	 */
	public int getHeight()
	{
		return height;
	}

	/**
	 * Get the Image Data of this image.
	 * @return the ImageData of this image.
	 */
	public byte[] getImageData()
	{
		return imageData;
	}

	/**
	 * Get the Mime Type of this image.
	 * @return the Mime Type of this image.
	 */
	public String getMimeType()
	{
		return mimeType;
	}

	/**
	 * Used to get the raster when recreating a GIF from a partial
	 * GIF frame.
	 * @return raster associated with this frame.
	 */

	int[] getRaster()
	{
		return raster;
	}

	/**
	 * Make a raster from this image.  When creating a Gif from a
	 * partial frame a non-null previous raster will be passed here.
	 * Only the portion of the image defined by left, top, width, height
	 * is drawn onto the raster, and only its non-transparent pixels.
	 * @param previousRaster the previous raster
	 */

	private void makeRaster(int[] previousRaster)
	{
		// imageData is a complete GIF stream, so the toolkit can decode it on its own. It must be
		// fully loaded before the grabber reads from it.
		Image im = Toolkit.getDefaultToolkit().createImage(imageData);
		Utils.waitForImage(im);
		int[] imageRaster = new int[width * height];
		// With scansize equal to width, pixel (x, y) of the grabbed rectangle lands at (y - top) *
		// width + (x - left).
		PixelGrabber grabber =
			new PixelGrabber(im, left, top, width, height, imageRaster,
								0, width);
		try
		{
			// The wait is at most 3000 ms. On a timeout or an interrupt, entries that were never
			// delivered stay 0 and are treated as transparent below.
			grabber.grabPixels(3000);
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		im.flush();
		im = null;
		// Clip the frame to the logical canvas so destinationIndex stays inside the raster. For
		// example, top 90, height 20 and logical height 100 give rows 90 to 99.
		int heightLimit = Math.min(height + top, logicalHeight);
		int widthLimit = Math.min(width + left, logicalWidth);

		if(previousRaster == null)
		{
			// With no prior frame, start from the raster that GifFile.fillRaster builds for the
			// full logical size.
			raster = GifFile.fillRaster(null, logicalWidth,
									logicalHeight, 0);
		}
		else
		{
			// Copy the prior raster so each frame owns its own pixels and the previous frame's
			// raster is never changed.
			raster = new int[previousRaster.length];
			System.arraycopy(previousRaster, 0, raster,
							0, previousRaster.length);
		}
		// Now add the new image to the raster portion of the image
		for(int y = top; y < heightLimit; y++)
		{
			for(int x = left; x < widthLimit; x++)
			{
				int sourceIndex = (y - top) * width + x - left;
				int sourcePixel = imageRaster[sourceIndex];
				int destinationIndex = y * logicalWidth + x;

				// Only pixels with nonzero alpha overwrite the canvas. Transparent pixels let the
				// prior frame show through.
				if((sourcePixel & 0xff000000) != 0)
				{
					raster[destinationIndex] = sourcePixel;
				}
			}
		}
		imageRaster = null;
	}

	/**
	 * Get the imaged associated with this gif image.
	 * @return the AWT Image associated with this gif image.
	 */
	public Image getImage() throws InterruptedException
	{
		// The image is built once and then cached.
		if(image != null)
		{
			return image;
		}

		try
		{
			imageSource = new MemoryImageSource(logicalWidth, logicalHeight,
												raster, 0, logicalWidth);
			image = Toolkit.getDefaultToolkit().createImage(imageSource);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		// Once the raster is dropped, getRaster returns null, so a frame built from this one
		// afterwards starts without its pixels. If creation threw, image stays null.
		raster = null;
		return image;
	}

	/**
	 * Get the GIF disposal method for this image.
	 * @return the GIF disposal method for this image.
	 */
	public int getDisposalMethod()
	{
		return disposalMethod;
	}

	/**
	 * Get the pixel count for this image (logicalHeight*logicalWidth)
	 * @return the pixel count for this image (logicalHeight*logicalWidth)
	 */
	public int getPixelCount()
	{
		return pixelCount;
	}

	/**
	 * Get the delay between images for this image.
	 * @return the delay between images for this image.
	 */
	public long getDelay()
	{
		return delay;
	}

}
