/*
 * Shows a preview, in a JLabel of the given size, of the file selected in a chooser, scaled down
 * to fit. The constructor shows the chooser's current selection. After that, propertyChange
 * reloads the preview only when the selected file changes. showFile always drops the previous
 * image first, so a null, a folder or an image that cannot be decoded leaves the label empty.
 */
package com.dormelio.gui.imageLoading;

import java.awt.Dimension;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A file chooser accessory that shows the selected image file scaled to fit. The owner passes
 * the chooser's property changes to propertyChange.
 */
public class ImagePreview extends JLabel implements PropertyChangeListener
{
   private Image image = null;

   public ImagePreview(JFileChooser chooser, int width, int height)
   {
      super("", SwingConstants.CENTER);
      setPreferredSize(new Dimension(width, height));
      showFile(chooser.getSelectedFile());
   }

   public void propertyChange(PropertyChangeEvent e)
   {
      if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(e.getPropertyName()))
         showFile((File) e.getNewValue());
   }

   private void showFile(File file)
   {
      dispose();
      if (file == null || !file.isFile())
         return;
      image = new ImageIcon(file.getPath()).getImage();
      // A file that is not a readable image gives a size of zero or less, and the early return
      // then leaves no icon.
      int w = image.getWidth(null);
      int h = image.getHeight(null);
      Dimension size = getPreferredSize();
      if (w <= 0 || h <= 0)
         return;
      // The scale is capped at 1, so small images are never enlarged; for example, 400 x 200 in a
      // 100 x 100 label gives 0.25, so 100 x 50.
      double scale = Math.min(1.0, Math.min((double) size.width / w, (double) size.height / h));
      setIcon(new ImageIcon(image.getScaledInstance(Math.max(1, (int) (w * scale)),
         Math.max(1, (int) (h * scale)), Image.SCALE_FAST)));
   }

   /** Drop the image shown. */
   public void dispose()
   {
      setIcon(null);
      if (image != null)
         image.flush();
      image = null;
   }
}
