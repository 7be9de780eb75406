package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareTile;
import com.dormelio.util.Debug;
import java.util.AbstractSequentialList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

/**
 *  Convert calls to render tile data into data sent to an image consumer.
 */
public final class TileImageSource implements ImageProducer {
	/** Height and width of a tile */
	private final static int TILE_SIZE = 16;

	/** Number of pixels in a tile */
	private final static int N_PIXELS = TILE_SIZE * TILE_SIZE;

	
	/** Raw pixel block held until a consumer connects */
	private static final class PendingRawPixels {
		/**
		 * Position is in image coordinates, as passed to setPixels, and becomes region-relative
		 * only when replayed. The pixel array is kept by reference.
		 */
		int x;
		int y;
		int w;
		int h;
		int [] data;
		PendingRawPixels(Rectangle bounds, int [] pixels) {
			x = bounds.x; y = bounds.y;
			w = bounds.width; h = bounds.height;
			data = pixels;
		}
	}
	
	
	/** Bounds we are providing image data for */
	private Rectangle region = null;

	/** Color model for the data */
	private ColorModel model = null;

	/** Blank tile to fill out initial image */
	private AppShareTile blank = null;

	/** Initial row offset in the tile grid */
	private int row0 = 0;

	/** Initial column offset in the tile grid */
	private int col0 = 0;

	/** Number of rows calculated for a given screen region */
	private int nRows = 0;

	/** Number of columns calculated for a given screen region */
	private int nCols = 0;

	/** Width in pixels of the left padding registered before pel(0,0) */
	private int pLeft = 0;

	/** Width in pixels of the right padding registered after pel(width,height) */
	private int pRight = 0;

	/** Height in pixels of the top padding registered before pel(0,0) */
	private int pTop = 0;

	/** Height in pixels of the bottom padding registered after pel(width,height) */
	private int pBottom = 0;

	/** Consumer for the image data */
	private ImageConsumer ic = null;

	/** Awaiting data to send when consumer connects */
	private LinkedList pending = new LinkedList();


	/**
	 *  Construct a tile image for a given region using the given color to fill an
	 *  incomplete display.
	 *
	 * @param rect region to provide image data for
	 * @param bg   default color for empty area in the region
	 */
	public TileImageSource(Rectangle rect, Color bg) {
		model = ColorModel.getRGBdefault();

		region = new Rectangle(rect);

		int [] pixels = new int[N_PIXELS];
		Arrays.fill(pixels, bg.getRGB());
		// One blank tile is shared, and its pixels fill every grid cell on erase and on first
		// connect.
		blank = new AppShareTile(0, 0, pixels);

		// Example: rect (20,5) of size 40x30 gives col0 = 1 and row0 = 0, with pLeft = 4 and pTop
		// = 5. pRight = 16 - 60%16 = 4 and pBottom = 16 - 35%16 = 13.
		col0 = rect.x / TILE_SIZE;
		row0 = rect.y / TILE_SIZE;

		pLeft = rect.x % TILE_SIZE;
		pTop = rect.y % TILE_SIZE;

		pRight = (rect.x + rect.width) % TILE_SIZE;
		pBottom = (rect.y + rect.height) % TILE_SIZE;
		if (pRight != 0) {
			pRight = TILE_SIZE - pRight;
		}
		if (pBottom != 0) {
			pBottom = TILE_SIZE - pBottom;
		}

		// Columns and rows count whole tiles, including the left and top padding. In the example,
		// (40+4+15)/16 = 3 and (30+5+15)/16 = 3.
		nCols = (rect.width + pLeft + TILE_SIZE - 1) / TILE_SIZE;
		nRows = (rect.height + pTop + TILE_SIZE - 1) / TILE_SIZE;
	}


	/**
	 *  Clear the entire image. For instance, if a new source has been set. Removes
	 *  any pending tile updates.
	 */
	public void erase() {
		Debug.lockEnter(this, "erase", null, this);
		try {
			synchronized (this) {
				// Pending updates are discarded, so a later consumer sees only blanks plus what
				// arrives after the erase.
				if (pending != null) {
					pending.clear();
				}

				for (int r = 0; r < nRows; r++) {
					for (int c = 0; c < nCols; c++) {
						// With no consumer, sendTilePixels draws nothing, so erase then only
						// empties the queue.
						sendTilePixels(r, c, blank.pixels, false);
					}
				}
			}
		}
		finally {
			Debug.lockLeave(this, "erase", null, this);
		}
		frameComplete();
	}


