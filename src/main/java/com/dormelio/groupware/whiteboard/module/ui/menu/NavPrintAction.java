/*
 * Prints whiteboard content reached from tree paths through the Java print API. When no paths were
 * given, a PathSelectionDialog lets the user pick paths and a depth first. The proprietary flag is
 * checked again after each step that shows a dialog or reorders paths, and the action stops if it
 * is set. The printer job and page format are static, so page setup chosen once carries over to
 * later prints from any instance. The ordered paths feed one PrintWhiteboardWriter that a Book
 * pages through, and printing starts only if the user confirms the print dialog.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.module.PrintWhiteboardWriter;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.LightweightTimer;

import java.awt.event.ActionEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

public class NavPrintAction extends WBAbstractAction
{
    TreePath[] paths;
    TreePath[] pathsToProcess;
    int depth;
    int selectedDepth;
    /**
     * Created on first use and then reused, so the dialog keeps its state between invocations.
     */
    PathSelectionDialog selectionDialog = null;

    private static PageFormat printerPageFormat;
    private static PrinterJob printerJob = null;
    private Book printerBook;

    public NavPrintAction(WhiteboardContext context, Object housing, TreePath[] paths, int depth)
    {
        super(context, housing, "NavPrintAction");
        this.depth = depth;
        setPaths(paths);
    }

    public void setPaths(TreePath[] paths)
    {
        this.paths = paths;
    }

    public void actionPerformed(ActionEvent e)
    {
        if(context.getController().isProprietary()) {
            ModalDialog.showMessageDialogAsync(
                    ModalDialog.NEVER_TIMEOUT,
                    context.getBean().getAppFrame(),
                    i18n.getString("NavPrintAction.proprietarySave"),
                    i18n.getString("NavPrintAction.proprietarySaveTitle"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Working copies for this run; the configured paths are left unchanged, so an empty
        // selection prompts again next time.
        pathsToProcess = paths;
        selectedDepth = depth;

        if(selectionDialog==null)
            selectionDialog = new PathSelectionDialog(context, PathSelectionDialog.CURRENT_GROUP, true, true, true);

        if(((pathsToProcess==null) || (pathsToProcess.length==0)))
        {
            selectionDialog.setDepthNeeded(false);
            selectionDialog.setVisible(pathsToProcess, depth);
            if (selectionDialog.isCancelled()) return;

            pathsToProcess = selectionDialog.getPaths();
            selectedDepth = selectionDialog.getDepth();

            // The chosen depth is stored only when the configured depth is below
            // Integer.MAX_VALUE; a MAX_VALUE depth stays fixed across runs, while any other value
            // becomes the user's last choice.
            if(depth < Integer.MAX_VALUE)
                depth = selectedDepth;
        }

        if(context.getController().isProprietary())
            return;

        if((pathsToProcess==null) || (pathsToProcess.length==0))
        {
            ModalDialog.showMessageDialogAsync(
                    ModalDialog.NEVER_TIMEOUT,
                    context.getBean().getAppFrame(),
                    i18n.getString("ExportActions.noPaths"),
                    i18n.getString("ExportActions.noPathsTitle"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (printerJob == null)
        {
            printerJob = PrinterJob.getPrinterJob();
        }
        // Landscape is applied only when the format is first created; later runs start from
        // whatever the page dialog last returned.
        if (printerPageFormat == null && printerJob != null)
        {
            printerPageFormat = printerJob.defaultPage();
            printerPageFormat.setOrientation(PageFormat.LANDSCAPE);
        }

        if (printerJob == null)
        {
            printerPageFormat = null;
        }
        else
        {
            // The reveal lock is held while the modal page dialog opens and is released by a
            // Swing-context timer 150 ms later, since pageDialog blocks this thread.
            final int revealLockID = ModalDialog.acquireRevealLock();

            LightweightTimer revealTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable()
            {
                public void run()
                {
                    ModalDialog.releaseRevealLock(revealLockID);
                }
            });
            revealTimer.scheduleIn(150L);
            // PrinterJob.pageDialog returns the format it was given when the user cancels, so
            // cancelling keeps the previous setup and printing still continues.
            printerPageFormat = printerJob.pageDialog(printerPageFormat);
        }

        printerBook = new Book();
        pathsToProcess = ActionUtilities.orderPaths(pathsToProcess, context);

        if(context.getController().isProprietary())
            return;

        PrintWhiteboardWriter writer = new PrintWhiteboardWriter(pathsToProcess, selectedDepth);

        // One writer paints every page; its screen count sets how many pages the Book reports to
        // the print job.
        printerBook.append(writer, printerPageFormat, writer.getScreenCount());

        if (printerJob != null)
        {
            printerJob.setPageable(printerBook);

            // Same timed reveal-lock release as for the page dialog, here covering the blocking
            // print dialog.
            final int revealLockID = ModalDialog.acquireRevealLock();

            LightweightTimer revealTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable()
            {
                public void run()
                {
                    ModalDialog.releaseRevealLock(revealLockID);
                }
            });
            revealTimer.scheduleIn(150L);

            // A false result means the user cancelled, and nothing is printed.
            if (printerJob.printDialog())
            {
                try
                {
                    printerJob.print();
                }
                catch (PrinterException pE)
                {
                    // A printing failure is reported in a non-blocking message that includes the
                    // exception text, and the action ends.
                    ModalDialog.showMessageDialogAsync(
                            ModalDialog.NEVER_TIMEOUT,
                            context.getBean().getAppFrame(),
                            i18n.getString("NavPrintAction.printException", pE.getMessage()),
                            i18n.getString("NavPrintAction.printExceptionTitle"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
}
