/*
 * Keeps the user's own palette libraries in step in three places: the shared addedPalettes list of
 * path strings, this dialog's list model, and the loaded Palettes. Adding a jar appends its path
 * to both lists and loads its palettes at once, marked as added. Removing the selected path drops
 * it from both lists and removes the palettes read from that file. Each change to addedPalettes
 * runs inside a lock on that list, since the same list is passed in from outside and may be read
 * elsewhere.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.gui.EasyDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lists the palette libraries the user added (addedPalettes, paths) and adds or removes them: an
 * added library is loaded into palettes at once, a removed one is dropped from it.
 */
public class PaletteOrganizeDialog extends EasyDialog
{
   private static I18n i18n = new I18n(new Object() {});

   /**
    * Path strings of the added libraries, shared with the caller; every read or write here locks
    * on the list itself.
    */
   private ArrayList addedPalettes;
   private Palettes palettes;
   private DefaultListModel listModel = new DefaultListModel();
   private JList list = new JList(listModel);
   private JButton addButton = new JButton(i18n.getString("PaletteOrganizeDialog.addText"));
   private JButton removeButton = new JButton(i18n.getString("PaletteOrganizeDialog.removeText"));
   private JButton closeButton = new JButton(i18n.getString("PaletteOrganizeDialog.closeText"));

   public PaletteOrganizeDialog(Frame frame, String title,
      ArrayList addedPalettes, Palettes palettes, String addedPalettesKey)
   {
      super(frame, title, false);
      this.addedPalettes = addedPalettes;
      this.palettes = palettes;
      // Copies the paths into the list model under the list's lock so the copy is not taken while
      // the list is being changed.
      synchronized (addedPalettes)
      {
         for (int i = 0; i < addedPalettes.size(); i++)
            listModel.addElement(addedPalettes.get(i));
      }
      JPanel content = new JPanel(new BorderLayout(5, 5));
      JPanel buttons = new JPanel();
      buttons.add(addButton);
      buttons.add(removeButton);
      content.add(new JScrollPane(list), BorderLayout.CENTER);
      content.add(buttons, BorderLayout.SOUTH);
      setContent(content);
      addCancelButton(closeButton);
      addButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            add();
         }
      });
      removeButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            remove();
         }
      });
      closeButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            // Only hides the dialog, so the same instance and its list can be shown again.
            hide();
         }
      });
   }

   private void add()
   {
      JFileChooser chooser = new CFileChooser(Platform.getDefaultDir());
      chooser.addChoosableFileFilter(new PaletteFileFilter());
      if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
         return;
      File file = chooser.getSelectedFile();
      // Skips anything that is not an existing file, and any path already listed, so one library
      // is never loaded twice through this dialog.
      if (!file.isFile() || listModel.contains(file.getPath()))
         return;
      synchronized (addedPalettes)
      {
         addedPalettes.add(file.getPath());
      }
      listModel.addElement(file.getPath());
      // Loads with added set to true, so the new palettes report isAdded and can later be dropped
      // by remove.
      palettes.loadPaletteFile(file, true);
   }

   private void remove()
   {
      // Null when no row is selected, in which case nothing changes.
      String path = (String) list.getSelectedValue();
      if (path == null)
         return;
      synchronized (addedPalettes)
      {
         addedPalettes.remove(path);
      }
      listModel.removeElement(path);
      // A new File built from the same path string equals the File that loadPaletteFile stored in
      // each entry, so removePaletteFile finds those palettes.
      palettes.removePaletteFile(new File(path));
   }
}
