package com.dormelio.util.gifProcessing;

import java.awt.Image;

/**
 * One frame of an {@link ImageObject}: the image, where it sits in the
 * whole picture, how long it stays up and when, counted from the start of
 * the animation cycle, it ends.
 */
public class AnimationFrame
{
	private Image image;
	private int leftOffset;
	private int topOffset;
	private int width;
	private int height;
	private int pixelCount;
	private long animationTime;
	private long animationEnd;

	/**
	 * Creates a frame from one image of a GIF file.  A frame stays up for
	 * the image's delay, but at least 10 ms.
	 *
	 * @param gif          the GIF image.
	 * @param animationEnd the time in the cycle at which the frame ends.
	 * @param index        the position of the frame in the animation; not
	 *                     kept, the owner holds the frames in order.
	 *
	 * @exception InterruptedException the image could not be built.
	 */
	public AnimationFrame(GifImage gif, long animationEnd, int index)
		throws InterruptedException
	{
		this.image = gif.getImage();
		this.leftOffset = gif.getLeftOffset();
		this.topOffset = gif.getTopOffset();
		this.width = gif.getWidth();
		this.height = gif.getHeight();
		this.pixelCount = gif.getPixelCount();
		this.animationTime = Math.max(10, gif.getDelay());
		this.animationEnd = animationEnd;
	}

	/**
	 * Creates a frame from an image.
	 *
	 * @param image         the image.
	 * @param leftOffset    the left edge of the frame in the whole picture.
	 * @param topOffset     the top edge of the frame in the whole picture.
	 * @param animationTime how long the frame stays up, in milliseconds.
	 * @param animationEnd  the time in the cycle at which the frame ends.
	 * @param index         the position of the frame in the animation; not
	 *                      kept, the owner holds the frames in order.
	 */
	public AnimationFrame(Image image, int leftOffset, int topOffset,
			long animationTime, long animationEnd, int index)
	{
		this.image = image;
		this.leftOffset = leftOffset;
		this.topOffset = topOffset;
		this.width = image.getWidth(null);
		this.height = image.getHeight(null);
		this.pixelCount = Math.max(0, width) * Math.max(0, height);
		this.animationTime = animationTime;
		this.animationEnd = animationEnd;
	}

	public Image getImage()
	{
		return image;
	}

	public int getLeftOffset()
	{
		return leftOffset;
	}

	public int getTopOffset()
	{
		return topOffset;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * Gets the number of pixels the frame covers.
	 */
	public int getPixelCount()
	{
		return pixelCount;
	}

	/**
	 * Gets how long the frame stays up, in milliseconds.
	 */
	public long getAnimationTime()
	{
		return animationTime;
	}

	/**
	 * Gets the time in the animation cycle at which the frame ends.
	 */
	public long getAnimationEnd()
	{
		return animationEnd;
	}

	/**
	 * Releases the resources of the frame's image.
	 */
	public void flush()
	{
		if (image != null)
			image.flush();
	}
}
