package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.CDialog;
import java.awt.GridBagConstraints;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.groupware.whiteboard.xml.WhiteboardDataFile;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.jdom.JDOMException;

/**
 * This dialog contains the detail about the progress of a Whiteboard data file (WBD) load
 * process.
 *
 */
public class WBDLoadDialog
		extends CDialog
		implements ProgressUpdate
{
	/** Internationalization object. */
	private final I18n i18n = new I18n(this);
	/** A reference to the context */
	private WhiteboardContext context = null;
	/** The file being loaded */
	private File fileToLoad = null;
	/** Code indicating the return status */
	private int modalReturn = 64;
	/** The location where this dialog needs to be displayed */
	private Point origin = null;
	/** The object that contains data from the JDOM translations */
	private WhiteboardDataFile jdom = null;
	/**
	 * This contains a reference to whatever progress bar is active at any given time.
	 */
	private JProgressBar progress = null;
	/**
	 * This stays null if reading or conversion fails, so getModel then returns null.
	 */
	private WhiteboardModel modelRead = null;
	/**
	 * Minimum value step before a progress update is posted. It is set to 1% of the maximum.
	 */
	private int delta = 0;
	JPanel panel = new JPanel();
	GridBagLayout progressLayout = new GridBagLayout();
	JLabel fileName = new JLabel();
	JLabel readLabel = new JLabel();
	JProgressBar readProgress = new JProgressBar();
	JLabel convertLabel = new JLabel();
	JProgressBar conversionProgress = new JProgressBar();
	String progressName;
	int nameWidth = 0;

	public WBDLoadDialog(WhiteboardContext context, Frame frame, String title,
			File fileToLoad, boolean modal)
	{

		super(frame, title, modal);
		// The frame must be showing, because getLocationOnScreen throws otherwise.
		origin = frame.getLocationOnScreen();
		this.context = context;
		this.fileToLoad = fileToLoad;

		// A layout failure is only logged, and the dialog is still constructed.
		try
		{
			jbInit();
			pack();
		}
		catch (Exception ex)
		{
			Debug.exception(this, "constructor", ex, true);
		}
	}

	void jbInit()
			throws Exception
	{
		panel.setLayout(progressLayout);
		fileName.setText(fileToLoad.getName());
		readLabel.setText(i18n.getString("WBDDialog.fileReading"));
		convertLabel.setText(i18n.getString("WBDDialog.dataConversion"));
		readProgress.setMinimumSize(new Dimension(300, 16));
		readProgress.setPreferredSize(new Dimension(300, 16));
		conversionProgress.setMinimumSize(new Dimension(300, 16));
		conversionProgress.setPreferredSize(new Dimension(300, 16));

		getContentPane().add(panel);
		panel.add(fileName, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2),
				0, 0));
		panel.add(readLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2),
				0, 0));
		panel.add(readProgress, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2),
				0, 0));
		panel.add(convertLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 2, 2, 2),
				0, 0));
		panel.add(conversionProgress, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2),
				0, 0));
		readProgress.setStringPainted(true);
		conversionProgress.setStringPainted(true);
	}

	/**
		 * This method is the exterior call that will activate the modal loading. It is
		 * called with the desired visibility. The method runs the load process as a separate
		 * thread while exercising the dialog.
		 */
	public void processFile(boolean visible)
	{
		// The loader runs off the event thread, so progress bar changes are posted through
		// swingInvokeLater.
		Runnable loader = new Runnable() {
			public void run()
			{
				/* read the WBD into a JDOM object */
				progress = readProgress;

				try
				{
					BufferedInputStream in = new BufferedInputStream(
							new ProgressInputStream(readProgress,
									new FileInputStream(fileToLoad)));

					jdom.readDataStream(in);
				}
				catch (Exception e)
				{
					if (e instanceof JDOMException)
					{
						((JDOMException) e).getCause().printStackTrace();
					}

					// Hiding first releases a modal setVisible(true) before the error message is
					// shown.
					hideLoaded();
					ModalDialog.showMessageDialog(context.getBean(), e.getMessage(), i18n
						.getString("WBDDialog.errorReadingWBD", fileToLoad.getName()),
						JOptionPane.ERROR_MESSAGE);
					return;
				}

				/* convert the JDOM into a model */
				int reserve = jdom.getMaxInstances() / 10;

				progress = conversionProgress;
				setMaximum(jdom.getMaxInstances() + reserve);

				try
				{
					modelRead = jdom.processJDOM(jdom, context, WBDLoadDialog.this);

					if (progress != null)
					{
						setValue(progress.getValue() + reserve);
					}
				}
				catch (Exception e)
				{
					if (e instanceof JDOMException)
					{
						((JDOMException) e).getCause().printStackTrace();
					}

					hideLoaded();
					ModalDialog.showMessageDialog(context.getBean(), e.getMessage(), i18n
						.getString("WBDDialog.errorConvertingWBD", fileToLoad.getName()),
						JOptionPane.ERROR_MESSAGE);
					return;
				}

				hideLoaded();
			} // End run()
		};

		// This must be assigned before the thread starts, because the loader uses it.
		jdom = new WhiteboardDataFile(context);

		Thread jdomLoader = new Thread(loader, "Whiteboard Loader");
		// As a daemon thread, the loader does not keep the JVM alive.
		jdomLoader.setDaemon(true);
		jdomLoader.setPriority(Thread.NORM_PRIORITY);
		jdomLoader.start();

		/* display this dialog in the center of the application frame */
		Dimension paneSize = getSize();
		Frame appFrame = context.getBean().getAppFrame();
		Point frameLocation = appFrame.getLocation();
		Dimension frameSize = appFrame.getSize();
		// Centers the dialog over the application frame. For example, a 1000-wide frame and a
		// 400-wide dialog give an x offset of 300.
		setLocation(
				frameLocation.x + ((frameSize.width - paneSize.width) / 2),
				frameLocation.y + ((frameSize.height - paneSize.height) / 2));

		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException ie)
		{
		}

		// For a modal dialog this blocks until the loader calls setVisible(false); a loader that
		// has already finished (and hidden the dialog) leaves it unshown.
		setVisible(visible && jdomLoader.isAlive());
	}

	/**
	 * The loader hides the dialog on the event thread, so the hiding comes after a modal
	 * setVisible(true) in processFile (on that thread) has begun.
	 */
	private void hideLoaded()
	{
		Debug.swingInvokeLater(new Runnable() {
			public void run()
			{
				setVisible(false);
			}
		});
	}

	public WhiteboardModel getModel()
	{
		return modelRead;
	}

	/** set the maximum of the progress bar */
	public void setMaximum(final int value)
	{
		// For example, a maximum of 550 gives a delta of 5, which limits updates to about 100
		// posts.
		delta = value / 100;

		if (progress != null)
		{
			Debug.swingInvokeLater(new Runnable() {
				public void run()
				{
					progress.setMaximum(value);
				}
			});
		}
	}

	/** increment the maximum of the active progress bar */
	public void incrementMaximum(final int increment)
	{
		Debug.swingInvokeLater(new Runnable() {
			public void run()
			{
				progress.setMaximum(progress.getMaximum() + increment);
			}
		});
	}

	/** obtain the value of the active progress bar */
	public int getValue()
	{
		// Returns 0 while no bar is active.
		return (progress != null) ? progress.getValue() : 0;
	}

	/** set the value of the active progress bar */
	public void setValue(final int value)
	{
		// Updates are posted only after advancing by at least delta, or on reaching the maximum.
		// The comparison uses the bar's current value, which can lag behind queued updates.
		if (progress != null && (value - delta >= progress.getValue()
			|| value >= progress.getMaximum()))
		{
			Debug.swingInvokeLater(new Runnable() {
				public void run()
				{
					progress.setValue(value);
				}
			});
		}
	}

	/** set the value of the active progress bar based on a WBElement */
	public void setValue(WBElement element)
	{
		setValue(element.getInstanceCount());
	}

	public void setFilename(String name)
	{
		progressName = name;
		Debug.swingInvokeLater(new Runnable() {
			public void run()
			{
				// The field is read when the runnable runs, so the most recent name set wins.
				fileName.setText(progressName);
			}
		});
	}
}
