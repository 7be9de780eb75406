package com.dormelio.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Simple panel displaying a histogram of 16-bit sample data.
 * 
 */
public class HistogramPanel extends JPanel {
	private int[] histogramData; // number of data points in each histogram bin

	private int maxBin; // histogram bin with most samples

	private int maxCount; // number of samples in max bin

	/**
	 * Construct a new panel with the specified number of histogram bins.
	 * 
	 * @param nBins the number of bins in which to separate data. The range is
	 *            automatically scaled for the desired number of bins.
	 */
	public HistogramPanel(int nBins) {
		// nBins must be positive, since update divides by the bin count.
		histogramData = new int[nBins];
		maxBin = 0;
		// Starts at 1 so painting before any update never divides by zero.
		maxCount = 1;
	}

	/**
	 * Update the histogram by reading a whole block of data. The histogram is
	 * reset before data is entered.
	 * 
	 * @param data the data with which to update the histogram.
	 */
	public void update(short[] data) {
		update(data, 0, data.length);
	}

	/**
	 * Update the histogram by reading a block of data. The histogram is reset
	 * before data is entered. This method allows the client to specify which
	 * subset of the data is used for updating the histogram.
	 * 
	 * @param data the data with which to update the histogram.
	 * @param start the offset into data at which to start reading data for
	 *            assignment into histogram bins.
	 * @param len the number of values to read from data.
	 */
	public void update(short[] data, int start, int len) {
		// get the number of levels in each bin, assuming a full normal range of
		// -32768..+32767
		int binSize = (65535 + histogramData.length / 2) / histogramData.length;
		// For 16 bins, (65535+8)/16 = 4096 levels per bin. This clamp only matters when there are
		// more bins than levels.
		if (binSize < 1)
			binSize = 1;

		// The array is shared with paintComponent. Locking it keeps painting from seeing a partly
		// reset histogram.
		synchronized (histogramData) {
			// reset the histogram data
			for (int ix = 0; ix < histogramData.length; ix++) {
				histogramData[ix] = 0;
			}
			// read each sample and update the appropriate bin
			for (int ix = start; ix < start + len; ix++) {
				// Shifts samples so -32768 maps to 0. Rounding binSize can push the top samples
				// past the last bin: with 3 bins, binSize is 21845 and 65535/21845 = 3, which is
				// clamped to 2.
				int bin = (data[ix] - Short.MIN_VALUE) / binSize;
				if (bin >= histogramData.length)
					bin = histogramData.length - 1;
				histogramData[bin]++;
			}
			// find the maximum bin
			maxBin = 0;
			maxCount = 0;
			for (int ix = 0; ix < histogramData.length; ix++) {
				if (histogramData[ix] > maxCount) {
					maxBin = ix;
					maxCount = histogramData[ix];
				}
			}
			// With no samples (len 0) maxCount stays 1, so painting still divides safely.
			if (maxCount < 1)
				maxCount = 1;
		}
		// request display update
		repaint();
	}

	protected void paintComponent(Graphics g) {
		Rectangle r = getBounds();
		Insets ins = getInsets();
		r.x = ins.left;
		r.y = ins.top;
		r.width -= ins.left + ins.right;
		r.height -= ins.top + ins.bottom;
		// Insets larger than the panel leave nothing to paint.
		if (r.width < 0)
			return;
		if (r.height < 0)
			return;

		synchronized (histogramData) {
			g.setColor(Color.white);
			g.fillRect(r.x, r.y, r.width, r.height);
			int y = r.y;
			for (int ix = 0; ix < histogramData.length; ix++) {
				// calculate the histogram bin bounds
				int y1 = r.y
						+ ((ix + 1) * r.height + histogramData.length / 2)
						/ histogramData.length;
				// Bin heights come from rounded cumulative boundaries, so the remainder is spread
				// out. For a height of 100 with 3 bins, the boundaries are 33, 67 and 100, giving
				// heights 33, 34 and 33.
				int h = y1 - y;
				// scale the bin's width relative to the maximum bin
				int w = (r.width * histogramData[ix] + maxCount / 2) / maxCount;
				if (w > r.width)
					w = r.width;
				// paint the bin
				g.setColor(Color.blue);
				g.fillRect(r.x, y, w, h);
				g.setColor(Color.black);
				g.drawRect(r.x, y, w, h);
				// prepare for next bin
				y = y1;
			}
		}
	}
}
