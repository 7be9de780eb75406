package com.dormelio.vclass.client;

import com.dormelio.util.Debug;
import com.dormelio.vclass.VClassFlags;

import java.awt.Component;
import java.awt.Point;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Scrolls the status items sideways by SCROLL_QUANTUM pixels per run while they are wider than the
 * viewport.
 */
class StatusScroller
	implements Runnable
{
	private final int SCROLL_QUANTUM = 4;
	private final int PAD_PIXELS = 2048;
	/**
	 * Struts on both sides let the view position run past the content edges, so every position is
	 * offset by PAD_PIXELS.
	 */
	private final Component padLeft = Box.createHorizontalStrut(PAD_PIXELS);
	private final Component padRight = Box.createHorizontalStrut(PAD_PIXELS);
	private boolean scrolling = false;
	private int prevX = 0;
	private Point scrollPos = new Point();

	private final VClass vclass;
	private final JPanel scrollContent;
	private final JScrollPane statusScroller;

	StatusScroller(VClass vclass, JPanel scrollContent, JScrollPane statusScroller)
	{
		this.vclass = vclass;
		this.scrollContent = scrollContent;
		this.statusScroller = statusScroller;
	}

	/**
	 * Starts automatic scrolling. Should be called only in the Swing UI event handler thread.
	 */
	private void startScrolling()
	{
		if (scrolling)
			return;

		scrollContent.add(padRight, "East");
		scrollContent.add(padLeft, "West");
		statusScroller.revalidate();
		scrolling = true;
		prevX = 0;
	}

	/**
	 * Stops automatic scrolling. Should be called only in the Swing UI event handler thread.
	 */
	private void stopScrolling()
	{
		if (!scrolling)
			return;

		scrollContent.remove(padLeft);
		scrollContent.remove(padRight);
		scrollPos.setLocation(0, 0);
		// If setting the position throws, scrolling stays true, so the next stop call tries again.
		try
		{
			statusScroller.getViewport().setViewPosition(scrollPos);
		}
		catch (Throwable t)
		{
			if (VClassFlags.DEBUG.show())
				Debug.message(this, "stopScrolling", Debug.getStackTrace(t));
			return;
		}
		statusScroller.revalidate();
		scrolling = false;
		prevX = 0;
	}

	/**
	 * Moves the scroll pointer back to the left of the content.
	 *
	 * @param scrollWidth the width of the scrolling pane
	 */
	private void wrapAround(int scrollWidth)
	{
		// Rounds up to whole quanta. For example, width 101 gives 26 shifts and prevX -104; prevX
		// is capped at -PAD_PIXELS.
		int shiftCount = (scrollWidth + SCROLL_QUANTUM - 1) / SCROLL_QUANTUM;

		// Never move further left than the full pad width.
		prevX = -shiftCount * SCROLL_QUANTUM;
		if (prevX < -PAD_PIXELS)
			prevX = -PAD_PIXELS;
	}

	/**
	 * Performs the next incremental scroll operation.
	 */
	public void run()
	{
		if (statusScroller.getBorder() != null)
			statusScroller.setBorder(null);

		// Get the inside scrolling pane area available for scrolling
		int scrollWidth = statusScroller.getViewport().getWidth();

		// Get the full width of status area items
		int statusWidth = vclass.statusItems.getWidth();

		// If the status width is less than the scrolling width, stop scrolling
		if (statusWidth <= scrollWidth)
		{
			stopScrolling();
		}
		else
		{
			startScrolling();

			// Wrap the pointer around to the left
			if (prevX + scrollWidth > statusWidth + 16 + 1)
				prevX = -16;

			// Bump the pointer
			prevX += SCROLL_QUANTUM;

			int x = prevX;

			// For out of bounds values, stay within bounds
			if (x < 0)
				x = 0;
			else if (x + scrollWidth > statusWidth + 1)
				x = statusWidth + 1 - scrollWidth;

			// Offset by PAD_PIXELS because the left strut comes before the content.
			scrollPos.setLocation(x + PAD_PIXELS, 0);
			try
			{
				statusScroller.getViewport().setViewPosition(scrollPos);
			}
			catch (Throwable t)
			{
				if (VClassFlags.DEBUG.show())
					Debug.message(this, "run", Debug.getStackTrace(t));
			}
		}
	}
}
