package com.dormelio.util.gifProcessing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Log Images in realtime.
 */
public class ImageLog
{
	static JFrame frame = null;
	static JPanel panel;
	static JScrollPane scroller;

	private ImageLog()
	{
	}

	/**
	 * Add an image to the log.
	 * @param image the image to add.
	 * @param msg the message to display with the image.
	 */
	public static void addImage(Image image, String msg)
	{
		try
		{
			// The window is created on the first call and reused after that. Until then clear()
			// does nothing.
			if (frame == null)
			{
				frame = new JFrame("Image Log");
				frame.setSize(400, 400);
				frame.getContentPane().setLayout(new BorderLayout());
				panel = new JPanel(new FlowLayout());

				panel.setSize(1000, 100000);
				scroller = new JScrollPane(panel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
				frame.getContentPane().add(scroller, BorderLayout.CENTER);

				frame.setVisible(true);
			}
			JLabel label = new JLabel(msg, new ImageIcon(image), JLabel.TRAILING);
			panel.add(label, null);
			scroller.validate();
			panel.repaint();
		}
		catch (Throwable t)
		{
			// Any failure is printed and swallowed, so logging never throws into the caller.
			t.printStackTrace();
		}
	}

	/**
	 * Clear the image log.
	 */
	public static void clear()
	{
		if (frame != null)
		{
			// Walk backwards so that removing by index does not shift the indices still to be
			// visited.
			for (int i = panel.getComponentCount() - 1; i >= 0; --i)
			{
				if (panel.getComponent(i) instanceof JLabel) panel.remove(i);
			}
			frame.repaint();
		}
	}

	/**
	 * Add an image to this log.
	 * @param raster the raster image data.
	 * @param logicalWidth the overall width of the image.
	 * @param logicalHeight the overall height of the image.
	 * @param width the width of this particular image.
	 * @param msg the message
	 */
	public static void addImage(int[] raster, int logicalWidth, int logicalHeight,
								int width, String msg)
	{
		// Rows are read width entries apart, not logicalWidth. The "*" suffix marks entries built
		// from a raster.
		MemoryImageSource imageSource =
			new MemoryImageSource(logicalWidth, logicalHeight, raster, 0, width);
		addImage(Toolkit.getDefaultToolkit().createImage(imageSource), msg + "*");
	}
}
