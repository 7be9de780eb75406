package com.dormelio.groupware.whiteboard.module.pdf;

import com.dormelio.groupware.whiteboard.compatibility.module.PDFWriterGraphics;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.util.Iterator;

/**
 * Writes screens as the pages of a PDF file (OpenPDF), one page a screen, each page the size of
 * its screen. PDFWriterGraphics draws a screen and hands the picture to addImage, then ends the
 * page with newPage; the next page starts with the next picture, in that picture's size.
 */
public class PDFWhiteboardWriter
{
    private String path;
    private String title = "";
    private Document document = null;
    private boolean pageEnded = false;
    private boolean continueOperation = true;

    public PDFWhiteboardWriter(String path)
    {
        this.path = path;
    }

    public void setTitle(String title) { this.title = title; }

    /** A group (ScreenRoot) writes all the screens below it; any other screen only itself. */
    public void writePdf(ScreenModel[] screens, int depth, ProgressUpdate progress) throws Exception
    {
        int toolCount = 0;
        for (int i = 0; i < screens.length; i++)
            toolCount += ScreenModel.toolCount(screens[i]);
        progress.setMaximum(toolCount);
        progress.setValue(0);
        for (int i = 0; i < screens.length && continueOperation; i++)
            writeScreen(screens[i].getScreenName(), screens[i], 1,
                screens[i] instanceof ScreenRoot ? Integer.MAX_VALUE : 1, progress);
        if (document == null)
            throw new Exception(path);
    }

    private void writeScreen(String name, ScreenModel screen, int depth, int depthLimit, ProgressUpdate progress)
    {
        if (!screen.canSave() || depth > depthLimit || !continueOperation)
            return;
        String prefix = "";
        if (!(screen instanceof ScreenRoot))
        {
            progress.setFilename(name);
            PDFWriterGraphics.processToolToImage(this, name, screen.iterateTools(),
                screen.getScreenSize().width, screen.getScreenSize().height, progress);
            prefix = name + " || ";
        }
        for (Iterator i = screen.iterateScreens(); i.hasNext(); )
        {
            ScreenModel child = (ScreenModel)i.next();
            writeScreen(prefix + child.getScreenName(), child, depth + 1, depthLimit, progress);
        }
    }

    /** Puts the picture on the page, which takes the picture's size. */
    public void addImage(BufferedImage image, String name)
    {
        if (!continueOperation)
            return;
        try
        {
            Rectangle size = new Rectangle(image.getWidth(), image.getHeight());
            if (document == null)
            {
                document = new Document(size, 0, 0, 0, 0);
                PdfWriter.getInstance(document, new FileOutputStream(path));
                document.addTitle(title);
                document.open();
            }
            else if (pageEnded)
            {
                document.setPageSize(size);
                document.newPage();
            }
            pageEnded = false;
            Image picture = Image.getInstance(image, null);
            picture.setAbsolutePosition(0, 0);
            document.add(picture);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /** Ends the page; the next picture starts a new one. */
    public void newPage(String name)
    {
        pageEnded = true;
    }

    public void closePDF()
    {
        if (document != null && document.isOpen())
            document.close();
    }

    public void endOperation()
    {
        continueOperation = false;
    }
}
