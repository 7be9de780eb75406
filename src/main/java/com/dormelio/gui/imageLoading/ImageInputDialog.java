/*
 * Shows a modal dialog for choosing an image in one of three ways: a file tab (a chooser with a
 * preview), a palette tab listing the images of every loaded palette, or a button that makes a
 * blank transparent PNG. The OK and blank buttons call choose, which clears the earlier answer,
 * records the new one, sets result to 0 and hides the dialog. Cancel only hides the dialog, so
 * result stays 1. Callers check showModal for 0, then read getSelectedFile for a file choice, or
 * getImageBytes and getImageFileName for a palette or blank image.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.gui.EasyDialog;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * Asks for an image: a file, an image of the loaded palettes, or (when enabled) a blank image of
 * the given blank size. showModal returns 0 when an image was chosen.
 */
public class ImageInputDialog extends EasyDialog
{
   private static I18n i18n = new I18n(new Object() {});

   private JTabbedPane tabs = new JTabbedPane();
   private JFileChooser chooser;
   private JList paletteList = new JList();
   private JButton okButton = new JButton(i18n.getString("ImageInputDialog.okText"));
   private JButton blankButton = new JButton(i18n.getString("ImageInputDialog.blankText"));
   private JButton cancelButton = new JButton(i18n.getString("ImageInputDialog.cancelText"));
   /**
    * 1 means nothing was chosen; only a successful choose sets 0.
    */
   private int result = 1;
   private File selectedFile = null;
   private byte[] imageBytes = null;
   private String imageFileName = null;
   /**
    * Size of the blank image; choose raises either value to at least 1 pixel.
    */
   private int blankWidth, blankHeight;

   /**
    * query throws while the palettes cannot be used yet (still loading); the palette tab then
    * shows its message instead of the images.
    */
   public ImageInputDialog(Frame frame, String title, File imageFile,
      Palettes palettes, Runnable query, int maxWidth, int maxHeight,
      int blankWidth, int blankHeight)
   {
      super(frame, title, true);
      this.blankWidth = blankWidth;
      this.blankHeight = blankHeight;
      chooser = new CFileChooser(imageFile);
      // The chooser's own buttons are hidden because the dialog's OK and Cancel buttons act for
      // it.
      chooser.setControlButtonsAreShown(false);
      // The preview is a quarter of the maximum size, for example 800 x 600 gives 200 x 150.
      ImagePreview preview = new ImagePreview(chooser, maxWidth / 4, maxHeight / 4);
      chooser.setAccessory(preview);
      // Without this listener the preview would keep showing the file selected when the dialog was
      // built.
      chooser.addPropertyChangeListener(preview);
      tabs.add(i18n.getString("ImageInputDialog.fileTab"), chooser);
      try
      {
         // Runs before the palettes are read; a RuntimeException from the query or the iteration
         // lands in the catch, which puts the message in place of the list under the same tab
         // title.
         query.run();
         // All palettes' images go into one flat list, entry by entry, in iterator order.
         Vector images = new Vector();
         for (Iterator iter = palettes.paletteEntryIterator(); iter.hasNext();)
            for (Iterator data = ((PaletteEntry) iter.next()).imageDataIterator(); data.hasNext();)
               images.add(data.next());
         paletteList.setListData(images);
         tabs.add(i18n.getString("ImageInputDialog.paletteTab"), new JScrollPane(paletteList));
      }
      catch (RuntimeException ex)
      {
         tabs.add(i18n.getString("ImageInputDialog.paletteTab"), new JLabel(ex.getMessage()));
      }
      setContent(tabs);
      addActionButton(okButton, true);
      addAlternateActionButton(blankButton);
      addCancelButton(cancelButton);
      okButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            choose(false);
         }
      });
      blankButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            choose(true);
         }
      });
      cancelButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            hide();
         }
      });
   }

   public void enableBlankButton(boolean enable)
   {
      blankButton.setVisible(enable);
   }

   public int showModal()
   {
      // Reset so that a dialog shown again does not report the previous choice once it is
      // cancelled or closed.
      result = 1;
      show();
      return result;
   }

   private void choose(boolean blank)
   {
      // All three are cleared so that only the source of this choice is left set.
      selectedFile = null;
      imageBytes = null;
      imageFileName = null;
      if (blank)
      {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         try
         {
            // Makes a fully transparent ARGB image; for example, a blankWidth of 0 gives a
            // 1-pixel-wide PNG.
            ImageIO.write(new BufferedImage(Math.max(1, blankWidth),
               Math.max(1, blankHeight), BufferedImage.TYPE_INT_ARGB), "png", out);
         }
         catch (IOException ex)
         {
            // If encoding fails, the dialog stays open and result stays 1.
            return;
         }
         imageBytes = out.toByteArray();
         imageFileName = "blank.png";
      }
      else if (tabs.getSelectedComponent() == chooser)
      {
         // A choice from the file tab sets only selectedFile; with no file selected the dialog
         // stays open.
         selectedFile = chooser.getSelectedFile();
         if (selectedFile == null)
            return;
      }
      else if (paletteList.getSelectedValue() != null)
      {
         ImageData data = (ImageData) paletteList.getSelectedValue();
         // This is the palette's own byte array, not a copy.
         imageBytes = data.getImageBytes();
         imageFileName = data.getPathname();
      }
      else
         return;
      result = 0;
      hide();
   }

   public File getSelectedFile()
   {
      return selectedFile;
   }

   public String getImageFileName()
   {
      return imageFileName;
   }

   public byte[] getImageBytes()
   {
      return imageBytes;
   }
}
