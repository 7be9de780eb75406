/*
 * Imports a StarOffice presentation into the whiteboard. A file is chosen either through a file
 * chooser that keeps only this importer's MIME-type filter, or directly by path. A radio-button
 * accessory sets the preferred slide quality. Slides are loaded lazily on the first screenCount or
 * getScreenImages call. That load shows a modal progress dialog, which runs
 * LoadPresentationRunnable on its own thread. Afterwards countOfScreens is read either as a slide
 * count or as a negative failure code. dispose, which finalize also calls, removes the temporary
 * directory. isAvailable and isSupported both return false, so addChoosableFileFilter registers
 * nothing.
 */
package com.dormelio.groupware.whiteboard.compatibility.module.presentations;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.groupware.whiteboard.ShutdownListener;
import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.module.StarOfficeInformation;
import com.dormelio.groupware.whiteboard.module.presentations.PowerPointImport;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationImage;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationInterface;
import com.dormelio.groupware.whiteboard.module.presentations.StarOfficeLoaderInterface;
import com.dormelio.groupware.whiteboard.module.ui.VerticalFlowLayout;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nText;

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
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

/**
 * <p>Title: StarOfficeImport</p>
 * <p>Description: presentation importer for StarOffice presentation files.
 *                 StarOffice support is currently reported as unavailable.</p>
 */
