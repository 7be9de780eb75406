/*
 * Supplies the file-chooser filter and accessory for picking image files: it accepts directories
 * and files that MimeUtils considers valid, shows a preview for a single selection and ordering
 * choices for several. addChoosableFileFilter installs the filter, the property listener and the
 * accessory; propertyChange keeps fileList in the order files were selected; getFiles returns that
 * list as is or sorted by name, with or without numbers compared by value; dispose removes the
 * preview so a later install builds a new one.
 */
package com.dormelio.groupware.whiteboard.module;

import java.awt.GridBagConstraints;
import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;
import com.dormelio.gui.imageLoading.ImagePreview;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.MimeUtils;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

public class ImageFileFilter extends AbstractWBFileFilter implements
   PropertyChangeListener {
   private static final I18n i18n = new I18n(new Object() {
   });
   private String description = null;
   private ImagePreview preview = null;
   private JPanel orderingPanel = null;
   private JPanel previewPanel = null;
   private TitledBorder border = null;
   private JRadioButton selectedOrder = null;
   private JRadioButton alphaOrder = null;
   private JRadioButton numericOrder = null;
   private ButtonGroup buttonGroup = null;
   /**
    * Last selection read from the chooser, also reused as the target array in getFiles.
    */
   private File[] files = new File[0];
   /**
    * oldFileSet is the previous selection, used to find which files were added or removed;
    * fileList holds the selection in the order files were picked.
    */
   private HashSet oldFileSet;
   private LinkedList fileList;

   public ImageFileFilter() {
      super("wbd");
      oldFileSet = new HashSet();
      fileList = new LinkedList();
      previewPanel = new JPanel(new GridBagLayout());
      selectedOrder = new JRadioButton();
      alphaOrder = new JRadioButton();
      numericOrder = new JRadioButton();
      buttonGroup = new ButtonGroup();
      // Multi-selection is on unless Platform reports 2 and the Java version check fails.
      multiMode = true;

      if (Platform.getPlatform() == 2) {
         if (!Platform.checkJavaVersion("1.3.1+")) {
            multiMode = false;
         }
      }

      description = i18n.getString("ImageFileFilter.description");
      border = new TitledBorder(i18n.getString("ImageFileFilter.orderingTitle"));
      selectedOrder.setText(i18n.getString("ImageFileFilter.selectedOrder"));
      alphaOrder.setText(i18n.getString("ImageFileFilter.alphaOrder"));
      numericOrder.setText(i18n.getString("ImageFileFilter.numericOrder"));
      buttonGroup.add(selectedOrder);
      buttonGroup.add(alphaOrder);
      buttonGroup.add(numericOrder);
      orderingPanel = new JPanel(new GridBagLayout());
      orderingPanel.setBorder(border);
      orderingPanel.add(selectedOrder, new GridBagConstraints(0, 0, 1, 1, 1.0D,
         1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
         new Insets(5, 5, 5, 5), 0, 0));
      orderingPanel.add(alphaOrder, new GridBagConstraints(0, 1, 1, 1, 1.0D,
         1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
         new Insets(5, 5, 5, 5), 0, 0));
      orderingPanel.add(numericOrder, new GridBagConstraints(0, 2, 1, 1, 1.0D,
         1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
         new Insets(5, 5, 5, 5), 0, 0));
      // Selection order is the default, under which getFiles returns files unsorted.
      buttonGroup.setSelected(selectedOrder.getModel(), true);

      previewPanel.add(orderingPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D,
         1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
         new Insets(0, 0, 0, 0), 0, 0));
      // The ordering panel stays hidden until propertyChange sees more than one selected file.
      orderingPanel.setVisible(false);
   }

   public boolean accept(File f) {
      try {
         // Directories are accepted so the user can navigate; errors from the MIME check are
         // logged and treated as rejection.
         if (f == null) {
            return false;
         }
         else if (f.isDirectory()) {
            return true;
         }
         else {
            return MimeUtils.isValidFile(f);
         }
      }
      catch (Exception ex) {
         Debug.exception(this, "accept", ex, false);
         return false;
      }
   }

   public String getDescription() {
      return description;
   }

   public void dispose() {
      // Tears down only when an accessory was installed; clearing accessory lets the next
      // addChoosableFileFilter build a fresh preview.
      if (accessory != null) {
         if (preview != null) {
            previewPanel.remove(preview);
            preview.dispose();
         }

         preview = null;
         accessory = null;
      }
   }

   public void addChoosableFileFilter(JFileChooser chooser) {
      chooser.addChoosableFileFilter(this);
      chooser.addPropertyChangeListener(this);

      // The preview and accessory are built once per install; repeated calls skip this but still
      // register the filter and listener again.
      if (accessory == null) {
         preview = new ImagePreview(chooser, 200, 300);
         previewPanel.add(preview, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
         preview.setVisible(true);
         accessory = previewPanel;
         chooser.setAccessory(getAccessory());
      }
   }

   public void propertyChange(PropertyChangeEvent e) {
      String prop = e.getPropertyName();
      JFileChooser chooser = null;
      // The superclass and the preview see every event before the selection is recomputed.
      super.propertyChange(e);

      if (preview != null) {
         preview.propertyChange(e);
      }

      if (e.getSource() instanceof JFileChooser) {
         chooser = (JFileChooser) e.getSource();

         // Only these properties recompute the selection, while the panel is repainted for every
         // chooser event.
         if (prop.equals("fileViewChanged")
            || prop.equals("ChoosableFileFilterChangedProperty")
            || prop.equals("directoryChanged")
            || prop.equals("SelectedFileChangedProperty")
            || prop.equals("SelectedFilesChangedProperty")) {
            files = chooser.getSelectedFiles();

            // An empty multi-selection falls back to the single selected file.
            if ((files == null) || (files.length == 0)) {
               File file = chooser.getSelectedFile();

               if (file != null) {
                  files = new File[1];
                  files[0] = file;
               }
            }

            HashSet current = new HashSet(files.length);

            for (int i = 0; i < files.length; i++) {
               current.add(files[i]);
            }

            // Keep the list in selection order: drop deselected, append new
            HashSet added = (HashSet) current.clone();
            HashSet removed = (HashSet) oldFileSet.clone();
            added.removeAll(oldFileSet);
            removed.removeAll(current);

            Iterator iter = removed.iterator();

            while (iter.hasNext()) {
               File file = (File) iter.next();
               fileList.remove(file);
            }

            iter = added.iterator();

            while (iter.hasNext()) {
               File file = (File) iter.next();
               fileList.add(file);
            }

            oldFileSet = current;

            if (preview != null) {
               // The preview shows for zero or one file, the ordering choices for two or more.
               preview.setVisible(files.length <= 1);
            }

            orderingPanel.setVisible(files.length > 1);
         }

         previewPanel.repaint();
      }
   }

   public File[] getFiles() {
      Comparator comparator = null;
      // Sorting a copy keeps fileList in selection order for later events.
      LinkedList newFileList = (LinkedList) fileList.clone();

      if (!selectedOrder.isSelected()) {
         if (alphaOrder.isSelected()) {
            comparator = new AlphaFileComparator();
         }

         if (numericOrder.isSelected()) {
            comparator = new AlphaNumericFileComparator();
         }

         if (comparator != null) {
            Collections.sort(newFileList, comparator);
         }
      }

      // toArray fills files in place when it is large enough, otherwise a new array of the list's
      // size is allocated.
      files = (File[]) newFileList.toArray(files);

      return files;
   }


   /**
    * Orders by lowercased file name, so case does not affect order; its equals throws, so it must
    * not be compared with other comparators.
    */
   class AlphaFileComparator implements Comparator {
      public int compare(Object o1, Object o2) {
         String file1 = ((File) o1).getName().toLowerCase();
         String file2 = ((File) o2).getName().toLowerCase();

         return file1.compareTo(file2);
      }

      public boolean equals(Object obj) {
         throw new RuntimeException("attempt to use equals in "
            + "AlphaFileComparator");
      }
   }


   /**
    * Splits names into rounds of text followed by digits, comparing the text, then whether a
    * number is present, then the number's value: img2.png sorts before img10.png because both
    * first rounds read img and 2 is less than 10.
    */
   class AlphaNumericFileComparator implements Comparator {
      public int compare(Object o1, Object o2) {
         int comparison = 0;
         long file1Int = 0;
         long file2Int = 0;
         boolean file1Digits = false;
         boolean file2Digits = false;
         StringBuffer file1Part = new StringBuffer();
         StringBuffer file2Part = new StringBuffer();
         int file1Index = 0;
         int file2Index = 0;
         String file1 = ((File) o1).getName().toLowerCase();
         String file2 = ((File) o2).getName().toLowerCase();

         while ((file1Index < file1.length()) && (file2Index < file2.length())) {
            // Reads text then digits and stops at the first non-digit after a digit run, leaving
            // the index on it for the next round.
            while (file1Index < file1.length()) {
               if (!Character.isDigit(file1.charAt(file1Index))) {
                  if (file1Digits) {
                     break;
                  }

                  file1Part.append(file1.charAt(file1Index));
               }
               else {
                  file1Digits = true;
                  file1Int = (file1Int * 10)
                     + Character.digit(file1.charAt(file1Index), 10);
               }

               ++file1Index;
            }

            while (file2Index < file2.length()) {
               if (!Character.isDigit(file2.charAt(file2Index))) {
                  if (file2Digits) {
                     break;
                  }

                  file2Part.append(file2.charAt(file2Index));
               }
               else {
                  file2Digits = true;
                  file2Int = (file2Int * 10)
                     + Character.digit(file2.charAt(file2Index), 10);
               }

               ++file2Index;
            }

            // The text buffers are not cleared between rounds, so this compares all text read so
            // far; earlier rounds already found it equal.
            comparison = file1Part.toString().compareTo(file2Part.toString());

            if (comparison != 0) {
               return comparison;
            }

            // a segment with a number sorts after one without
            if (file1Digits && !file2Digits) {
               return 1;
            }
            else if (file2Digits && !file1Digits) {
               return -1;
            }

            if (file1Int != file2Int) {
               return (file1Int < file2Int) ? -1 : 1;
            }

            file1Int = 0;
            file2Int = 0;
            file1Digits = false;
            file2Digits = false;
         }

         // When one name runs out first, the one with characters left sorts after.
         if (file1Index < file1.length()) {
            return 1;
         }

         if (file2Index < file2.length()) {
            return -1;
         }

         // Equal rounds fall back to plain comparison: a01 and a1 both read a with value 1 and end
         // together, then a01 sorts first because 0 is less than 1.
         return file1.compareTo(file2);
      }

      public boolean equals(Object obj) {
         throw new RuntimeException("attempt to use equals in "
            + "AlphaNumericFileComparator");
      }
   }
}
