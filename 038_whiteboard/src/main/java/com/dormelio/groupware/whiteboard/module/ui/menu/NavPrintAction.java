/*
 * Prints a chosen set of whiteboard screens. It uses the preset tree paths, or asks for paths
 * through a selection dialog when none are set, then shows the page-setup and print dialogs and
 * sends one page per screen to the printer. Printing is refused with a message while the
 * controller reports a proprietary state. The printer job and page format are static, so every
 * instance shares them and a page setup chosen once carries over to later prints.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.compatibility.Book;
import java.awt.print.PageFormat;
import com.dormelio.compatibility.PrinterException;
import java.awt.print.PrinterJob;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.module.PrintWhiteboardWriter;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18nText;
import com.dormelio.util.LightweightTimer;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

public class NavPrintAction
	extends WBAbstractAction
{
	/**
	 * Preset selection, given at construction or by setPaths; when it is null or empty,
	 * actionPerformed opens the selection dialog instead.
	 */
	TreePath[] paths;
	TreePath[] pathsToProcess;
	/**
	 * Default depth offered to the dialog; it is overwritten by the user's choice only when that
	 * choice is below Integer.MAX_VALUE.
	 */
	int depth;
	int selectedDepth;
	PathSelectionDialog selectionDialog = null;
	private static PageFormat printerPageFormat;
	private static PrinterJob printerJob = null;
	private Book printerBook;

	public NavPrintAction(WhiteboardContext context, Object housing,
		TreePath[] paths, int depth)
	{
		super(context, housing, "NavPrintAction");
		this.depth = depth;
		setPaths(paths);
	}

	public void setPaths(TreePath[] paths)
	{
		this.paths = paths;
	}

	public void actionPerformed(ActionEvent ae)
	{
		if (context.getController().isProprietary())
		{
			ModalDialog.showMessageDialogAsync(-1, context.getBean()
				.getAppFrame(),
				((I18nText) i18n).getString("NavPrintAction.proprietarySave"),
				((I18nText) i18n).getString("NavPrintAction.proprietarySaveTitle"),
				JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Working fields start from the presets on every run, so paths picked in the dialog apply
		// to this run only and the dialog comes back next time.
		pathsToProcess = paths;
		selectedDepth = depth;
		if (selectionDialog == null)
			selectionDialog = new PathSelectionDialog(context,
					1, true, true, true);
		if (pathsToProcess == null || pathsToProcess.length == 0)
		{
			selectionDialog.setDepthNeeded(false);
			selectionDialog.setVisible(pathsToProcess, depth);
			if (selectionDialog.isCancelled())
				return;
			pathsToProcess = selectionDialog.getPaths();
			selectedDepth = selectionDialog.getDepth();
			if (selectedDepth < Integer.MAX_VALUE)
				depth = selectedDepth;
		}
		// Checked again because the controller state is read afresh after the dialog has returned.
		if (context.getController().isProprietary())
			return;
		if ((pathsToProcess == null) || (pathsToProcess.length == 0))
		{
			ModalDialog.showMessageDialogAsync(-1, context.getBean()
				.getAppFrame(),
				((I18nText) i18n).getString("ExportActions.noPaths"),
				((I18nText) i18n).getString("ExportActions.noPathsTitle"),
				JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (printerJob == null)
			printerJob = PrinterJob.getPrinterJob();
		if (printerPageFormat == null && printerJob != null)
		{
			printerPageFormat = printerJob.defaultPage();
			// Orientation 0 is PageFormat.LANDSCAPE and is set only on the first default page;
			// later runs keep whatever the page dialog returned.
			printerPageFormat.setOrientation(0);
		}
		if (printerJob == null)
			printerPageFormat = null;
		else
		{
			// Release the reveal lock shortly after the native dialog opens.
			final int revealLockID = ModalDialog.acquireRevealLock();
			LightweightTimer revealTimer = new LightweightTimer(
				(byte) 2, new Runnable()
			{
				public void run()
				{
					ModalDialog.releaseRevealLock(revealLockID);
				}
			});
			revealTimer.scheduleIn(150);
			// pageDialog blocks until it is closed and returns the original format on cancel, so
			// printing continues with the previous setup.
			printerPageFormat = printerJob.pageDialog(printerPageFormat);
		}
		printerBook = new Book();
		pathsToProcess = ActionUtilities.orderPaths(pathsToProcess, context);
		if (!((ControllerPane) context.getController()).isProprietary())
		{
			PrintWhiteboardWriter writer = new PrintWhiteboardWriter(pathsToProcess, selectedDepth);
			// A single book section with one page per screen, all drawn by the writer in the same
			// page format.
			printerBook.append(writer, printerPageFormat,
				writer.getScreenCount());
			if (printerJob != null)
			{
				printerJob.setPageable(printerBook);
				final int revealLockID = ModalDialog.acquireRevealLock();
				LightweightTimer revealTimer = new LightweightTimer(
					(byte) 2, new Runnable()
				{
					public void run()
					{
						ModalDialog.releaseRevealLock(revealLockID);
					}
				});
				revealTimer.scheduleIn(150);
				// printDialog returns false on cancel, in which case nothing is printed and no
				// message is shown.
				if (printerJob.printDialog())
				{
					try
					{
						printerJob.print();
					}
					catch (PrinterException pE)
					{
						ModalDialog.showMessageDialogAsync(-1, context.getBean()
							.getAppFrame(),
							((I18nText) i18n).getString("NavPrintAction.printException", pE.getMessage()),
							((I18nText) i18n).getString("NavPrintAction.printExceptionTitle"),
							JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}
	}
}
