package com.dormelio.util.gifProcessing;

import java.awt.Image;

/**
 * Image Object
 * An image representation containing a list of images with
 * frame delays for animations.
 */
public class ImageObject
{
	private AnimationFrame[] imageArray;
	private long[] animationTimes = new long[0];
	private int frameCount = 0;
	private long cycleTime = 0;
	private int pixelCountSum = 0;

	private GifFile gifFile;

	private int width;
	private int height;

	public String toString()
	{
		StringBuffer str = new StringBuffer();

		str.append( "ImageObject: " + gifFile + ", frames: " + imageArray.length );

		return str.toString();
	}

	/**
	 * Construct from a GifFile object.  Can have more than
	 * one frame.
	 * @param gifFile the GIF file that this image represents
	 * @param name the name of this image
	 */
	public ImageObject(
			GifFile gifFile,
			String name)
		throws InterruptedException
	{
		this.gifFile = gifFile;

		this.frameCount = gifFile.getImageCount();

		this.width = gifFile.getWidth();
		this.height = gifFile .getHeight();

		imageArray = new AnimationFrame[frameCount];

		for(int i=0;i<imageArray.length;++i)
		{
			GifImage image = gifFile.getGifImage(i);
			// Each delay counts as at least 10, and every frame gets the cumulative end time. For
			// example, delays 0, 50 and 5 give 10, 60 and 70.
			cycleTime += Math.max(10, image.getDelay());
			imageArray[i] = new AnimationFrame(image, cycleTime, i);

			// The sum covers every frame, so a multi-frame GIF counts its logical area once per
			// frame.
			pixelCountSum += imageArray[i].getPixelCount();
		}
	}

	/**
	 * Construct from a single image.
	 * @param image the Image to use for the image.
	 * @param name the name of this image
	 */
	public ImageObject(
			Image image,
			String name)
	{

		frameCount = 1;

		this.width = image.getWidth(null);
		this.height = image.getHeight(null);

		imageArray = new AnimationFrame[frameCount];

		// A single still image sits at offset 0,0 with zero timing.
		imageArray[0] = new AnimationFrame(image, 0, 0, 0, 0, 0);

		pixelCountSum = imageArray[0].getPixelCount();
	}

	/**
	 * Construct from an image object and scale it based on sizing
	 * information.
	 * @param oldObject the image object used to construct this new image
	 * @param name the name of this image
	 * @param desiredWidth desired target width of the image
	 * @param desiredHeight desired target height of the image
	 * @param retainAspect retain aspect ratio
	 * @param scaleUp scale the image up
	 * @param scaleDown scale the image down
	 */
	public ImageObject(
			ImageObject oldObject,
			String name,
			int desiredWidth,
			int desiredHeight,
			boolean retainAspect,
			boolean scaleUp,
			boolean scaleDown)
	{

		width = oldObject.getWidth();
		height = oldObject.getHeight();

		double scaleWidth = (double) desiredWidth / width;
		double scaleHeight = (double) desiredHeight / height;
		int newWidth;
		int newHeight;

		if(
			scaleDown && (desiredWidth < width
						|| desiredHeight < height)
						||
						scaleUp && (desiredWidth > width
						|| desiredHeight > height))
		{
			if(retainAspect)
			{
				// Retaining the aspect ratio applies the smaller factor to both sides. With
				// factors 0.5 and 1.0, both dimensions use 0.5.
				if(scaleWidth < scaleHeight)
				{
					newWidth = (int) (scaleWidth * width);
					newHeight = (int) (scaleWidth * height);
				}
				else
				{
					newWidth = (int) (scaleHeight * width);
					newHeight = (int) (scaleHeight * height);
				}
			}
			else
			{
				newWidth = (int) (scaleWidth * width);
				newHeight = (int) (scaleHeight * height);
			}
		}
		else
		{
			newWidth = width;
			newHeight = height;
		}

		width = newWidth;
		height = newHeight;

		frameCount = oldObject.getFrameCount();

		imageArray = new AnimationFrame[frameCount];

		for(int i=0;i<frameCount;++i)
		{
			Image oldImage = oldObject.imageArray[i].getImage();

			// Only the pixels are rescaled; offsets and timing are copied unchanged from the old
			// frame.
			imageArray[i] =
				new AnimationFrame(oldImage.getScaledInstance(newWidth,
						newHeight, Image.SCALE_SMOOTH),
						oldObject.imageArray[i].getLeftOffset(),
							oldObject.imageArray[i].getTopOffset(),
							oldObject.imageArray[i].getAnimationTime(),
							oldObject.imageArray[i].getAnimationEnd(), i);

			pixelCountSum += imageArray[i].getPixelCount();
		}
	}

	/**
	 * Get the number of frames in this image.
	 * @return the number of frames.
	 */
	public int getFrameCount()
	{
		return frameCount;
	}

	/**
	 * Flush all images associated with this image object.
	 */
	public void flush()
	{
		for(int i=0;i<imageArray.length;++i)
		{
			// The null check makes repeated flushes harmless. After a flush, getAnimationFrame
			// returns null.
			if(imageArray[i] != null)
			{
				imageArray[i].flush();
				imageArray[i] = null;
			}
		}
	}

	/**
	 * Get an animation object by frame position.
	 * @param imageIndex the image number.
	 * @return the animation frame associated with this image object.
	 */
	public AnimationFrame getAnimationFrame(int imageIndex)
	{
		// The index is not checked, so an out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		return imageArray[imageIndex];
	}

	/**
	 * Get the first AnimationFrame.
	 * @return get the first AnimationFrame.
	 */
	public AnimationFrame getAnimationFrame()
	{
		// This throws when the object has no frames.
		return imageArray[0];
	}

	/**
	 * Get the width of the overall image object.
	 * @return the width of the overall image.
	 */
	public int getWidth()
	{
		return width;
	}

	/**
	 * Get the height of the overall image.
	 * @return the height of the overall image.
	 */
	public int getHeight()
	{
		return height;
	}

	/**
	 * Get the pixel sum of the entire object
	 * @return the pixel sum of the entire object
	 */
	public int getPixelSum()
	{
		return pixelCountSum;
	}
}
