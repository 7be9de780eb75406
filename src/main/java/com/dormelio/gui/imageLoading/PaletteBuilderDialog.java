/*
 * Runs a Swing dialog for building palette JAR files. Each palette appears as a PaletteBuilderPane
 * tab, loaded through Palettes.palettesFactory and written back as a zip with one numbered folder
 * per tab. Toolbar buttons create, load, add, delete and save palettes, and the panes report edits
 * back through titleChanged and paletteChanged. The shared state is the modifiedData flag, the
 * dups flag set by validateDups and the static defaultDirectory that seeds every file chooser.
 * Every write through saveAs first passes hasAllTitles and validateDups, and enableButtons
 * recomputes button and label state from these flags after most changes.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.Compatibility;
import java.awt.GridBagConstraints;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.Format;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Registers itself as the tabbed pane's ChangeListener, and passes itself as `this` to each
 * PaletteBuilderPane and to Palettes.palettesFactory so that edits and loads report back here.
 */
public class PaletteBuilderDialog extends EasyDialog implements ChangeListener, PaletteModificationListener
{

   /**
    * Fixed text that saveAs writes as META-INF/MANIFEST.MF; the JAR manifest format ends each
    * header line with CRLF.
    */
   private static String MANIFEST_HEADER =
      "Manifest-Version: 1.0\r\n" +
         "Created-By: vClass 4 (builder.example)\r\n";

   /**
    * Variable to hold value of default directory to use when a file operation
    * is referencing a relative path.
    */
   private static File defaultDirectory = null;

   // local class instance passed as the resource context
   private static I18n i18n = new I18n(new Object() {});
   
   /**
    * The four strings from here on are swapped onto cancelButton by enableButtons: the close pair
    * when there is nothing unsaved, the cancel pair when tabs exist with modified data.
    */
   private static String closeButtonText = 
      i18n.getString("PaletteBuilderDialog.closeButtonText");

   private static String closeButtonToolTip = 
      i18n.getString("PaletteBuilderDialog.closeButtonToolTip");

   private static String cancelButtonText = 
      i18n.getString("PaletteBuilderDialog.cancelButtonText");

   private static String cancelButtonToolTip = 
      i18n.getString("PaletteBuilderDialog.cancelButtonToolTip");

   private JPanel northPanel = new JPanel();
   private JToolBar toolBar = new JToolBar();
   private JButton newButton = new JButton();
   private JButton loadButton = new JButton();
   private JButton addButton = new JButton();
   private JButton saveButton = new JButton();
   private JButton saveAsButton = new JButton();
   private JButton deleteButton = new JButton();
   private JPanel browsePanel = new JPanel();
   private JLabel filePathLabel = new JLabel();
   private JLabel filePath = new JLabel();
   private JPanel centerPanel = new JPanel();
   private JLabel noPaletteslabel = new JLabel();
   private JTabbedPane palettesTabbedPane = new JTabbedPane();

   private JButton okButton = new JButton();
   private JButton cancelButton = new JButton();
   /**
    * True once palette content changes after the last load or successful save. buildPalettePanes
    * and a successful saveAs clear it, and a failed saveAs sets it again. It gates the save and OK
    * buttons and the prompt in closeDialog.
    */
   private boolean modifiedData = false;
   /**
    * Holds the result of the last validateDups scan; enableButtons reads it but never recomputes
    * it.
    */
   private boolean dups = false;
   /**
    * Rewritten on each enableButtons call; hasAllTitles declares a local of the same name and does
    * not touch this field.
    */
   boolean blankTitle = true;
   private boolean listEntrySelected = false;
   /**
    * Path of the last successful save, canonical when that can be resolved; it stays null until a
    * save succeeds.
    */
   private String savedFilePath = null;

   /**
    * Hidden in jbInit and shown only between progressShow and progressHide.
    */
   private JProgressBar progressIndicator = new JProgressBar();

   public PaletteBuilderDialog(Frame frame, String title, boolean modal)
   {
      super(frame, title, modal);
      setResizable(true);
      // pack lays out the components first, then setSize replaces the packed size with a fixed
      // golden-ratio shape.
      try
      {
         jbInit();
         pack();

         int height = 400;
         // Example: 400 * 1.61803398875 = 647.2, truncated to 647, so the dialog opens at 647 x
         // 400.
         int width = (int) (height * 1.61803398875);
         setSize(width, height);
      }
      catch (Exception ex)
      {
         // A layout failure is only logged, so the constructor still returns a dialog.
         Debug.exception(this, "PaletteBuilderDialog", ex, true);
      }
   }

