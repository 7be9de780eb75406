/*
 * Loads a set of image files on a background thread and turns them into a new WhiteboardModel with
 * one screen per image, while a progress bar shows how far it has got. processFile starts the
 * loader thread, centers the dialog on the application frame and shows it. The loader reads each
 * file through ImageUI.loadImage, passing this dialog as the ProgressUpdate, and then importImages
 * builds a screen, a background tool and a centered image tool for each image. Swing updates go
 * through Debug.swingInvokeLater because the loader runs off the event thread. The loader hides
 * the dialog when it finishes or fails, and getModel returns the result afterwards.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.CDialog;
import java.awt.GridBagConstraints;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.WBImage;
import com.dormelio.groupware.whiteboard.compatibility.module.ui.ImageUI;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.tools.BackgroundTool;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * Implements ProgressUpdate so that ImageUI.loadImage reports into the same progress bar that the
 * loader drives.
 */
public class IMGLoadDialog extends CDialog implements ProgressUpdate
{
	private static final I18n i18n = new I18n(new Object() {});
    private static final String NULL_IMAGE = i18n.getString("IMGDialog.nullImage");
    
    private WhiteboardContext context = null;
    private File[] filesToLoad = null;

    private WBImage [] images = null;
    private int modalReturn = 64;
    
    private Point origin = null;
    private JProgressBar progress = null;
    private WhiteboardModel modelRead = null;
	/**
	 * Minimum step between posted progress updates, one hundredth of the maximum by integer
	 * division; e.g. maximum 120 gives 1, and any maximum under 100 gives 0.
	 */
	private int delta = 0;

    /**
     * Creates a dialog with a progress bar for loading the given image
     * files. The loading itself starts when <code>processFile</code>
     * is called; the dialog is hidden when it is done.
     *
     * @param context
     * @param frame
     * @param title
     * @param filesToLoad
     * @param modal
     */
    public IMGLoadDialog( WhiteboardContext context, Frame frame,
                                String title, File [] filesToLoad, boolean modal )
    {
        super( frame, title, modal );

        origin = frame.getLocationOnScreen();
        this.context = context;
        this.filesToLoad = filesToLoad;
        // One slot per file, and the loader fills slot i from file i.
        images = new WBImage [filesToLoad.length];

        try
        {
            jbInit();
            pack();
        }
        catch( Exception e )
        {
            // Layout errors are only logged, and the constructor still completes.
            Debug.exception( this, "constructor", e, true );
        }
    }  // constructor

    JPanel panel = new JPanel();
    GridBagLayout progressLayout = new GridBagLayout();
    JLabel fileName = new JLabel();
    JProgressBar readProgress = new JProgressBar();

    String progressName;
    int nameWidth = 0;

    /**
     * Builds the dialog's components.
     *
     * @throws Exception possible thrown
     */
    void jbInit() throws Exception
    {
        panel.setLayout(progressLayout);
        setLabelText(fileName, "");
        fileName.setHorizontalAlignment(SwingConstants.CENTER);

        readProgress.setMinimumSize(new Dimension (300,16));
        readProgress.setPreferredSize(new Dimension (300,16));

        fileName.setPreferredSize(new Dimension(250,23));

        readProgress.setStringPainted(true);

        getContentPane().add( panel );

        panel.add( fileName,     new GridBagConstraints(0, 0,
                                            1, 1,
                                            1.0, 0.0,
                                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                            new Insets(2,2,2,2),
                                            0, 0) );
        panel.add( readProgress, new GridBagConstraints(0, 1,
                                            1, 1,
                                            1.0, 0.0,
                                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                            new Insets(2,2,2,2),
                                            0, 0) );
    }  // jbInit()

