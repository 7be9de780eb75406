package com.dormelio.java2d;

import com.dormelio.compatibility.Utils;

import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

/**
 * Wrapper class providing a subset of Java 2D rendering functionality for a
 * classic Java (java.awt.Graphics) context.  Most Graphics calls are passed
 * through to the wrapped context, while lines, shapes, rectangles, ovals,
 * strings and images are additionally drawn with support for translucent
 * colors and alpha compositing by rendering them into temporary pixel
 * arrays.
 * <ul>
 * <li>Fully transparent colors are not drawn at all; partially transparent
 *     colors set on the wrapped context are blended with a fixed formula.
 * <li>Transparency support for strings is only rudimentary and may not always
 *     give desirable results, especially if characters overlap.
 * <li>Rendering hints are ignored.
 * <li>Only BasicStroke strokes are supported.
 * <li>Paints other than colors are not supported.
 * <li>Only SRC_OVER composition is supported.
 * <li>Arbitrary transformations are not supported.  Coordinate systems can
 *     be translated, and the scale(double, double) method only affects
 *     images drawn without an explicit size.
 * <li>Image draw methods with a background color, a source rectangle or a
 *     transformation are not supported.
 * </ul>
 */

public class J2DGraphics extends Graphics2D
   {


   ///////////////////////////////////////////////////////////////////////////
   //
   // Constants
   //
   ///////////////////////////////////////////////////////////////////////////


   /** Small number to avoid dealing with rounding issues. */
   private static final float EPS = 1.0E-5f;

   /** Opaqueness value for "invisible" shapes. */
   private static final int INVISIBLE = 0;

   /** Opaqueness value for opaque shapes. */
   private static final int OPAQUE = 255;

   /** Mask for RGB components in Color values. */
   private static final int RGB_MASK = 0x00ffffff;


   // Indices into coordinate pairs.

   /** Index of X coordinate in coordinate pairs. */
   private static final int X = 0;
   /** Index of Y coordinate in coordinate pairs. */
   private static final int Y = 1;


   ///////////////////////////////////////////////////////////////////////////
   //
   // Static fields
   //
   ///////////////////////////////////////////////////////////////////////////


   /** Dummy Frame used for creating some resources, etc. */
   private static Frame dummyFrame;


   // Static initializer.

   static
   {
      // addNotify creates the native peer; Component.createImage(width, height) returns null for a
      // component that is not displayable. Creating a Frame requires a display.
      dummyFrame = new Frame();
      dummyFrame.addNotify();
   }


   ///////////////////////////////////////////////////////////////////////////
   //
   // Instance fields
   //
   ///////////////////////////////////////////////////////////////////////////


   /** Opaqueness reduction factor for alpha compositing. */
   private float alphaScale;

   /** Current color of the rendering context. */
   private Color color;

   /** Current composition of the rendering context. */
   private Composite comp;

   /** Current dash pattern for the Graphics Pen, <code>null</code> for none. */
   private float[] dashArray;

   /** Current index into the dash array. */
   private int dashArrayIdx;

   /** Current dash phase (initial dash pattern offset. */
   private float dashPhase;

   /** Current dash value left at the <code>dashArrayIdx</code> index. */
   private float dashValueLeft;

   /**
    * Graphics object the operations of which are used as implementation basis.
    */
   private Graphics gc;

   /** Line cap value for the Graphics Pen. */
   private int lineCap;

   /** Line join value for the Graphics Pen. */
   private int lineJoin;

   /** Width of the Graphics Pen. */
   private float lineWidth;

   /** Miter limit value the Graphics pen. */
   private float miterLimit;

   /** Bounding box of the pixel array currently being rendered. */
   private java.awt.Rectangle pixBnd;

   /** ARGB pixel array (for drawing images, texts, etc). */
   private int[] pix;

   /** Last used fill color (in integer pixel format). */
   private int pixARGB;

   /** Scaling factor for X coordinates. */
   private double scaleX;

   /** Scaling factor for Y coordinates. */
   private double scaleY;


   ///////////////////////////////////////////////////////////////////////////
   //
   // Constructors
   //
   ///////////////////////////////////////////////////////////////////////////


   /**
    * Initialize a new instance.
    *
    * @param  subject  Graphics context to use for drawing operations
    */
   public J2DGraphics(Graphics subject)
      {
      /*
       * Initialize instance fields.
       */
      alphaScale = 1.0f;
      color = null;
      comp = AlphaComposite.SrcOver;
      dashArray = null;
      dashArrayIdx = 0;
      dashPhase = 0.0f;
      dashValueLeft = 0.0f;
      gc = null;
      lineCap = BasicStroke.CAP_SQUARE;
      lineJoin = BasicStroke.JOIN_MITER;
      lineWidth = 1.0f;
      miterLimit = 10.0f;
      pix = null;
      pixARGB = 0;
      pixBnd = null;
      scaleX = 1.0;
      scaleY = 1.0;

      /*
       * Setup the rendering context.
       */
      gc = subject;
      // The starting color and alpha are the wrapped context's current color.
      color = new Color(gc.getColor());
      }


   ///////////////////////////////////////////////////////////////////////////
   //
   // Instance methods
   //
   ///////////////////////////////////////////////////////////////////////////


   // Provide all methods of java.awt.Graphics:

   public Graphics create()
      {
      // The copy is the plain wrapped context: alpha scaling, stroke and scale factors of this
      // object do not carry over.
      return gc.create();
      }


   public Graphics create(int x, int y, int width, int height)
      {
      return gc.create(x, y, width, height);
      }


   public void translate(int x, int y)
      {
      gc.translate(x, y);
      }


   public void scale(double xscale, double yscale)
      {
      scaleX = xscale;
      scaleY = yscale;
      }


   public java.awt.Color getColor()
      {
      // Reapplies the stored color to the wrapped context with the current alphaScale before
      // returning it.
      setColor(color);

      return color;
      }


   public void setColor(java.awt.Color color)
      {
      this.color = new Color(color);

      // The package Color goes through the blending overload; any other java.awt.Color is set on
      // the wrapped context unchanged, while this.color still supplies the alpha checks in the
      // draw methods.
      if (color instanceof Color)
         {
         setColor((Color)color);
         }
      else
         {
         gc.setColor(color);
         }
      }


   public void setColor(Color color)
      {
      this.color = new Color(color);

      // Alpha is scaled by the composite's factor and rounded, so 254.6 counts as opaque and 0.4
      // as invisible.
      int alpha = Math.round(color.getAlpha() * alphaScale);

      if (alpha == OPAQUE)
         {
         gc.setColor(color);
         }
      else if (alpha == INVISIBLE)
         {
         gc.setColor(java.awt.Color.white);
         }
      else
         {
         float r = (color.getRed() / 255.0f);
         float g = (color.getGreen() / 255.0f);
         float b = (color.getBlue() / 255.0f);

         /*
          * Blend each color component with its complement, weighted by
          * the alpha value, so that partially transparent colors are
          * drawn faded.
          */
         float alphaFrac = (alpha / 510.0f) + 0.5f;

         // alphaFrac runs from 0.5 (alpha near 0) to 1 (opaque), and each component moves that far
         // toward itself from its complement. Alpha 128 gives alphaFrac ≈ 0.751, so red 1 stays
         // 0.751 and black 0 becomes 0.249; near alpha 0 every color fades to mid gray.
         Color x = new Color((r * alphaFrac) + ((1 - r) * (1 - alphaFrac)),
               (g * alphaFrac) + ((1 - g) * (1 - alphaFrac)),
               (b * alphaFrac) + ((1 - b) * (1 - alphaFrac)));

         gc.setColor(x);
         }
      }


   public void setPaintMode()
      {
      gc.setPaintMode();
      }


   public void setXORMode(java.awt.Color color1)
      {
      gc.setXORMode(color1);
      }


   public java.awt.Font getFont()
      {
      return gc.getFont();
      }


   public void setFont(java.awt.Font font)
      {
      gc.setFont(font);
      }


   public FontMetrics getFontMetrics()
      {
      return gc.getFontMetrics();
      }


   public FontMetrics getFontMetrics(java.awt.Font f)
      {
      return gc.getFontMetrics(f);
      }


   public java.awt.Rectangle getClipBounds()
      {
      return gc.getClipBounds();
      }


   public void clipRect(int x, int y, int width, int height)
      {
      gc.clipRect(x, y, width, height);
      }


   public void setClip(int x, int y, int width, int height)
      {
      gc.setClip(x, y, width, height);
      }


   public java.awt.Shape getClip()
      {
      return gc.getClip();
      }


   public void setClip(java.awt.Shape clip)
      {
      gc.setClip(clip);
      }


   public void copyArea(int x, int y, int width, int height, int dx, int dy)
      {
      gc.copyArea(x, y, width, height, dx, dy);
      }


   public void drawLine(int x1, int y1, int x2, int y2)
      {
      draw(new Line2D.Float(x1, y1, x2, y2));
      }


   public void fillRect(int x, int y, int width, int height)
      {
      int alpha = Math.round(color.getAlpha() * alphaScale);

      if (alpha == 0)
         {
         /*
          * Do nothing.
          */
         }
      else if (alpha == OPAQUE)
         {
         gc.fillRect(x, y, width, height);
         }
      else
         {
         /*
          * Draw a bitmap version of the rectangle if the transparency
          * value does not cause it to be fully invisible.
          */

         // Build the bounding box for clipping the rectangle.

         java.awt.Rectangle clipBnd = gc.getClipBounds();
         java.awt.Rectangle rectBnd = new java.awt.Rectangle(x, y, width, height);

         if (clipBnd == null)
            {
            this.pixBnd = rectBnd;
            }
         else
            {
            this.pixBnd = clipBnd.intersection(rectBnd);
            }

         int pixCnt = pixBnd.width * pixBnd.height;

         if (pixCnt < 1)
            {
            /*
             * Nothing inside the clipping region, there can't be anything to
             * do.
             */
            return;
            }

         // Local variable; the field pixARGB is left unchanged.
         int pixARGB = (alpha << 24) | (color.getRed() << 16) |
                       (color.getGreen() << 8) | color.getBlue();

         // The whole box gets the translucent color.
         preparePix(pixCnt, pixARGB);

         Image image = Toolkit.getDefaultToolkit()
                              .createImage(new MemoryImageSource(pixBnd.width,
                                                                 pixBnd.height,
                                                                 pix,
                                                                 0,
                                                                 pixBnd.width));
         gc.drawImage(image, pixBnd.x, pixBnd.y, null);
         image.flush();
         }
      }


   public void drawRect(int x, int y, int width, int height)
      {
      draw(new Rectangle2D.Float(x, y, width, height));
      }


   public void clearRect(int x, int y, int width, int height)
      {
      gc.clearRect(x, y, width, height);
      }


   public void drawRoundRect(int x, int y, int width, int height, int arcWidth,
                             int arcHeight)
      {
      draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
      }


   public void fillRoundRect(int x, int y, int width, int height, int arcWidth,
                             int arcHeight)
      {
      // Only square corners get the translucent path through fillRect; rounded ones are drawn
      // directly with the blended color set on the wrapped context.
      if ((arcWidth == 0) || (arcHeight == 0))
         {
         fillRect(x, y, width, height);
         }
      else
         {
         gc.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
         }
      }


   public void draw3DRect(int x, int y, int width, int height, boolean raisedBorder)
      {
      gc.draw3DRect(x, y, width, height, raisedBorder);
      }


   public void fill3DRect(int x, int y, int width, int height, boolean raisedBorder)
      {
      gc.fill3DRect(x, y, width, height, raisedBorder);
      }


   public void drawOval(int x, int y, int width, int height)
      {
      draw(new Ellipse2D.Float(x, y, width, height));
      }


   public void fillOval(int x, int y, int width, int height)
      {
      /*
       * Calculate the opaqueness value.
       */
      int alpha = Math.round(color.getAlpha() * alphaScale);

      if (alpha == 0)
         {
         /*
          * Do nothing.
          */
         }
      else if (alpha != OPAQUE)
         {
         // Build the bounding box for clipping the circle.

         java.awt.Rectangle clipBnd = gc.getClipBounds();
         java.awt.Rectangle rectBnd = new java.awt.Rectangle(x, y, width, height);

         if (clipBnd == null)
            {
            this.pixBnd = rectBnd;
            }
         else
            {
            this.pixBnd = clipBnd.intersection(rectBnd);
            }

         int pixCnt = pixBnd.width * pixBnd.height;

         if (pixCnt < 1)
            {
            /*
             * Nothing inside the clipping region, there can't be anything to
             * do.
             */
            return;
            }

         // This assigns the field, and a nonzero field makes paintConvexPolygon write into the
         // pixel array instead of the wrapped context.
         pixARGB = (alpha << 24) | (color.getRed() << 16) |
                   (color.getGreen() << 8) | color.getBlue();

         // Cleared to transparent so that only the ellipse spans carry the color.
         preparePix(pixCnt, 0);

         int a, b, u, v, xL, xR, h, k;

         long aa, bb, dev, devU, devV, devUV;

         /*
          * Using a Bresenham algorithm for integer calculations only to
          * determine the extreme pixels for the ellipse.
          */
         a = width / 2;
         // Half axes round down: width 7 gives a = 3 with centre h = x + 3. Width 4 gives a = 2, so
         // the centre row spans x to x + 4, five pixels, which the clamp to pixBnd trims to four.
         b = height / 2;

         h = x + a;
         k = y + b;

         u = a;
         v = 0;
         dev = 0;
         aa = (long)a * a;
         bb = (long)b * b;

         // draw horizontal center line
         if (pixBnd.y <= k && k < pixBnd.y + pixBnd.height)
            {
            xL = (h - u >= pixBnd.x) ? h - u : pixBnd.x;
            xR = (h + u < pixBnd.x + pixBnd.width) ? h + u
                                                   : pixBnd.x + pixBnd.width - 1;

            // Subtracting pixBnd.x lets absolute x values index the row directly as pix[i +
            // pixOff].
            int pixOff = ((k - pixBnd.y) * pixBnd.width) - pixBnd.x;

            for (int i = xL; i <= xR; i++)
               {
               pix[i + pixOff] = pixARGB;
               }
            }

         // rasterize both halfes of ellipse
         while ((u > 0) || (v < b))
            {
            // dev is the scaled error b²u² + a²v² − a²b² of the current point (u, v), 0 at the
            // start (a, 0). devU, devV and devUV are that error after stepping inward, downward or
            // both, and the step with the smallest magnitude is taken; the loop ends at (0, b).
            devU = bb * (1 - u - u) + dev;
            devV = aa * (1 + v + v) + dev;
            devUV = devU + devV - dev;

            if (Math.abs(devUV) <= Math.abs(devU))
               {
               if (Math.abs(devUV) <= Math.abs(devV))
                  {
                  u--;
                  v++;
                  dev = devUV;
                  }
               else
                  {
                  v++;
                  dev = devV;
                  }
               }
            else if (Math.abs(devU) <= Math.abs(devV))
               {
               u--;
               dev = devU;
               }
            else
               {
               v++;
               dev = devV;
               }

            // upper halfe
            if ((pixBnd.y <= k - v) && (k - v < pixBnd.y + pixBnd.height))
               {
               // A row is filled again while v stays the same and u shrinks; the later span lies
               // inside the earlier one, and the color is the same.
               xL = (h - u >= pixBnd.x) ? h - u : pixBnd.x;
               xR = (h + u < pixBnd.x + pixBnd.width) ? h + u
                                                      : pixBnd.x + pixBnd.width - 1;

               int pixOff = ((k - v - pixBnd.y) * pixBnd.width) - pixBnd.x;

               for (int i = xL; i <= xR; i++)
                  {
                  pix[i + pixOff] = pixARGB;
                  }
               }

            // lower half
            if ((pixBnd.y <= k + v) && (k + v < pixBnd.y + pixBnd.height))
               {
               xL = (h - u >= pixBnd.x) ? h - u : pixBnd.x;
               xR = (h + u < pixBnd.x + pixBnd.width) ? h + u
                                                      : pixBnd.x + pixBnd.width - 1;

               int pixOff = ((k + v - pixBnd.y) * pixBnd.width) - pixBnd.x;

               for (int i = xL; i <= xR; i++)
                  {
                  pix[i + pixOff] = pixARGB;
                  }
               }
            }

         Image image = Toolkit.getDefaultToolkit()
                              .createImage(new MemoryImageSource(pixBnd.width,
                                                                 pixBnd.height,
                                                                 pix,
                                                                 0,
                                                                 pixBnd.width));
         gc.drawImage(image, pixBnd.x, pixBnd.y, null);
         image.flush();
         }
      else
         {
         /*
          * Draw the non-transparent oval with the default algorithm.
          */
         gc.fillOval(x, y, width, height);
         }
      }


   public void drawArc(int x, int y, int width, int height, int startAngle,
                       int arcAngle)
      {
      gc.drawArc(x, y, width, height, startAngle, arcAngle);
      }


   public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
      {
      gc.fillArc(x, y, width, height, startAngle, arcAngle);
      }


   public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints)
      {
      gc.drawPolyline(xPoints, yPoints, nPoints);
      }


   public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints)
      {
      gc.drawPolygon(xPoints, yPoints, nPoints);
      }


   public void drawPolygon(Polygon p)
      {
      gc.drawPolygon(p);
      }


   public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints)
      {
      gc.fillPolygon(xPoints, yPoints, nPoints);
      }


   public void fillPolygon(Polygon p)
      {
      gc.fillPolygon(p);
      }


   public void drawString(String str, int x, int y)
      {
      /*
       * Calculate the opaqueness value.
       */
      int alpha = Math.round(color.getAlpha() * alphaScale);

      if (alpha == INVISIBLE)
         {
         // Do not render invisible strings.
         return;
         }

      /*
       * Build a cleaned up string that does not contain any carriage
       * returns or line feeds.
       */
      String editedStr = "";

      // Carriage returns and line feeds are removed before either path, so both draw and measure
      // the same text.
      for (int i = 0; i < str.length(); i++)
         {
         char c = str.charAt(i);

         if ((c != '\r') && (c != '\n'))
            {
            editedStr += c;
            }
         }

      if (alpha == OPAQUE)
         {
         /*
          * Draw fully opaque strings with the default algorithm.
          */
         gc.drawString(editedStr, x, y);
         }
      else
         {
         /*
          * Otherwise revert to a transparency-preserving rendering scheme
          * that uses a temporary bitmap version of the string to render.
          */
         java.awt.Font font = gc.getFont();
         FontMetrics metrics = Toolkit.getDefaultToolkit()
                                      .getFontMetrics(font);
         int ascent = metrics.getAscent();
         int height = ascent + metrics.getDescent();
         int width = metrics.stringWidth(editedStr);

         // Build the bounding box for the string.

         java.awt.Rectangle clipBnd = gc.getClipBounds();
         // y is the baseline, so the box starts ascent above it: baseline 100, ascent 12, descent
         // 3 covers rows 88 to 102, height 15.
         java.awt.Rectangle rectBnd = new java.awt.Rectangle(x,
                                                             y - ascent,
                                                             width,
                                                             height);

         if (clipBnd == null)
            {
            this.pixBnd = rectBnd;
            }
         else
            {
            this.pixBnd = clipBnd.intersection(rectBnd);
            }

         /*
          * Nothing to do if the the nothing inside the clipping region.
          */
         if ((pixBnd.width < 1) || (pixBnd.height < 1))
            {
            return;
            }

         /*
          * Draw the string in a bitmap background image and extract the
          * bitmap data from it.
          */
         pixBnd = new java.awt.Rectangle(x, y - ascent, width, height);

         // The box is reset to the unclipped string box because the whole string is rendered and
         // grabbed; the clipped box above only served to skip strings wholly outside the clip, and
         // the wrapped context clips the final draw.
         int pixCnt = pixBnd.width * pixBnd.height;

         // No clearing is needed because the grabber overwrites all pixCnt entries.
         if ((pix == null) || (pix.length < pixCnt))
            {
            pix = new int[pixCnt];
            }

         // This needs the peer created in the static initializer.
         Image image = dummyFrame.createImage(pixBnd.width, pixBnd.height);
         Graphics imageGC = image.getGraphics();

         imageGC.setFont(font);
         // Black text on white gives a grayscale coverage mask.
         imageGC.setColor(Color.white);
         imageGC.fillRect(0, 0, pixBnd.width, pixBnd.height);
         imageGC.setColor(Color.black);
         imageGC.drawString(editedStr, 0, ascent);

         PixelGrabber grabber = new PixelGrabber(image,
                                                 0,
                                                 0,
                                                 pixBnd.width,
                                                 pixBnd.height,
                                                 pix,
                                                 0,
                                                 pixBnd.width);

         try
            {
            grabber.grabPixels();
            }
         catch (Exception exc)
            {
            // Don't worry.
            }

         imageGC.dispose();
         image.flush();

         /*
          * Transform the grayscale betmap into an alpha-blending pixel array
          * for the string.
          */
         int pixARGB = (alpha << 24) | (color.getRed() << 16) |
                       (color.getGreen() << 8) | color.getBlue();

         for (int i = 0; i < pixCnt; i++)
            {
            int rgb = pix[i] & RGB_MASK;

            // White background becomes the fully transparent pixel 0 and pure black text gets the
            // color at full alpha. Grays between them scale the alpha by coverage, using the blue
            // channel as the gray level.
            if (rgb == RGB_MASK)
               {
               pix[i] = INVISIBLE;
               }
            else if (rgb == 0)
               {
               pix[i] = pixARGB;
               }
            else
               {
               int grayLevel = rgb & 0xff;
               // Alpha 128 and gray 64 give 128·191/255 = 95 after integer division.
               int newAlpha = (alpha * (OPAQUE - grayLevel)) / OPAQUE;
               // & binds tighter than |, so the color bits are masked first and the new alpha is
               // then or-ed in.
               pix[i] = pixARGB & RGB_MASK | (newAlpha << 24);
               }
            }

         /*
          * Generate the final string bitmap and draw it.
          */
         image = Toolkit.getDefaultToolkit()
                        .createImage(new MemoryImageSource(pixBnd.width,
                                                           pixBnd.height,
                                                           pix,
                                                           0,
                                                           pixBnd.width));
         gc.drawImage(image, pixBnd.x, pixBnd.y, null);
         image.flush();
         }
      }


   public void drawChars(char[] data, int offset, int length, int x, int y)
      {
      gc.drawChars(data, offset, length, x, y);
      }


   public void drawBytes(byte[] data, int offset, int length, int x, int y)
      {
      gc.drawBytes(data, offset, length, x, y);
      }


   public boolean drawImage(Image img, int x, int y, ImageObserver observer)
      {
      // The scale factors set by scale() apply only here, to images drawn without a size: 100 by
      // 50 with scale 2, 0.5 draws 200 by 25.
      int width = (int)Math.round(img.getWidth(observer) * scaleX);
      int height = (int)Math.round(img.getHeight(observer) * scaleY);

      return drawImage(img, x, y, width, height, observer);
      }


   public boolean drawImage(Image img, int x, int y, int width, int height,
                            ImageObserver observer)
      {
      int grabX = 0;
      int grabY = 0;
      int grabWidth = 0;
      int grabHeight = 0;

      Image origImg = img;

      if (img instanceof BufferedImage)
         {
         // The image inside the package BufferedImage is used for sizing, scaling and grabbing.
         img = ((BufferedImage)img).image;
         }

      // These locals shadow the scale fields: the ratio of requested to source size, negative for
      // a flipped axis. A 100-pixel source drawn at width −50 gives −0.5, and absWidth 50.
      double scaleX = width / (double)img.getWidth(observer);
      double scaleY = height / (double)img.getHeight(observer);
      int absWidth = Math.abs(width);
      int absHeight = Math.abs(height);

      java.awt.Rectangle clipBnd = gc.getClipBounds();
      java.awt.Rectangle imgBnd = new java.awt.Rectangle(x, y, width, height);

      if (clipBnd == null)
         {
         pixBnd = imgBnd;
         }
      else
         {
         pixBnd = clipBnd.intersection(imgBnd);
         }

      /*
       * Scale the image, if this is called for.
       */
      if ((scaleX != 1) || (scaleY != 1))
         {
         img = img.getScaledInstance(absWidth, absHeight, Image.SCALE_SMOOTH);

         Utils.waitForImage(img);
         }

      // A negative width puts the left edge at x + width: x 50 with width −20 grabs from 30 with
      // grabWidth 20.
      grabX = (pixBnd.width < 0) ? pixBnd.x + pixBnd.width : pixBnd.x;
      grabY = (pixBnd.height < 0) ? pixBnd.y + pixBnd.height : pixBnd.y;
      grabWidth = Math.abs(pixBnd.width);
      grabHeight = Math.abs(pixBnd.height);

      /*
       * If the alpha scaling factor is less than 1, or if one of the
       * dimensions is negative (which requires a flip), a new image is
       * composed from the grabbed pixels.
       */
      if ((alphaScale < 1) || (pixBnd.height < 0) || (pixBnd.width < 0))
         {
         int pixCnt = Math.abs(pixBnd.width * pixBnd.height);

         if ((pix == null) || (pix.length < pixCnt))
            {
            pix = new int[pixCnt];
            }

         // Grab offsets are relative to the image origin, so only the part inside the clip is
         // grabbed.
         PixelGrabber grabber = new PixelGrabber(img,
                                                 pixBnd.x - x,
                                                 pixBnd.y - y,
                                                 grabWidth,
                                                 grabHeight,
                                                 pix,
                                                 0,
                                                 grabWidth);

         try
            {
            grabber.grabPixels();
            }
         catch (Exception exc)
            {
            // Don't worry.
            }

         // The comparison is by reference: img differs from origImg after unwrapping or scaling,
         // and only then is it flushed.
         if (img != origImg)
            {
            img.flush();
            }

         int indexMode;

         // Mode 1 mirrors horizontally, 2 vertically, 3 both; with grabWidth 4, mode 1 fills
         // column 0 from column 3.
         if ((pixBnd.width < 0) && (pixBnd.height > 0))
            {
            indexMode = 1;
            }
         else if ((pixBnd.width > 0) && (pixBnd.height < 0))
            {
            indexMode = 2;
            }
         else if ((pixBnd.width < 0) && (pixBnd.height < 0))
            {
            indexMode = 3;
            }
         else
            {
            indexMode = 0;
            }

         // A separate array is needed because flipping in place would read pixels the loop has
         // already overwritten; afterwards pix refers to this array.
         int[] newPix = new int[pix.length];

         for (int j = 0; j < grabHeight; j++)
            {
            for (int i = 0; i < grabWidth; i++)
               {
               int newIndex = (j * grabWidth) + i;
               int oldIndex;

               switch (indexMode)
                  {
                  case 1:
                     oldIndex = (j * grabWidth) + (grabWidth - i - 1);
                     break;
                  case 2:
                     oldIndex = ((grabHeight - j - 1) * grabWidth) + i;
                     break;
                  case 3:
                     oldIndex = ((grabHeight - j - 1) * grabWidth) +
                                (grabWidth - i - 1);
                     break;
                  default:
                     oldIndex = (j * grabWidth) + i;
                     break;
                  }

               if (alphaScale < 1)
                  {
                  int argb = pix[oldIndex];
                  int alpha = argb >>> 24;
                  // Per-pixel alpha is scaled: alpha 200 with alphaScale 0.5 becomes 100.
                  int newAlpha = Math.round(alpha * alphaScale);

                  newPix[newIndex] = (argb & RGB_MASK) | (newAlpha << 24);
                  }
               else
                  {
                  newPix[newIndex] = pix[oldIndex];
                  }
               }
            }

         pix = newPix;
         img = Toolkit.getDefaultToolkit()
                      .createImage(new MemoryImageSource(grabWidth,
                                                         grabHeight,
                                                         pix,
                                                         0,
                                                         grabWidth));
         // The composed image covers only the grabbed area, so it is drawn at that area's corner.
         x = grabX;
         y = grabY;
         }

      boolean isDone = gc.drawImage(img, x, y, observer);

      if (img != origImg)
         {
         img.flush();
         }

      return isDone;
      }


   public boolean drawImage(Image img, int x, int y, java.awt.Color bgcolor,
                            ImageObserver observer)
      {
      throw new RuntimeException("Not implemented.");
      }


   public boolean drawImage(Image img, int x, int y, int width, int height,
                            java.awt.Color bgcolor, ImageObserver observer)
      {
      throw new RuntimeException("Not implemented.");
      }


   public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
                            int sx1, int sy1, int sx2, int sy2, ImageObserver observer)
      {
      throw new RuntimeException("Not implemented.");
      }


   public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
                            int sx1, int sy1, int sx2, int sy2, java.awt.Color bgcolor,
                            ImageObserver observer)
      {
      throw new RuntimeException("Not implemented.");
      }


   public void dispose()
      {
      // A second dispose() does nothing.
      if (gc != null)
         {
         gc.dispose();
         gc = null;
         }
      }


   /**
    * Graphics.finalize calls dispose(); this empty override leaves the wrapped context to be
    * disposed only by an explicit dispose() call.
    */
   public void finalize()
      {
      }


   public String toString()
      {
      return gc.toString();
      }


   // Methods from Graphics2D class:

   public void draw(java.awt.Shape s)
      {
      // Only this package's Shape type is accepted; any other java.awt.Shape throws
      // ClassCastException here.
      Shape shape = (Shape)s;

      /*
       * Calculate the opaqueness value.
       */
      int alpha = Math.round(color.getAlpha() * alphaScale);

      if (alpha == 0)
         {
         /*
          * Do nothing.
          */
         return;
         }
      else if (alpha == OPAQUE)
         {
         // pixARGB 0 makes paintConvexPolygon and the code below draw directly on the wrapped
         // context.
         pixARGB = 0;
         }
      else
         {
         /*
          * Otherwise draw a fill with opaqueness value between 1 and 254
          * alpha componentsif the transparency or translucency value causes
          * the shape not to be either completely transparent or opaque.
          * This fill is rendered into a small pixmap in
          * memory, into which the individual shape drawing commands derived
          * from the path iterator of the shape are rendered.
          */

         // Build the "tracing box" for the shape's outlines.

         Rectangle2D shapeBnd = shape.getBounds2D();
         // The shape bounds are widened by three quarters of the line width on each side to hold
         // caps and joins: lineWidth 4 turns bounds (10,10,20,20) into (7,7,26,26).
         java.awt.Rectangle traceBnd = new java.awt.Rectangle(
               Math.round(((float)shapeBnd.getX()) - (3 * lineWidth / 4)),
               Math.round(((float)shapeBnd.getY()) - (3 * lineWidth / 4)),
               Math.round(((float)shapeBnd.getWidth()) + (3 * lineWidth / 2)),
               Math.round(((float)shapeBnd.getHeight()) + (3 * lineWidth / 2)));

         // Build the bounding box for clipping the shape.

         java.awt.Rectangle clipBnd = gc.getClipBounds();

         if (clipBnd == null)
            {
            this.pixBnd = traceBnd;
            }
         else
            {
            this.pixBnd = clipBnd.intersection(traceBnd);
            }

         int pixCnt = pixBnd.width * pixBnd.height;

         if (pixCnt < 1)
            {
            /*
             * Nothing inside the clipping region, there can't be anything to
             * do.
             */
            return;
            }

         pixARGB = (alpha << 24) | (color.getRed() << 16) |
                   (color.getGreen() << 8) | color.getBlue();

         /*
          * Initialize the pixel array for tracing the lines.
          */
         preparePix(pixCnt, 0);
         }

      /*
       * Trace the lines of the shape.
       */
      drawShape(shape, true);

      /*
       * Render the pixel array, if one has been used.
       */
      if (pixARGB != 0)
         {
         Image image = Toolkit.getDefaultToolkit()
                              .createImage(new MemoryImageSource(pixBnd.width,
                                                                 pixBnd.height,
                                                                 pix,
                                                                 0,
                                                                 pixBnd.width));
         gc.drawImage(image, pixBnd.x, pixBnd.y, null);
         image.flush();
         }
      }


   public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs)
      {
      throw new RuntimeException("Not implemented.");
      }


   public void fill(java.awt.Shape s)
      {
      if (s instanceof Ellipse2D)
         {
         Ellipse2D e2D = (Ellipse2D)s;

         // Coordinates are rounded to whole pixels before the integer fill methods are called.
         fillOval((int)Math.round(e2D.getX()),
                  (int)Math.round(e2D.getY()),
                  (int)Math.round(e2D.getWidth()),
                  (int)Math.round(e2D.getHeight()));
         }
      else if (s instanceof Rectangle2D)
         {
         Rectangle2D r2D = (Rectangle2D)s;

         fillRect((int)Math.round(r2D.getX()),
                  (int)Math.round(r2D.getY()),
                  (int)Math.round(r2D.getWidth()),
                  (int)Math.round(r2D.getHeight()));
         }
      else if (s instanceof RoundRectangle2D)
         {
         RoundRectangle2D r2D = (RoundRectangle2D)s;

         fillRoundRect((int)Math.round(r2D.getX()),
                       (int)Math.round(r2D.getY()),
                       (int)Math.round(r2D.getWidth()),
                       (int)Math.round(r2D.getHeight()),
                       (int)Math.round(r2D.getArcWidth()),
                       (int)Math.round(r2D.getArcHeight()));
         }
      else
         {
         throw new RuntimeException("Not implemented.");
         }
      }


   public GraphicsConfiguration getDeviceConfiguration()
      {
      throw new RuntimeException("Not implemented");
      }


   public void setComposite(Composite comp)
      {
      if (comp.getRule() != AlphaComposite.SRC_OVER)
         {
         throw new RuntimeException("Not implemented.");
         }

      this.comp = comp;
      // The draw methods multiply by alphaScale on every call, but the color already set on the
      // wrapped context keeps the blend computed by the last setColor.
      this.alphaScale = comp.getAlpha();
      }


   public void setPaint(Paint paint)
      {
      if (paint instanceof java.awt.Color)
         {
         setColor((java.awt.Color)paint);
         }
      else
         {
         throw new RuntimeException("Not implemented.");
         }
      }


   public void setStroke(Stroke s)
      {
      if (s instanceof BasicStroke)
         {
         BasicStroke bs = (BasicStroke)s;

         this.dashArray = bs.getDashArray();
         this.dashPhase = bs.getDashPhase();
         this.lineCap = bs.getEndCap();
         this.lineJoin = bs.getLineJoin();
         this.lineWidth = bs.getLineWidth();
         this.miterLimit = bs.getMiterLimit();

         // Padding keeps dash/gap pairs so even indices are always dashes: {5,3,2} becomes
         // {5,3,2,10}.
         if ((dashArray != null) && (dashArray.length % 2 != 0))
            {
            // Dash arrays must always have an even length.

            float[] paddedArray = new float[dashArray.length + 1];

            for (int i = 0; i < dashArray.length; i++)
               {
               paddedArray[i] = dashArray[i];
               }

            paddedArray[dashArray.length] = 10;

            dashArray = paddedArray;
            }
         }
      else
         {
         throw new RuntimeException("Not implemented.");
         }
      }


   public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue)
      {
      // Ignore this.
      }


   // Methods from this class:

   public Composite getComposite()
      {
      return comp;
      }


   public FontRenderContext getFontRenderContext()
      {
      return new FontRenderContext();
      }


   ///////////////////////////////////////////////////////////////////////////
   //
   // Protected instance methods
   //
   ///////////////////////////////////////////////////////////////////////////


   /**
    * Draw a partial cubic Bezier curve, using the current fill color for the
    * current graphics pen.
    *
    * @param  start
    *            The curve start
    * @param  ctrlPnts
    *            Control points for the curve
    */
   protected void drawCubicBezier(float[] start, float[] ctrlPnts)
      {
      float[] a = new float[2];
      float[] b = new float[2];
      float[] c = new float[2];
      float[] d = new float[2];

      // Power form P(t) = a·t³ + b·t² + c·t + d of the cubic with control points P0 = start and
      // P1..P3 in ctrlPnts[0..5], evaluated below in Horner form.
      for (int i = 0; i < 2; i++)
         {
         d[i] = start[i];
         c[i] = 3 * (ctrlPnts[i] - d[i]);
         b[i] = 3 * (ctrlPnts[i + 2] - ctrlPnts[i]) - c[i];
         a[i] = ctrlPnts[i + 4] - b[i] - c[i] - d[i];
         }

      // Step count is the Manhattan length of the control polygon: start (0,0) with controls
      // (10,0), (10,10), (20,10) gives 10 + 0 + 0 + 10 + 10 + 0 = 30 steps. When all points
      // coincide it is 0, and the path holds only the moveto.
      int stepCnt = Math.round(Math.abs(ctrlPnts[0] - start[0]) +
                               Math.abs(ctrlPnts[1] - start[1]) +
                               Math.abs(ctrlPnts[2] - ctrlPnts[0]) +
                               Math.abs(ctrlPnts[3] - ctrlPnts[1]) +
                               Math.abs(ctrlPnts[4] - ctrlPnts[2]) +
                               Math.abs(ctrlPnts[5] - ctrlPnts[3]));

      GeneralPath gp = new GeneralPath(GeneralPath.WIND_NON_ZERO,
                                       stepCnt);
      gp.moveTo(start[0], start[1]);

      float prevX = start[0];
      float prevY = start[1];

      for (int step = 1; step <= stepCnt; step++)
         {
         float t = (float)step / (float)stepCnt;
         float nextX = t * (t * (t * a[0] + b[0]) + c[0]) + d[0];
         float nextY = t * (t * (t * a[1] + b[1]) + c[1]) + d[1];

         // A point is kept only when at least 2 pixels from the last kept one (squared distance
         // 4), except the end point, which is always added.
         if ((step == stepCnt) ||
             ((((nextX - prevX) * (nextX - prevX)) + ((nextY - prevY) * (nextY - prevY))) >=
                   4))
            {
            /*
             * Only add a point to the path if there is a distinguishable
             * difference between it and the previous one.
             */
            gp.lineTo(nextX, nextY);

            prevX = nextX;
            prevY = nextY;
            }
         }

      /*
       * Draw the approximating path with butt caps (unless dashed) and
       * bevel joins.
       */
      int oldLineCap = lineCap;
      int oldLineJoin = lineJoin;

      // Interior vertices of the flattened curve get butt caps and bevel joins; the curve's outer
      // caps and joins come from the enclosing drawShape call. Dashed curves keep the cap so each
      // dash inside the curve is capped. Both values are restored afterwards.
      lineCap = (dashArray != null) ? oldLineCap : BasicStroke.CAP_BUTT;
      lineJoin = BasicStroke.JOIN_BEVEL;

      // false keeps the dash pattern running from the preceding segment instead of restarting it.
      drawShape(gp, false);

      lineCap = oldLineCap;
      lineJoin = oldLineJoin;
      }


   /**
    * Draw a line segment using the current dash pattern (which must exist).
    *
    * @param   x1  X1 coordinate of the line start
    * @param   y1  Y1 coordinate of the line start
    * @param   x2  X2 coordinate of the line end
    * @param   y2  Y2 coordinate of the line end
    */
   protected void drawDashedLine(float x1, float y1, float x2, float y2)
      {
      float dx = x2 - x1;
      float dy = y2 - y1;
      float length = (float)Math.sqrt(dx * dx + dy * dy);

      // A zero-length segment leaves the dash state unchanged.
      if (length <= EPS)
         {
         return;
         }

      float curDirX = dx / length;
      float curDirY = dy / length;
      float pieceStartX = x1;
      float pieceStartY = y1;
      float pieceLen;

      // The segment is consumed in pieces ending at the segment end or at the next dash/gap
      // boundary. dashArrayIdx and dashValueLeft carry over to the next call, so the pattern
      // continues across segments. Example: dash {4,2} from a fresh pattern over length 10 draws
      // dash 4, gap 2, dash 4 and leaves index 1 with a full gap of 2.
      for (float segLeft = length; segLeft > 0; segLeft -= pieceLen)
         {
         pieceLen = Math.min(segLeft, dashValueLeft);

         float pieceEndX = pieceStartX + (pieceLen * curDirX);
         float pieceEndY = pieceStartY + (pieceLen * curDirY);

         // Even indices are dashes and odd ones gaps, which the even length kept by setStroke
         // guarantees. dashValueLeft equals the full entry only for a dash not yet begun, so a
         // dash resumed from an earlier segment gets no leading cap here; drawShape handles caps
         // and joins inside a running dash.
         if (dashArrayIdx % 2 == 0)
            {
            // Solid part of dash, draw the piece.

            if (dashValueLeft == dashArray[dashArrayIdx])
               {
               // Start of a dash: draw its leading cap.

               drawLineCap(pieceStartX, pieceStartY, -curDirX, -curDirY);
               }

            drawSolidLine(pieceStartX, pieceStartY, pieceEndX, pieceEndY);

            if (pieceLen == dashValueLeft)
               {
               // End of a dash: draw its trailing cap.

               drawLineCap(pieceEndX, pieceEndY, curDirX, curDirY);
               }
            }

         if (pieceLen < dashValueLeft)
            {
            dashValueLeft -= pieceLen;
            }
         else
            {
            // Wraps around to the first entry after the last gap.
            dashArrayIdx = (dashArrayIdx + 1) % dashArray.length;
            dashValueLeft = dashArray[dashArrayIdx];
            }

         pieceStartX = pieceEndX;
         pieceStartY = pieceEndY;
         }
      }


   /**
    * Draw a line (or shape outline) cap.
    *
    * @param   capPosX   line cap X coordinate
    * @param   capPosY   line cap Y coordinate
    * @param   capDirX   line cap X direction
    * @param   capDirY   line cap Y direction
    */
   protected void drawLineCap(float capPosX, float capPosY, float capDirX,
                              float capDirY)
      {
      float halfWidth = lineWidth / 2;

      switch (lineCap)
         {
         case BasicStroke.CAP_BUTT:
            // Don't need to do anything on butt caps.
            break;

         case BasicStroke.CAP_ROUND:
            /*
             * Generate a circle-segment polygon to represent the half-circle
             * of the cap.
             */
            int n = Math.round(halfWidth);

            // n is the number of steps per quarter circle: lineWidth 4 gives halfWidth 2, n = 2
            // and at most 2n + 1 = 5 points; a lineWidth below 1 rounds n to 0 and draws no round
            // cap.
            if (n > 0)
               {
               float dx, dy, capNormX, capNormY, norm;

               // capNorm is the cap direction turned a quarter; the first loop sweeps from the
               // normal to the direction and the second from the direction to the opposite normal,
               // giving a half circle of radius halfWidth around the cap point.
               capNormX = capDirY;
               capNormY = -capDirX;

               int i, pointCnt;

               pointCnt = 0;

               int[] roundPolyX = new int[2 * n + 1];
               int[] roundPolyY = new int[2 * n + 1];

               for (i = 0; i <= n; i++)
                  {
                  dx = capNormX + (i * (capDirX - capNormX) / n);
                  dy = capNormY + (i * (capDirY - capNormY) / n);
                  norm = (float)Math.sqrt(dx * dx + dy * dy);

                  roundPolyX[pointCnt] = Math.round(capPosX + (halfWidth * dx) / norm);
                  roundPolyY[pointCnt] = Math.round(capPosY + (halfWidth * dy) / norm);

                  if ((pointCnt == 0) ||
                      (roundPolyX[pointCnt] != roundPolyX[pointCnt - 1]) ||
                      (roundPolyY[pointCnt] != roundPolyY[pointCnt - 1]))
                     {
                     pointCnt++;
                     }
                  }

               for (i = 1; i <= n; i++)
                  {
                  dx = capDirX - (i * (capNormX + capDirX) / n);
                  dy = capDirY - (i * (capNormY + capDirY) / n);
                  norm = (float)Math.sqrt(dx * dx + dy * dy);

                  roundPolyX[pointCnt] = Math.round(capPosX + (halfWidth * dx) / norm);
                  roundPolyY[pointCnt] = Math.round(capPosY + (halfWidth * dy) / norm);

                  if ((pointCnt == 0) ||
                      (roundPolyX[pointCnt] != roundPolyX[pointCnt - 1]) ||
                      (roundPolyY[pointCnt] != roundPolyY[pointCnt - 1]))
                     {
                     pointCnt++;
                     }
                  }

               // Fewer than three distinct points enclose no area.
               if (pointCnt > 2)
                  {
                  paintConvexPolygon(roundPolyX, roundPolyY, pointCnt);
                  }
               }

            break;

         // The square cap is a line piece halfWidth long past the end, drawn with the current
         // width: lineWidth 4 adds a 4 by 2 block.
         case BasicStroke.CAP_SQUARE:
            /*
             * Extend the line by half the line width in the cap direction.
             */
            drawSolidLine(capPosX,
                          capPosY,
                          capPosX + (capDirX * halfWidth),
                          capPosY + (capDirY * halfWidth));
            break;
         default:
            throw new RuntimeException("bad line cap type: " + lineCap);
         }
      }


   /**
    * Draw a line (or shape outline) join.
    *
    * @param   joinPosX  line join X coordinate
    * @param   joinPosY  line join Y coordinate
    * @param   inDirX    incoming line X direction
    * @param   inDirY    incoming line Y direction
    * @param   outDirX   outgoing line X direction
    * @param   outDirY   outgoing line Y direction
    */
   protected void drawLineJoin(float joinPosX, float joinPosY, float inDirX,
                               float inDirY, float outDirX, float outDirY)
      {
      float halfWidth = lineWidth / 2;

      /*
       * Cross-product between the incoming direction and the
       * outgoing direction.
       */
      float det = inDirX * outDirY - inDirY * outDirX;

      // Covers both a straight continuation and a full reversal; neither gets a join.
      if (Math.abs(det) <= EPS)
         {
         /*
          * Parallel directions, there is no join to draw.
          */
         return;
         }

      /*
       * Offset of the miter tip from the outer corners; its sign tells on
       * which side of the line the outer corners lie.
       */
      float t = ((1 - inDirX * outDirX - inDirY * outDirY) * halfWidth) / det;

      // t equals halfWidth·(1 − cos θ)/sin θ, which is halfWidth·tan(θ/2) for a turn of θ. It is
      // the distance along each edge from the outer corner to the miter tip, and its sign is the
      // sign of det, so tSign puts both corners on the outer side of the turn. Example: in (1,0),
      // out (0,1) gives det 1 and dot 0, so t = halfWidth; with halfWidth 2 the corners are (jx,
      // jy−2) and (jx+2, jy).
      int tSign = (t < 0) ? -1 : 1;
      float inCornerX = joinPosX + (tSign * inDirY * halfWidth);
      float inCornerY = joinPosY - (tSign * inDirX * halfWidth);
      float outCornerX = joinPosX + (tSign * outDirY * halfWidth);
      float outCornerY = joinPosY - (tSign * outDirX * halfWidth);

      switch (lineJoin)
         {
         case BasicStroke.JOIN_BEVEL:
            {
            /*
             * Generate a simple triangle to fill the angle between the
             * in and out directions.
             */

            int[] bevelPolyX = new int[] { Math.round(joinPosX),
                                           Math.round(inCornerX),
                                           Math.round(outCornerX) };

            int[] bevelPolyY = new int[] { Math.round(joinPosY),
                                           Math.round(inCornerY),
                                           Math.round(outCornerY) };

            // Triangle of the join point and the two outer corners; corners that round to the same
            // pixel enclose no area.
            if ((bevelPolyX[1] == bevelPolyX[2]) &&
                (bevelPolyY[1] == bevelPolyY[2]))
               {
               // Degenerate triangle, nothing to paint.
               }
            else
               {
               paintConvexPolygon(bevelPolyX, bevelPolyY, bevelPolyX.length);
               }

            break;
            }

         case BasicStroke.JOIN_MITER:
            /*
             * Generate a quadrilateral to fill the angle between the in and
             * out directions, provided that the vertex to be drawn is inside
             * the miter limit.
             */
            if (t * t <= (miterLimit * miterLimit - 1) * halfWidth * halfWidth)
               {
               // The test above is halfWidth² + t² ≤ miterLimit²·halfWidth², i.e. the distance
               // from the join point to the tip is at most miterLimit half widths. A right angle
               // needs √2 ≈ 1.414; the default limit 10 still miters turns up to about 168
               // degrees.
               float tAbs = Math.abs(t);
               // The tip is the inner corner moved |t| along the incoming direction; in the
               // right-angle example (jx, jy−2) becomes (jx+2, jy−2).
               float miterX = inCornerX + (tAbs * inDirX);
               float miterY = inCornerY + (tAbs * inDirY);

               int[] miterPolyX = new int[] { Math.round(joinPosX),
                                              Math.round(inCornerX),
                                              Math.round(miterX),
                                              Math.round(outCornerX) };

               int[] miterPolyY = new int[] { Math.round(joinPosY),
                                              Math.round(inCornerY),
                                              Math.round(miterY),
                                              Math.round(outCornerY) };

               if ((miterPolyX[1] == miterPolyX[3]) &&
                   (miterPolyY[1] == miterPolyY[3]))
                  {
                  // Degenerate shape, nothing to paint.
                  }
               else
                  {
                  paintConvexPolygon(miterPolyX, miterPolyY, miterPolyX.length);
                  }
               }
            else
               {
               // Use a beveled join instead.

               int[] bevelPolyX = new int[] { Math.round(joinPosX),
                                              Math.round(inCornerX),
                                              Math.round(outCornerX) };

               int[] bevelPolyY = new int[] { Math.round(joinPosY),
                                              Math.round(inCornerY),
                                              Math.round(outCornerY) };

               if ((bevelPolyX[1] == bevelPolyX[2]) &&
                   (bevelPolyY[1] == bevelPolyY[2]))
                  {
                  // Degenerate triangle, nothing to paint.
                  }
               else
                  {
                  paintConvexPolygon(bevelPolyX, bevelPolyY, bevelPolyX.length);
                  }
               }

            break;

         case BasicStroke.JOIN_ROUND:
            float dx, dy, norm;

            dx = outCornerX - inCornerX;
            dy = outCornerY - inCornerY;

            // One arc step per pixel of corner distance: the right-angle case with halfWidth 2 has
            // corners √8 ≈ 2.83 apart, so n = 3, and the arrays hold the join point plus n + 1 arc
            // points.
            int n = Math.round((float)Math.sqrt(dx * dx + dy * dy));

            if (n > 0)
               {
               int i, pointCnt;

               int[] roundPolyX = new int[n + 2];
               int[] roundPolyY = new int[n + 2];

               // Fan polygon: the join point first, then points swept from the incoming normal to
               // the outgoing normal, scaled to halfWidth on the tSign side; consecutive points
               // equal after rounding are dropped.
               roundPolyX[0] = Math.round(joinPosX);
               roundPolyY[0] = Math.round(joinPosY);

               pointCnt = 1;

               for (i = 0; i <= n; i++)
                  {
                  dx = inDirY + (i * (outDirY - inDirY) / n);
                  dy = -(inDirX + (i * (outDirX - inDirX) / n));
                  norm = (float)Math.sqrt(dx * dx + dy * dy);

                  roundPolyX[pointCnt] = Math.round(joinPosX + (tSign * (halfWidth * dx) / norm));
                  roundPolyY[pointCnt] = Math.round(joinPosY + (tSign * (halfWidth * dy) / norm));

                  if ((roundPolyX[pointCnt] != roundPolyX[pointCnt - 1]) ||
                      (roundPolyY[pointCnt] != roundPolyY[pointCnt - 1]))
                     {
                     pointCnt++;
                     }
                  }

               if (pointCnt > 2)
                  {
                  paintConvexPolygon(roundPolyX, roundPolyY, pointCnt);
                  }
               }

            break;

         default:
            throw new RuntimeException("bad line join type: " + lineJoin);
         }
      }


   /**
    * Draw a partial quadratic Bezier curve, using the current fill color for
    * the current graphics pen.
    *
    * @param  start
    *            The curve start
    * @param  ctrlPnts
    *            Control points for the curve
    */
   protected void drawQuadraticBezier(float[] start, float[] ctrlPnts)
      {
      float[] a = new float[2];
      float[] b = new float[2];
      float[] c = new float[2];

      // Power form P(t) = a·t² + b·t + c with a = P2 − 2·P1 + P0, b = 2·(P1 − P0) and c = P0.
      for (int i = 0; i < 2; i++)
         {
         c[i] = start[i];
         b[i] = 2 * (ctrlPnts[i] - c[i]);
         a[i] = ctrlPnts[i + 2] - b[i] - c[i];
         }

      // Same step rule as the cubic: the Manhattan length of the two control legs.
      int stepCnt = Math.round(Math.abs(ctrlPnts[0] - start[0]) +
                               Math.abs(ctrlPnts[1] - start[1]) +
                               Math.abs(ctrlPnts[2] - ctrlPnts[0]) +
                               Math.abs(ctrlPnts[3] - ctrlPnts[1]));

      GeneralPath gp = new GeneralPath(GeneralPath.WIND_NON_ZERO,
                                       stepCnt);
      gp.moveTo(start[0], start[1]);

      float prevX = start[0];
      float prevY = start[1];

      for (int step = 1; step <= stepCnt; step++)
         {
         float t = (float)step / (float)stepCnt;
         float nextX = t * (t * a[0] + b[0]) + c[0];
         float nextY = t * (t * a[1] + b[1]) + c[1];

         if ((step == stepCnt) ||
             ((((nextX - prevX) * (nextX - prevX)) + ((nextY - prevY) * (nextY - prevY))) >=
                   4))
            {
            /*
             * Only add a point to the path if there is a distinguishable
             * difference between it and the previous one.
             */
            gp.lineTo(nextX, nextY);

            prevX = nextX;
            prevY = nextY;
            }
         }

      /*
       * Draw the approximating path with butt caps (unless dashed) and
       * bevel joins.
       */
      int oldLineCap = lineCap;
      int oldLineJoin = lineJoin;

      lineCap = (dashArray != null) ? oldLineCap : BasicStroke.CAP_BUTT;
      lineJoin = BasicStroke.JOIN_BEVEL;

      drawShape(gp, false);

      lineCap = oldLineCap;
      lineJoin = oldLineJoin;
      }


   /**
    * Draw the shape outline, using the current fill color for the outlines.
    *
    * @param  s
    *            Java 2D shape
    * @param  mayResetDashInfo
    *            <code>true</code> if the dash state may be reset for the shape;
    *            <code>false</code> lets the current dash pattern continue
    *            (as for the pieces of curves).
    */
   protected void drawShape(Shape s, boolean mayResetDashInfo)
      {
      /*
       * State variables for the iteration loop.
       */
      float[] coords = new float[6];
      float curDirX = 0.0f;
      float curDirY = 0.0f;
      int curType = -1;

      float[] nextCoords = new float[6];
      int nextType = -1;

      float prevDirX = 0.0f;
      float prevDirY = 0.0f;
      float[] prevEnd = new float[2];
      int prevType = -1;

      float startDirX = 0.0f;
      float startDirY = 0.0f;
      float startX = 0.0f;
      float startY = 0.0f;
      boolean startedMidDash = false;

      /*
       * Iterate over the shape's path and draw its segments.
       */
      PathIterator iter = s.getPathIterator((AffineTransform)null);

      if (iter.isDone())
         {
         /*
          * Empty path iterators are O.K.
          */
         return;
         }
      else
         {
         // The first segment must be a moveto; otherwise IllegalPathStateException is thrown.
         nextType = iter.currentSegment(nextCoords);

         if (nextType != PathIterator.SEG_MOVETO)
            {
            throw new IllegalPathStateException("missing initial moveto in path definition");
            }

         curType = PathIterator.SEG_MOVETO;
         }

      // One iteration per path segment; the following segment is already read so that collinear
      // lines can be merged. The loop ends when nextCoords is set to null.
      while (nextCoords != null)
         {
         /*
          * Push the path data one index back in the history, since
          * we need a look-ahead variable.
          */
         prevType = curType;
         prevEnd[X] = coords[X];
         prevEnd[Y] = coords[Y];

         prevDirX = curDirX;
         prevDirY = curDirY;

         curType = nextType;

         for (int i = 0; i < coords.length; i++)
            {
            coords[i] = nextCoords[i];
            }

         /*
          * Read the next path element.
          */
         iter.next();

         if (iter.isDone())
            {
            nextCoords = null;
            nextType = -1;
            }
         else
            {
            nextType = iter.currentSegment(nextCoords);
            }

         // A close carries no coordinates, so the subpath start is substituted and the close is
         // drawn as a line back to it.
         if (curType == PathIterator.SEG_CLOSE)
            {
            coords[X] = startX;
            coords[Y] = startY;
            }

         if (curType == PathIterator.SEG_MOVETO)
            {
            // A moveto after drawn segments ends an open subpath, so its caps are drawn here;
            // after a close the closing join stands in for caps.
            if ((prevType != PathIterator.SEG_MOVETO) &&
                (prevType != PathIterator.SEG_CLOSE))
               {
               // Start cap: always without dashes; with dashes only if the subpath began inside a
               // dash, because drawDashedLine caps only dashes it starts from the beginning.
               if ((dashArray == null) || startedMidDash)
                  {
                  float capDirX, capDirY;

                  if ((startDirX == 0) && (startDirY == 0))
                     {
                     capDirX = -1.0f;
                     capDirY = 0.0f;
                     }
                  else
                     {
                     capDirX = -startDirX;
                     capDirY = -startDirY;
                     }

                  drawLineCap(startX, startY, capDirX, capDirY);
                  }

               // End cap with dashes only when the subpath ended partway through a dash, whose
               // trailing cap drawDashedLine never drew.
               if ((dashArray == null) ||
                   ((dashArrayIdx % 2 == 0) && (dashValueLeft < dashArray[dashArrayIdx])))
                  {
                  float capDirX, capDirY;

                  if ((prevDirX == 0) && (prevDirY == 0))
                     {
                     capDirX = 1.0f;
                     capDirY = 0.0f;
                     }
                  else
                     {
                     capDirX = prevDirX;
                     capDirY = prevDirY;
                     }

                  drawLineCap(prevEnd[X], prevEnd[Y], capDirX, capDirY);
                  }
               }

            if ((dashArray != null) && mayResetDashInfo)
               {
               // The phase skips into the pattern: dash {4,2} with phase 5 goes from −5 to index 0
               // with −1, then to index 1 with 1, so the subpath starts 1 unit before the end of a
               // gap. Phase 0 gives index 0 with the full 4.
               dashArrayIdx = -1;
               dashValueLeft = -dashPhase;

               while (dashValueLeft <= 0)
                  {
                  dashArrayIdx = (dashArrayIdx + 1) % dashArray.length;
                  dashValueLeft += dashArray[dashArrayIdx];
                  }
               }

            startX = prevEnd[X] = coords[X];
            startY = prevEnd[Y] = coords[Y];

            // Recorded before any segment is drawn, from the dash state just set or carried over.
            startedMidDash = ((dashArray != null) && (dashArrayIdx % 2 == 0) &&
                              (dashValueLeft < dashArray[dashArrayIdx]));

            prevDirX = startDirX = 0.0f;
            prevDirY = startDirY = 0.0f;
            }
         else
            {
            // For curves coords[0..1] is the first control point, so this direction is the tangent
            // at the curve start and is used for the join before it.
            float dx = coords[X] - prevEnd[X];
            float dy = coords[Y] - prevEnd[Y];
            float distance = (float)Math.sqrt(dx * dx + dy * dy);

            // A zero-length segment keeps the previous direction.
            if (distance > EPS)
               {
               curDirX = dx / distance;
               curDirY = dy / distance;
               }

            if ((startDirX == 0) && (startDirY == 0))
               {
               startDirX = curDirX;
               startDirY = curDirY;
               }

            // Joins only go between two drawn segments, and with dashes only when the join point
            // lies inside a dash already under way.
            if ((prevType != PathIterator.SEG_MOVETO) &&
                (prevType != PathIterator.SEG_CLOSE) &&
                ((dashArray == null) ||
                 ((dashArrayIdx % 2 == 0) && (dashValueLeft < dashArray[dashArrayIdx]))))
               {
               drawLineJoin(prevEnd[X], prevEnd[Y],
                            prevDirX, prevDirY,
                            curDirX, curDirY);
               }

            switch (curType)
               {
               case PathIterator.SEG_CLOSE:
               case PathIterator.SEG_LINETO:
                  if ((nextType == PathIterator.SEG_LINETO) &&
                      (curType == PathIterator.SEG_LINETO))
                     {
                     /*
                      * A linear segment followed by another one: if the
                      * next one continues in the same direction, skip
                      * drawing this one and keep the previous state, so
                      * that both are drawn in one operation.
                      */
                     float nextDx = nextCoords[X] - coords[X];
                     float nextDy = nextCoords[Y] - coords[Y];

                     // Cross product of the unit direction with the unnormalized next delta, so
                     // the EPS tolerance grows with the next segment's length; the sign tests
                     // reject a reversal.
                     if ((Math.abs((curDirX * nextDy) - (curDirY * nextDx)) <= EPS) &&
                         (curDirX * nextDx >= 0) && (curDirY * nextDy >= 0))
                        {
                        // Rolling coords, direction and type back makes the next line start at
                        // prevEnd, so both segments are drawn as one without a join between them.
                        coords[X] = prevEnd[X];
                        coords[Y] = prevEnd[Y];

                        curDirX = prevDirX;
                        curDirY = prevDirY;
                        curType = prevType;

                        continue;
                        }
                     }

                  if (distance <= EPS)
                     {
                     // Nothing to paint if this is just a point.
                     }
                  else if (dashArray != null)
                     {
                     drawDashedLine(prevEnd[X], prevEnd[Y], coords[X], coords[Y]);
                     }
                  else
                     {
                     drawSolidLine(prevEnd[X], prevEnd[Y], coords[X], coords[Y]);
                     }

                  break;
               case PathIterator.SEG_QUADTO:
                  /*
                   * Draw and add a segment for a partial quadratic
                   * Bezier curve.
                   */
                  drawQuadraticBezier(prevEnd, coords);

                  // P2 − P1 is the tangent at the end of a quadratic curve, used for the join with
                  // the next segment.
                  dx = coords[2] - coords[0];
                  dy = coords[3] - coords[1];
                  distance = (float)Math.sqrt(dx * dx + dy * dy);

                  if (distance > EPS)
                     {
                     curDirX = dx / distance;
                     curDirY = dy / distance;
                     }

                  // The endpoint moves to coords[X], coords[Y] so it becomes prevEnd in the next
                  // iteration.
                  coords[X] = coords[2];
                  coords[Y] = coords[3];

                  break;
               case PathIterator.SEG_CUBICTO:
                  /*
                   * Draw and add a segment for a partial cubic Bezier
                   * curve.
                   */
                  drawCubicBezier(prevEnd, coords);

                  // Direction from the second control point to the end point, used for the join
                  // with the next segment.
                  dx = coords[4] - coords[2];
                  dy = coords[5] - coords[3];
                  distance = (float)Math.sqrt(dx * dx + dy * dy);

                  if (distance > EPS)
                     {
                     curDirX = dx / distance;
                     curDirY = dy / distance;
                     }

                  coords[X] = coords[4];
                  coords[Y] = coords[5];

                  break;
               default:
                  throw new IllegalPathStateException("bad path segment type");
               }
            }
         }

      /*
       * Draw the closing join, or the line caps for both ends of the
       * line/shape.
       */
      if (curType == PathIterator.SEG_CLOSE)
         {
         // A closed final subpath gets a join at the start point, from the last direction into the
         // first, and no caps.
         if ((dashArray == null) ||
             ((dashArrayIdx % 2 == 0) && (dashValueLeft < dashArray[dashArrayIdx])))
            {
            drawLineJoin(startX, startY, curDirX, curDirY, startDirX, startDirY);
            }
         }
      else if (curType != PathIterator.SEG_MOVETO)
         {
         // An open final subpath gets the same cap rules as one ended by a moveto.
         if ((dashArray == null) || startedMidDash)
            {
            float capDirX, capDirY;

            if ((startDirX == 0) && (startDirY == 0))
               {
               capDirX = -1.0f;
               capDirY = 0.0f;
               }
            else
               {
               capDirX = -startDirX;
               capDirY = -startDirY;
               }

            drawLineCap(startX, startY, capDirX, capDirY);
            }

         if ((dashArray == null) ||
             ((dashArrayIdx % 2 == 0) && (dashValueLeft < dashArray[dashArrayIdx])))
            {
            float capDirX, capDirY;

            if ((curDirX == 0) && (curDirY == 0))
               {
               capDirX = 1.0f;
               capDirY = 0.0f;
               }
            else
               {
               capDirX = curDirX;
               capDirY = curDirY;
               }

            drawLineCap(coords[X], coords[Y], capDirX, capDirY);
            }
         }
      }


   /**
    * Draw a simple line on the current graphics context with the
    * current fill color for the pen.
    *
    * @param   x1  Starting X coordinate of the line
    * @param   y1  Starting Y coordinate of the line
    * @param   x2  Ending X coordinate of the line
    * @param   y2  Ending Y coordinate of the line
    */
   protected void drawSolidLine(float x1, float y1, float x2, float y2)
      {
      // Widths up to 1.5 are drawn one pixel wide; wider lines become a rectangle without any
      // extension at the ends, which the caps supply.
      if (lineWidth <= 1.5f)
         {
         /*
          * Thin lines are drawn one pixel wide.
          */
         drawThinLine(Math.round(x1),
                      Math.round(y1),
                      Math.round(x2),
                      Math.round(y2));
         }
      else
         {
         /*
          * Thicker lines require some work drawing a rectangular
          * poligon with its sides orthogonal to the logical line
          * direction.
          */
         float dx = x2 - x1;
         float dy = y2 - y1;
         float length = (float)Math.sqrt(dx * dx + dy * dy);

         if (length <= EPS)
            {
            /*
             * Empty lines are O.K.
             */
            return;
            }

         // The normal scaled to the full line width: a line from (0,0) to (10,0) with width 4
         // gives (0,4) and the corners (0,−2), (0,2), (10,2), (10,−2).
         float ndx = -dy * lineWidth / length;
         float ndy = dx * lineWidth / length;

         float rx1 = x1 - ndx / 2;
         float ry1 = y1 - ndy / 2;
         float rx2 = rx1 + ndx;
         float ry2 = ry1 + ndy;
         float rx3 = rx2 + dx;
         float ry3 = ry2 + dy;
         float rx4 = rx3 - ndx;
         float ry4 = ry3 - ndy;

         /*
          * Render the resulting polygon with the current color.
          */
         int[] polyX = new int[4];
         int[] polyY = new int[4];

         polyX[0] = Math.round(rx1);
         polyY[0] = Math.round(ry1);
         polyX[1] = Math.round(rx2);
         polyY[1] = Math.round(ry2);
         polyX[2] = Math.round(rx3);
         polyY[2] = Math.round(ry3);
         polyX[3] = Math.round(rx4);
         polyY[3] = Math.round(ry4);

         paintConvexPolygon(polyX, polyY, polyX.length);
         }
      }


   /**
    * Return the location of the point where two line segments intersect.
    * Segment 1 goes from (x1, y1) to (x2, y2), segment 2 from (x3, y3) to
    * (x4, y4).  If the segments are parallel or do not intersect,
    * <code>null</code> is returned.
    *
    * @param   x1  X coordinate of line 1's first endpoint
    * @param   y1  Y coordinate of line 1's first endpoint
    * @param   x2  X coordinate of line 1's second endpoint
    * @param   y2  Y coordinate of line 1's second endpoint
    * @param   x3  X coordinate of line 2's first endpoint
    * @param   y3  Y coordinate of line 2's first endpoint
    * @param   x4  X coordinate of line 2's second endpoint
    * @param   y4  Y coordinate of line 2's second endpoint
    * @return  The coordinates of the intersection or <code>null</code> if not
    *          intersection could be determined.
    */
   protected Point2D.Float getLinesIntersection(float x1, float y1, float x2,
                                                float y2, float x3, float y3,
                                                float x4, float y4)
      {
      float denominator = ((x2 - x1) * (y4 - y3) - (x4 - x3) * (y2 - y1));

      if (Math.abs(denominator) > EPS)
         {
         float t = ((x4 - x3) * (y1 - y3) - (x1 - x3) * (y4 - y3)) /
                   denominator;

         float u = ((x3 - x1) * (y2 - y1) - (x2 - x1) * (y3 - y1)) /
                   denominator;

         // t and u are the positions along each segment, from 0 at the first endpoint to 1 at the
         // second; both must lie in [0, 1].
         if ((t >= 0) && (t <= 1) && (u >= 0) && (u <= 1))
            {
            /*
             * The intersection lies on both segments.
             */
            return new Point2D.Float((x2 - x1) * t + x1, (y2 - y1) * t + y1);
            }
         }

      /*
       * Otherwise we have to act as if nothing was found.
       */

      return null;
      }


   /**
    * Draw a line with a pen-width of 1 in the currently selected color.
    *
    * @param   x1  X coordinate of the first endpoint
    * @param   y1  Y coordinate of the first endpoint
    * @param   x2  X coordinate of the second endpoint
    * @param   y2  Y coordinate of the second end point
    */
   void drawThinLine(int x1, int y1, int x2, int y2)
      {
      /*
       * Calculate the opaqueness value.
       */
      int alpha = Math.round(color.getAlpha() * alphaScale);

      if (alpha == 0)
         {
         /*
          * As fully transparent lines cause nothing to be drawn, return right
          * away.
          */
         return;
         }
      else if (alpha == OPAQUE)
         {
         /*
          * Draw lines with full opaqueness value via the default algorithm.
          */
         gc.drawLine(x1, y1, x2, y2);
         }
      else
         {
         /*
          * Draw a line with less than 255 alpha components if the the
          * transparency or translucency value prevents the line from
          * being fully opaque or transparent.
          */

         // Bounding box for the clipping region.

         java.awt.Rectangle clip = gc.getClipBounds();

         if (clip == null)
            {
            clip = new java.awt.Rectangle(Math.min(x1, x2),
                                          Math.min(y1, y2),
                                          Math.abs((x1 - x2) + 1),
                                          Math.abs((y1 - y2) + 1));
            }

         /*
          * Calculate endpoints for the clipped part of the line.
          */
         int clipLeft = clip.x;
         // clipRight and clipBottom are one past the clip, and endpoints on them still count as
         // inside.
         int clipRight = clip.x + clip.width;
         int clipTop = clip.y;
         int clipBottom = clip.y + clip.height;

         if (((x1 < clipLeft) && (x2 < clipLeft)) ||
             ((x1 > clipRight) && (x2 > clipRight)))
            {
            return;
            }

         int x3 = x1;
         int y3 = y1;

         if (x1 < clipLeft)
            {
            // The early return above leaves x2 on the other side of clipLeft, so x2 − x1 is not 0
            // here; the same holds for each of the following branches.
            y3 += Math.round((float)((y2 - y1) * (clipLeft - x1)) /
                       (float)(x2 - x1));
            x3 = clipLeft;
            }
         else if (x1 > clipRight)
            {
            y3 += Math.round((float)((y2 - y1) * (clipRight - x1)) /
                       (float)(x2 - x1));
            x3 = clipRight;
            }

         int x4 = x2;
         int y4 = y2;

         if (x2 < clipLeft)
            {
            y4 += Math.round((float)((y1 - y2) * (clipLeft - x2)) /
                       (float)(x1 - x2));
            x4 = clipLeft;
            }
         else if (x2 > clipRight)
            {
            y4 += Math.round((float)((y1 - y2) * (clipRight - x2)) /
                       (float)(x1 - x2));
            x4 = clipRight;
            }

         if (((y3 < clipTop) && (y4 < clipTop)) ||
             ((y3 > clipBottom) && (y4 > clipBottom)))
            {
            return;
            }

         if (y3 < clipTop)
            {
            x3 += Math.round((float)((x4 - x3) * (clipTop - y3)) /
                       (float)(y4 - y3));
            y3 = clipTop;
            }
         else if (y3 > clipBottom)
            {
            x3 += Math.round((float)((x4 - x3) * (clipBottom - y3)) /
                       (float)(y4 - y3));
            y3 = clipBottom;
            }

         if (y4 < clipTop)
            {
            x4 += Math.round((float)((x3 - x4) * (clipTop - y4)) /
                       (float)(y3 - y4));
            y4 = clipTop;
            }
         else if (y4 > clipBottom)
            {
            x4 += Math.round((float)((x3 - x4) * (clipBottom - y4)) /
                       (float)(y3 - y4));
            y4 = clipBottom;
            }

         /*
          * Build the bounding box for the line's pixel area (in absolute
          * coordinates) and initialize the pixel array.
          */
         pixBnd = new java.awt.Rectangle(Math.min(x3, x4) - 1,
                                         Math.min(y3, y4) - 1,
                                         Math.abs(x3 - x4) + 3,
                                         Math.abs(y3 - y4) + 3);

         // A 1-pixel margin surrounds the clipped endpoints: (3,4) to (7,4) gives the box
         // (2,3,7,3), 21 pixels.
         int pixCnt = pixBnd.width * pixBnd.height;

         preparePix(pixCnt, 0);

         /*
          * Draw the line into the pixel maze.
          */
         int pixARGB = (alpha << 24) | (color.getRed() << 16) |
                       (color.getGreen() << 8) | color.getBlue();
         // Stepping starts at the unclipped endpoint, relative to pixBnd; the bounds checks skip
         // pixels outside the box, so the clipped part keeps the same pixels the full line would
         // have. pixARGB above is a local, and the field is untouched.
         int u = x1 - pixBnd.x;
         int uFinal = x2 - pixBnd.x;
         int v = y1 - pixBnd.y;
         int vFinal = y2 - pixBnd.y;

         if ((u >= 0) && (u < pixBnd.width) && (v >= 0) &&
             (v < pixBnd.height))
            {
            pix[v * pixBnd.width + u] = pixARGB;
            }

         /*
          * Bresenham-style integer stepping: each step takes the move
          * (horizontal, vertical or diagonal) with the smallest deviation
          * from the ideal line.
          */
         int dx = x2 - x1;
         int dy = y2 - y1;
         int xStep;
         int yStep;

         if (dx < 0)
            {
            xStep = -1;
            }
         else
            {
            xStep = 1;
            }

         if (dy < 0)
            {
            yStep = -1;
            }
         else
            {
            yStep = 1;
            }

         // dev is the cross-product deviation of (u, v) from the ideal line: a horizontal step
         // changes it by xStep·dy and a vertical one by −yStep·dx.
         int dev = 0;
         int xStepDy = xStep * dy;
         int yStepDx = yStep * dx;

         while ((u != uFinal) || (v != vFinal))
            {
            int devX = dev + xStepDy;
            int devY = dev - yStepDx;
            int devXY = devX + devY - dev;

            if (Math.abs(devXY) <= Math.abs(devX))
               {
               if (Math.abs(devXY) <= Math.abs(devY))
                  {
                  u += xStep;
                  v += yStep;
                  dev = devXY;
                  }
               else
                  {
                  v += yStep;
                  dev = devY;
                  }
               }
            else if (Math.abs(devX) <= Math.abs(devY))
               {
               u += xStep;
               dev = devX;
               }
            else
               {
               v += yStep;
               dev = devY;
               }

            if ((u >= 0) && (u < pixBnd.width) && (v >= 0) &&
                (v < pixBnd.height))
               {
               pix[v * pixBnd.width + u] = pixARGB;
               }
            }

         /*
          * Finally, render the pixel array.
          */
         Image image = Toolkit.getDefaultToolkit()
                              .createImage(new MemoryImageSource(pixBnd.width,
                                                                 pixBnd.height,
                                                                 pix,
                                                                 0,
                                                                 pixBnd.width));
         gc.drawImage(image, pixBnd.x, pixBnd.y, null);
         image.flush();
         }
      }


   /**
    * Paint a convex polygon.  This is done with the default Graphics
    * implementation if the polygon does not use transparency.  Otherwise a
    * custom raster conversion into the pixel array is done using a simple
    * scan-line algorithm.
    *
    * @param  xPoints
    *            an array of <code>x</code> points
    * @param  yPoints
    *            an array of <code>y</code> points
    * @param  nPoints
    *            a the total number of points
    */
   protected void paintConvexPolygon(int[] xPoints, int[] yPoints, int nPoints)
      {
      // drawPolygon adds the outline pixels to the interior filled by fillPolygon.
      if (pixARGB == 0)
         {
         gc.drawPolygon(xPoints, yPoints, nPoints);
         gc.fillPolygon(xPoints, yPoints, nPoints);
         }
      else
         {
         /*
          * Get the bounding box for the polygon.  We can draw nothing it this
          * lies completely outside the clipping region.
          */
         int xMax = xPoints[0];
         int xMin = xMax;
         int yMax = yPoints[0];
         int yMin = yMax;

         for (int i = 1; i < nPoints; i++)
            {
            int x = xPoints[i];
            int y = yPoints[i];

            if (x < xMin)
               {
               xMin = x;
               }
            else if (x > xMax)
               {
               xMax = x;
               }

            if (y < yMin)
               {
               yMin = y;
               }
            else if (y > yMax)
               {
               yMax = y;
               }
            }

         // The polygon box is compared with the current pixBnd, which the caller must have set
         // together with pix.
         if ((xMax < pixBnd.x) ||
             (xMin >= pixBnd.x + pixBnd.width) ||
             (yMax < pixBnd.y) ||
             (yMin >= pixBnd.y + pixBnd.height))
            {
            return;
            }

         /*
          * Paint the polygon scan line by scan line into the pixel array.
          */
         int x1, y1, x2, y2, x, y, pixOff, xL, xR, yT, yB;

         yT = (yMin >= pixBnd.y) ? yMin : pixBnd.y;
         yB = (yMax < pixBnd.y + pixBnd.height) ? yMax
                                                : pixBnd.y + pixBnd.height - 1;

         for (y = yT; y <= yB; y++)
            {
            // xL > xR starts an empty span, so a row no edge reaches draws nothing. Convexity
            // makes each row a single span.
            xL = xMax + 1;
            xR = xMin - 1;

            for (int i = 1; i <= nPoints; i++)
               {
               x1 = xPoints[i - 1];
               y1 = yPoints[i - 1];
               x2 = xPoints[i % nPoints];
               y2 = yPoints[i % nPoints];

               // A horizontal edge on this row contributes both its ends; interpolating it would
               // divide by zero.
               if (y1 == y2)
                  {
                  if ((y == y1))
                     {
                     if (x1 <= x2)
                        {
                        if (x1 < xL)
                           {
                           xL = x1;
                           }

                        if (x2 > xR)
                           {
                           xR = x2;
                           }
                        }
                     else
                        {
                        if (x2 < xL)
                           {
                           xL = x2;
                           }

                        if (x1 > xR)
                           {
                           xR = x1;
                           }
                        }
                     }
                  }
               else if (((y1 <= y) && (y <= y2)) || ((y2 <= y) && (y <= y1)))
                  {
                  // Edge (0,0) to (4,8) at row 2 gives x = round(2·4/8) = 1.
                  x = Math.round(((y - y1) * (x2 - x1)) / (float)(y2 - y1)) +
                      x1;

                  if (x < xL)
                     {
                     xL = x;
                     }

                  if (x > xR)
                     {
                     xR = x;
                     }
                  }
               }

            x1 = (xL >= pixBnd.x) ? xL : pixBnd.x;
            x2 = (xR < pixBnd.x + pixBnd.width) ? xR
                                                : pixBnd.x + pixBnd.width - 1;
            pixOff = ((y - pixBnd.y) * pixBnd.width) - pixBnd.x;

            for (x = x1; x <= x2; x++)
               {
               pix[x + pixOff] = pixARGB;
               }
            }
         }
      }


   /**
    * Prepare an ARGB pixel array of sufficient size
    * for a requested number of pixels.
    *
    * @param   pixCnt  Number of pixels needed in actual drawing.
    * @param   initVal
    *            Value the first <code>pixCnt</code> pixels are set to.
    */
   protected void preparePix(int pixCnt, int initVal)
      {
      boolean initNeeded = true;

      if ((pix == null) || (pix.length < pixCnt))
         {
         pix = new int[pixCnt];
         // New Java arrays are zero-filled, so the loop is skipped for initVal 0. A reused array
         // is cleared only up to pixCnt; later entries keep old values.
         initNeeded = (initVal != 0);
         }

      if (initNeeded)
         {
         for (int i = 0; i < pixCnt; i++)
            {
            pix[i] = initVal;
            }
         }
      }
   }
