/*
 * Exports the chosen screens as PNG files through an ImageWhiteboardWriter and shows a modal error
 * dialog if the export throws. The writer is kept in a field only while saveProcessor runs, so
 * endOperation can pass a stop request to it during that time; once the field is cleared,
 * endOperation does nothing.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.gui.ModalDialog;

import java.awt.Component;

import javax.swing.JOptionPane;

public class ImageSaveProcessor extends SaveProcessor
{
    /**
     * Non-null only between the writer's creation in saveProcessor and the reset at the end of
     * that method.
     */
    ImageWhiteboardWriter writer = null;

    public ImageSaveProcessor(WhiteboardContext context)
    {
        super(context);
    }

    public void saveProcessor(ProgressUpdate progress)
    {
        try
        {
            // Reset before each run so an earlier failure does not carry over; it is set again
            // only in the catch block.
            fileSaveError = false;
            writer = new ImageWhiteboardWriter(fileToSave);
            // writeImages receives depth but does not read it; the type of each screen decides how
            // far the export recurses.
            writer.writeImages(screensToProcess, depth, progress);
        }
        catch (Exception ex)
        {
            Component comp = null;

            // try progress dialog for a component, otherwise default to the app frame
            if (!(progress instanceof Component))
                comp = context.getBean().getAppFrame();
            else
                comp = (Component) progress;

            ModalDialog.showMessageDialog(comp,
                                          i18n.getString("ImageSaveprocessor.error"),
                                          i18n.getString("ImageSaveprocessor.errorTitle"),
                                          JOptionPane.ERROR_MESSAGE);
            fileSaveError = true;
        }
        // Cleared after both success and failure, so a later endOperation cannot reach a finished
        // writer.
        writer = null;
    }

    public void endOperation()
    {
        // Only forwards the stop request; the running export notices it at its next flag check
        // rather than being interrupted.
        if (writer != null) writer.endOperation();
    }
}