    /**
     * Loads the image files on a background thread and builds a
     * WhiteboardModel with one screen per image. Read errors are shown
     * in a message dialog and stop the loading.
     *
     */
    public void processFile(boolean visibleDialog)
    {
        Runnable loader = new Runnable()
        {
            public void run()
            {
                // Until this assignment progress is null, so the setMaximum, setValue and
                // setString calls made before it do nothing.
                progress = readProgress;
                modelRead = new WhiteboardModel(context);

                // Two steps per file: values 1..n while reading and n+1..2n while importImages
                // builds screens; e.g. 3 files give maximum 6.
                setMaximum (filesToLoad.length  * 2);

                Integer max = new Integer(filesToLoad.length);

                for (int i = 0; i < filesToLoad.length; i++)
                {
                    // The counter uses the zero-based index i, so the first file is reported as 0
                    // of max.
                    setString (i18n.getString("IMGDialog.fileReading", new Integer(i), max));

                    try
                    {
                        setLabelText(fileName, filesToLoad[i].getName());

                        // Read the file of background image data
                        images[i] = ImageUI.loadImage(filesToLoad[i],
                        		context, null, IMGLoadDialog.this );

                        // A missing image, or one without media data, stops the whole load, and
                        // the images already read are not turned into screens.
                        if (images[i] == null || images[i].getMediaData() == null)
                        {
                            hideLoaded();
                            ModalDialog.showMessageDialog(context.getBean(),
                                    i18n.getString("IMGDialog.errorReadingIMG", filesToLoad[i].getName()),
                                    i18n.getString("IMGDialog.errorTitle"),
                                    JOptionPane.ERROR_MESSAGE);

                            // modelRead then stays the empty model created above, not null.
                            return;
                        }

                        setValue (i + 1);
                    }
                    catch (Exception ex)
                    {
                        hideLoaded();
                        // The exception message becomes the dialog body and the file name goes
                        // into the title, the reverse of the null-image case above.
                        ModalDialog.showMessageDialog(context.getBean(),
                                ex.getMessage(),
                                i18n.getString("IMGDialog.errorReadingIMG", filesToLoad[i].getName()),
                                JOptionPane.ERROR_MESSAGE);

                        return;
                    }
                }

                modelRead = importImages(images);

                // The dialog is hidden only after modelRead is set, so a caller blocked in a modal
                // setVisible sees the finished model when it returns.
                hideLoaded();
            }
        };

        Thread imageLoader = new Thread (loader, "Whiteboard Image Loader");

        // Being a daemon, an unfinished load does not keep the JVM running.
        imageLoader.setDaemon (true);
        imageLoader.setPriority(Thread.NORM_PRIORITY);

        imageLoader.start();

        // Center the dialog
        Dimension paneSize = getSize();
        Frame appFrame = context.getBean().getAppFrame();
        Point frameLocation = appFrame.getLocation();
        Dimension frameSize = appFrame.getSize();

        // Centers on the application frame from the context, not the frame given to the
        // constructor. Example: a frame at (100,50) sized 800x600 and a 320x80 dialog give
        // (340,310).
        setLocation( frameLocation.x + (( frameSize.width - paneSize.width) / 2 ),
                frameLocation.y + (( frameSize.height - paneSize.height) / 2) );

        // Open the dialog, unless the loader has already finished (and hidden it).
        setVisible(visibleDialog && imageLoader.isAlive());

    }  // processFile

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


