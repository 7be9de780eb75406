package com.dormelio.groupware.whiteboard.module.presentations;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.CFileChooser;
import java.awt.GridBagConstraints;
import com.dormelio.groupware.whiteboard.ShutdownListener;
import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.module.ui.VerticalFlowLayout;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.filechooser.FileFilter;

/**
 * Imports PowerPoint presentations as whiteboard slides.
 * <p/>
 * The conversion of the PowerPoint file into slide images is done by a
 * platform specific PowerPointLoader; the resulting images are then read
 * through a PowerPointPresentation.
 */
public class PowerPointImport
        extends PresentationInterface
        implements ActionListener, PropertyChangeListener, ShutdownListener
{

    /**
     * Class name for Windows PowerPoint Loader
     */
    static final String WIN_LOADER =
            "com.dormelio.groupware.whiteboard.module.presentations.windows.WinPPTLoader";
    /**
     * Class path for MacOS PowerPoint loader
     */
    static final String MAC_LOADER =
            "com.dormelio.groupware.whiteboard.module.presentations.macos.MacPPTLoader";

    /**
     * The loader is created once when the class loads and is shared by all instances. It is null
     * when the platform has no loader or creation failed.
     */
    private static PowerPointLoader loader = makeLoader();

    /**
     * Import Failure constants: see loadPresentation()
     */
    static final int SOFTWARE_FAILURE = -1;
    static final int VERSION_FAILURE = -2;
    static final int IN_USE_FAILURE = -3;
    static final int NOT_INSTALLED_FAILURE = -4;
    static final int CANCELLED_FAILURE = -5;
    static final int CALL_FAILURE = -6;

    /**
     * This value is not set in this class, but loadPresentation treats it the same as
     * CANCELLED_FAILURE.
     */
    static final int CANCELLED_FAILURE2 = -9;

    private static final String TEMP_FILE_BASE = "vcPowerPointTemp_";
    private static int tempSequence = 0;

    /**
     * power point file extension
     */
    private static final String POWER_POINT_EXTENTION = "ppt";
    /**
     * power point mime type
     */
    private static final String POWER_POINT_MIME_TYPE = "application/x-ms-powerpoint";

    /**
     * Slide generation modes
     */
    public static final int FASTER_TYPE = 1;
    public static final int BETTER_TYPE = 2;

    /**
     * Default slide generation selections
     */
    private static final boolean DEFAULT_FASTER = true;
    private static final boolean DEFAULT_BETTER = false;

    I18n i18n = new I18n(this);

    private static File oldPowerPointFolder = null; // initial folder for the file chooser

    private int desiredType = FASTER_TYPE;
    private int countOfScreens = 0;
    protected File pptFile = null; // power point file src
    private File tempPath;         // temp location for images of slides
    private WhiteboardContext context = null;
    private PowerPointPresentation presentation = null;     // the current PPT presentation
    private int desiredWidth = 651;
    private int desiredHeight = 551;

    private JPanel qualitySelectorPanel = new JPanel(new VerticalFlowLayout(1));
    private JRadioButton fasterButton =
            new JRadioButton(i18n.getString("PowerPointImport.fasterButtonText"),
                    DEFAULT_FASTER);
    private JRadioButton betterButton =
            new JRadioButton(i18n.getString("PowerPointImport.betterButtonText"),
                    DEFAULT_BETTER);
    private ButtonGroup buttonGroup;
    private JLabel title;

    public static boolean isAvailable()
    {
        if(loader == null)
        {
            return false;
        }
        else
        {
            return loader.isAvailable();
        }
    }


    protected void finalize() throws Throwable
    {
        try
        {
            dispose();
        }
        finally
        {
            super.finalize();
        }
    }

    public void onShutdown()
    {
        dispose();
    }


    /**
     * Accepts directories and files whose mime type is the PowerPoint mime type.
     *
     * @param f to verify
     * @return true if the file is a directory or a PowerPoint file
     */
    public boolean accept(File f)
    {
        try
        {
            // Directories are accepted so the user can still browse through folders.
            if(f.isDirectory())
            {
                return true;
            }

            String type = Platform.getMimeType(f);

            // A null mime type throws here and is caught below, so an unknown type means the file
            // is rejected.
            return (type.equalsIgnoreCase(POWER_POINT_MIME_TYPE));
        }
        catch(Throwable t)
        {
            return false;
        }
    }

    /**
     * importFromFile Displays a dialog window, asking for the PowerPoint file
     * to import.
     *
     * @param parent        dialog parent
     * @param context       WhiteboardContext
     * @param desiredWidth  width of the bounding box for slides
     * @param desiredHeight height of the bounding box for slides
     * @return PresentationInterface is this, or null if the dialog is cancelled
     */
    public PresentationInterface importFromFile(Component parent,
                                                WhiteboardContext context, int desiredWidth, int desiredHeight)
    {
        this.context = context;
        this.desiredWidth = desiredWidth;
        this.desiredHeight = desiredHeight;

        JFileChooser chooser = new CFileChooser(oldPowerPointFolder);

        chooser.setDialogTitle(i18n.getString("PowerPointImport.loadDialogTitle"));

        //
        //  Remove all but accept file filters so that only PowerPoint files
        //  show up
        //
        FileFilter filters[] = chooser.getChoosableFileFilters();
        // All existing filters are removed, including accept-all, so this one is the only filter
        // the chooser offers.
        for(int i = 0; i < filters.length; i++)
        {
            chooser.removeChoosableFileFilter(filters[i]);
            filters[i] = null;
        }

        //
        //  Add the current file filter.
        //
        chooser.addChoosableFileFilter(this);

        if(chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
        {
            pptFile = chooser.getSelectedFile();
            return this;
        }

        // A cancelled dialog returns null, so no file is loaded.
        return null;
    }

    /**
     * importFromFile without the dialog query
     *
     * @param path          path of the file to be imported
     * @param context       WhiteboardContext
     * @param desiredWidth  width of the bounding box for slides
     * @param desiredHeight height of the bounding box for slides
     * @return PresentationInterface is this, or null if the file does not exist
     */
    public PresentationInterface importFromFile(String path, WhiteboardContext context,
                                                int desiredWidth, int desiredHeight)
    {
        return importFromFile(new File(path), context, desiredWidth, desiredHeight);
    }

    /**
     * importFromFile without the dialog query
     *
     * @param file          file to import
     * @param context       WhiteboardContext
     * @param desiredWidth  width of the bounding box for slides
     * @param desiredHeight height of the bounding box for slides
     * @return PresentationInterface is this, or null if the file does not exist
     */
    public PresentationInterface importFromFile(File file, WhiteboardContext context,
                                                int desiredWidth, int desiredHeight)
    {
        this.context = context;

        // The context is kept even when this returns null. The size and file are stored only for a
        // file that exists.
        if(!file.exists())
        {
            return null;
        }

        pptFile = file;
        this.desiredWidth = desiredWidth;
        this.desiredHeight = desiredHeight;

        return this;
    }

    public PowerPointImport()
    {
        super(POWER_POINT_EXTENTION);
        context = null;
        countOfScreens = 0;
        presentation = null;

        title = new JLabel(i18n.getString("PowerPointImport.qualityTitle"), JLabel.CENTER);

        //
        //  Add the faster button and the better button
        //
        qualitySelectorPanel.add(title, null);
        qualitySelectorPanel.add(fasterButton, null);
        qualitySelectorPanel.add(betterButton, null);
        fasterButton.addActionListener(this);
        fasterButton.setToolTipText(i18n.getString("PowerPointImport.fasterButtonTip"));
        betterButton.addActionListener(this);
        betterButton.setToolTipText(i18n.getString("PowerPointImport.betterButtonTip"));

        //
        //  Group the radio buttons
        //
        buttonGroup = new ButtonGroup();
        buttonGroup.add(fasterButton);
        buttonGroup.add(betterButton);
        // The initial selection matches the initial desiredType of FASTER_TYPE.
        fasterButton.setSelected(true);
        betterButton.setSelected(false);

    }

    public void setContext(WhiteboardContext context)
    {
        this.context = context;
    }

    public JComponent getAccessory()
    {
        return qualitySelectorPanel;
    }


    /**
     * Add this filter to the specified JFileChooser
     *
     * @param chooser the JFileChooser
     */
    public void addChoosableFileFilter(JFileChooser chooser)
    {
        // Without a platform loader the chooser never offers PowerPoint files and gets no
        // accessory.
        if(!isAvailable())
        {
            return;
        }
        chooser.addChoosableFileFilter(this);
        chooser.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, this);
        chooser.setAccessory(getAccessory());

    }

    /**
     * @see java.beans.PropertyChangeListener#propertyChange
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        WBUtils.validateSwing();
        if(evt.getPropertyName().equals(JFileChooser.FILE_FILTER_CHANGED_PROPERTY))
        {
            JFileChooser chooser = (JFileChooser)evt.getSource();
            // The accessory is swapped only when this filter becomes the selected one and another
            // accessory is showing.
            if(evt.getNewValue() == this && chooser.getAccessory() != getAccessory())
            {
                //
                //  Change the accessory if the file filter changes to this filter
                //
                if(chooser.getAccessory() != null)
                {
                    chooser.getAccessory().setVisible(false);
                }
                chooser.setAccessory(getAccessory());
                if(chooser.getAccessory() != null)
                {
                    chooser.getAccessory().setVisible(true);
                }

                // Only one PowerPoint file is imported at a time.
                chooser.setMultiSelectionEnabled(false);
                chooser.invalidate();
            }
        }
    }

    /**
     * screenCount returns the number of screeen images the translator produced
     *
     * @return int count
     * @throws Exception to be handled by caller
     */
    public int screenCount(int slideType) throws Exception
    {
        // Only FASTER_TYPE (1) and BETTER_TYPE (2) are accepted; any other value returns -1
        // without loading.
        if(!(FASTER_TYPE <= slideType && slideType <= BETTER_TYPE))
        {
            // ignore any garbage input
            return -1;
        }

        loadPresentation(slideType);

        return countOfScreens;
    }

    /**
     * Returns the loaded status of the current presentation.
     *
     * @return true if presentation was loaded successfully; false if an
     *         unrecoverable error occurred or if the import has not been attempted yet.
     */
    public boolean isLoaded()
    {
        return presentation != null;
    }

    public PresentationImage[] getScreenImages(int screenId, int slideType) throws Exception
    {

        loadPresentation(slideType);

        if(screenId < 1 && screenId > countOfScreens)
        {
            throw new Exception("getScreen: screenId (" + screenId +
                    ") not in range 1 <= screenid <= " + countOfScreens);
        }

        return presentation.getImages(screenId);
    }

    /**
     * Fields are nulled after cleanup, so a second call from finalize or onShutdown does nothing.
     */
    public void dispose()
    {
        if(tempPath != null)
        {
            // While WhiteboardDebug.POWERPOINT is shown, the slide images and metadata are left on
            // disk and only the reference is dropped.
            if(!WhiteboardDebug.POWERPOINT.show())
            {
                // The BG subdirectory is purged first because purgeDirectory removes only the
                // plain files directly inside a directory. tempPath itself cannot be deleted while
                // BG still exists in it.
                File bgDir = new File(tempPath, "BG");
                if(bgDir.isDirectory())
                {
                    purgeDirectory(bgDir);
                }
                purgeDirectory(tempPath);
            }
            tempPath = null;
        }

        if(presentation != null)
        {
            presentation.dispose();
            presentation = null;
        }
    }

    /**
     * Deletes the files in the directory and then the directory itself.
     *
     * @param dir
     */
    private void purgeDirectory(File dir)
    {

        // Only the plain files directly inside the directory are deleted. If a subdirectory
        // remains, the final delete of the directory fails.
        if(!dir.isDirectory())
        {
            return;
        }

        String[] files = dir.list();

        if(files.length > 0)
        {
            for(int i = 0; i < files.length; i++)
            {
                File file = new File(dir, files[i]);
                file.delete();
            }
        }

        dir.delete();
    }

    /**
     * Loads the presentation, if not already loaded, while showing a progress
     * dialog, and turns a failure status into an exception.
     */
    private void loadPresentation(int slideType) throws Exception
    {

        // A failed load leaves presentation null, so every later screenCount or getScreenImages
        // call starts a new load, with a new dialog and a new temp directory.
        if(!isLoaded())
        {
            LoadPresentationRunnable loader = new LoadPresentationRunnable(slideType);

            // load presentation in separate thread with progress dialog displayed while waiting.

            PowerPointLoadDialog dialog = new PowerPointLoadDialog(this,
                    context.getBean().getAppFrame(), loader);

            // The dialog is modal, so this call returns only once it is hidden. The finally block
            // of LoadPresentationRunnable.run() hands that hide to the event thread, on success or
            // on failure alike.
            dialog.setVisible(true); // note: blocks until presentation loaded.

            // make sure presentation was loaded successfully before continuing
            switch(countOfScreens)
            {
                case CANCELLED_FAILURE:
                case CANCELLED_FAILURE2:
                    throw new Exception(i18n.getString("PowerPointImport.userCancelledMsg"));
                case CALL_FAILURE:
                    throw new Exception(i18n.getString("PowerPointImport.callFailure"));
                case NOT_INSTALLED_FAILURE:
                    throw new Exception(i18n.getString("PowerPointImport.notInstalled"));
                case IN_USE_FAILURE:
                    throw new Exception(i18n.getString("PowerPointImport.inUseNarrative"));
                case VERSION_FAILURE:
                    throw new Exception(i18n.getString("PowerPointImport.wrongVersion"));
                case SOFTWARE_FAILURE:
                    throw new Exception(i18n.getString("PowerPointImport.softwareError"));
                default:
                    if(countOfScreens < 0)
                    {
                        throw new Exception("Unknown importer error status: " +
                                countOfScreens);
                    }
            }
        }
    }


    /**
     * Creates the PowerPoint loader for the current platform, or returns null
     * if none is available.
     */
    private static PowerPointLoader makeLoader()
    {
        PowerPointLoader result = null;

        try
        {
            // Platform code 1 selects WIN_LOADER and 2 selects MAC_LOADER. Any other value leaves
            // the loader null, so isAvailable() returns false.
            if(Platform.getPlatform() == 1)
            {
                // The Windows loader is created only when checkJREVersion("1.1.8") returns false;
                // otherwise there is no loader.
                if(!Platform.checkJREVersion("1.1.8"))
                {
                    result = (PowerPointLoader)Class.forName(WIN_LOADER).newInstance();
                }
                else
                {
                    result = null;
                }
            }
            else if(Platform.getPlatform() == 2)
            {
                result = (PowerPointLoader)Class.forName(MAC_LOADER).newInstance();
            }
        }
        catch(Throwable t)
        {
            // Any Throwable, such as a missing loader class, is logged and the result is null. The
            // PowerPointLoader Class used for the log is looked up once and cached.
            Debug.exception(powerPointLoaderClass == null
                    ? (powerPointLoaderClass = lookupClass(
                    "com.dormelio.groupware.whiteboard.module.presentations.PowerPointLoader"))
                    : powerPointLoaderClass,
                    "makeLoader", t, true);
            result = null;
        }

        return result;
    }

    private void makeTempDir()
    {

        // create temp dir name for image files
        Runtime.runFinalizersOnExit(true);
        File tmpRoot = Platform.getTempDir();

        // Remove the directory left by any earlier attempt before making a new one.
        dispose();

        // tempSequence keeps counting up until a name is unused. For example, if
        // vcPowerPointTemp_1 exists, vcPowerPointTemp_2 is tried next.
        do
        {
            tempSequence++;
            tempPath = new File(tmpRoot, TEMP_FILE_BASE + tempSequence);
        }
        while(tempPath.isFile() || tempPath.isDirectory() || tempPath.exists());

        tempPath.mkdir();
    }

    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource() == fasterButton)
        {
            desiredType = FASTER_TYPE;
        }
        else if(e.getSource() == betterButton)
        {
            desiredType = BETTER_TYPE;
        }
    }

    public int getDesiredSlideType()
    {
        return desiredType;
    }

    /**
     * This requires a loaded presentation, because presentation is null until a load succeeds.
     */
    public String getSlideTitle(int index)
    {
        return (presentation.getSlideTitle(index));
    }

    /**
     * Loads the presentation. Sets countOfScreens instance variable accordingly.
     */
    class LoadPresentationRunnable implements Runnable
    {
        /**
         * Slide generation type
         */
        int slideType;
        PowerPointLoadDialog progress = null;

        public LoadPresentationRunnable(int slideType)
        {
            this.slideType = slideType;
        }

        public void setProgress(PowerPointLoadDialog progress)
        {
            this.progress = progress;
        }

        public void run()
        {
            // countOfScreens is reset here so that a status left over from an earlier attempt
            // cannot leak into this one.
            countOfScreens = 0;

            makeTempDir();

            try
            {
                File metaData = new File(tempPath, "imageDat.tmp");

                // This uses the static platform loader, which is never null here because
                // addChoosableFileFilter offers the filter only when isAvailable() is true.
                loader.load(tempPath, // images dir
                        pptFile, // source file
                        metaData,
                        slideType,
                        desiredWidth,
                        desiredHeight);

                // The loader is expected to write the metadata file; when it is absent, the load
                // is reported as CALL_FAILURE even if load() returned normally.
                if(!metaData.exists())
                {
                    //
                    // there isn't any slide meta data file, meaning the load failed
                    countOfScreens = CALL_FAILURE;
                    return;
                }

                PowerPointPresentation pptPres = new PowerPointPresentation(
                        tempPath.getAbsolutePath(), slideType, progress,
                        desiredWidth, desiredHeight);

                presentation = pptPres;
                countOfScreens = presentation.getSlideCount();
            }
            catch(CancelledException cex)
            {
                countOfScreens = CANCELLED_FAILURE;
                return;
            }
            catch(RuntimeException rx)
            {
                countOfScreens = CALL_FAILURE;
                throw rx;
            }
            catch(Throwable ex)
            {
                countOfScreens = CALL_FAILURE;
                return;
            }
            finally
            {
                // The hide runs on the event thread, so it comes after the modal showing began.
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        progress.setVisible(false);
                    }
                });
            }
        }
    }


    /**
     * Variant of JDialog with GUI for monitoring progress of presentation loading.
     */
    static class PowerPointLoadDialog extends CDialog
    {
        final PowerPointImport importer;
        Thread presentationLoader;
        LoadPresentationRunnable loader;
        Frame owner;
        volatile boolean cancelledFlag;

        JLabel statusMsg;
        JButton cancelBtn;
        JProgressBar progressBar;

        Cursor waitCursor;
        Cursor prevCursor;

        public PowerPointLoadDialog(PowerPointImport ppi, Frame owner, LoadPresentationRunnable loader)
        {
            super(owner, ppi.i18n.getString("PowerPointImport.loaderTitle"), true);
            importer = ppi;

            presentationLoader = null;
            this.loader = null;

            cancelledFlag = false;

            statusMsg = new JLabel();
            cancelBtn = new JButton(importer.i18n.getString("PowerPointImport.cancelBtn"));
            progressBar = new JProgressBar();
            waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
            prevCursor = null;

            this.owner = owner;

            this.loader = loader;

            Font f = statusMsg.getFont();
            statusMsg.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
            setString(ppi.i18n.getString("PowerPointImport.converting"));

            progressBar.setBorderPainted(true);
            // The bar width is the owner width minus 128, clamped to 128..512. For example, an
            // owner 800 wide gives 672, clamped to 512; 500 gives 372; 200 gives 72, raised to
            // 128.
            Dimension barDim = new Dimension(owner.getSize());
            barDim.height = 16;
            barDim.width -= 128;
            if(barDim.width < 128)
            {
                barDim.width = 128;
            }
            else if(barDim.width > 512)
            {
                barDim.width = 512;
            }
            progressBar.setPreferredSize(barDim);
            progressBar.setStringPainted(true);

            cancelBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    // The flag is set before the interrupt, so checkCancelled sees the cancel even
                    // if the interrupt status is cleared. The button is disabled so the cancel
                    // cannot be repeated.
                    cancelledFlag = true;
                    setString(importer.i18n.getString("PowerPointImport.cancelMsg"));
                    cancelBtn.setEnabled(false);
                    if(presentationLoader != null && presentationLoader.isAlive())
                    {
                        presentationLoader.interrupt(); // helps get things moving sooner.
                    }
                }
            });

            Container content = getContentPane();
            content.setLayout(new GridBagLayout());
            content.add(statusMsg,
                    new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(16, 5, 5, 5), 0, 0));
            content.add(progressBar,
                    new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(4, 12, 5, 5), 0, 0));
            content.add(cancelBtn,
                    new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.NONE,
                            new Insets(5, 5, 16, 5), 0, 0));

            setResizable(false);
            pack();

            loader.setProgress(this);
        }

        public void setMinimum(final int min)
        {
            // This is handed to Debug.swingInvokeLater instead of being applied directly, because
            // the progress setters may be called from the loader thread.
            if(progressBar != null)
            {
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        progressBar.setMinimum(min);
                    }
                });
            }
        }

        public void setMaximum(final int max)
        {
            if(progressBar != null)
            {
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        progressBar.setMaximum(max);
                    }
                });
            }
        }

        public void setValue(final int val)
        {
            if(progressBar != null)
            {
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        progressBar.setValue(val);
                    }
                });
            }
        }

        public void setString(final String text)
        {
            if(statusMsg != null)
            {
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        statusMsg.setText(text);
                    }
                });
            }
        }

        public boolean isCancelled()
        {
            // An interrupt of the loader thread also counts as a cancel, and it stays remembered
            // in cancelledFlag.
            if(presentationLoader != null && presentationLoader.isInterrupted())
            {
                cancelledFlag = true;
            }
            return cancelledFlag;
        }

        public void checkCancelled()
        {
            if(presentationLoader != null && presentationLoader.isInterrupted())
            {
                cancelledFlag = true;
            }
            // The CancelledException thrown here is mapped to CANCELLED_FAILURE by
            // LoadPresentationRunnable.run().
            if(cancelledFlag)
            {
                throw new CancelledException();
            }
        }

        public void setVisible(boolean vis)
        {
            if(vis)
            {
                presentationLoader = new Thread(loader,
                        "PowerPoint Loader");
                presentationLoader.setDaemon(true); // so we don't get stuck when trying to shut down
                // the JVM
                presentationLoader.setPriority(Thread.NORM_PRIORITY);
                // The loader thread must start before super.setVisible(true) below, because
                // showing a modal dialog blocks this thread until the dialog is hidden.
                presentationLoader.start();

                Rectangle ownerBounds = owner.getBounds();
                Dimension dim = getSize();
                // The dialog is centred on the owner. For example, an owner at x=100 that is 800
                // wide, with a dialog 300 wide, gives x = 100 + 250 = 350.
                setLocation(ownerBounds.x + (ownerBounds.width - dim.width) / 2,
                        ownerBounds.y + (ownerBounds.height - dim.height) / 2);

                // The previous cursor is recorded only once, so a repeated show does not store the
                // wait cursor as the one to restore.
                if(prevCursor == null)
                {
                    prevCursor = owner.getCursor();
                }
                owner.setCursor(waitCursor);
            }
            else
            {
                // A hide from another thread while the loader is still alive counts as a cancel.
                // The loader's own hide, run on the event thread at the end of its run, may find
                // it still alive; by then countOfScreens holds its final value.
                if(presentationLoader != null && presentationLoader != Thread.currentThread()
                        && presentationLoader.isAlive())
                {
                    presentationLoader.interrupt(); // just to hurry things along.
                    cancelledFlag = true;
                }
                presentationLoader = null;

                // The cursor is restored only if the owner still shows the wait cursor, so a
                // cursor set by someone else in the meantime is left alone.
                if(owner.getCursor() == waitCursor)
                {
                    if(prevCursor != null)
                    {
                        owner.setCursor(prevCursor);
                    }
                    else
                    {
                        owner.setCursor(Cursor.getDefaultCursor());
                    }
                }
                prevCursor = null;
            }

            super.setVisible(vis);
        }
    }


    public static class CancelledException extends RuntimeException
    {
        public CancelledException()
        {
            super("Cancelled by user.");
        }
    }

    static Class powerPointLoaderClass;

    static Class lookupClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            // A missing class is rethrown as NoClassDefFoundError so that callers need not declare
            // a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
