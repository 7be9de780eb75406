package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.Utils;
import com.dormelio.util.Debug;
import com.dormelio.util.MimeUtils;
import com.keypoint.PngEncoder;
import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.options.JPGOptions;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Static utility methods useful for for the production of applications with
 * dynamic palettes.
 */
public class ImageUtilities
{
  /** The <code>MIN_PNG_COMPRESSION</code> constant is the smallest compression value valid for PNG encoding
   */
  public static final int MIN_PNG_COMPRESSION = 0;

  /** The <code>MAX_PNG_COMPRESSION</code> constant is the largest compression value valid for PNG encoding
   */
  public static final int MAX_PNG_COMPRESSION = 9;

  private ImageUtilities()
  {
    /* No instances of this class are allowed */
  }

  /**
   * Crops an image to the smallest rectangle in which it differs from a background image.
   * Pixels that equal the background become fully transparent, all others fully opaque.
   * @param imgPixels the pixels of the image to be clipped.
   * @param colorMap the pixels of the background to compare against.
   * @param cRect pass in a rectangle holding the width and height of the pixel arrays, returns the clip region rectangle.
   * @param foundOpaque if the array has at least one element, sets the first to true if every pixel of the resulting image is opaque
   * @return the image with the unchanged region removed.
   */
  public static Image clipImage(int[] imgPixels, int[] colorMap, Rectangle cRect, boolean[] foundOpaque )
  {
    int pix;
    int alpha;
    boolean hasOpaque = true;
    // The scan treats cRect.x and cRect.y as the starting edges and indexes with dim.width as the
    // row stride, so both must begin at 0.
    cRect.setLocation(0,0);
    
    // dim keeps the full array size because boundArea overwrites cRect; the source index below
    // must still step by the original width.
    Dimension dim = new Dimension(cRect.width,cRect.height);
    
    // If every pixel matches the background, cRect ends with width and height 0 and the image
    // built below is empty.
    boundArea(colorMap,imgPixels,dim,cRect);
    
    int[] nBits = new int[cRect.width*cRect.height];
    
    for (int y1 = 0; y1 < cRect.height; y1++) {
      for (int x1 = 0; x1 < cRect.width; x1++) {
        int i1 = y1*cRect.width+x1;
        // This maps a cropped position back into the full array: with dim.width 100, cRect at
        // (10,5) and (x1,y1) = (2,3), i2 = 8*100+12 = 812.
        int i2 = (y1+cRect.y)*dim.width+(x1+cRect.x);
        // Any differing pixel becomes fully opaque whatever its own alpha; matching pixels become
        // transparent white.
        if (colorMap[i2] != imgPixels[i2]) {pix = imgPixels[i2]; alpha = 0xff; }
        else {pix = 0x00ffffff; alpha = 0; hasOpaque = false;}
        // The alpha byte is replaced, not combined: 0x80123456 with alpha 0xff gives 0xff123456.
        nBits[i1] = (pix & 0x00ffffff) | (alpha << 24);
      }
    }
    
        
    Image image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(cRect.width,cRect.height,nBits,0,cRect.width));

    // foundOpaque is an optional out-parameter; null or empty skips the report. With an empty
    // crop, hasOpaque stays true.
    if( foundOpaque != null && foundOpaque.length > 0 )
      foundOpaque[0] = hasOpaque;
    