    private WhiteboardModel importImages(WBImage [] images)
    {
        Rectangle area = new Rectangle();

        WhiteboardModel wbModel = new WhiteboardModel(context);
        wbModel.setTemplate(context);

        // A null array yields the template-only model with no screens.
        if (images == null)
        	return (wbModel);

        Integer max = new Integer(filesToLoad.length);
        // Starts at n, the end of the reading half of the bar, so each finished screen moves the
        // bar toward 2n.
        int screensDone = filesToLoad.length;

        for (int i = 0; i < filesToLoad.length; i++)
        {
            setString (i18n.getString("IMGDialog.screenCreate", new Integer(i), max));

            // Null slots get no screen and do not advance the bar. When called from processFile
            // every slot is filled, because a null image aborts the load earlier.
            if (images[i] == null)
            	continue;

            setLabelText(fileName, images[i].getImageFilename());

            // Create the new screen for each image
            ScreenModel screen = new ScreenModel (
                    (ActionUtilities.nextScreenName (null) + " - " +
                    images[i].getImageFilename()), context);

            // Each new screen and tool is registered with the object manager as it is created.
            screen.setTemplate(context);
            screen.setOriginator();
            context.getObjectManager().setObjectInMap(screen);

            // Create a new BackgroundTool from the given context
            BackgroundTool bgTool = new BackgroundTool(context);

            bgTool.setTemplate(context);
            bgTool.setOriginator();
            context.getObjectManager().setObjectInMap(bgTool);
            
            // Add the new screen to the model
            wbModel.add (screen);

            // Add background to the new screen
            screen.add (bgTool);

            if (images[i] != null)
            {
                String imageName = images[i].getImageFilename();

                int w = images[i].getSize().width;
                int h = images[i].getSize().height;

                // A 0x0 image only triggers an error message; it still gets a screen at the
                // minimum size set below.
                if (w == 0 && h == 0)
                {
                    ModalDialog.showMessageDialog(this,
                            i18n.getString("IMGDialog.badSize", imageName),
                            i18n.getString("IMGDialog.badSizeTitle"),
                            JOptionPane.ERROR_MESSAGE);
                }

                // Screens are at least 651x551, and larger images keep their own size; e.g. a
                // 1000x400 image gives a 1000x551 screen.
                if (w < 651)
                {
                    w = 651;
                }

                if (h < 551)
                {
                    h = 551;
                }

                screen.setScreenSize (w, h);

                if (images[i] != null)
                {
                    area.width = images[i].getSize().width;
                    area.height = images[i].getSize().height;

                    // Center the image on the screen.
                    int dx = screen.getScreenSize().width - area.width;
                    int dy = screen.getScreenSize().height - area.height;

                    // The image is centered using its own size. A 400x300 image on a 651x551
                    // screen gives dx=dy=251 and the origin (125,125); integer halving drops the
                    // odd pixel.
                    area.x = (dx / 2);
                    area.y = (dy / 2);

                    ImageToolModel imageTool = new ImageToolModel(context,
                    		images[i].getImageBytes(),
                    		images[i].getImageFilename(),
                    		area);

                    context.getObjectManager().setObjectInMap(imageTool);
                    imageTool.setOriginator();
                    imageTool.setFrameVisible(false);

                    bgTool.add (imageTool);

                    // The image tool already holds the bytes, so the WBImage is released once its
                    // screen is built.
                    images[i].delete();
                }
            }

            screensDone++;
            // This update passes through setValue's delta filter like any other.
            setValue (screensDone);
        }

        return wbModel;
    }

    public WhiteboardModel getModel()
    {
        // Null before the loader has started, an empty model if a read failed, and otherwise the
        // imported model.
        return modelRead;
    }

    public void setMaximum (final int value)
    {
        // delta is recomputed on every call; incrementMaximum does not change it.
        delta = value / 100;

        if (progress != null)
        {
            Debug.swingInvokeLater (
                    new Runnable()
                    {
                        public void run()
                        {
                            progress.setMaximum (value);
                        }
                    }
            );
        }
    }

    public void incrementMaximum (final int increment)
    {
        if (progress != null)
        {
            Debug.swingInvokeLater (
                    new Runnable()
                    {
                        public void run()
                        {
                            // The current maximum is read on the event thread, so increments
                            // queued in order add up.
                            progress.setMaximum (progress.getMaximum() + increment);
                        }
                    }
            );
        }
    }

    public int getValue()
    {
        // Returns 0 before the loader has attached the bar.
        return ((progress != null) ? progress.getValue() : 0);
    }

    public void setValue (final int value)
    {
        // Drops small steps: with delta 2 and the bar at 10, a value of 11 is skipped (11-2 < 10)
        // and 12 is posted. A value at or above the maximum is always posted so the bar can
        // finish. Values below the current bar are dropped unless they reach the maximum.
        if (progress != null && (value - delta >= progress.getValue() || value >= progress.getMaximum()))
        {
            Debug.swingInvokeLater (
                    new Runnable()
                    {
                        public void run()
                        {
                            progress.setValue (value);
                        }
                    }
            );
        }
    }

    public void setLabelText (final JLabel label, final String string)
    {

        // A null label is ignored, and the text is set later on the event thread.
        if (label != null)
        {
            Debug.swingInvokeLater (
                    new Runnable()
                    {
                        public void run()
                        {
                            label.setText (string);
                        }
                    }
            );
        }
    }

    public void setString (final String string)
    {
        if (progress != null)
        {
            Debug.swingInvokeLater (
                    new Runnable()
                    {
                        public void run()
                        {
                            progress.setString (string);
                        }
                    }
            );
        }
    }

    public void setValue (WBElement element)
    {
        // Uses the element's instance count as the absolute progress value, filtered like any
        // other setValue.
        setValue (element.getInstanceCount());
    }

    public void setFilename (String name)
    {
        progressName = name;

        // The task reads the field when it runs, so if setFilename is called again first, both
        // queued tasks show the newer name.
        Debug.swingInvokeLater (
                new Runnable()
                {
                    public void run()
                    {
                        fileName.setText (progressName);
                    }
                }
        );
    }

}  // IMGLoadDialog
