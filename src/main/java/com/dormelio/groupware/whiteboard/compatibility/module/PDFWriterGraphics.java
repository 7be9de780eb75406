/*
 * Renders whiteboard objects onto a new white RGB image in the same way as the image writer. It
 * then hands the image and title to a PDFWhiteboardWriter and starts a new page. Items that are
 * not VisibleObject are skipped, and render failures are printed and skipped.
 */
package com.dormelio.groupware.whiteboard.compatibility.module;

import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.interfaces.VisibleObject;
import com.dormelio.groupware.whiteboard.module.pdf.PDFWhiteboardWriter;
import java.awt.image.BufferedImage;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Iterator;

public class PDFWriterGraphics {

	/**
	 * Unlike the image variant, progress is dereferenced without a null check, so it must be
	 * non-null whenever any VisibleObject is present.
	 */
	public static void processToolToImage(PDFWhiteboardWriter pdf, String title, Iterator tools, int width, int height, ProgressUpdate progress)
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
					ex.printStackTrace();
				} 
					
				progress.setValue(progress.getValue() + 1);
			}
		}

		// The image is added before newPage, so each call fills the current page and leaves a
		// fresh page open for the next call.
		pdf.addImage(bufferedImage, title);
		pdf.newPage(title);
		
		bufferedImage.flush();
		bufferedImage = null;
		
		// Release the graphics context for this snapshot
		g2d.dispose();
		g2d = null;
	}
}
