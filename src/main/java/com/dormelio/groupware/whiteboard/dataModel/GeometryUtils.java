package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.attributes.ToolRectangle;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

import java.awt.Rectangle;
import java.util.List;

/**
 * GeomotryUtils - Utility class for any mathematical calculations required to determine geometric (Euclidian) results
 *
 */
public class GeometryUtils
{
   /**
    * The smallest group extent used as a divisor when rescaling.
    */
   static final double MINIMUM_COLLAPSE = 1.0;

   /**
    * Shared scratch rectangles. Every method that uses them must be synchronized.
    */
   private static Rectangle enclosingNorm;

   private static Rectangle enclosedNorm;

   static
   {
      enclosingNorm = new Rectangle();
      enclosedNorm  = new Rectangle();
   }

   /**
    *  Determine, within a logical rectangle whether or not another logical rectangle is contained within.
    *  Either rectangle having an empty width or height is never contained.
    */
   public static synchronized boolean contains(final Rectangle enclosing, final Rectangle enclosed )
   {

      enclosingNorm = normalRectangle(enclosing, enclosingNorm);
      enclosedNorm  = normalRectangle(enclosed, enclosedNorm);

      int W = enclosedNorm.width;
      int H = enclosedNorm.height;

      int w = enclosingNorm.width;
      int h = enclosingNorm.height;

      // A zero-size enclosed rectangle is never contained, even when it lies inside the enclosing
      // one.
      if ((w <= 0) || (h <= 0))
      {
           return false;
      }

      if (W <= 0 || H <= 0)
      {
          return false;
      }

      int X = enclosedNorm.x;
      int Y = enclosedNorm.y;

      int x = enclosingNorm.x;
      int y = enclosingNorm.y;

      // For example, enclosing (0,0,10,10) holds (2,2,8,8) because 2+8 <= 10, but not (2,2,9,9).
      return ((X >= x) && (Y >= y) && (X + W <= x + w) && (Y + H <= y + h));


   }

   /**
    *  Determine whether two logical rectangles intersect once normalized
    */
   public static synchronized boolean intersects(final Rectangle enclosing, final Rectangle enclosed)
   {
      enclosingNorm = normalRectangle(enclosing, enclosingNorm);
      enclosedNorm  = normalRectangle(enclosed, enclosedNorm);

      return enclosingNorm.intersects(enclosedNorm);
   }

   /**
    * normalRectangle - convert an incoming rectangle to a normal rectangle
    *
    * @param unNormal the rectangle to be desired
    * @param normal the corrected values
    */
   public static Rectangle normalRectangle(final Rectangle unNormal, Rectangle normal)
    {
        if (normal == null ) normal = new Rectangle();

        // x and y are computed before width and height are overwritten, so normal may be the same
        // object as unNormal.
        normal.x = unNormal.width <0 ? unNormal.x + unNormal.width : unNormal.x;
        normal.y = unNormal.height <0 ? unNormal.y + unNormal.height : unNormal.y;
        normal.width = Math.abs(unNormal.width);
        normal.height = Math.abs(unNormal.height);

        return normal;
    }

    /**
     * setToolSetRect - Given a list of tools which is to be scaled relative to the parent
     * reference rectangle.
     *
     * @param tools - list of tools that are to be modified
     * @param groupRect - original (non-modified) rectangle for this object
     * @param originator id of the originator of this modification
     * @param x x coordinate of the newly dimensioned rectangle
     * @param y y coordinate of the newly dimensioned rectangle
     * @param w width of the newly dimensioned rectangle
     * @param h height of the newly dimensioned rectangle
     */

    public static void setToolSetRect(List tools, ToolRectangle groupRect,
                                       Short originator,double x, double y,
                                       double w,double h)
    {
       double width = groupRect.getSize().getWidth();
       double height = groupRect.getSize().getHeight();

       // Stops division by zero for collapsed groups. A size below 1 in magnitude, negative ones
       // included, is replaced by +1.
       if (Math.abs(width) < MINIMUM_COLLAPSE)
            width = MINIMUM_COLLAPSE;
       if (Math.abs(height) < MINIMUM_COLLAPSE)
            height = MINIMUM_COLLAPSE;

       for (int i = 0; i < tools.size(); i++)
       {
           Object object = tools.get(i);
           if (object instanceof AbstractToolModel)
           {
              AbstractToolModel tool = (AbstractToolModel)object;
              tool.setOriginator(originator);
              // The ratio of new size to original group size. For a group 100 wide resized to 50
              // wide, w_r=0.5 and a tool 20 from the group's left moves to x+10.
              double w_r = w / width;
              double h_r = h / height;

              // Measured from the edit start rect rather than the current rect, so repeated
              // resizes during one edit do not compound.
              double x_r = tool.getEditStartRect().getLocation().getX() - groupRect.getLocation().getX();
              double y_r = tool.getEditStartRect().getLocation().getY() -  groupRect.getLocation().getY();

              tool.setRect(x + (x_r * w_r),
                           y + (y_r * h_r),
                           (tool.getEditStartRect().getSize().getWidth() * w_r),
                           (tool.getEditStartRect().getSize().getHeight() * h_r));
            }
      }
    }

}
