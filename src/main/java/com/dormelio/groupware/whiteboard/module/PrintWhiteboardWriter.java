package com.dormelio.groupware.whiteboard.module;

import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import com.dormelio.groupware.whiteboard.compatibility.module.ImageWriterGraphics;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import java.util.ArrayList;
import java.util.Iterator;

import java.awt.Graphics;
import java.awt.Image;
import java.io.File;

import javax.swing.tree.TreePath;

/**
 * Collects the printable screens once at construction, in tree order. Page index n then prints
 * screen n, scaled to fit the page.
 */
public class PrintWhiteboardWriter implements Printable
{
    /**
     * File that tracks where the whiteboard(s) are going to be printed to.
     */
    private File file;
    /**
     * The ScreenModels that we are going to print, one per page.
     */
    private Object[] allScreens = null;
    /**
     * The current image that is being printed.
     */
    private Image image;
    /**
     * The depth (>= 1) of the screen recursion performed during Print
     * operation.  The first screen will always be considered '1', but if
     * a screen recursion has been done, it will be 2 and so on.
     */
    private int depthLimit;
    private ArrayList screenCapture = new ArrayList();

    public PrintWhiteboardWriter(TreePath[] selectedPaths, int depth)
    {
        int i = 0;

        // first scrub the selection to remove multiple controls
        screenCapture.clear();
        WBNode[] wbnodes = ActionUtilities.pruneRootChildren(FileUtils.createScreensFromPaths(selectedPaths));

        // now process the screens sent
        for (i = 0; i < wbnodes.length; i++)
        {
            // depthLimit is set again for each selected node before it is walked. A ScreenRoot
            // adds its whole printable subtree; any other node adds only itself.
            if (wbnodes[i] instanceof ScreenRoot)
                depthLimit = Integer.MAX_VALUE;
            else
                depthLimit = 1;
            pushScreenCapture((ScreenModel) wbnodes[i], 1);
        }

        // assign the raw data to the allScreens object
        allScreens = screenCapture.toArray();
    }

    /**
     * Adds a ScreenModel to the list that is being printed.
     * @param screen
     */
    private void pushScreenCapture(ScreenModel screen, int depth)
    {
        // A screen that cannot be printed drops its whole subtree as well.
        if (!screen.canPrint() || depth > depthLimit) return;

        // A ScreenRoot adds no page of its own, only its children.
        if (!(screen instanceof ScreenRoot)) screenCapture.add(screen);

        // continue filling the screen
        if (depth < depthLimit)
        {
            Iterator iter = screen.iterateScreens();
            while (iter.hasNext())
            {
                Object object = iter.next();
                if (object instanceof ScreenModel)
                    pushScreenCapture((ScreenModel) object, depth+1);
            }
        }
    }

    /**
     * Gets the number of accessible screens that are being exported.
     * This may be out of sync if the screen container list (Whiteboard Tree)
     * changes suddenly (i.e. a screen that we are exporting is removed).
     */
    public int getScreenCount()
    {
        return allScreens.length;
    }

    public void print(PrinterJob printerJob, PageFormat pf) {}

    /**
     * The image is rebuilt on every call, so a page requested twice is rendered twice.
     */
    public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException
    {
        int width, height;
        double pageWidth, pageHeight, pageAspectWtoH,
               imageWidth, imageHeight, imageAspectWtoH;

        try
        {
            // Returns 1 for an index with no screen. A rendered page returns 0; a rendering
            // failure is thrown to the print job as a PrinterException.
            if (pageIndex < 0 || pageIndex >= allScreens.length ||
                !(allScreens[pageIndex] instanceof ScreenModel)) return NO_SUCH_PAGE;

            ScreenModel screen = (ScreenModel) allScreens[pageIndex];

            // first generate the image
            image = ImageWriterGraphics.processToolToImage(
                    screen.getScreenName(), screen.iterateTools(),
                    screen.getScreenSize().width, screen.getScreenSize().height, null);

            // how big is the printed page?
            pageWidth = pf.getImageableWidth();
            pageHeight = pf.getImageableHeight();
            pageAspectWtoH = pageWidth / pageHeight;

            // how big is the image we are printing?
            imageWidth = image.getWidth(null);
            imageHeight = image.getHeight(null);
            imageAspectWtoH = imageWidth / imageHeight;

            // keep the image in the same aspect, but scale up or down
            //  depending on which dimension we are constrained by
            width = (int) pageWidth;
            // Width is fitted first, then height if it overflows. Example: a 500x700 page and an
            // 800x600 image give 500x375. A 500x300 page gives 375 > 300, so the result is
            // 400x300.
            height = (int)(pageWidth / imageAspectWtoH);
            if (height > (int)pageHeight)
            {
                height = (int)pageHeight;
                width = (int)(pageHeight * imageAspectWtoH);
            }

            // render the print
            g.drawImage(image,
                    (int) pf.getImageableX(), (int) pf.getImageableY(),
                    width, height, null);
        }
        catch (Exception ex)
        {
            throw new PrinterException("Could not render page " + pageIndex + ": " + ex);
        }

        // The page was rendered, so it counts as printed.
        return PAGE_EXISTS;
    }
}
