/*
 * Renders a sequence of whiteboard objects onto a new white RGB image of the given size and
 * returns it, drawing an optional title near the bottom-left edge. Items that are not
 * VisibleObject are skipped, and each one rendered advances the progress counter by one. The
 * caller's iterator is used up.
 */
package com.dormelio.groupware.whiteboard.compatibility.module;

import com.dormelio.compatibility.CGraphics;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.interfaces.VisibleObject;
import java.awt.image.BufferedImage;
import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import com.dormelio.util.Debug;
import java.util.Iterator;

import java.awt.Image;

public class ImageWriterGraphics {

	/**
	 * Width and height must be positive because BufferedImage rejects zero or negative sizes;
	 * progress may be null.
	 */
	public static Image processToolToImage(String title, Iterator tools, int width, int height, ProgressUpdate progress)
	{
		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = bufferedImage.createGraphics();

        // Make sure we are clipped to our bounds, and fill our bounds with white
		g2d.setClip(0, 0, width, height);
		g2d.setColor(Color.white);
		g2d.fill(new Rectangle(width, height));

		// Rendering hints for text metrics and antialiasing
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Object obj;
		VisibleObject vObj;
		while (tools.hasNext()) {
			obj = tools.next();

			if (obj instanceof VisibleObject) {
				vObj = (VisibleObject) obj;

				try {
					vObj.render(g2d);
				} catch (Exception ex) {
					Debug.exception(ImageWriterGraphics.class, "processToolToImage", ex, true);
				}

				// Only VisibleObject items are counted, so a caller sizing a progress bar should
				// count just those.
				if (progress != null) {
					progress.setValue(progress.getValue() + 1);
				}
			}
		}

        // Reset the canvas stroke
		CGraphics.resetCanvasStroke(g2d);

		// Draw the whiteboard's title
		if (title != null && title.length() > 0) {
			CGraphics.resetCanvasStroke(g2d);

			FontRenderContext fontContext = g2d.getFontRenderContext();
			Font refFont = new Font("Dialog", Font.BOLD, 20);
			float textHeight = refFont.getLineMetrics(title, fontContext).getAscent();
			g2d.setColor(Color.blue);
			TextLayout textLayout = new TextLayout(title, refFont, fontContext);
			// The baseline sits one ascent above the bottom edge, 1 px from the left; for example,
			// height 600 with an ascent of 19 draws at y 581.
			textLayout.draw(g2d, (float) 1.0, (float) (height - textHeight));
		}

		// Release the graphics context for this snapshot
		g2d.dispose();

		return bufferedImage;
	}
}
