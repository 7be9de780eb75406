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
 * A Presentation import that imports Power Point files.
 */
public class PowerPointImport extends PresentationInterface implements ActionListener, PropertyChangeListener, ShutdownListener {
   I18n i18n = new I18n(this);

   static final String WIN_LOADER = "com.dormelio.groupware.whiteboard.module.presentations.windows.WinPPTLoader";
   static final String MAC_LOADER = "com.dormelio.groupware.whiteboard.module.presentations.macos.MacPPTLoader";
   private static PowerPointLoader loader = makeLoader();
   static final int SOFTWARE_FAILURE = -1;
   static final int VERSION_FAILURE = -2;
   static final int IN_USE_FAILURE = -3;
   static final int NOT_INSTALLED_FAILURE = -4;
   static final int CANCELLED_FAILURE = -5;
   static final int CALL_FAILURE = -6;
   static final int CANCELLED_FAILURE2 = -9;
   private static final String TEMP_FILE_BASE = "vcPowerPointTemp_";
   private static int tempSequence = 0;

   // Power Point file extention
   private static final String POWER_POINT_EXTENTION = "ppt";
   // Power Point mime type
   private static final String POWER_POINT_MIME_TYPE = "application/x-ms-powerpoint";

   public static final int FASTER_TYPE = 1;
   public static final int BETTER_TYPE = 2;

   private static final boolean DEFAULT_FASTER = true;
   private static final boolean DEFAULT_BETTER = false;

   private static File oldPowerPointFolder;

   private int countOfScreens;
   protected File pptFile;
   private File tempPath;
   private WhiteboardContext context = null;

   private PowerPointPresentation presentation = null;