   public PaletteBuilderDialog(Frame frame, String title, boolean modal,
      Palettes palettes)
   {
      this(frame, title, modal);
      // buildPalettePanes clears modifiedData, so palettes passed in start out counted as
      // unmodified.
      buildPalettePanes(palettes);
   }

   public PaletteBuilderDialog(Frame frame, String title, boolean modal,
      String path, String addedPalettesKey)
   {
      this(frame, title, modal);
      LinkedList filesList = new LinkedList();
      filesList.add(new PalettesFileListEntry(path, path));

      //Force to true, doesn't make sense in a PalettesBuilder
      boolean useCache = true;

      // Loads the single file as one list entry whose two values are both the path, passing this
      // dialog and the given key through to the factory.
      Palettes palettes = Palettes.palettesFactory(
         "com.dormelio.util.imageLoading.palette", filesList, useCache, this,
         null, addedPalettesKey);
      buildPalettePanes(palettes);
      filePath.setText(path);
      // The default directory becomes the file itself, so the next Save As chooser takes its
      // isFile branch and preselects this file.
      defaultDirectory = new File(path);
   }

   public PaletteBuilderDialog()
   {
      // Modal dialog with no owner frame and an empty title.
      this(null, "", true);
   }

   /**
    * Builds the layout and wires the listeners. It ends with enableButtons, so the fields it uses
    * must already be initialised.
    */
   private void jbInit() throws Exception
   {
      //dialog setup
      JPanel contentPane = new JPanel();
      contentPane.setLayout(new BorderLayout());
      contentPane.add(northPanel, BorderLayout.NORTH);
      contentPane.add(centerPanel, BorderLayout.CENTER);
      northPanel.setLayout(new BorderLayout());
      northPanel.add(toolBar, BorderLayout.NORTH);
      northPanel.add(browsePanel, BorderLayout.SOUTH);
      toolBar.setFloatable(false);
      toolBar.add(newButton);
      toolBar.add(loadButton);
      toolBar.add(saveButton);
      toolBar.add(saveAsButton);
      toolBar.add(deleteButton);
      toolBar.addSeparator(new Dimension(20, 1));
      toolBar.add(addButton);
      browsePanel.setLayout(new GridBagLayout());
      browsePanel.add(filePathLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 
         0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 
         5, 5, 0), 0, 0));
      browsePanel.add(filePath, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
         GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5,
         5, 5, 5), 0, 0));
      centerPanel.setLayout(new GridBagLayout());
      // The no-palettes label and the tabbed pane share grid cell 0,0; enableButtons shows exactly
      // one of them, depending on whether any tab exists.
      centerPanel.add(noPaletteslabel, new GridBagConstraints(0, 0, 1, 1, 1.0,
         1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,
         0, 0, 0), 0, 0));
      centerPanel.add(palettesTabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0,
         1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,
         0, 0, 0), 0, 0));
      palettesTabbedPane.setBorder(new EmptyBorder(0, 0, 0, 0));
      progressIndicator.setVisible(false);

      filePathLabel.setText(i18n.getString("PaletteBuilderDialog.filePathLabel"));
      noPaletteslabel.setText(i18n.getString("PaletteBuilderDialog.noPalettes"));
      noPaletteslabel.setHorizontalAlignment(SwingConstants.CENTER);
      noPaletteslabel.setVerticalAlignment(SwingConstants.CENTER);

      initButton(newButton, "newButton", new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            createButton_actionPerformed(e);
         }
      });
      initButton(loadButton, "loadButton", new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            loadButton_actionPerformed(e);
         }
      });
      initButton(addButton, "addButton", new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            addButton_actionPerformed(e);
         }
      });
      initButton(saveButton, "saveButton", new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            saveButton_actionPerformed(e);
         }
      });
      initButton(saveAsButton, "saveAsButton", new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            saveAsButton_actionPerformed(e);
         }
      });
      initButton(deleteButton, "deleteButton", new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            removePaletteButton_actionPerformed(e);
         }
      });
      initButton(okButton, "okButton", new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            okButton_actionPerformed(e);
         }
      });
      initButton(cancelButton, "closeButton", new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            closeDialog(false);
         }
      });

      // Tab selection changes go to stateChanged.
      palettesTabbedPane.addChangeListener(this);

      // The window is not closed automatically, so the close box goes through closeDialog(false),
      // which can prompt and can keep the dialog open.
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e)
         {
            closeDialog(false);
         }
      });

      filePath.setText("");
      setContent(contentPane);
      // The OK button is registered as the dialog's default action button.
      addActionButton(okButton, true);
      addCancelButton(cancelButton);
      addPassiveComponent(progressIndicator);
      // With no tabs yet this leaves only New enabled among the data buttons and shows the
      // no-palettes label.
      enableButtons();
   }

   /**
    * Looks up resources under "PaletteBuilderDialog." + name + "Text", "Icon" and "ToolTip"; for
    * example saveButton reads "PaletteBuilderDialog.saveButtonText". Each lookup has its own try,
    * so a missing text, icon or tooltip does not stop the others or the listener hookup.
    * cancelButton uses the "closeButton" keys.
    */
   private void initButton(JButton button, String buttonName,
      ActionListener listener)
   {
      String buttonData = "PaletteBuilderDialog." + buttonName;
      try
      {
         button.setText(i18n.getString(buttonData + "Text"));
      }
      catch (Exception ex)
      {}
      try
      {
         button.setIcon(i18n.getIcon(buttonData + "Icon"));
         // A button with an icon but no text is treated as a toolbar icon button: it is given a
         // fixed 28x28 size and rollover behaviour.
         if (button.getText() == null || "".equals(button.getText()))
         {
            button.setPreferredSize(new Dimension(28, 28));
            RollOverBehavior.install(button);
         }
      }
      catch (Exception ex)
      {}

      try
      {
         button.setToolTipText(i18n.getString(buttonData + "ToolTip"));
      }
      catch (Exception ex)
      {}
      button.addActionListener(listener);
   }

   /*
    * Handle ok button.  Save, if needed; and close.
    */
   final void okButton_actionPerformed(ActionEvent e)
   {
      // Without unsaved changes OK goes straight to closeDialog(true), which then has nothing to
      // prompt about.
      if (modifiedData)
      {
         if (!hasAllTitles())
            return;
         enableButtons();
         if (!validateDups(true))
            return;
         // Save As repeats the checks and opens a chooser. If the user cancels the chooser or the
         // write fails, modifiedData stays true and the dialog stays open.
         saveAsButton_actionPerformed(e);
         if (modifiedData)
            return;
      }
      closeDialog(true);
   }

   /*
    * Handle exit button.  Check for modified data.  If data is modified
    *    notify user and save if desired (unless this was the okButton,
    *    in which case save is assumed to be what is wanted).
    */
   final void closeDialog(boolean save)
   {
      int which = JOptionPane.YES_OPTION;
      // The prompt appears only when Save As is enabled, which needs tabs, at least one entry and
      // no duplicates. With save true no question is asked and which stays YES_OPTION.
      if (modifiedData && saveAsButton.isEnabled())
      {
         //Ask the user unless saving was already requested
         if (!save)
            which = ModalDialog.showConfirmDialog(this, i18n
               .getString("PaletteBuilderDialog.modifiedData"),
               i18n.getString("PaletteBuilderDialog.modifiedTitle"),
               JOptionPane.YES_NO_CANCEL_OPTION);
         switch (which)
         {
            case JOptionPane.YES_OPTION:
            // With no path shown the data cannot be saved in place. The title and duplicate checks
            // run first so their messages take precedence, then a no-save-path error is shown and
            // the dialog stays open.
            if (filePath.getText().equals(""))
            {
               if (!hasAllTitles())
                  return;
               enableButtons();
               if (!validateDups(true))
                  return;
               ModalDialog.showMessageDialog(this,
                  i18n.getString("PaletteBuilderDialog.noSavepath"),
                  i18n.getString("PaletteBuilderDialog.noSavePathTitle"),
                  JOptionPane.ERROR_MESSAGE);
               return;
            }
            // The data is written back to the path shown. A failed write leaves modifiedData true,
            // so the return keeps the dialog open.
            saveAs(new File(filePath.getText()));
            if (modifiedData)
               return;
            break;
            // Cancel aborts the close. Any other answer, such as No, falls out of the switch to
            // hide() and discards the edits.
            case JOptionPane.CANCEL_OPTION:
            return;
         }
      }
      hide();
   }

   final void saveButton_actionPerformed(ActionEvent e)
   {
      // Writes directly to the path shown, with no chooser. enableButtons enables this button only
      // when that path is not blank.
      saveAs(new File(filePath.getText()));
   }

   final void saveAsButton_actionPerformed(ActionEvent e)
   {
      if (!hasAllTitles())
         return;
      enableButtons();
      if (!validateDups(true))
         return;

      // defaultDirectory is static, so the last location used is shared by every instance of this
      // dialog.
      if (defaultDirectory == null)
      {
         defaultDirectory = Platform.getDefaultDir();
      }

      javax.swing.JFileChooser chooser = new CFileChooser(defaultDirectory);

      chooser.setDialogTitle(i18n.getString("PaletteBuilderDialog.saveTitle"));
      chooser.resetChoosableFileFilters();
      chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
      chooser.addChoosableFileFilter(new PaletteFileFilter());

      // The chooser is seeded with the file itself when defaultDirectory names a file, and with
      // the folder otherwise.
      if (defaultDirectory != null && defaultDirectory.exists())
      {
         if (defaultDirectory.isFile())
         {
            chooser.setSelectedFile(defaultDirectory);
            chooser.ensureFileIsVisible(defaultDirectory);
         }
         else
         {
            chooser.setCurrentDirectory(defaultDirectory);
         }
      }

      if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
      {
         File fileToSave = chooser.getSelectedFile();
         String fileName = fileToSave.getAbsolutePath();

         // The ".jar" suffix is forced. For example, "pal" becomes "pal.jar" and "pal.zip" becomes
         // "pal.zip.jar", while "pal.JAR" is split and rebuilt as "pal.JAR", keeping the user's
         // case.
         int cutIndex = fileName.lastIndexOf('.');
         String suffix = (cutIndex < 0 ? "" : fileName.substring(cutIndex + 1));

         if (!suffix.equalsIgnoreCase("jar"))
         {
            //Don't need to cut off the incompatible and unwanted non-existant suffix
            suffix = "jar";
         }
         else
            fileName = fileName.substring(0, cutIndex);
         fileToSave = new File(new StringBuffer().append(fileName).append(".")
            .append(suffix).toString());

         // When the target exists: Yes copies the old file to a numbered backup before
         // overwriting, No overwrites with no copy, and Cancel aborts the save.
         if (fileToSave.exists())
         {
            int which = ModalDialog.showConfirmDialog(this, i18n
               .getString("PaletteBuilderDialog.existsMessage"), i18n
               .getString("PaletteBuilderDialog.existsTitle"),
               JOptionPane.YES_NO_CANCEL_OPTION);
            switch (which)
            {
               case JOptionPane.YES_OPTION:
               FileInputStream in = null;
               FileOutputStream out = null;
               try
               {
                  // copy the existing file to the first free numbered name
                  File renameFile;
                  // The backup goes to the first free name among fileName.0.jar through
                  // fileName.999.jar. If all 1000 exist, no copy is made and the save still
                  // continues.
                  for (int i = 0; i < 1000; i++)
                  {
                     renameFile = new File(new StringBuffer().append(fileName)
                        .append(".").append(i).append(".").append(suffix)
                        .toString());
                     if (!renameFile.exists())
                     {
                        out = new FileOutputStream(renameFile);
                        in = new FileInputStream(fileToSave);
                        // The buffer is sized from available() and capped at 100000 bytes, with a
                        // minimum of 1 so that an empty or unreported stream still gets a usable
                        // buffer.
                        byte[] buffer = new byte[Math.max(1, Math.min(100000, in
                           .available()))];
                        int bytesRead = 0;
                        while (true)
                        {
                           try
                           {
                              bytesRead = in.read(buffer);
                           }
                           catch (EOFException e1)
                           {
                              break;
                           }
                           // read returns -1 at end of stream, which ends the loop; a zero-length
                           // read writes nothing and loops again.
                           if (bytesRead >= 0)
                           {
                              if (bytesRead > 0)
                                 out.write(buffer, 0, bytesRead);
                           }
                           else
                              break;
                        }
                        buffer = null;
                        out.close();
                        in.close();
                        break;
                     }
                  }
               }
               catch (Exception ex)
               {
                  Debug.exception(this, "saveAsButton_actionPerformed", ex,
                     true);
               }
               finally
               {
                  try
                  {
                     if (in != null)
                        in.close();
                     if (out != null)
                        out.close();
                  }
                  catch (Exception ex)
                  {
                     Debug.exception(this, "saveAsButton_actionPerformed", ex,
                        true);
                  }
               }
               break;
               case JOptionPane.CANCEL_OPTION:
               return;
            }
            // Cleared before saveAs runs; a failed write inside saveAs sets it back to true.
            modifiedData = false;
         }
         saveAs(fileToSave);
      }
   }

   final void loadButton_actionPerformed(ActionEvent e)
   {
      // With no file loaded the OR short-circuits, so no confirmation is asked; otherwise the user
      // must confirm that the current palettes will be replaced.
      if (filePath.getText().equals("") ||
      //If a file is loaded, confirm with user
         ModalDialog.showConfirmDialog(this, i18n
            .getString("PaletteBuilderDialog.willOverwrite", filePath.getText()),
            i18n.getString("PaletteBuilderDialog.willOverwriteTitle"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION)
      {
         // Clearing the path and all tabs before reusing the add flow makes it take its first-load
         // branch.
         filePath.setText("");
         palettesTabbedPane.removeAll();
         addButton_actionPerformed(e);
      }
   }

   final void addButton_actionPerformed(ActionEvent e)
   {

      if (defaultDirectory == null)
         defaultDirectory = Platform.getDefaultDir();
      javax.swing.JFileChooser chooser = new CFileChooser(defaultDirectory);

      chooser.setDialogTitle(i18n.getString("PaletteBuilderDialog.loadTitle"));
      chooser.resetChoosableFileFilters();
      chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
      chooser.addChoosableFileFilter(new PaletteFileFilter());
      // Several palette files can be chosen at once.
      chooser.setMultiSelectionEnabled(true);

      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
      {
         File[] files = chooser.getSelectedFiles();
         // The file is read from getSelectedFile when the chooser reports an empty
         // multi-selection.
         if (files.length == 0)
         {
            files = new File[1];
            files[0] = chooser.getSelectedFile();
         }
         ArrayList availableFiles = new ArrayList();
         for (int i = 0; i < files.length; i++)
         {
            // Only existing regular files are kept. defaultDirectory ends up as the parent folder
            // of the last file kept.
            if (files[i].isFile())
            {
               availableFiles.add(new PalettesFileListEntry(files[i]
                  .getAbsolutePath(), files[i].getAbsolutePath()));
               defaultDirectory = new File(files[i].getParent());
            }
         }

         boolean noFiles = true;

         // On a first load the modified flag is reset. The path is shown only when exactly one
         // file was chosen, since one path cannot stand for several files.
         if (palettesTabbedPane.getTabCount() == 0 && availableFiles.size() > 0)
         {
            modifiedData = false;
            if (files.length == 1)
            {
               filePath.setText(((PalettesFileListEntry) availableFiles.get(0))
                  .getPath());
            }
         }

         // useCache is passed as true, as in the path constructor.
         if (availableFiles.size() > 0)
         {
            //Force useCache to true, doesn't make sense in a PalettesBuilder
            Palettes palettes = Palettes.palettesFactory(
               "com.dormelio.util.imageLoading.palette", availableFiles, true,
               this, null, "");
            buildPalettePanes(palettes);
            // This counts all tabs and not only the new ones, so when tabs already existed the
            // no-files notice is never shown.
            noFiles = palettesTabbedPane.getTabCount() == 0;
         }

         // Palettes were added to an existing or empty set, and paletteChanged marks them as
         // needing a save even though buildPalettePanes just cleared the flag.
         if (noFiles)
         {
            ModalDialog.showMessageDialog(this, i18n
               .getString("PaletteBuilderDialog.noFilesAdded"), i18n
               .getString("PaletteBuilderDialog.noFilesAddedTitle"),
               JOptionPane.INFORMATION_MESSAGE);
         }
         else
             paletteChanged();
      }
      // Runs even when the chooser was cancelled, so duplicate titles are reported after every add
      // attempt.
      validateDups(true);
   }

   /**
    * Appends one PaletteBuilderPane tab per PaletteEntry from the iterator, using the pane's title
    * for the tab. It ends by clearing modifiedData, so callers that add to existing data call
    * paletteChanged afterwards.
    */
   private void buildPalettePanes(Palettes palettes)
   {
      PaletteBuilderPane pane;
      Iterator iter = palettes.paletteEntryIterator();
      PaletteEntry palette;
      while (iter.hasNext())
      {
         palette = (PaletteEntry) iter.next();
         pane = new PaletteBuilderPane(palette, this);
         pane.setBorder(BorderFactory.createEmptyBorder(6, 10, 10, 10));
         palettesTabbedPane.add(pane.getTitle(), pane);
         titleChanged(pane.getTitle(), pane);
      }
      modifiedData = false;
      enableButtons();
   }

   /**
    * Keeps a tab's label in step with its pane's title. It ignores panes that are not tabs of this
    * pane and skips the update when the label already matches.
    */
   public void titleChanged(String title, PaletteBuilderPane pane)
   {
      int tabIndex = palettesTabbedPane.indexOfComponent(pane);
      if (tabIndex >= 0)
      {
         if (!palettesTabbedPane.getTitleAt(tabIndex).equals(title))
         {
            palettesTabbedPane.setTitleAt(tabIndex, title);
         }
      }
   }

   final void removePaletteButton_actionPerformed(ActionEvent e)
   {
      int tabIndex = palettesTabbedPane.getSelectedIndex();
      // Removal needs a selected tab and the user's OK; the confirmation message includes the
      // tab's title.
      if (tabIndex >= 0
         && ModalDialog.showConfirmDialog(this, i18n.getString(
            "PaletteBuilderDialog.confirm", palettesTabbedPane
               .getTitleAt(tabIndex)), i18n
            .getString("PaletteBuilderDialog.confirmTitle"),
            JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
      {
         palettesTabbedPane.removeTabAt(tabIndex);
         paletteChanged();
      }
      // Recomputes dups without announcing anything, because removing a tab can clear a duplicate.
      validateDups(false);
      enableButtons();
   }

   final void createButton_actionPerformed(ActionEvent e)
   {
      // A new tab is refused while any duplicate exists, and the duplicate is announced.
      if (!validateDups(true))
         return;
      PaletteBuilderPane pane;
      // null is passed in place of a PaletteEntry, and the new tab takes whatever title the pane
      // reports.
      pane = new PaletteBuilderPane(null, this);
      pane.setBorder(BorderFactory.createEmptyBorder(6, 10, 10, 10));

      palettesTabbedPane.add(pane.getTitle(), pane);
      palettesTabbedPane.setSelectedComponent(pane);
      enableButtons();
   }

   /**
    * Check that every palette tab has a title.  The first untitled
    * tab is selected and the user is told about it.
    */
   private boolean hasAllTitles()
   {
      // This local shadows the blankTitle field, so the check leaves the field unchanged.
      boolean blankTitle = false;

      for (int i = 0; i < palettesTabbedPane.getTabCount(); i++)
      {
         if (palettesTabbedPane.getTitleAt(i).equals(""))
         {
            blankTitle = true;
            // The first untitled tab is selected so that the error message points at it.
            palettesTabbedPane.setSelectedIndex(i);
            break;
         }
      }
      if (blankTitle)
         ModalDialog.showMessageDialog(this, i18n
            .getString("PaletteBuilderDialog.emptyTitle"), i18n
            .getString("PaletteBuilderDialog.emptyTitleTitle"),
            JOptionPane.ERROR_MESSAGE);
      return (!blankTitle);
   }

   /**
    * Enable buttons based on state of palettes tabbed pannels,
    * the modified flag, duplicate and blank titles.
    * Buttons are enabled so user can always escape but default
    * actions are set to manage invalid data.
    */
   public void enableButtons()
   {

      // valid means at least one tab exists. dataToSave also needs the last duplicate scan to be
      // clear and at least one entry across all tabs. For example, two tabs with zero entries give
      // valid true and dataToSave false.
      boolean valid = palettesTabbedPane.getTabCount() > 0;
      boolean dataToSave = !dups && entriesCount() > 0;
      blankTitle = false;

      // check for blank titles
      for (int i = 0; i < palettesTabbedPane.getTabCount(); i++)
      {
         if (palettesTabbedPane.getTitleAt(i).equals(""))
         {
            blankTitle = true;
            break;
         }
      }
      deleteButton.setEnabled(valid);
      // Save also needs a non-blank path, since it never opens a chooser.
      saveButton.setEnabled(modifiedData && dataToSave && valid &&
         !"".equals(filePath.getText().trim()));
      saveAsButton.setEnabled(modifiedData && valid && dataToSave);
      // New stays enabled when there are no tabs, and otherwise only while titles are non-blank
      // and unique.
      newButton.setEnabled(palettesTabbedPane.getTabCount() == 0 ||
         (!blankTitle && !dups));

      saveButton.setToolTipText(i18n.getString(
         "PaletteBuilderDialog.saveButtonToolTip", filePath.getText()));

      noPaletteslabel.setVisible(!valid);
      palettesTabbedPane.setVisible(valid);
      // OK is enabled only when there is modified data that could be saved.
      okButton.setEnabled(modifiedData && dataToSave);

      // The same button reads Cancel when edits would be lost and Close otherwise.
      if (valid && modifiedData)
      {
         cancelButton.setText(cancelButtonText);
         cancelButton.setToolTipText(cancelButtonToolTip);
      }
      else
      {
         cancelButton.setText(closeButtonText);
         cancelButton.setToolTipText(closeButtonToolTip);
      }
   }

   /**
    * Count total palette entries
    *
    * @return int total entries
    */
   private int entriesCount()
   {
      // Adds up the rows that each tab's PropertyTableModel iterator yields; it assumes every tab
      // component is a PaletteBuilderPane.
      int entryCount = 0;
      PaletteBuilderPane pane;
      PropertyTableModel model;
      Iterator entryIterator;

      for (int paletteIndex = 0; paletteIndex < palettesTabbedPane
         .getTabCount(); paletteIndex++)
      {
         pane = (PaletteBuilderPane) palettesTabbedPane
            .getComponentAt(paletteIndex);
         model = pane.getPropertyTableModel();
         entryIterator = model.iterator();
         while (entryIterator.hasNext())
         {
            entryIterator.next();
            entryCount++;
         }
      }

      return entryCount;
   }

   /**
    * Write data to file.
    *
    * @param file The file to save the data too.
    */
   private void saveAs(File file)
   {
      // Writes every tab into a zip at file. On success it clears modifiedData and records the
      // saved path; any failure during the write sets modifiedData and reports the error message.
      String packagePath = "com.dormelio.util.imageLoading.palette";
      if (!hasAllTitles())
         return;
      if (!validateDups(true))
         return;

      // The package name becomes the folder prefix "com/dormelio/util/imageLoading/palette" inside
      // the zip.
      packagePath = packagePath.replace('.', '/');
      final File dir = new File(file.getParent());
      if (!dir.exists())
      {
         ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, this,
            i18n.getString("PaletteBuilderDialog.noParentFolder", dir.getAbsolutePath()));
         return;
      }
      // An existing file that cannot be written is rejected before any output stream is opened.
      if (!(!file.exists() || file.canWrite()))
      {
         ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, this,
            i18n.getString("PaletteBuilderDialog.cannotWrite", file.getAbsolutePath()));
         return;
      }

      ZipOutputStream out = null;
      try
      {
         // Opening the FileOutputStream truncates the target, which is why the checks above come
         // first.
         out = new ZipOutputStream(new BufferedOutputStream(
            new FileOutputStream(file)));

         // Save the palettes to the jar
         PaletteBuilderPane pane;
         Properties properties;
         ZipEntry entry;
         String entryPath;
         int sequence = 0;
         PropertyTableEntry propertyTableEntry;
         PropertyTableModel model;
         ImageData data;
         Iterator entryIterator;
         
         //Add comment to document the jar to any command line users.
         Format fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
            DateFormat.MEDIUM);
         // The zip comment holds the file name and the current date and time in the default
         // locale's medium format.
         out.setComment("vClass Palette JAR: " + file.getName() +
               ", Created: " + fmt.format(new Date()));
         for (int paletteIndex = 0; paletteIndex < palettesTabbedPane
            .getTabCount(); paletteIndex++)
         {
            pane = (PaletteBuilderPane) palettesTabbedPane
               .getComponentAt(paletteIndex);
            model = pane.getPropertyTableModel();
            // Write Palette.properties for palette
            properties = model.createProperties();

            // Add Pallette.properties to zip
            entryPath = packagePath + '/' + sequence + '/';
            entry = new ZipEntry(entryPath + "Palette.properties");
            out.putNextEntry(entry);
            Compatibility.storeProperties(properties, out,
               "Palette.properties for " + model.getTitle());
            out.closeEntry();

            // Add each palette file to the zip, zip entry 
            entryIterator = model.iterator();
            while (entryIterator.hasNext())
            {
               propertyTableEntry = (PropertyTableEntry) entryIterator.next();
               data = propertyTableEntry.getData();
               // Each image is stored under its own pathname inside the tab's folder, with its
               // bytes written whole.
               entry = new ZipEntry(entryPath + data.getPathname());
               out.putNextEntry(entry);
               out.write(data.getImageBytes());
               out.closeEntry();
            }
            sequence++;
         }
         // Add a manifest to the zip
         entry = new ZipEntry("META-INF/MANIFEST.MF");
         out.putNextEntry(entry);
         // getBytes uses the platform default charset; the header text is plain ASCII.
         out.write(MANIFEST_HEADER.getBytes());
         out.closeEntry();

         modifiedData = false;
         try
         {
             // Falls back to the path as given when the canonical path cannot be resolved.
             savedFilePath = file.getCanonicalPath();
         }
         catch (Exception ex)
         {
             savedFilePath = file.getPath();
         }
         
         filePath.setText(savedFilePath);
         // Pointing defaultDirectory at the saved file makes the next Save As chooser preselect
         // it.
         defaultDirectory = file;
      }
      catch (Exception e)
      {
         modifiedData = true;
         ModalDialog.showMessageDialog(this, i18n.getString(
            "PaletteBuilderDialog.saveAsError", e.getMessage()));
      }
      finally
      {
         try
         {
            if (out != null)
            {
               // finish writes the zip central directory before close; it runs on both success and
               // failure.
               out.finish();
               out.close();
            }
         }
         catch (Exception ex)
         {
            Debug.exception(this, "saveAs", ex, true);
         }
      }
      enableButtons();
   }

   /**
    * Return the filepath of the last file saved. 
    *
    * @return String the new .jar file in which palettes
    *    data was last saved.
    */
   public String getSavedFilePath()
   {
       // Returns null until saveAs has succeeded at least once.
       return savedFilePath;
   }
   
   /**
    * paletteChanged
    *    PaletteModificationListener notification: mark the data as
    *    modified and update the buttons.
    */
   public void paletteChanged()
   {
      // Called by the panes through PaletteModificationListener, and also called here after adds
      // and removals.
      modifiedData = true;
      enableButtons();
   }

   /**
    * validateDups
    *    Iterate through all palette titles.  If a dup
    *    exists anywhere and titles exist then go to it.
    *
    * @param announce - identify dup to user.  false=no notification
    * @return True if no titles are duplicated.
    */
   public boolean validateDups(boolean announce)
   {
      // Compares each tab title only with later tabs, so each pair is checked once. The first
      // later match is selected. For titles "A","B","A", tab 2 is selected and dups becomes true.
      // A title that appears three times is reported once for its first tab and again for its
      // second.
      dups = false;
      int titleCount;
      boolean firstDupIndex;

      for (int i = 0; i < palettesTabbedPane.getComponentCount(); i++)
      {

         String title = palettesTabbedPane.getTitleAt(i);
         titleCount = 0;
         firstDupIndex = true;
         for (int j = i + 1; j < palettesTabbedPane.getComponentCount(); j++)
         {
            if (title.equals(palettesTabbedPane.getTitleAt(j)))
            {
               titleCount++;
               if (firstDupIndex)
               {
                  palettesTabbedPane.setSelectedIndex(j);
                  firstDupIndex = false;
               }
            }
         }
         //Duplicate exists
         if (titleCount > 0)
         {
            // The duplicate message is shown only when every title is non-blank. hasAllTitles
            // itself shows the blank-title error when one is blank, so blank titles are reported
            // ahead of duplicates.
            if (announce && hasAllTitles())
            {

               ModalDialog.showMessageDialog(this,
                  i18n.getString("PaletteBuilderDialog.duplicate", title), i18n
                     .getString("PaletteBuilderDialog.duplicateTitle"),
                  JOptionPane.ERROR_MESSAGE);
            }
            dups = true;
         }
      }
      // Refreshes the buttons from the new dups value before returning.
      enableButtons();
      return !dups;
   }

   /**
    * Show the Progress Indicator set the range to min and max and set the
    * current value to min.
    *
    * @param min The minimum progress value.
    * @param max The maximum progress value.
    */
   public void progressShow(int min, int max)
   {
      // The bar is reset to show min with no text. Text appears only once progressAdvance gets a
      // message.
      progressIndicator.setMinimum(min);
      progressIndicator.setMaximum(max);
      progressIndicator.setValue(min);
      progressIndicator.setString("");
      progressIndicator.setStringPainted(false);
      progressIndicator.setEnabled(true);
      if (!progressIndicator.isVisible())
      {
         progressIndicator.setVisible(true);
         // Invalidating the parent makes the surrounding layout make room for the bar that has
         // just become visible.
         progressIndicator.getParent().invalidate();
      }
   }

   /**
    * Advance the Progress Indicator.
    * No action is taken if the value is not in the range of min to max.
    * @param val The progress value.
    * @param msg The progress message.
    */
   public void progressAdvance(int val, String msg)
   {
      // Values outside the current min to max range are ignored, but a non-null message is still
      // shown.
      if (val >= progressIndicator.getMinimum() &&
         val <= progressIndicator.getMaximum())
         progressIndicator.setValue(val);

      if (msg != null)
      {
         progressIndicator.setString(msg);
         progressIndicator.setStringPainted(true);
      }
   }

   /**
    * Hide the Progress Indicator
    */
   public void progressHide()
   {
      // Hides the bar only when it is visible and invalidates the parent so the layout reclaims
      // its space.
      if (progressIndicator.isVisible())
      {
         progressIndicator.setVisible(false);
         progressIndicator.getParent().invalidate();
      }
   }

   /**
    * Handle tabbed pane event, one or more tabs selected.  Query the
    * selected pane's image data.
    *
    * @param e Tabbed pane selection event
    */
   public void stateChanged(ChangeEvent e)
   {
      // When the tabbed pane fires, the selected tab's component replaces the event source. If
      // that is a PaletteBuilderPane, its getSelectedImageData is called and the result is not
      // used here.
      Object obj = e.getSource();

      if (obj instanceof JTabbedPane)
         obj = palettesTabbedPane.getSelectedComponent();
      if (obj instanceof PaletteBuilderPane)
      {
         PaletteBuilderPane pane = (PaletteBuilderPane) obj;
         //Get Selected data
         pane.getSelectedImageData();
      }
   }
}