    return image;
  }
  /**
   * Crops an image to the smallest rectangle that contains all pixels with a non-zero alpha value.
   * @param imgPixels the image to be clipped.
   * @param cRect pass in a rectangle holding the width and height of the pixel array, returns the clip region rectangle.
   * @return the image with the transparent border removed.
   */
  public static Image clipImage(int[] imgPixels, Rectangle cRect)
  {
     // dim keeps the original row stride before findOccupiedArea overwrites cRect.
     Dimension dim = new Dimension(cRect.width,cRect.height);
    
    // A pixel counts as occupied when its alpha byte is non-zero; a fully transparent image gives
    // a 0 by 0 region.
    findOccupiedArea(imgPixels,dim,cRect);
    
    int[] nBits = new int[cRect.width*cRect.height];
    
    for (int y1 = 0; y1 < cRect.height; y1++) {
      for (int x1 = 0; x1 < cRect.width; x1++) {
        int i1 = y1*cRect.width+x1;
        int i2 = (y1+cRect.y)*dim.width+(x1+cRect.x);
         // Pixels are copied unchanged, so partial alpha survives the crop.
         nBits[i1] = imgPixels[i2];
      }
    }        
    Image image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(cRect.width,cRect.height,nBits,0,cRect.width));
    
    return image;
  }

  /**
   * This is a support method for the background comparing form of <code>clipImage</code>.
   * @param colorMap the pixels of the background.
   * @param imgPixels the image to be clipped.
   * @param dim the <code>Dimension</code> of the pixel arrays.
   * @param cRect pass in a default clip region rectangle, returns the clip region rectangle.
   * 
   */
  public static void boundArea(int[] colorMap, int[] imgPixels, Dimension dim, Rectangle cRect)
  {

    // The top and bottom rows are trimmed first, so the left and right scans only test the
    // remaining band. Until the last two statements, height and width hold the exclusive bottom
    // and right edges, not sizes.
    int index = 0;

    //process for topRegion
    topRegion:
      while (cRect.y < cRect.height) {
        for (int x1 = 0; x1 < dim.width; x1++) {
          index = cRect.y*dim.width+x1;
          if (colorMap[index] != imgPixels[index]) break topRegion;
        }
        cRect.y++;
      }

    //process bottomRegion
    bottomRegion:
      while (cRect.height > cRect.y) {
        for (int x2 = 0; x2 < dim.width; x2++) {
          index = (cRect.height-1)*dim.width+x2;
          if (colorMap[index] != imgPixels[index]) break bottomRegion;
        }
        cRect.height--;
      }

    //process leftRegion
    leftRegion:
      while (cRect.x < dim.width) {
        for (int y3 = cRect.y; y3 < cRect.height; y3++) {
          index = y3*dim.width+cRect.x;
          if (colorMap[index] != imgPixels[index]) break leftRegion;
        }
        cRect.x++;
      }
    //process rightRegion
    rightRegion:
      while (cRect.width > cRect.x) {
        for (int y4 = cRect.y; y4 < cRect.height; y4++) {
          index = y4*dim.width+(cRect.width-1);
          if (colorMap[index] != imgPixels[index]) break rightRegion;
        }
        cRect.width--;
      }
    // This turns the edges into sizes: if rows 5 to 20 are kept, y is 5 and height 21 becomes 16.
    cRect.height -= cRect.y;
    cRect.width -= cRect.x;

  }

  /**
   * This is a support method for the alpha based <code>clipImage</code>.
   * @param imgPixels the image to be clipped.
   * @param dim the <code>Dimension</code> of the pixel array.
   * @param cRect pass in a default clip region rectangle, returns the clip region rectangle.
   * 
   */
  public static void findOccupiedArea(int[] imgPixels, Dimension dim, Rectangle cRect)
  {
    // This follows the same pattern and order as boundArea but tests the alpha byte instead of
    // comparing with a background.
    int index = 0;

    //process for topRegion
    topRegion:
      while (cRect.y < cRect.height) {
        for (int x1 = 0; x1 < dim.width; x1++) {
          index = cRect.y*dim.width+x1;
          // Only alpha decides, so a fully transparent pixel is empty whatever its colour bits.
          int alpha = imgPixels[index] & 0xff000000;
          if (alpha != 0) break topRegion;
        }
        cRect.y++;
      }

    //process bottomRegion
    bottomRegion:
      while (cRect.height > cRect.y) {
        for (int x2 = 0; x2 < dim.width; x2++) {
          index = (cRect.height-1)*dim.width+x2;
          int alpha = imgPixels[index] & 0xff000000;
          if (alpha != 0) break bottomRegion;
        }
        cRect.height--;
      }

    //process leftRegion
    leftRegion:
      while (cRect.x < dim.width) {
        for (int y3 = cRect.y; y3 < cRect.height; y3++) {
          index = y3*dim.width+cRect.x;
          int alpha = imgPixels[index] & 0xff000000;
          if (alpha != 0) break leftRegion;
        }
        cRect.x++;
      }

    //process rightRegion
    rightRegion:
      while (cRect.width > cRect.x) {
        for (int y4 = cRect.y; y4 < cRect.height; y4++) {
          index = y4*dim.width+(cRect.width-1);
          int alpha = imgPixels[index] & 0xff000000;
          if (alpha != 0) break rightRegion;
        }
        cRect.width--;
      }
    // This turns the edges into sizes, as in boundArea.
    cRect.height -= cRect.y;
    cRect.width -= cRect.x;

  }

  /**
   * Creates a compressed PNG image from an image.
   *
   * @param renderedImage the image to be encoded
   * @param compression the PNG compression level, from MIN_PNG_COMPRESSION to MAX_PNG_COMPRESSION.
   * @return a byte[] of the image in PNG format, null if the image could not be processed.
   */
  public static  byte[] createPNGImage(Image renderedImage, int compression)
  {
    byte[] bytesCompressed = null;

    try
    {     
      PngEncoder encoder = new PngEncoder(renderedImage, true, PngEncoder.FILTER_NONE, compression);

      bytesCompressed = encoder.pngEncode(true);
    }
    catch(Exception ise)
    {
      ise.printStackTrace();
    }

    // The result is null when encoding throws; the printed stack trace is the only record.
    return bytesCompressed;
  }
  /**
   * Creates a compressed Jpeg image from Image
   * @param quality the JPEG quality
   *
   * @return a byte[] of the image in JPEG format, null if the image could not be processed.
   */
  public static byte[] createJPEGImage(Image renderedImage,int quality)
  {
      byte[] bytesCompressed = null;
      try {
        // The encoding happens in memory; any Throwable, errors included, yields null.
        ByteArrayOutputStream      bo = new ByteArrayOutputStream();
        JPGOptions           jopts = new JPGOptions();
        jopts.setQuality(quality);
        JimiWriter                  jw = Jimi.createJimiWriter("image/jpeg", bo);
        jw.setOptions(jopts);
        jw.setSource(renderedImage);
        jw.putImage(bo);
        bo.flush();
        bo.close();
        bytesCompressed = bo.toByteArray();
      } catch(Throwable t ) {
        t.printStackTrace();
        bytesCompressed = null;
      }
      return bytesCompressed;
  }
  /**
   * Make a image from the data. If the format is GIF uses the default toolkit's image creation
   * otherwise uses Jimi. Does not return until the image is fully loaded or failed.
   *
   * @param mime the MIME type of the image, e.g. "image/gif".
   * @param imageBytes the data that is the image.
   * @return the image made from data, null if it could not be made
   */
  public static Image makeImage(String mime, byte[] imageBytes)
  {
    Image         image  = null;

    try {
      // A null mime throws here and is caught below, so the method returns null.
      if (mime.equals("image/gif")) {
        image = Toolkit.getDefaultToolkit().createImage( imageBytes );
      } else {
        image = Jimi.getImage(new ByteArrayInputStream( imageBytes ), mime);
      }
      // This blocks until loading ends; a failed load also yields null.
      if (!Utils.waitForImage(image)) {
        image = null;
      }
    } catch(Exception ex) {
      image = null;
    }
    return image;
  }
  /**
   * Make a image from the data. Uses the file name to select the mime type
   * used by Jimi to make the image. Does not return until the image is fully loaded or failed.
   *
   * @param fileName the file from which the data was read
   * @param imageBytes the data that is the image.
   * @return the image made from data, null if it could not be made
   */
  public static Image makeImage(byte[] imageBytes, String fileName)
  {
    Image         image  = null;

    try {
      // The file name only selects the decoder; the bytes come from imageBytes.
      String mimeType = MimeUtils.getMimeType(fileName);

      image = Jimi.getImage(new ByteArrayInputStream( imageBytes ), mimeType);

      if (!Utils.waitForImage(image)) {
        image = null;
      }

    } catch(Exception ex) {
      image = null;
    }
    return image;
  }
  /**
   * Get a pixel array from an AWT <code>Image</code>.
   * @param image the image
   * @return the pixel array of the image; if grabbing is interrupted the array may be incomplete
   */
  public static int[] getImageArray(Image image)
  {
       int imgW = image.getWidth(null);
       int imgH = image.getHeight(null);
       // getWidth and getHeight return -1 while unknown, so the image must already be loaded.
       int[] imageArray = new int[imgW*imgH];
       PixelGrabber imagegrabber = new PixelGrabber(image, 0, 0,
                                              imgW, imgH, imageArray,
                                              0, imgW);
       try {
         // On interruption the exception is logged and the partly filled array is still returned.
         imagegrabber.grabPixels();
       } catch (InterruptedException ex) {
         // The class reference is resolved once and cached in imageUtilitiesClass.
         Debug.exception(imageUtilitiesClass == null ? (imageUtilitiesClass = classForName("com.dormelio.gui.imageLoading.ImageUtilities")) : imageUtilitiesClass, "getImageArray", ex, true);
       }
      return imageArray;
  }
    // Lazily resolved class reference used for logging
    static Class imageUtilitiesClass;
    /**
     * This wraps the checked ClassNotFoundException in NoClassDefFoundError so it can be called
     * inside an expression.
     */
    static Class classForName(String className) throws NoClassDefFoundError
    {
       try {
            return Class.forName(className);
        }
       catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }
}
