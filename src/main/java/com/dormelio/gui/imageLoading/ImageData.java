package com.dormelio.gui.imageLoading;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * One image of a palette: its bytes and the path name it has in the palette library.
 */
public class ImageData
{
   private byte[] imageBytes;
   private String pathname;
   private Image image = null;
   /** Keep the decoded image once made (the palettes' useCache). */
   private boolean cacheImage;

   public ImageData(byte[] imageBytes, String pathname, boolean cacheImage)
   {
      this.imageBytes = imageBytes;
      this.pathname = pathname;
      this.cacheImage = cacheImage;
   }

   public String getPathname()
   {
      return pathname;
   }

   public byte[] getImageBytes()
   {
      return imageBytes;
   }

   public Image getImage()
   {
      if (image != null)
         return image;
      Image img = new ImageIcon(imageBytes).getImage();
      if (cacheImage)
         image = img;
      return img;
   }

   /**
    * The image scaled to fit width x height, keeping its aspect; null if it cannot be decoded.
    */
   public ImageIcon getImageIcon(int width, int height)
   {
      Image img = getImage();
      int w = img.getWidth(null);
      int h = img.getHeight(null);
      if (w <= 0 || h <= 0 || width <= 0 || height <= 0)
         return null;
      double scale = Math.min(1.0, Math.min((double) width / w, (double) height / h));
      return new ImageIcon(img.getScaledInstance(Math.max(1, (int) (w * scale)),
         Math.max(1, (int) (h * scale)), Image.SCALE_SMOOTH));
   }

   public void flushImageData()
   {
      if (image != null)
         image.flush();
      image = null;
   }

   public String toString()
   {
      return pathname;
   }
}