   /* fields to track saved choice of slide type */
   private JPanel qualitySelectorPanel = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.CENTER));
   private JRadioButton fasterButton = new JRadioButton(i18n.getString("PowerPointImport.fasterButtonText"), DEFAULT_FASTER);
   private JRadioButton betterButton = new JRadioButton(i18n.getString("PowerPointImport.betterButtonText"), DEFAULT_BETTER);
   private JLabel title = new JLabel(i18n.getString("PowerPointImport.qualityTitle"), JLabel.CENTER);
   private int desiredType = FASTER_TYPE;
   private ButtonGroup buttonGroup;

   public static boolean isAvailable() {
      if (loader == null) {
         return false;
      }

      return loader.isAvailable();
   }

   protected void finalize() throws Throwable {
      try {
         dispose();
      } finally {
         super.finalize();
      }
   }

   public void onShutdown() {
      dispose();
   }

   public boolean accept(File f) {
      try {
         // Directories are accepted so the chooser can navigate. Any exception from the MIME
         // lookup, including a null result, rejects the file.
         return f.isDirectory() ? true : Platform.getMimeType(f).equalsIgnoreCase(POWER_POINT_MIME_TYPE);
      } catch (Throwable t) {
         return false;
      }
   }

   private int desiredWidth = 651;
   private int desiredHeight = 551;

   public PresentationInterface importFromFile(Component parent, WhiteboardContext context, int width, int height) {
      this.context = context;
      JFileChooser chooser = new CFileChooser(oldPowerPointFolder);
      chooser.setDialogTitle(i18n.getString("PowerPointImport.loadDialogTitle"));

      FileFilter[] filters = chooser.getChoosableFileFilters();

      // All existing filters are removed so this importer is the only filter offered.
      for (int i = 0; i < filters.length; i++) {
         chooser.removeChoosableFileFilter(filters[i]);
         filters[i] = null;
      }

      chooser.addChoosableFileFilter(this);

      if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
         pptFile = chooser.getSelectedFile();
         desiredWidth = width;
         desiredHeight = height;
         return this;
      }
      else {
         desiredWidth = width;
         desiredHeight = height;
         return null;
      }
   }

   public PresentationInterface importFromFile(String path, WhiteboardContext context, int width, int height) {
      return importFromFile(new File(path), context, width, height);
   }

   public PresentationInterface importFromFile(File file, WhiteboardContext context, int width, int height) {
      this.context = context;
      // A missing file returns null and leaves pptFile unchanged.
      if (!file.exists())
         return null;
      pptFile = file;
      desiredWidth = width;
      desiredHeight = height;
      return this;
   }

   public PowerPointImport() {
      super("ppt");
      qualitySelectorPanel.add(title, null);
      qualitySelectorPanel.add(fasterButton, null);
      qualitySelectorPanel.add(betterButton, null);

      fasterButton.addActionListener(this);
      fasterButton.setToolTipText(i18n.getString("PowerPointImport.fasterButtonTip"));
      betterButton.addActionListener(this);
      betterButton.setToolTipText(i18n.getString("PowerPointImport.betterButtonTip"));

      buttonGroup = new ButtonGroup();
      buttonGroup.add(fasterButton);
      buttonGroup.add(betterButton);

      fasterButton.setSelected(DEFAULT_FASTER);
      betterButton.setSelected(DEFAULT_BETTER);
   }

   public void setContext(WhiteboardContext context) {
      this.context = context;
   }

   public JComponent getAccessory() {
      return qualitySelectorPanel;
   }

   /**
    * Adds this PresentationInterface implementation to the given JFileChooser as an attachment type
    * @param chooser The JFileChooser to add to.
    */
   public void addChoosableFileFilter(JFileChooser chooser) {
      if (!isAvailable()) {
         return;
      }
      chooser.addChoosableFileFilter(this);
      // The accessory panel is swapped in whenever the user selects this filter in a shared
      // chooser.
      chooser.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, this);
      chooser.setAccessory(getAccessory());
   }

   public void propertyChange(PropertyChangeEvent evt) {
      WBUtils.validateSwing();

      if (evt.getPropertyName().equals(JFileChooser.FILE_FILTER_CHANGED_PROPERTY)) {
         JFileChooser chooser = (JFileChooser) evt.getSource();

         // Acting only when this filter becomes current and its panel is not already installed
         // avoids re-adding it on repeated events.
         if (evt.getNewValue() == this && chooser.getAccessory() != getAccessory()) {
            if (chooser.getAccessory() != null)
               chooser.getAccessory().setVisible(false);

            chooser.setAccessory(getAccessory());

            if (chooser.getAccessory() != null)
               chooser.getAccessory().setVisible(true);

            chooser.setMultiSelectionEnabled(false);
            chooser.invalidate();
         }
      }
   }

   /**
    * Get number of screens that exist in presentation. <em>Also as side effect, caches
    * presentation object for this file.</em>.
    */
   public int screenCount(int slideType) throws Exception {
      // An out-of-range type returns -1 without loading anything.
      if (slideType < FASTER_TYPE || slideType > BETTER_TYPE) {
         return -1;
      }

      // Loading happens only once per instance. Once a presentation is cached, later calls reuse
      // it whatever slideType they pass.
      loadPresentation(slideType);

      return countOfScreens;
   }

   /**
    * Check if presentation is loaded.
    */
   public boolean isLoaded() {
      return presentation != null;
   }

   /**
    * Return the presentation images for the specified screen, loading the presentation with the given
    * slide type if it is not yet loaded.
    * @param screenid The 1-based id of the requested screen
    * @param slideType The slide quality type to load with
    * @return The images of the requested screen
    * @throws Exception If the presentation could not be loaded
    */
   public PresentationImage[] getScreenImages(int screenid, int slideType) throws Exception {
      // we have to call loadPresentation to ensure a consistent internal state
      loadPresentation(slideType);

      // ensure screenId is in range
      if (screenid < 1 || screenid > countOfScreens) {
         throw new Exception("getScreen: screenId (" + screenid + ") not in range 1 <= screenid <= " + countOfScreens);
      }

      return presentation.getImages(screenid);
   }

   /**
    * Dispose of resources this object holds.
    */
   public void dispose() {
      if (tempPath != null) {
         // Blow away all the files and remove the temp directory
         if (!WhiteboardDebug.POWERPOINT.show()) {
            // purgeDirectory deletes only plain files and then its directory. The BG subdirectory
            // must be emptied and removed first, or tempPath would still hold a directory and its
            // own delete would fail.
            File bgDir = new File(tempPath, "BG");

            if (bgDir.isDirectory()) {
               purgeDirectory(bgDir);
            }

            purgeDirectory(tempPath); // get rid of all the temporary slides and no
            // longer needed files
         }

         // Nulling the fields makes dispose safe to call more than once, from onShutdown and again
         // from finalize.
         tempPath = null;
      }

      if (presentation != null) {
         presentation.dispose();
         presentation = null;
      }
   }

   /**
    * Deletes the files in a directory and then the directory itself.
    */
   private void purgeDirectory(File dir) {
      if (!dir.isDirectory()) {
         return;
      }

      String[] files = dir.list();

      if (files.length > 0) {
         for (int i = 0; i < files.length; i++) {
            File file = new File(dir, files[i]);
            file.delete();
         }
      }

      dir.delete();
   }

   /**
    * Loads the image data for the current PowerPoint file with the given slide type while showing a
    * progress dialog. As a side effect, this updates the countOfScreens member; failure statuses are
    * reported as exceptions.
    */
   private void loadPresentation(int slideType) throws Exception {

      // Failures leave presentation null, so the next call opens a new dialog and retries the
      // load.
      if (!isLoaded()) {
         LoadPresentationRunnable loader = new LoadPresentationRunnable(slideType);
         PowerPointLoadDialog dialog = new PowerPointLoadDialog(this, context.getBean().getAppFrame(), loader);

         // setVisible(true) starts the loader thread before showing the dialog. The switch below
         // relies on this call returning only after the runnable's finally block hides the dialog
         // and countOfScreens holds its final value.
         dialog.setVisible(true);

         switch (countOfScreens) {
            case IN_USE_FAILURE:
               throw new Exception(i18n.getString("PowerPointImport.inUseNarrative"));

            case SOFTWARE_FAILURE:
               throw new Exception(i18n.getString("PowerPointImport.softwareError"));

            case VERSION_FAILURE:
               throw new Exception(i18n.getString("PowerPointImport.wrongVersion"));

            case NOT_INSTALLED_FAILURE:
               throw new Exception(i18n.getString("PowerPointImport.notInstalled"));

            case CALL_FAILURE:
               throw new Exception(i18n.getString("PowerPointImport.callFailure"));

            case CANCELLED_FAILURE:
            // Both cancellation codes produce the same user message.
            case CANCELLED_FAILURE2:
               throw new Exception(i18n.getString("PowerPointImport.userCancelledMsg"));

            default:
               // Zero or a positive count is a success, so an empty presentation does not throw.
               // Any negative code not listed above is reported generically.
               if (countOfScreens < 0) {
                  throw new Exception("Unknown importer error status: " + countOfScreens);
               }

               break;
         }
      }
   }

   /**
    * The platform loaders are loaded by name so this class does not link directly against
    * platform-specific code. Any failure, or an unmatched platform, leaves the loader null, and
    * isAvailable then reports false.
    */
   private static PowerPointLoader makeLoader() {
      PowerPointLoader result = null;

      try {
         if (Platform.getPlatform() == Platform.WINDOWS) {
            if (!Platform.checkJREVersion("1.1.8")) {
               Class loaderClass = Class.forName(WIN_LOADER);
               result = (PowerPointLoader) loaderClass.newInstance();
            } else {
               result = null;
            }
         } else if (Platform.getPlatform() == 2) {
            Class loaderClass = Class.forName(MAC_LOADER);
            result = (PowerPointLoader) loaderClass.newInstance();
         }
      } catch (Throwable t) {
         Debug.exception(PowerPointLoader.class, "makeLoader", t, true);

         result = null;
      }

      return result;
   }

   /**
    * Create a temporary directory for our work product.
    */
   private void makeTempDir() {
      File tmpRoot = Platform.getTempDir();

      // Remove the directory left by any earlier attempt before making a new one.
      dispose();

      // tempSequence is static, so names are unique across instances. It keeps advancing until it
      // reaches a name with nothing on disk.
      do {
         tempSequence++;
         tempPath = new File(tmpRoot, TEMP_FILE_BASE + tempSequence);
      } while (tempPath.isFile() || tempPath.isDirectory() || tempPath.exists());

      tempPath.mkdir();
   }

   /**
    * Listens for button presses in the accessory panel for the file chooser
    */
   public void actionPerformed(ActionEvent e) {
      // desiredType follows the radio buttons and starts as FASTER_TYPE, matching the initial
      // selection.
      if (e.getSource() == fasterButton) {
         desiredType = FASTER_TYPE;
      } else if (e.getSource() == betterButton) {
         desiredType = BETTER_TYPE;
      }
   }

   /**
    * Interface to get the selected slide type from the file load panel.
    */
   public int getDesiredSlideType() {
      return desiredType;
   }

   public String getSlideTitle(int index) {
      return presentation.getSlideTitle(index);
   }

   public static class CancelledException extends RuntimeException {
      public CancelledException() {
         super("Cancelled by user.");
      }
   }

   class LoadPresentationRunnable implements Runnable {

      int slideType;
      PowerPointLoadDialog progress = null;

      public LoadPresentationRunnable(int slideType) {
         this.slideType = slideType;
      }

      public void setProgress(PowerPointLoadDialog progress) {
         this.progress = progress;
      }

      public void run() {
         // countOfScreens doubles as the status code. It is reset here so a failure code from an
         // earlier run cannot survive, and negative values set below are the failure codes decoded
         // by loadPresentation.
         countOfScreens = 0;

         makeTempDir(); // create a temporary directory

         try {
            // Load the presentation's slide images into the temp directory.

            File metaData = new File(tempPath, PowerPointPresentation.TEMP_FILE_NAME);

            // This is the static PowerPointLoader field; the local variable of the same name in
            // loadPresentation holds the runnable.
            loader.load(tempPath, pptFile, metaData, slideType, desiredWidth, desiredHeight);

            // The loader reports success by writing the metadata file. If the file is absent, the
            // load counts as CALL_FAILURE even if no exception was thrown.
            if (!metaData.exists()) {
               countOfScreens = CALL_FAILURE;
            } else {
               presentation = new PowerPointPresentation(tempPath.getAbsolutePath(), slideType, progress, desiredWidth,
                     desiredHeight);

               // get number of slides
               countOfScreens = presentation.getSlideCount();
            }
         } catch (CancelledException cex) {
            countOfScreens = CANCELLED_FAILURE;
         } catch (RuntimeException rx) {
            countOfScreens = CALL_FAILURE;
            // CancelledException is a RuntimeException, so its catch clause must stay above this
            // one or cancellation would be recorded as CALL_FAILURE and rethrown.
            throw rx;
         } catch (Throwable ex) {
            countOfScreens = CALL_FAILURE;
         } finally {
            // This must run on every path, because hiding the dialog is what releases
            // loadPresentation. progress is set by the dialog constructor, so the runnable must be
            // passed to a PowerPointLoadDialog before it runs. It is hidden on the event thread,
            // so the hiding comes after the modal showing began.
            Debug.swingInvokeLater(new Runnable() {
               public void run() {
                  progress.setVisible(false);
               }
            });
         }
      }
   }

   static class PowerPointLoadDialog extends CDialog {
      Thread presentationLoader;
      LoadPresentationRunnable loader;
      Frame owner;
      volatile boolean cancelledFlag;
      JLabel statusMsg;
      JButton cancelBtn;
      JProgressBar progressBar;
      Cursor waitCursor;
      Cursor prevCursor;
      final PowerPointImport importer;

      public PowerPointLoadDialog(PowerPointImport ppi, Frame owner, LoadPresentationRunnable loader) {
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

         // setup locals

         this.owner = owner;
         this.loader = loader;

         // bold the status message

         Font f = statusMsg.getFont();
         statusMsg.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));

         // set the converting message

         setString(ppi.i18n.getString("PowerPointImport.converting"));

         // set the progress bar size to 128 pixels less than the owner width
         // and cap between 128 and 512 pixels wide

         progressBar.setBorderPainted(true);

         // The progress bar is the owner width minus 128, kept within 128 to 512. For example, an
         // 800-wide owner gives 672, capped to 512; a 500-wide owner gives 372; a 200-wide owner
         // gives 72, raised to 128.
         Dimension barDim = new Dimension(owner.getSize());
         barDim.height = 16;
         barDim.width -= 128;

         if (barDim.width < 128)
            barDim.width = 128;
         else if (barDim.width > 512)
            barDim.width = 512;

         progressBar.setPreferredSize(barDim);
         progressBar.setStringPainted(true);

         cancelBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ev) {
               cancelledFlag = true;
               setString(importer.i18n.getString("PowerPointImport.cancelMsg"));
               cancelBtn.setEnabled(false);

               // The interrupt alone may not reach a loader that never checks it, so the volatile
               // cancelledFlag is set as well.
               if (presentationLoader != null && presentationLoader.isAlive())
                  presentationLoader.interrupt();
            }
         });

         //
         // Layout the components
         //

         Container content = getContentPane();

         content.setLayout(new GridBagLayout());
         content.add(statusMsg, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
               new Insets(16, 5, 5, 5), 0, 0));
         content.add(progressBar, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
               new Insets(4, 12, 5, 5), 0, 0));
         content.add(cancelBtn, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
               5, 5, 16, 5), 0, 0));

         setResizable(false);
         pack();

         // This is what gives the runnable the dialog it hides in its finally block.
         loader.setProgress(this);
      }

      public void setMinimum(final int min) {
         if (progressBar != null) {
            // These setters are called from the loader thread, so each update is posted to the
            // Swing event thread.
            Debug.swingInvokeLater(new Runnable() {

               public void run() {
                  progressBar.setMinimum(min);
               }
            });
         }
      }

      public void setMaximum(final int max) {
         if (progressBar != null) {
            Debug.swingInvokeLater(new Runnable() {

               public void run() {
                  progressBar.setMaximum(max);
               }
            });
         }
      }

      public void setValue(final int val) {
         if (progressBar != null) {
            Debug.swingInvokeLater(new Runnable() {

               public void run() {
                  progressBar.setValue(val);
               }
            });
         }
      }

      public void setString(final String text) {
         if (statusMsg != null) {
            Debug.swingInvokeLater(new Runnable() {

               public void run() {
                  statusMsg.setText(text);
               }
            });
         }
      }

      public boolean isCancelled() {
         // isInterrupted does not clear the interrupt status, so repeated checks keep seeing it.
         if (presentationLoader != null && presentationLoader.isInterrupted()) {
            cancelledFlag = true;
         }

         return cancelledFlag;
      }

      public void checkCancelled() {
         if (presentationLoader != null && presentationLoader.isInterrupted()) {
            cancelledFlag = true;
         }

         if (cancelledFlag) {
            // The runnable catches this and records CANCELLED_FAILURE.
            throw new CancelledException();
         }
      }

      public void setVisible(boolean vis) {
         if (vis) {
            // launch the thread that will do the load and proceed to show

            presentationLoader = new Thread(loader, "PowerPoint Loader");
            // As a daemon, an unfinished load does not keep the VM alive.
            presentationLoader.setDaemon(true);
            presentationLoader.setPriority(Thread.NORM_PRIORITY);
            presentationLoader.start();

            // relocate to the middle center of the parent window

            Rectangle ownerBounds = owner.getBounds();
            Dimension dim = getSize();

            setLocation(ownerBounds.x + (ownerBounds.width - dim.width) / 2, ownerBounds.y + (ownerBounds.height - dim.height) / 2);

            // set the wait cursor on the owner window

            if (prevCursor == null) {
               prevCursor = owner.getCursor();
            }

            owner.setCursor(waitCursor);
         } else {
            // hide the dialog

            if (presentationLoader != null && presentationLoader != Thread.currentThread() && presentationLoader.isAlive()) {
               presentationLoader.interrupt();
               cancelledFlag = true; // just in case loader didn't totally interrupt check
            }

            presentationLoader = null;

            // reset cursor to previous

            if (owner.getCursor() == waitCursor) {
               if (prevCursor != null)
                  owner.setCursor(prevCursor);
               else
                  owner.setCursor(Cursor.getDefaultCursor());
            }

            prevCursor = null;
         }

         super.setVisible(vis);
      }
   }
}
