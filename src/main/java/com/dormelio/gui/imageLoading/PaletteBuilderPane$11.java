/*
 * Background task that loads the file chosen in the load dialog into the palette table. It reads
 * the whole file, decodes it with ImageUtilities.makeImage, and rejects images above
 * Jimi.MAX_IMAGE_PIXELS. It then crops the fully transparent border and re-encodes the image as
 * PNG at maximum compression, keeping the PNG only when it is no larger than the file. The result
 * is wrapped in ImageData and added to the owner's table unless its suffixed name is already
 * present. On every path, the dialog is hidden and hasRun is set last.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.sun.jimi.core.Jimi;

import java.awt.Image;
import java.awt.Rectangle;
import java.io.FileInputStream;
import javax.swing.JOptionPane;

class PaletteBuilderPane$11 implements Runnable
{
  private final PaletteBuilderPane.LoadDialog dialog;

  PaletteBuilderPane$11(PaletteBuilderPane.LoadDialog dialog)
  {
    this.dialog = dialog;
  }

  public void run()
  {
    Image image = null;
    try {
      // The buffer is sized from the file length, and that length is the baseline the PNG size is
      // compared against below.
      byte[] buffer = new byte[(int)dialog.file.length()];
      FileInputStream in = new FileInputStream(dialog.file);
      in.read(buffer);
      in.close();
      image = ImageUtilities.makeImage(buffer, dialog.file.getName());
      // A null image from failed decoding also takes the else branch, so it gets the same too-big
      // message as an oversized image.
      if( image != null && image.getWidth(dialog) * image.getHeight(dialog) <= Jimi.MAX_IMAGE_PIXELS ) {
        byte[] newBuffer;
      
        // Starts as the full image bounds, and clipImage shrinks it in place to the
        // non-transparent region. For example, a 100x80 image with content only in columns 10 to
        // 19 ends with x=10 and width=10.
        Rectangle trimmedArea = new Rectangle(0, 0, image.getWidth(dialog), image.getHeight(dialog));
      
        int[] imageArray = ImageUtilities.getImageArray(image);
        image = ImageUtilities.clipImage(imageArray, trimmedArea);

        newBuffer = ImageUtilities.createPNGImage(image, ImageUtilities.MAX_PNG_COMPRESSION);
        String outFileString = dialog.file.getName();

        // keep the PNG encoding only if it is not larger than the original data
        if( newBuffer.length <=  buffer.length )
        {
          int dot = outFileString.lastIndexOf(".");
          // Replaces everything after the last dot, so photo.jpg becomes photo.png, while a name
          // with no dot simply gets .png appended.
          outFileString = (dot >= 0 ? outFileString.substring(0, dot) : outFileString)+".png";
          buffer = newBuffer;
        }

        ImageData data = new ImageData(buffer, outFileString, dialog.file.getPath(), dialog.url, image);

        // the image now belongs to data and must not be flushed below
        image = null;
        try {
          // Duplicates are detected by suffixed file name, and a rejected or failed entry has its
          // image data flushed so it is not kept.
          if (dialog.owner.propertyTableModel.contains(data.getSuffixedFileName())) {
            data.flushImageData();
            ModalDialog.showMessageDialog(
                dialog,
                PaletteBuilderPane.i18n.getString("PaletteEntry.duplicateEntry", data.getPathname()),
                PaletteBuilderPane.i18n.getString("PaletteEntry.duplicateEntryTitle"),
                JOptionPane.OK_OPTION);
          } else if (dialog.owner.propertyTableModel.addEntry(data, dialog)) {
            dialog.owner.titleListener.paletteChanged();
          } else{
              data.flushImageData();
          }
        } catch (RuntimeException re) {

          if( data != null) data.flushImageData();
          ModalDialog.showMessageDialog(dialog, re.getMessage());
        } finally {
          data = null;
          buffer = null;
          newBuffer = null;
          System.gc();
        }
      } else {
        ModalDialog.showMessageDialog(dialog.owner,
          PaletteBuilderPane.i18n.getString("PaletteBuilderPane.tooBigMessage", dialog.file.getName()),
          PaletteBuilderPane.i18n.getString("PalletteBuilderPane.tooBigTitle"),
          JOptionPane.OK_OPTION);
      }
    } catch (Exception e) {
      Debug.exception(this, "loadImage", e, true);
    } finally {
      if (image != null) image.flush();
      // This finally block runs whether loading succeeded or failed, so the dialog always closes
      // before hasRun reports completion.
      dialog.hide();
      dialog.hasRun = true;
    }
  }
}
