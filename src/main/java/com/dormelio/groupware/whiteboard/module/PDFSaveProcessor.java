/*
 * Exports the chosen screens into one PDF through PDFWhiteboardWriter and titles the document with
 * the application frame's title. A failure is reported in a modal error dialog whose text includes
 * the exception's message. The writer is kept in a field only while saveProcessor runs, so
 * endOperation can forward a stop request. closePDF runs in the finally block after success or
 * failure, before the field is cleared.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.module.pdf.PDFWhiteboardWriter;
import com.dormelio.gui.ModalDialog;

import java.awt.Component;

import javax.swing.JOptionPane;

public class PDFSaveProcessor extends SaveProcessor
{
    /**
     * Non-null only while saveProcessor is running.
     */
    PDFWhiteboardWriter pdf = null;

    public PDFSaveProcessor(WhiteboardContext context)
    {
        super(context);
    }

    public void saveProcessor(ProgressUpdate progress)
    {
        try
        {
            // Reset per run; set to true only when writing throws.
            fileSaveError = false;
            pdf = new PDFWhiteboardWriter(fileToSave.getAbsolutePath());
            pdf.setTitle(Utils.getFrame(context.getBean()).getTitle());
            pdf.writePdf(screensToProcess, depth, progress);
        }
        catch (Exception ex)
        {
            Component comp = null;
            // try progress dialog for a component, otherwise default to the app frame
            if (!(progress instanceof Component))
                comp = context.getBean().getAppFrame();
            else
                comp = (Component) progress;
            // Unlike the image export, the exception's message is passed as an argument into the
            // localized error text.
            ModalDialog.showMessageDialog(comp,
                                          i18n.getString("NavExportPDFAction.error", ex.getMessage()),
                                          i18n.getString("NavExportPDFAction.errorTitle"),
                                          JOptionPane.ERROR_MESSAGE);
            fileSaveError = true;
        }
        finally
        {
            // Closes the document whether writing finished or threw. It is skipped only when no
            // writer was created.
            if (pdf != null) pdf.closePDF();
        }
        pdf = null;
    }

    public void endOperation()
    {
       // Only passes the stop request to the writer that is currently active.
       if (pdf != null) pdf.endOperation();
    }
}