public class StarOfficeImport extends PresentationInterface implements ActionListener,
    PropertyChangeListener, ShutdownListener
{

  /**
   * Indicates the software did not perform as expected.
   */
  final static int SOFTWARE_FAILURE = -1;
  /**
   * Indicates that a bad version was found.
   */
  final static int VERSION_FAILURE = -2;
  /**
   * Indicates the process chosen is already performing conversions
   */
  final static int IN_USE_FAILURE = -3;
  /**
   * Indicates that the process could not find StarOffice to use
   */
  final static int NOT_INSTALLED_FAILURE = -4;
  /**
   * Indicates that the process was cancelled by the user.
   */
  final static int CANCELLED_FAILURE = -5;
  /**
   * Indicates that a call failed.
   */
  final static int CALL_FAILURE = -6;
  /**
   * Indicates if StarOffice could not be started.
   */
  final static int CANNOT_START_FAILURE = -7;
  /**
   * Indicates that the process was cancelled by the user.
   */
  final static int CANCELLED_FAILURE2 = -9;
  /**
   * Temp file base name.
   */
  private final static String TEMP_FILE_BASE = "vcStarOfficeTemp_";
  /*
    * Counter for temp file uniqueness.
    */
  private static int tempSequence = 0;
  /**
   * Passed to the superclass constructor, and used by findStarOffice to look up the application
   * registered for this extension.
   */
  private final static String STAR_OFFICE_EXTENSION = "sxi";
  /**
   * MIME types that accept compares case-insensitively against the type the platform reports for a
   * file.
   */
  private final static String MIME_TYPES[] = new String[]
                                             {
                                             "application/x-ms-powerpoint",
                                             "application/x-sun-staroffice",
  };
  /**
   * Slide type for faster rendering.
   */
  public final static int FASTER_TYPE = 1;
  /**
   * Slide type for better quality rendering.
   */
  public final static int BETTER_TYPE = 2;
  /**
   * The default for the desired type
   */
  private final static boolean DEFAULT_FASTER = true;
  /**
   * Used at construction to select the faster button and deselect the better one, matching the
   * initial desiredType of FASTER_TYPE.
   */
  private final static boolean DEFAULT_BETTER = false;
  I18n i18n = new I18n(this);
  /**
   * Shared directory of the last StarOffice path chosen
   */
  private static File oldStarOfficeFolder;
  /**
   * Holds either a slide count (zero or more) or one of the negative failure codes above. It is
   * written by the loader runnable and examined by loadPresentation once the modal dialog returns.
   */
  private int countOfScreens = 0;
  protected File starOfficeFile;
  private File tempPath;
  private JPanel qualitySelectorPanel;
  private JRadioButton fasterButton;
  private JRadioButton betterButton;
  private ButtonGroup buttonGroup;
  private JLabel title;
  private int desiredType = FASTER_TYPE;
  private int desiredWidth = 651;
  private int desiredHeight = 551;
  private StarOfficeLoaderInterface loader = null;
  private boolean loaded = false;
  private boolean presentationLoaded = false;
  private WhiteboardContext context;
  private String starOfficeExecutable = "";
  /**
   * Written by setAvailable; isAvailable returns a constant and does not read this field.
   */
  private static boolean available = true;

  public static boolean isAvailable()
  {
    return false;
  }

  public static boolean isSupported()
  {
    return false;
  }

  public static void setAvailable(boolean isAvailable)
  {
    available = isAvailable;
  }

  /**
   * Returns null, so callers get no application file from this method.
   */
  public static File findStarOfficeApplication()
  {
    return null;
  }

  /**
   * Runs dispose so the temporary directory is purged when the importer is collected, and calls
   * super.finalize even if dispose throws.
   */
  protected void finalize() throws Throwable
  {
    try {
      dispose();
    }
    finally {
      super.finalize();
    }
  }

  /**
   * Directories are accepted so the chooser can browse into them. Any other file passes only when
   * its MIME type matches MIME_TYPES. Any Throwable, such as the NullPointerException from a null
   * type, is swallowed and yields false.
   */
  public boolean accept(File f)
  {
    try {

      if (f.isDirectory()) {
        return true;
      }

      String type = Platform.getMimeType(f);

      for (int i = 0; i < MIME_TYPES.length; ++i) {
        if (type.equalsIgnoreCase(MIME_TYPES[i])) {
          return true;
        }
      }

    }
    catch (Throwable th) {
    }
    return false;
  }

  public PresentationInterface importFromFile(Component parent,
    WhiteboardContext context, int width, int height)
  {
    this.context = context;

    // Starts in the folder held in the static oldStarOfficeFolder, which all instances share.
    JFileChooser chooser = new CFileChooser(oldStarOfficeFolder);

    chooser.setDialogTitle(((I18nText)i18n).getString("StarOfficeImport.loadDialogTitle"));
    FileFilter[] filters = chooser.getChoosableFileFilters();

    // Removes every default filter, including "All Files", so this importer is the only filter the
    // chooser offers.
    for (int i = 0; i < filters.length; ++i) {
      chooser.removeChoosableFileFilter(filters[i]);
      filters[i] = null;
    }

    chooser.addChoosableFileFilter(this);

    // On approval the chosen file is stored and this importer is returned; cancelling or closing
    // the dialog returns null.
    if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
      starOfficeFile = chooser.getSelectedFile();
      return this;
    }
    desiredWidth = width;
    desiredHeight = height;
    return null;
  }

  public PresentationInterface importFromFile(String path,
    WhiteboardContext context, int width, int height)
  {
    return importFromFile(new File(path), context, width, height);
  }

  public PresentationInterface importFromFile(File file,
    WhiteboardContext context, int width, int height)
  {
    this.context = context;

    // A missing file returns null and leaves starOfficeFile and the size unchanged, although the
    // context has already been stored.
    if (!file.exists()) {
      return null;
    }
    starOfficeFile = file;
    desiredWidth = width;
    desiredHeight = height;

    return this;

  }

  /**
   * Builds the quality accessory panel. The two radio buttons share a ButtonGroup, so only one can
   * be selected, and this importer listens to both to update desiredType.
   */
  public StarOfficeImport()
  {
    super(STAR_OFFICE_EXTENSION);
    qualitySelectorPanel = new JPanel(new VerticalFlowLayout(1));
    fasterButton = new JRadioButton(((I18nText)i18n).getString("StarOfficeImport.fasterButtonText"),
                                    DEFAULT_FASTER);
    betterButton = new JRadioButton(((I18nText)i18n).getString("StarOfficeImport.betterButtonText"),
                                    DEFAULT_BETTER);
    title = new JLabel(((I18nText)i18n).getString("StarOfficeImport.qualityTitle"),
                       SwingConstants.CENTER);
    qualitySelectorPanel.add(title, null);
    qualitySelectorPanel.add(fasterButton, null);
    qualitySelectorPanel.add(betterButton, null);
    fasterButton.addActionListener(this);
    fasterButton.setToolTipText(((I18nText)i18n).getString("StarOfficeImport.fasterButtonTip"));
    betterButton.addActionListener(this);
    betterButton.setToolTipText(((I18nText)i18n).getString("StarOfficeImport.betterButtonTip"));
    buttonGroup = new ButtonGroup();
    buttonGroup.add(fasterButton);
    buttonGroup.add(betterButton);
    fasterButton.setSelected(DEFAULT_FASTER);
    betterButton.setSelected(DEFAULT_BETTER);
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
   * Besides adding the filter, listens for "fileFilterChanged" so propertyChange can install the
   * quality accessory when this filter is picked.
   */
  public void addChoosableFileFilter(JFileChooser chooser)
  {
    if (!isAvailable()) {
      return;
    }
    chooser.addChoosableFileFilter(this);
    chooser.addPropertyChangeListener("fileFilterChanged", this);
    chooser.setAccessory(getAccessory());
  }

  /**
   * Make visible the accessory component for converter options when this
   * file type is selected.
   *
   * @param evt Property change event fired by the file chooser when the
   * file filter is changed.
   */
  public void propertyChange(PropertyChangeEvent evt)
  {
    WBUtils.validateSwing();
    if (evt.getPropertyName().equals("fileFilterChanged")) {
      JFileChooser chooser = (JFileChooser) evt.getSource();
      // Acts only when the newly selected filter is this importer and the chooser's accessory is
      // not already this panel; the previous accessory is hidden before being replaced.
      if ((evt.getNewValue() == this && chooser.getAccessory() != getAccessory())) {
        if (chooser.getAccessory() != null) {
          chooser.getAccessory().setVisible(false);
        }
        chooser.setAccessory(getAccessory());
        if (chooser.getAccessory() != null) {
          chooser.getAccessory().setVisible(true);
        }
        chooser.setMultiSelectionEnabled(false);
        chooser.invalidate(); //so the layout will update correctly
      }
    }
  }

  /**
   * A slideType outside FASTER_TYPE..BETTER_TYPE returns -1 without loading; for example,
   * screenCount(3) gives -1. Otherwise the presentation is loaded at most once and the stored
   * count is returned. A failed load throws from loadPresentation instead.
   */
  public int screenCount(int slideType) throws Exception
  {
    if (FASTER_TYPE <= slideType && slideType <= BETTER_TYPE) {
      if (!presentationLoaded) {
        loadPresentation(slideType);
      }
      return countOfScreens;
    }
    else {
      return -1;
    }
  }

  public boolean isLoaded()
  {
    return loaded;
  }

  /**
   * Returns false for every path, including null.
   */
  public static boolean isValid(String executablePath)
  {
    return false;
  }

  /**
   * screenId is 1-based and is converted to the loader's 0-based index, so screenId 1 requests
   * getImages(0). After a load that produced 0 slides, every screenId is out of range and throws.
   */
  public PresentationImage[] getScreenImages
    (int screenId, int slideType) throws Exception
  {

    if (!presentationLoaded) {
      loadPresentation(slideType);
    }
    if (screenId < 1 || screenId > countOfScreens) {
      throw new Exception("getScreen: screenId (" + screenId +
                          ") not in range 1 <= screenid <= " + countOfScreens);
    }
    PresentationImage[] image = null;
    image = loader.getImages(screenId - 1);

    return image;
  }

  /**
   * Stops the StarOffice process through the loader and drops the reference, so a second call does
   * nothing.
   */
  public void onShutdown()
  {
    if (loader != null) {
      loader.stopStarOffice();
      loader = null;
    }
  }

  /**
   * With WhiteboardDebug.POWERPOINT shown, the files stay on disk, but tempPath is still cleared.
   * Resetting presentationLoaded makes the next screenCount or getScreenImages call load again.
   */
  public void dispose()
  {
    if (tempPath != null) {

      // when PowerPoint debugging is on, temporary files are kept
      if (!WhiteboardDebug.POWERPOINT.show()) {
        // remove the images sub directory if it exists
        File bgDir = new File(tempPath, "BG");
        // The BG subdirectory is purged first because purgeDirectory deletes only the files
        // directly inside a directory, and File.delete fails on a directory that is not empty.
        if (bgDir.isDirectory()) {
          purgeDirectory(bgDir);
        }
        // remove the temporary directory and its files
        purgeDirectory(tempPath);
      }
      tempPath = null;
    }

    presentationLoaded = false;
  }

  /**
   * Removes a directory and the files directly in it.
   */
  private void purgeDirectory(File dir)
  {
    if (!dir.isDirectory()) {
      return;
    }
    // The results of File.delete are ignored, so files that cannot be removed are left in place
    // without an error.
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
   * The local variable named loader shadows the loader field. The field is not touched here.
   */
  private void loadPresentation(int slideType) throws Exception
  {

    if (!presentationLoaded) {
      LoadPresentationRunnable loader =
        new LoadPresentationRunnable(slideType);
      // context must already be set by importFromFile or setContext, otherwise context.getBean()
      // throws a NullPointerException.
      StarOfficeLoadDialog dialog = new StarOfficeLoadDialog(this,context.getBean().getAppFrame(), loader);

      // The dialog is modal, so this call blocks until it is hidden, and its setVisible(true)
      // starts the loader thread first.
      dialog.setVisible(true);
      // Named codes map to localized messages; for example, -9 (CANCELLED_FAILURE2) gives the
      // user-cancelled message. Other negatives, such as VERSION_FAILURE (-2) or
      // NOT_INSTALLED_FAILURE (-4), reach the default branch and raise the generic error. Zero or
      // more marks the presentation as loaded.
      switch (countOfScreens) {
        case SOFTWARE_FAILURE:
          throw new Exception(((I18nText)i18n).getString("StarOfficeImport.softwareError"));
        case CALL_FAILURE:
          throw new Exception(((I18nText)i18n).getString("StarOfficeImport.callFailure"));
        case CANCELLED_FAILURE:
        case CANCELLED_FAILURE2:
          throw new Exception(((I18nText)i18n).getString("StarOfficeImport.userCancelledMsg"));
        case CANNOT_START_FAILURE:
          throw new Exception(((I18nText)i18n).getString("StarOfficeImport.cannotStart"));
        default:
          if(countOfScreens<0){
            throw new Exception("Unknown importer error status: "+countOfScreens);
          }
          presentationLoaded = true;
      }
    }
  }

  /**
   * Loading presentation dialog box.
   */
  static class StarOfficeLoadDialog
    extends JDialog
  {
    //Thread running the loader.
    Thread presentationLoader;
    //Loader to run.
    LoadPresentationRunnable loader;
    //Parent frame.
    Frame owner;

    //Flag indicating we've been cancelled by the user.
    volatile boolean cancelledFlag;
    //Status message.
    JLabel statusMsg;
    //Cancel button.
    JButton cancelBtn;
    //Progressbar.
    JProgressBar progressBar;

    /**
     * prevCursor remembers the owner's cursor before the wait cursor is shown, so hiding the
     * dialog can restore it.
     */
    Cursor waitCursor, prevCursor;
    /**
     * Kept so the dialog and its cancel listener can read localized strings from the importer's
     * I18n.
     */
    final StarOfficeImport importer;

    /**
     * Creates and initializes a new LoadDialog instance.
     */
    public StarOfficeLoadDialog(final StarOfficeImport importer,
      Frame owner, LoadPresentationRunnable loader)
    {
      // The true argument makes the dialog modal, which is what blocks loadPresentation while
      // loading runs.
      super(owner, ((I18nText)importer.i18n).getString("StarOfficeImport.loaderTitle"), true);

      this.importer = importer;

      presentationLoader = null;
      this.loader = null;
      cancelledFlag = false;
      statusMsg = new JLabel();
      cancelBtn
        = new JButton(((I18nText)this.importer.i18n).getString("StarOfficeImport.cancelBtn"));
      progressBar = new JProgressBar();
      waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
      prevCursor = null;

      this.owner = owner;
      this.loader = loader;

      statusMsg.setFont(new Font("sansserif", Font.BOLD, 12));
      setString(((I18nText)importer.i18n).getString("StarOfficeImport.converting"));

      progressBar.setBorderPainted(true);

      // Bar width is the owner's width minus 128, clamped to 128..512. An 800-wide owner gives
      // 672, clamped to 512. A 200-wide owner gives 72, raised to 128. The height is fixed at 21.
      Dimension barDim = new Dimension(owner.getSize());
      barDim.height = 21;
      barDim.width -= 128;
      if (barDim.width < 128) {
        barDim.width = 128;
      }
      else if (barDim.width > 512) {
        barDim.width = 512;
      }
      progressBar.setPreferredSize(barDim);

      cancelBtn.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ev)
        {
          // Cancelling sets the flag, shows the cancel message, disables the button so it fires
          // only once, and interrupts a running loader thread. The loader sees this through
          // isCancelled or checkCancelled.
          cancelledFlag = true;
          setString(((I18nText)importer.i18n).getString("StarOfficeImport.cancelMsg"));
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

      // Gives the runnable this dialog as its progress target before setVisible(true) starts the
      // thread.
      loader.setProgress(this);
    }

    public void setMinimum(int min)
    {
      progressBar.setMinimum(min);
    }

    public void setMaximum(int max)
    {
      progressBar.setMaximum(max);
    }

    public void setValue(int val)
    {
      progressBar.setValue(val);
    }

    public void setString(String text)
    {
      statusMsg.setText(text);
    }

    public JProgressBar getProgressBar()
    {
      return progressBar;
    }

    public boolean isCancelled()
    {
      // An interrupted loader thread also counts as cancellation. Thread.isInterrupted leaves the
      // interrupt status set, and the flag latches true.
      if ((presentationLoader != null) &&
          (presentationLoader.isInterrupted())) {
        cancelledFlag = true;
      }
      return cancelledFlag;
    }

    public void checkCancelled()
    {
      if ((presentationLoader != null) &&
          (presentationLoader.isInterrupted())) {
        cancelledFlag = true;
      }
      if (cancelledFlag) {
        // Throws PowerPointImport's unchecked CancelledException, not the nested class declared in
        // this file, so it propagates out of the loader's run method.
        throw new PowerPointImport.CancelledException();
      }
    }

    public void setVisible(boolean vis)
    {
      if (vis) {
        // The thread must start before super.setVisible(true), because showing a modal dialog
        // blocks this caller until it is hidden.
        presentationLoader = new Thread(loader, "StarOffice Loader");
        presentationLoader.start();

        Rectangle ownerBounds = owner.getBounds();
        Dimension dim = getSize();
        // Centres the dialog on the owner. With the owner at x=100 and width 800, a 400-wide
        // dialog is placed at x=300.
        setLocation(ownerBounds.x + (ownerBounds.width - dim.width) / 2,
                    ownerBounds.y + (ownerBounds.height - dim.height) / 2);

        if (prevCursor == null) {
          prevCursor = owner.getCursor();
        }
        owner.setCursor(waitCursor);
      }
      else {
        // Hiding from any thread other than the loader interrupts a live loader and marks the load
        // cancelled. A hide called by the loader itself does not interrupt it.
        if (presentationLoader != null &&
            presentationLoader != Thread.currentThread() &&
            presentationLoader.isAlive()) {
          presentationLoader.interrupt();
          cancelledFlag = true;
        }
        presentationLoader = null;
        // The previous cursor is restored only if the owner still shows the wait cursor, so a
        // cursor set by other code meanwhile is kept.
        if (owner.getCursor() == waitCursor) {
          if (prevCursor != null) {
            owner.setCursor(prevCursor);
          }
          else {
            owner.setCursor(Cursor.getDefaultCursor());
          }
        }
        prevCursor = null;
      }

      super.setVisible(vis);
    }
  }

  /**
   * Loads a StarOffice presentation on the dialog's loader thread.
   */
  class LoadPresentationRunnable
    implements Runnable
  {
    /**
     * Requested slide quality, FASTER_TYPE or BETTER_TYPE, captured when loadPresentation creates
     * the runnable.
     */
    int slideType;
    /**
     * Dialog set through setProgress by the dialog's constructor; null until then.
     */
    StarOfficeLoadDialog progress = null;
    public LoadPresentationRunnable(int slideType)
    {
      this.slideType = slideType;
    }

    public void setProgress(StarOfficeLoadDialog progress)
    {
      this.progress = progress;
    }

    public void run()
    {
      // Writes the enclosing importer's countOfScreens. A value of 0 is treated by
      // loadPresentation as a successful load with no slides.
      countOfScreens = 0;
    }
  }

  /*Simple exception for cancelling the import.*/
  public static class CancelledException
    extends RuntimeException
  {
    /**
     * Constructs a new instance.
     */
    public CancelledException()
    {
      // Fixed message carried by this exception.
      super("Cancelled by user.");
    }
  }

  /**
   * Creates a unique temporary directory to hold the files extracted
   * from the presentation.
   */
  private void makeTempDir()
  {
    // Asks the runtime to run finalizers on exit, so finalize and then dispose can remove the
    // directory created here.
    Runtime.runFinalizersOnExit(true);

    File tmpRoot = Platform.getTempDir();
    // Increments the shared static counter until the name is free. The first call tries
    // vcStarOfficeTemp_1 and, if that exists, vcStarOfficeTemp_2, and so on.
    do {
      tempSequence++;
      tempPath = new File(tmpRoot, TEMP_FILE_BASE + tempSequence);
    }
    while ((tempPath.isFile() ||
            tempPath.isDirectory() ||
            tempPath.exists()));
    tempPath.mkdir();

  }

  /**
   * Keeps desiredType in step with whichever quality radio button was clicked; events from other
   * sources leave it unchanged.
   */
  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == fasterButton) {
      desiredType = FASTER_TYPE;
    }
    else
    if (e.getSource() == betterButton) {
      desiredType = BETTER_TYPE;
    }
  }

  /**
   * Returns the user's quality choice, FASTER_TYPE or BETTER_TYPE, for callers to pass as the
   * slideType argument.
   */
  public int getDesiredSlideType()
  {
    return desiredType;
  }

  /**
   * Gets the title of the slide at the given (0-based) index.
   *
   * @return the title of the slide
   */
  public String getSlideTitle(int index)
  {
    // The index is 0-based and is passed to the loader unchanged, unlike the 1-based screenId of
    // getScreenImages.
    return loader.getTitle(index);
  }

  /**
   * Always returns a new information object. The application path is filled in only when the
   * platform finds an application registered for the sxi extension.
   */
  public static StarOfficeInformation findStarOffice()
  {
    StarOfficeInformation starOfficeInformation = new StarOfficeInformation();

    File execFile = Platform.findAppByExtension(STAR_OFFICE_EXTENSION);
    if (execFile != null) {
      starOfficeInformation.setStarOfficeApplicationPath(execFile.getPath());
    }

    return starOfficeInformation;
  }
}
