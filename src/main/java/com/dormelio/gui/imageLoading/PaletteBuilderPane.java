/*
 * Edits one palette through a PropertyTableModel: a title field, a single-selection table of its
 * images, a 150-pixel preview and add and remove buttons. Every edit goes to the model first and
 * is then reported to titleListener.paletteChanged. A title edit also calls titleChanged with this
 * pane, so the owner can tell which tab it was. Each change of table selection calls
 * getSelectedImageData to refresh the preview.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * One tab of the PaletteBuilderDialog: the title of a palette, its images and a preview of the
 * selected one; images are added from files and removed.
 */
public class PaletteBuilderPane extends JPanel implements DocumentListener
{
   static I18n i18n = new I18n(new Object() {});

   /**
    * Told of every change to this palette; the owner uses titleChanged to relabel the tab.
    */
   PaletteModificationListener titleListener;
   PropertyTableModel propertyTableModel;
   JTextField paletteTitle = new JTextField();
   JTable propertiesTable;
   JLabel preview = new JLabel("", SwingConstants.CENTER);
   private JButton addFile = new JButton(i18n.getString("PaletteBuilderPane.addFileText"));
   private JButton removeFile = new JButton(i18n.getString("PaletteBuilderPane.removeFileText"));

   public PaletteBuilderPane(PaletteEntry palette, PaletteModificationListener titleListener)
   {
      super(new BorderLayout(5, 5));
      this.titleListener = titleListener;
      propertyTableModel = new PropertyTableModel(palette);
      propertiesTable = new JTable(propertyTableModel);
      propertiesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // The text is set before the document listener is added, so the initial fill is not reported
      // as an edit.
      paletteTitle.setText(propertyTableModel.getTitle());
      paletteTitle.getDocument().addDocumentListener(this);
      // Only the preferred size is fixed; the icon is scaled to the label's actual size when it is
      // shown.
      preview.setPreferredSize(new Dimension(150, 150));

      JPanel titlePanel = new JPanel(new BorderLayout(5, 5));
      titlePanel.add(new JLabel(i18n.getString("PaletteBuilderPane.titleLabel")), BorderLayout.WEST);
      titlePanel.add(paletteTitle, BorderLayout.CENTER);
      JPanel buttons = new JPanel();
      buttons.add(addFile);
      buttons.add(removeFile);
      add(titlePanel, BorderLayout.NORTH);
      add(new JScrollPane(propertiesTable), BorderLayout.CENTER);
      add(preview, BorderLayout.EAST);
      add(buttons, BorderLayout.SOUTH);

      propertiesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent e)
         {
            // The returned data is not needed here; the call only refreshes the preview.
            getSelectedImageData();
         }
      });
      addFile.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            addFile();
         }
      });
      removeFile.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            int row = propertiesTable.getSelectedRow();
            // -1 means no row is selected; then nothing is removed and no change is reported.
            if (row >= 0)
            {
               propertyTableModel.removeEntry(row);
               titleListener.paletteChanged();
            }
         }
      });
   }

   public String getTitle()
   {
      return propertyTableModel.getTitle();
   }

   public PropertyTableModel getPropertyTableModel()
   {
      return propertyTableModel;
   }

   /**
    * Show the selected image in the preview; returns its data, null when none is selected.
    */
   public ImageData getSelectedImageData()
   {
      int row = propertiesTable.getSelectedRow();
      // The selected table row is used as the index into the model's entries.
      ImageData data = row < 0 ? null : propertyTableModel.getEntry(row).getData();
      // Before the label is laid out its size is 0, so getImageIcon returns null and no icon is
      // shown.
      preview.setIcon(data == null ? null : data.getImageIcon(
         preview.getWidth(), preview.getHeight()));
      return data;
   }

   private void addFile()
   {
      JFileChooser chooser = new CFileChooser(Platform.getDefaultDir());
      if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
         return;
      File file = chooser.getSelectedFile();
      // Entries are told apart by file name alone, so a file with the same name from another
      // folder is refused with a message and nothing is added.
      if (propertyTableModel.contains(file.getName()))
      {
         ModalDialog.showMessageDialog(this,
            i18n.getString("PaletteEntry.duplicateEntry", file.getName()));
         return;
      }
      try
      {
         // The buffer is sized from the file length; the loop keeps reading until the buffer is
         // full or read returns 0 or -1.
         byte[] buffer = new byte[(int) file.length()];
         FileInputStream in = new FileInputStream(file);
         try
         {
            for (int n = 0, r; n < buffer.length && (r = in.read(buffer, n, buffer.length - n)) > 0;)
               n += r;
         }
         finally
         {
            in.close();
         }
         // cacheImage is true, so the decoded image is kept for later previews.
         propertyTableModel.addEntry(new ImageData(buffer, file.getName(), true));
         titleListener.paletteChanged();
      }
      catch (IOException ex)
      {
         // On a read error only the message is shown; the model is unchanged and no change is
         // reported.
         ModalDialog.showMessageDialog(this, ex.getMessage());
      }
   }

   void titleEdited()
   {
      propertyTableModel.setTitle(paletteTitle.getText());
      // The title is read back from the model after it is set, so the listener gets the value the
      // model holds.
      titleListener.titleChanged(propertyTableModel.getTitle(), this);
      titleListener.paletteChanged();
   }

   public void insertUpdate(DocumentEvent e)
   {
      // Inserts and removals each report a title edit, so typing reports one change per keystroke.
      titleEdited();
   }

   public void removeUpdate(DocumentEvent e)
   {
      titleEdited();
   }

   /**
    * Attribute changes do not alter the plain-text title, so they are ignored.
    */
   public void changedUpdate(DocumentEvent e)
   {
   }
}