	/**
	 *  Adds an ImageConsumer as a target. If the consumer is the first added to
	 *  this source, sends all blank and pending tiles to it. If a different
	 *  consumer is already registered throws <code>IllegalStateException</code>.
	 *
	 * @param consumer target consumer
	 */
	public void addConsumer(ImageConsumer consumer) {
		try {
			Debug.lockEnter(this, "addConsumer", null, this);
			synchronized (this) {
				// Only the first consumer gets the setup and replay. Adding the same consumer
				// again does nothing.
				if (ic == null) {
					ic = consumer;

					ic.setColorModel(model);
					ic.setDimensions(region.width, region.height);
					// Tiles arrive in any order, so the consumer is told not to expect top-down
					// delivery.
					ic.setHints(ImageConsumer.RANDOMPIXELORDER);

					//  Fill the image with blank tiles
					for (int r = 0; r < nRows; r++) {
						for (int c = 0; c < nCols; c++) {
							sendTilePixels(r, c, blank.pixels, false);
						}
					}

					//  Bring the new listener up to date
					for (Iterator i = pending.iterator(); i.hasNext();) {
						Object cur = i.next();
						if (cur instanceof AppShareTile) {
							AppShareTile t = (AppShareTile) cur;
							sendTilePixels(t.row - row0, t.col - col0, t.pixels, false);
						} else if (cur instanceof PendingRawPixels) {
							PendingRawPixels pp = (PendingRawPixels)cur;
							sendRawPixels(pp.x - region.x, pp.y - region.y, pp.w, pp.h, pp.data, false);
						}
					}
					pending.clear();
	
					// Java monitors are reentrant, so calling frameComplete while holding this
					// lock does not block.
					frameComplete();
				}
				else if (ic != consumer) {
					throw new IllegalStateException(
							"Only one consumer allowed for TileImageSource");
				}
			}
		}
		finally {
			Debug.lockLeave(this, "addConsumer", null, this);
		}
	}


	/**
	 *  Removes an ImageConsumer from the list of registered ImageConsumers.
	 *
	 * @param consumer ImageConsumer to be removed
	 */
	public void removeConsumer(ImageConsumer consumer) {
		Debug.lockEnter(this, "removeConsumer", null, this);
		synchronized (this) {
			// A consumer other than the current one is ignored.
			if (ic == consumer) {
				ic = null;
			}
		}
		Debug.lockLeave(this, "removeConsumer", null, this);
	}


	/**
	 *  Determines if a specified consumer is registered with this ImageSource.
	 *
	 * @param   consumer ImageConsumer to be checked
	 * @return           boolean indicating if consumer is registered
	 */
	public boolean isConsumer(ImageConsumer consumer) {
		boolean isIC = false;
		Debug.lockEnter(this, "isConsumer", null, this);
		synchronized (this) {
			isIC = ic == consumer;
		}
		Debug.lockLeave(this, "isConsumer", null, this);
		return isIC;
	}


	/**
	 *  Adds an ImageConsumer to the list of consumers interested in data for this
	 *  image.
	 *
	 * @param consumer consumer to connect
	 */
	public void startProduction(ImageConsumer consumer) {
		addConsumer(consumer);
	}


	/**
	 *  Requests that a given ImageConsumer have the image data delivered one
	 *  more time in top-down, left-right order.
	 *
	 * @param consumer consumer to be resent to
	 */
	public void requestTopDownLeftRightResend(ImageConsumer consumer) {
		// Do nothing ...
	}


	/**
	 *  Set a single tile in the image and update clients.
	 *
	 * @param t tile to apply to the image - <b>MUST NOT CHANGE!</b>
	 */
	public void setTile(AppShareTile t) {
		setTile(t, true);
	}

	/**
	 *  Set a single tile in the image and update clients.
	 *
	 * @param t tile to apply to the image - <b>MUST NOT CHANGE!</b>
	 * @param complete  if true send image complete event
	 */
	public void setTile(AppShareTile t, boolean complete) {
		int r = t.row - row0;
		int c = t.col - col0;
		int [] pixels = (int[]) t.pixels;

		//  Tile must be in the image region
		if (r < 0 || r >= nRows) {
			return;
		}
		if (c < 0 || c >= nCols) {
			return;
		}

		//  Draw a border around the tile for testing
		if (AppShareDebug.SHOW_GRID.show()) {
			Debug.message(this, "setTile", "(" + t.row + "," + t.col + ") -> " +
					"(" + r + "," + c + ")");
			// The clone keeps the caller's tile unchanged. XOR with 0x00ffffff inverts the colour
			// of the right column and bottom row and leaves alpha as it is.
			pixels = (int[]) pixels.clone();
			for (int offset = 0; offset < TILE_SIZE; offset++) {
				pixels[offset * TILE_SIZE + (TILE_SIZE - 1)] ^= 0x00ffffff;
				pixels[offset + ((TILE_SIZE - 1) * TILE_SIZE)] ^= 0x00ffffff;
			}
		}

		Debug.lockEnter(this, "setTile", null, this);
		synchronized (this) {
			//  If no consumer is available hold the tile until someone is listening
			if (ic == null) {
				// The queued tile must not share the caller's array. If the grid outline already
				// made a copy, that copy is queued.
				if (pixels == t.pixels) {
					pixels = (int[]) pixels.clone();
				}
				pending.add(new AppShareTile(t.col, t.row, pixels));
			} else {
				sendTilePixels(r, c, pixels, complete);
			}
		}
		Debug.lockLeave(this, "setTile", null, this);
	}


