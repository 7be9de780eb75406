package com.dormelio.groupware.whiteboard.compatibility.module.presentations;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.CFileChooser;
import com.dormelio.groupware.whiteboard.ShutdownListener;
import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.module.StarOfficeInformation;
import com.dormelio.groupware.whiteboard.module.WhiteboardBean;
import com.dormelio.groupware.whiteboard.module.presentations.PowerPointImport;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationImage;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationInterface;
import com.dormelio.groupware.whiteboard.module.presentations.StarOfficeLoaderInterface;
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
import java.awt.GridBagConstraints;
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
 * This component imports presentations through StarOffice into a whiteboard presentation.  It
 * implements the PresentationInterface.
 */
public class StarOfficeImport
        extends PresentationInterface
        implements ActionListener, PropertyChangeListener, ShutdownListener {
    /**
     * Failure codes share countOfScreens with the slide count. Any value of 0 or more is a count,
     * and any negative value is one of these codes; loadPresentation turns them into exceptions.
     */
    static final int SOFTWARE_FAILURE = -1;
    static final int VERSION_FAILURE = -2;
    static final int IN_USE_FAILURE = -3;
    static final int NOT_INSTALLED_FAILURE = -4;
    static final int CANCELLED_FAILURE = -5;
    static final int CALL_FAILURE = -6;
    static final int CANNOT_START_FAILURE = -7;
    static final int CANCELLED_FAILURE2 = -9;

    private static final String TEMP_FILE_BASE = "vcStarOfficeTemp_";
    private static int tempSequence = 0;

    private static final String[] MIME_TYPES = {
        "application/x-ms-powerpoint",
        "application/vnd.sun.xml.impress"
    };

    /**
     * Load the image quickly and store it in a flattened format.
     */
    public static final int FASTER_TYPE = 1;

    /**
     * Load the image with more fidelity and editability.
     */
    public static final int BETTER_TYPE = 2;

    private static final boolean DEFAULT_FASTER = true;
    private static final boolean DEFAULT_BETTER = false;

    I18n i18n = new I18n(this);

    /**
     * Initial folder shown by the file chooser.
     */
    private static File oldStarOfficeFolder = null;

    private int countOfScreens;
    protected File starOfficeFile;
    private File tempPath;

    private JPanel qualitySelectorPanel;

    private JRadioButton fasterButton;
    private JRadioButton betterButton;
    private ButtonGroup buttonGroup;
    private JLabel title;

    private int desiredType = FASTER_TYPE;
    private StarOfficeLoaderInterface loader = null;
    private String loaderProgramPath = null;
    private boolean loaded = false;
    private boolean presentationLoaded = false;
    private WhiteboardContext context;
    private int desiredWidth = 651;
    private int desiredHeight = 551;
    /**
     * This field is static, so the settings assigned by any importer are shared by all of them.
     */
    private static StarOfficeInformation starOfficeInformation = new StarOfficeInformation();
    private StarOfficeClassLoader classLoader = null;
    private static boolean available = true;

    /**
     * Returns true if this module is supported by the system, activated and
     * ready for use.
     *
     * @return true if importing to images is supported
     */
    public static boolean isSupported() {
        return true;
    }

    /**
     * Returns true if the module is enabled and ready for use.
     *
     * @return true if set to be available
     */
    public static boolean isAvailable() {
        return available;
    }

    /**
     * Enables or disables the module.
     *
     * @param isAvailable true if the module is enabled and ready for use
     */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /*
     * Removes the temporary files on garbage collection.
     */
    protected void finalize() throws Throwable {
        try {
            // super.finalize runs even if dispose throws.
            dispose();
        } finally {
            super.finalize();
        }
    }

    /**
     * Determine if the file passes the filter.
     *
     * @param f the file to check
     * @return true for directories and files of a supported mime type
     */
    public boolean accept(File f) {
        try {
            // Directories are always accepted so the user can browse into them. Files pass only on
            // an exact, case-insensitive mime type match.
            if (f.isDirectory()) {
                return true;
            }
            String type = Platform.getMimeType(f);
            for (int i = 0; i < MIME_TYPES.length; i++) {
                if (type.equalsIgnoreCase(MIME_TYPES[i])) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Interface for module. This method displays a file chooser dialog for getting presentation files.
     *
     * @param parent The <code>Component</code> used as the parent for the <code>JFileChooser</code> dialog.
     * @param context the whiteboard context
     * @param width The width of the images when viewed in a whiteboard.
     * @param height The height of the images when viewed in a whiteboard.
     * @return this importer, or null if the dialog is cancelled
     */
    public PresentationInterface importFromFile(Component parent,
            WhiteboardContext context, int width, int height) {
        this.context = context;
        JFileChooser chooser = new CFileChooser(oldStarOfficeFolder);
        chooser.setDialogTitle(i18n.getString("StarOfficeImport.loadDialogTitle"));
        // All existing filters are removed so that this importer is the only filter offered.
        // Clearing the array slots affects only the local copy.
        FileFilter[] filters = chooser.getChoosableFileFilters();
        for (int i = 0; i < filters.length; i++) {
            chooser.removeChoosableFileFilter(filters[i]);
            filters[i] = null;
        }

        chooser.addChoosableFileFilter(this);

        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            starOfficeFile = chooser.getSelectedFile();
            desiredWidth = width;
            desiredHeight = height;
        } else {
            desiredWidth = width;
            desiredHeight = height;
            return null;
        }

        return this;
    }

    /**
     * Interface for module. Uses the presentation file at the given path.
     *
     * @param path Path to the presentation file to use.
     * @param context the whiteboard context
     * @param width The width of the images when viewed in a whiteboard.
     * @param height The height of the images when viewed in a whiteboard.
     * @return this importer, or null if the file cannot be used
     */
    public PresentationInterface importFromFile(String path,
            WhiteboardContext context, int width, int height) {
        return importFromFile(new File(path), context, width, height);
    }

    /**
     * Interface for module. Uses the given presentation file.
     *
     * @param file The presentation file to use.
     * @param context the whiteboard context
     * @param width The width of the images when viewed in a whiteboard.
     * @param height The height of the images when viewed in a whiteboard.
     * @return this importer, or null if the file does not exist or StarOffice is not set up
     */
    public PresentationInterface importFromFile(File file,
            WhiteboardContext context, int width, int height) {
        this.context = context;

        if (!file.exists()) {
            return null;
        }
        starOfficeFile = file;
        // The static settings are replaced with the bean's, so every importer sees the latest
        // ones.
        starOfficeInformation = ((WhiteboardBean) context.getBean()).getStarOfficeInformation();

        if (!starOfficeInformation.isValid()) {
            ((WhiteboardBean) context.getBean()).postStarOfficeInfoDialog();
            if (!starOfficeInformation.isValid()) {
                // The failure is recorded so a later screenCount can report it. Callers get null
                // in that case.
                countOfScreens = NOT_INSTALLED_FAILURE;
                return null;
            }
        }

        desiredWidth = width;
        desiredHeight = height;

        return this;

    }

    /**
     * Constructor for the StarOfficeImport object
     */
    public StarOfficeImport() {
        // Init the PresentationInterface by specifying module compatible only
        // with the "sxi" file extension.

        super("sxi");

        context = null;
        countOfScreens = 0;

        qualitySelectorPanel = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.CENTER));
        fasterButton = new JRadioButton(i18n.getString("StarOfficeImport.fasterButtonText"), DEFAULT_FASTER);
        betterButton = new JRadioButton(i18n.getString("StarOfficeImport.betterButtonText"), DEFAULT_BETTER);
        title = new JLabel(i18n.getString("StarOfficeImport.qualityTitle"), JLabel.CENTER);

        qualitySelectorPanel.add(title, null);
        qualitySelectorPanel.add(fasterButton, null);
        qualitySelectorPanel.add(betterButton, null);

        fasterButton.addActionListener(this);
        fasterButton.setToolTipText(i18n.getString("StarOfficeImport.fasterButtonTip"));

        betterButton.addActionListener(this);
        betterButton.setToolTipText(i18n.getString("StarOfficeImport.betterButtonTip"));

        buttonGroup = new ButtonGroup();
        buttonGroup.add(fasterButton);
        buttonGroup.add(betterButton);

        // Faster is selected at start to match the initial desiredType of FASTER_TYPE. The button
        // group keeps the two choices exclusive.
        fasterButton.setSelected(true);
        betterButton.setSelected(false);

    }

    /**
     * Sets the context of the StarOfficeImport object
     *
     * @param context The new context value
     */
    public void setContext(WhiteboardContext context) {
        this.context = context;
    }

    /**
     * Returns the accessory panel used by file importers.  This panel allows the user to choose the quality of the
     * image loaded into the slide.
     *
     * @return the quality selector panel
     */
    public JComponent getAccessory() {
        return qualitySelectorPanel;
    }

    /**
     * Adds this class as a file filter and listener and sets an accessory panel in the file chooser when the filter
     * fires a property changed event.
     *
     * @param chooser the file chooser to add to
     */
    public void addChoosableFileFilter(JFileChooser chooser) {
        // When the module is disabled, the chooser is left untouched and no filter is added.
        if (!isAvailable()) {
            return;
        }
        chooser.addChoosableFileFilter(this);
        chooser.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, this);
        chooser.setAccessory(getAccessory());
    }

    /**
     * Used as an event handler to set the accessory after the file chooser has updated it's UI.
     *
     * @param evt the property change event
     */
    public void propertyChange(PropertyChangeEvent evt) {
        WBUtils.validateSwing();
        if (evt.getPropertyName().equals(JFileChooser.FILE_FILTER_CHANGED_PROPERTY)) {
            JFileChooser chooser = (JFileChooser) evt.getSource();
            // The accessory is swapped only when this filter becomes the selected one and its
            // panel is not already shown. The previous accessory is hidden rather than removed.
            if (evt.getNewValue() == this && chooser.getAccessory() != getAccessory()) {
                if (chooser.getAccessory() != null) {
                    chooser.getAccessory().setVisible(false);
                }
                chooser.setAccessory(getAccessory());
                if (chooser.getAccessory() != null) {
                    chooser.getAccessory().setVisible(true);
                }
                // The importer works on a single file, so multi-selection is turned off while this
                // filter is active.
                chooser.setMultiSelectionEnabled(false);
                chooser.invalidate();
            }
        }

    }

    /**
     * Returns the number of slides contained in the loaded presentation file.
     *
     * @param slideType see FASTER_TYPE and BETTER_TYPE.
     * @return The screenCount value, or a negative failure code
     * @throws Exception if loading the presentation fails
     */
    public int screenCount(int slideType) throws Exception {
        // Only FASTER_TYPE (1) and BETTER_TYPE (2) are accepted. Any other type returns -1, the
        // same value as SOFTWARE_FAILURE.
        if (FASTER_TYPE <= slideType && slideType <= BETTER_TYPE) {
            if (!starOfficeInformation.isValid()) {
                return NOT_INSTALLED_FAILURE;
            }
            // Conversion is lazy and happens on the first call. Its exceptions propagate to the
            // caller.
            if (!presentationLoaded) {
                loadPresentation(slideType);
            }
            return countOfScreens;

        }
        return -1;

    }

    /**
     * Returns true if the presentation file has been converted.  Some presentation importers load the data lazily and
     * only upon demand.  This method checks to see if the file has already been loaded.
     *
     * @return true if the presentation has been loaded
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Returns the slide images for a given screen id.
     *
     * @param screenId The screen number 1..count
     * @param slideType see FASTER_TYPE and BETTER_TYPE
     * @return The screen[] value
     * @throws Exception if loading fails or the screen id is out of range
     */
    public PresentationImage[] getScreenImages(int screenId, int slideType) throws Exception {
        if (!presentationLoaded) {
            loadPresentation(slideType);
        }
        // If the load fails, loadPresentation throws before this check, so the range here is
        // always a real slide count.
        if (screenId < 1 || screenId > countOfScreens) {
            throw new Exception("getScreen: screenId (" + screenId + ") not in range 1 <= screenid <= " + countOfScreens);
        }
        // Screen ids are 1-based, but the loader is indexed from 0, so screen 1 maps to index 0.
        return loader.getImages(screenId - 1);

    }

    /**
     * Called when the Whiteboard is being shutdown, stops the communication with the StarOffice server.
     */
    public void onShutdown() {
        if ((loader != null)) {
            // StarOffice is stopped before the temp files are removed. Nulling the loader makes
            // the next run build and initialize a new one.
            loader.stopStarOffice();
            loader = null;
        }
        dispose();
    }

    /**
     * Removes the temp dir, unless debugging is set.
     */
    public void dispose() {
        if (tempPath != null) {
            // With PowerPoint debugging on, the converted files are left on disk for inspection,
            // but tempPath is still dropped.
            if (!WhiteboardDebug.POWERPOINT.show()) {
                // purgeDirectory removes only plain files and then the directory itself, so the BG
                // subdirectory has to be emptied first. Otherwise the delete of tempPath fails.
                File bgDir = new File(tempPath, "BG");
                if (bgDir.isDirectory()) {
                    purgeDirectory(bgDir);
                }
                purgeDirectory(tempPath);
            }
            tempPath = null;
        }
        // Clearing this flag makes the next screenCount or getScreenImages call convert the file
        // again.
        presentationLoaded = false;
    }

    /**
     * Removes all files and the directory.
     *
     * @param dir the directory to remove
     */
    private void purgeDirectory(File dir) {
        if (!dir.isDirectory()) {
            return;
        }
        String files[] = dir.list();
        if (files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                File file = new File(dir, files[i]);
                file.delete();
            }
        }
        dir.delete();

    }

    /**
     * Converts the presentation file through StarOffice for a specified slideType, showing a progress dialog.
     *
     * @param slideType see FASTER_TYPE and BETTER_TYPE
     * @exception Exception on errors
     */
    private void loadPresentation(int slideType) throws Exception {
        if (!presentationLoaded) {

            // context must already be set, either through importFromFile or setContext.
            LoadPresentationRunnable loaderRunnable = new LoadPresentationRunnable(slideType,
                    ((WhiteboardBean) context.getBean()).getStarOfficeInformation()
                    );
            StarOfficeLoadDialog dialog = new StarOfficeLoadDialog(
                    this, context.getBean().getAppFrame(), loaderRunnable, starOfficeInformation);

            // The switch below reads countOfScreens as soon as this call returns. It relies on the
            // modal show blocking until the loader thread hides the dialog, after it has stored a
            // slide count or a failure code.
            dialog.setVisible(true);

            // throw an exception if there was a problem loading this file.
            switch (countOfScreens) {
                case CANCELLED_FAILURE:
                case CANCELLED_FAILURE2:
                    throw new Exception(i18n.getString("StarOfficeImport.userCancelledMsg"));
                case CALL_FAILURE:
                    throw new Exception(i18n.getString("StarOfficeImport.callFailure"));
                case SOFTWARE_FAILURE:
                    throw new Exception(i18n.getString("StarOfficeImport.softwareError"));
                case CANNOT_START_FAILURE:
                    throw new Exception(i18n.getString("StarOfficeImport.cannotStart"));
                // Any count of 0 or more, including 0, marks the presentation as loaded, so it is
                // not converted again until dispose.
                default:
                    if (countOfScreens < 0) {
                        throw new Exception("Unknown importer error status: " + countOfScreens);
                    }
                    presentationLoaded = true;
            }
        }
    }

    /**
     * A progress bar dialog box to show while loading the presentation file.
     */
    static class StarOfficeLoadDialog extends CDialog {
        Thread presentationLoader;

        LoadPresentationRunnable loader;

        Frame owner;

        /**
         * This flag is set on the event thread, by the cancel button or a hide, and read on the
         * loader thread, so it is volatile.
         */
        volatile boolean cancelledFlag;

        JLabel statusMsg;

        JButton cancelBtn;

        JProgressBar progressBar;

        Cursor waitCursor;

        Cursor prevCursor;

        StarOfficeInformation starOfficeInformation;

        StarOfficeLoadDialog dialog;

        final StarOfficeImport importer;

        /**
         * Constructor for the StarOfficeLoadDialog object
         *
         * @param soi the importer that owns this dialog
         * @param owner the frame the dialog is centered on
         * @param loader the runnable that performs the conversion
         * @param starOfficeInformation the StarOffice settings in use
         */
        public StarOfficeLoadDialog(StarOfficeImport soi, Frame owner, LoadPresentationRunnable loader,
                StarOfficeInformation starOfficeInformation) {

            super(owner, soi.i18n.getString("StarOfficeImport.loaderTitle"), true);
            this.importer = soi;

            presentationLoader = null;
            this.loader = null;
            cancelledFlag = false;
            statusMsg = new JLabel();
            cancelBtn = new JButton(importer.i18n.getString("StarOfficeImport.cancelBtn"));
            progressBar = new JProgressBar();
            waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
            prevCursor = null;
            dialog = this;

            this.owner = owner;
            this.loader = loader;
            this.starOfficeInformation = starOfficeInformation;

            statusMsg.setFont(new Font("sansserif", Font.BOLD, 12));

            setString(soi.i18n.getString("StarOfficeImport.converting"));

            progressBar.setBorderPainted(true);
            progressBar.setStringPainted(true);
            // The bar is 128 pixels narrower than the owner, clamped to 128..512. For example, an
            // owner 1024 wide gives 512, one 500 wide gives 372, and one 200 wide gives 128.
            Dimension barDim = new Dimension(owner.getSize());
            barDim.height = 21;
            barDim.width -= 128;
            if (barDim.width < 128) {
                barDim.width = 128;
            } else if (barDim.width > 512) {
                barDim.width = 512;
            }
            progressBar.setPreferredSize(barDim);

            cancelBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    // The running state is cleared and the button disabled before interrupting, so
                    // a second click cannot repeat the cancel.
                    cancelledFlag = true;
                    dialog.starOfficeInformation.setRunning(false);
                    setString(importer.i18n.getString("StarOfficeImport.cancelMsg"));
                    cancelBtn.setEnabled(false);
                    if (presentationLoader != null && presentationLoader.isAlive()) {
                        presentationLoader.interrupt();
                    }

                }
            });

            Container content = getContentPane();
            content.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(16, 12, 4, 12);
            content.add(statusMsg, gbc);
            gbc.insets = new Insets(4, 12, 4, 12);
            content.add(progressBar, gbc);
            gbc.fill = GridBagConstraints.NONE;
            gbc.insets = new Insets(12, 0, 8, 0);
            content.add(cancelBtn, gbc);

            setResizable(false);
            pack();

            loader.setProgress(this);
        }

        /**
         * Sets the minimum of the progressbar
         *
         * @param min The new minimum value
         */
        public void setMinimum(int min) {
            progressBar.setMinimum(min);

        }

        /**
         * Sets the maximum of the progressbar
         *
         * @param max The new maximum value
         */
        public void setMaximum(int max) {
            progressBar.setMaximum(max);

        }

        /**
         * Sets the value of the progressbar
         *
         * @param val The new value
         */
        public void setValue(int val) {
            progressBar.setValue(val);

        }

        /**
         * Sets the status message shown above the progressbar
         *
         * @param text The new string value
         */
        public void setString(String text) {
            statusMsg.setText(text);

        }

        /**
         * Returns the progressbar component
         *
         * @return The progressBar value
         */
        public JProgressBar getProgressBar() {
            return progressBar;

        }

        /**
         * Returns true if the user cancelled the load operation.
         *
         * @return true if the user cancelled the load operation.
         */
        public boolean isCancelled() {
            // Interrupting the loader thread also counts as a cancel, so the interrupt sent by the
            // cancel button is honoured even if the flag has not been seen yet.
            if (presentationLoader != null && presentationLoader.isInterrupted()) {
                cancelledFlag = true;
            }
            return cancelledFlag;

        }

        /**
         * Call to check if user has cancelled progress window. If so it throws a CancelledException.
         */
        public void checkCancelled() {
            if (presentationLoader != null && presentationLoader.isInterrupted()) {
                cancelledFlag = true;
            }
            if (cancelledFlag) {
                throw new PowerPointImport.CancelledException();
            }
        }

        /**
         * Sets the visible attribute of the StarOfficeLoadDialog object.  When shown, a thread is started to
         * perform the heavy lifting of loading the presentation file.
         *
         * @param vis whether the dialog is visible
         */
        public void setVisible(boolean vis) {
            if (vis) {
                // make a thread to load the presentation.
                presentationLoader = new Thread(loader, "StarOffice Loader");
                // this lets the program exit even if the user forgets to
                //  use the cancel button while we still think we are loading the presentation.
                presentationLoader.setDaemon(true);

                presentationLoader.setPriority(Thread.NORM_PRIORITY);
                // The thread must be started before super.setVisible(true) at the end of this
                // method, because for a modal dialog that call does not return until the dialog is
                // hidden.
                presentationLoader.start();

                Rectangle ownerBounds = owner.getBounds();
                Dimension dim = this.getSize();
                // center on the its owner.
                setLocation(
                        ownerBounds.x + ((ownerBounds.width - dim.width) / 2),
                        ownerBounds.y + ((ownerBounds.height - dim.height) / 2));
                // The owner's original cursor is captured only once. A second show without a hide
                // in between would otherwise save the wait cursor as the one to restore.
                if (prevCursor == null) {
                    prevCursor = owner.getCursor();
                }
                owner.setCursor(waitCursor);
            } else {
                // kill the presentation loading thread.
                if (presentationLoader != null
                        && presentationLoader != Thread.currentThread()
                        && presentationLoader.isAlive()) {
                    presentationLoader.interrupt();
                    cancelledFlag = true;
                }
                presentationLoader = null;

                if (owner.getCursor() == waitCursor) {
                    if (prevCursor != null) {
                        owner.setCursor(prevCursor);
                    } else {
                        owner.setCursor(Cursor.getDefaultCursor());
                    }
                }
                prevCursor = null;
            }

            super.setVisible(vis);
        }
    }

    /**
     * Converts the presentation into slide images through StarOffice.
     */
    class LoadPresentationRunnable implements Runnable {
        int slideType;

        StarOfficeLoadDialog progress = null;
        StarOfficeInformation starOfficeInformation;

        /**
         * Constructor for the LoadPresentationRunnable object
         *
         * @param slideType see FASTER_TYPE and BETTER_TYPE
         * @param starOfficeInformation the StarOffice settings to use
         */
        public LoadPresentationRunnable(int slideType, StarOfficeInformation starOfficeInformation) {
            this.slideType = slideType;
            this.starOfficeInformation = starOfficeInformation;
        }

        /**
         * Sets the progress component for updating the gui as to load state of the presentation.
         *
         * @param progress The new progress value
         */
        public void setProgress(StarOfficeLoadDialog progress) {
            this.progress = progress;
        }

        /**
         * Converts the presentation file into slide images.  The StarOffice loader is created on first use and again
         * whenever the StarOffice program path changes.
         *
         * The run method is executed by a thread in StarOfficeLoadDialog, which is hidden when it finishes.
         */
        public void run() {

            // The count is reset before every conversion, so a failure code left from an earlier
            // attempt cannot survive a later run.
            countOfScreens = 0;

            makeTempDir();
            try {
                // A new loader is built on first use and whenever the program path in the bean's
                // settings differs from the one the current loader was initialized with. Otherwise
                // the existing loader and its StarOffice connection are reused.
                if (loader == null
                        || !((WhiteboardBean) context.getBean()).getStarOfficeInformation()
                        .getStarOfficeProgramPath().equals(loaderProgramPath)) {

                    if (loader != null) {
                        loader.stopStarOffice();
                        loader = null;
                    }

                    starOfficeInformation = ((WhiteboardBean) context.getBean())
                            .getStarOfficeInformation();

                    // The class loader is created only once per importer, so its class path is set
                    // only here. Later loaders are loaded from that same class path.
                    if (classLoader == null) {
                        classLoader = StarOfficeClassLoader.StarOfficeClassLoaderFactory(
                                this.getClass().getClassLoader());
                        classLoader.setClassPath(starOfficeInformation.getStarOfficeClassPath());
                    }

                    Class loaderClass = null;
                    try {
                        loaderClass = classLoader.loadClass("StarOfficeLoader", true);

                        loader = (StarOfficeLoaderInterface) loaderClass.newInstance();
                        loader.initialize("127.0.0.1", "8100",
                                starOfficeInformation.getStarOfficeProgramPath(), i18n);
                        loaderProgramPath = starOfficeInformation.getStarOfficeProgramPath();
                    } catch (Exception e) {
                        e.printStackTrace();
                        countOfScreens = SOFTWARE_FAILURE;
                        // Returning here still runs the finally block, so the dialog is hidden and
                        // loadPresentation resumes.
                        return;
                    }
                }

                starOfficeInformation.setRunning(true);
                if (loader.connect(starOfficeInformation, progress.getProgressBar())) {
                    loader.convertFile(
                            starOfficeInformation,
                            starOfficeFile,
                            tempPath,
                            progress.getProgressBar(),
                            desiredWidth,
                            desiredHeight,
                            true,
                            true,
                            0,
                            1,
                            slideType);
                    countOfScreens = loader.getImageCount();
                    // loaded is set only after a successful conversion, while presentationLoaded
                    // is set later by loadPresentation on the calling thread.
                    loaded = true;

                } else {
                    // The literal values match the constants: -7 is CANNOT_START_FAILURE, -5 is
                    // CANCELLED_FAILURE and -6 is CALL_FAILURE.
                    countOfScreens = CANNOT_START_FAILURE;
                }

            } catch (CancelledException cex) {
                countOfScreens = CANCELLED_FAILURE;
            } catch (RuntimeException rx) {
                // The code is recorded before rethrowing. The finally block still hides the
                // dialog, and the exception then ends the loader thread.
                countOfScreens = CALL_FAILURE;
                throw rx;
            } catch (Throwable ex) {
                countOfScreens = CALL_FAILURE;
                // Other failures leave only the status code behind. The stack trace is logged only
                // when StarOffice debugging is on.
                if (WhiteboardDebug.STAROFFICE.show()) {
                    Debug.message(this, "run", Debug.getStackTrace(ex));
                }

            } finally {
                starOfficeInformation.setRunning(false);
                // Hidden on the event thread, so the hiding comes after the modal showing began.
                Debug.swingInvokeLater(new Runnable() {
                    public void run() {
                        progress.setVisible(false);
                    }
                });
            }


        }

    }

    /**
     * An exception that is thrown if the user cancels the load operation.
     */
    public static class CancelledException extends RuntimeException {
        public CancelledException() {
            super("Cancelled by user.");
        }
    }

    /**
     * Creates a directory in the VC temp directory that can be used to dump extracted files.  This allows files to be
     * written out and read in when necessary.
     */
    private void makeTempDir() {
        File tmpRoot = Platform.getTempDir();
        // Remove the directory left by any earlier attempt before making a new one.
        dispose();
        // The counter is static, so every importer picks a fresh suffix. It keeps rising past any
        // name already in use; for example, if vcStarOfficeTemp_1 exists, the next name tried is
        // vcStarOfficeTemp_2.
        do {
            tempSequence++;
            tempPath = new File(tmpRoot, TEMP_FILE_BASE + tempSequence);
        } while (tempPath.isFile()
                || tempPath.isDirectory()
                || tempPath.exists());

        tempPath.mkdir();
    }

    /**
     * Sets the type of presentation you are interested in. For StarOffice, the possible values are FASTER_TYPE and
     * BETTER_TYPE.
     *
     * @param e The new quality type value
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == fasterButton) {
            desiredType = FASTER_TYPE;
        } else if (e.getSource() == betterButton) {
            desiredType = BETTER_TYPE;
        }
    }

    /*
     * Returns the type of presentation currently desired to be shown by
     * this implementation. For StarOffice, the possible values are
     * FASTER_TYPE and BETTER_TYPE.
     */
    public int getDesiredSlideType() {
        return desiredType;
    }

    /**
     * This needs a converted presentation, because loader stays null until the first successful
     * run.
     */
    public String getSlideTitle(int index) {
        return loader.getTitle(index);
    }

    /*
     *  Method serves to attempt to find a StarOffice executable. It
     *  returns a StarOfficeInformation object with the StarOffice path
     *  if a StarOffice executable is found. If no executable is found,
     *  the returned object has no application path set.
     */
    public static StarOfficeInformation findStarOffice() {
        StarOfficeInformation starOfficeInformation = new StarOfficeInformation();

        File execFile = findStarOfficeApplication();
        if (execFile != null) {
            starOfficeInformation.setStarOfficeApplicationPath(execFile.getPath());
        }
        return starOfficeInformation;
    }

    /*
     *  Method serves to attempt to find a StarOffice executable. It
     *  returns a File object of the StarOffice application if one
     *  exists. If none is found, returns null.
     */
    public static File findStarOfficeApplication() {
        return Platform.findAppByExtension("sxi");
    }
}