	/**
	 *  Set some pixels in the image directly and update clients.
	 *
	 * @param bounds bounds in image coordinates of the pixels to set
	 * @param data   pixels to set
	 */
	public void setPixels(Rectangle bounds, int [] data) {
		setPixels(bounds, data, true);
	}

	/**
	 *  Set some pixels in the image directly and update clients.
	 *
	 * @param bounds bounds in image coordinates of the pixels to set
	 * @param data   pixels to set
	 * @param complete if true send image complete event
	 */
	public void setPixels(Rectangle bounds, int [] data, boolean complete) {
		// Null, empty or fully outside bounds change nothing. The data array is queued without
		// copying, so it must stay unchanged until a consumer connects.
		if (bounds == null) {
			return;
		}

		if (bounds.isEmpty()) {
			return;
		}

		if (!(region.intersects(bounds))) {
			return;
		}

		Debug.lockEnter(this, "setPixels", null, this);
		synchronized (this) {
			if (ic == null) {
				pending.add(new PendingRawPixels(bounds, data));
			} else {
				sendRawPixels(bounds.x - region.x, bounds.y - region.y,
				              bounds.width, bounds.height, data, complete);
			}
		}
		Debug.lockLeave(this, "setPixels", null, this);
	}
	
	
	/**
	 *  Notify the consumer, if any, that a frame is complete.
	 */
	public void frameComplete() {
		Debug.lockEnter(this, "frameComplete", null, this);
		synchronized (this) {
			if (ic != null) {
				ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
			}
		}
		Debug.lockLeave(this, "frameComplete", null, this);
	}


	/**
	 *  Send tile data to the image consumer
	 *
	 * @param r      row in the image's tile map to set
	 * @param c      column in the image's tile map to set
	 * @param pixels pixels to send
	 * @param complete if true send image complete event
	 */
	private void sendTilePixels(int r, int c, int [] pixels, boolean complete) {
		// Cell positions are measured from the tile holding the region's top-left corner.
		// Subtracting the pads below turns them into region coordinates.
		int x = c * TILE_SIZE;
		int y = r * TILE_SIZE;

		int w = TILE_SIZE;
		int h = TILE_SIZE;

		int off = 0;
		int len = N_PIXELS;

		//  On the top row drop the top pad
		if (r == 0) {
			y += pTop;
			h -= pTop;
			off += (pTop * TILE_SIZE);
		}

		//  On the left column drop the left pad
		if (c == 0) {
			x += pLeft;
			w -= pLeft;
			off += pLeft;
		}

		//  On the bottom row drop the bottom pad
		if (r == nRows - 1) {
			h -= pBottom;
		}

		//  On the right column drop the right pad
		if (c == nCols - 1) {
			w -= pRight;
		}

		// In the example, column 0 lands at x = 0 with width 12, column 1 at x = 16 - 4 = 12, and
		// column 2 at x = 28 with width 12, ending at 40.
		x -= pLeft;
		y -= pTop;

		// A cell that lies wholly in the padding has no visible part and is skipped.
		if (w > 0 && h > 0 && ic != null) {
			ic.setPixels(x, y, w, h, model, pixels, off, TILE_SIZE);
		}
		if (complete) {
			frameComplete();
		}
	}


	/**
	 *  Send raw pixels to the image consumer
	 *
	 * @param x      X coordinate of the pixels
	 * @param y      Y coordinate of the pixels
	 * @param w      width of the block
	 * @param h      height of the block
	 * @param pixels pixel array
	 * @param complete if true send image complete event
	 */
	private void sendRawPixels(int x, int y, int w, int h, int [] pixels, boolean complete) {
		// rowLen keeps the original width, so the stride still matches the source array after
		// clipping. Example: x = -3 and w = 10 give off = 3, w = 7 and x = 0.
		int off = 0;
		int rowLen = w;

		//  clip data to the image
		if (y < 0) {
			off -= (y * rowLen);
			h += y;
			y = 0;
		}
		if (x < 0) {
			off -= x;
			w += x;
			x = 0;
		}
		if (y + h > region.height) {
			h = (region.height - y);
		}
		if (x + w > region.width) {
			w = (region.width - x);
		}

		if (w > 0 && h > 0) {
			// The callers here reach this only while a consumer is set.
			ic.setPixels(x, y, w, h, model, pixels, off, rowLen);
		}

		if (complete) {
			frameComplete();
		}
	}
}
