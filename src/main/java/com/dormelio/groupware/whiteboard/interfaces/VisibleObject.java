package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.dataModel.DDimension;
import com.dormelio.groupware.whiteboard.dataModel.DPoint;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Interface for interacting with a visible attribute.
 */
public interface VisibleObject
{
   /**
    * Plain bounding box. getVBounds is the box that accounts for stroke thickness and actual point
    * placement, so use getVBounds when the whole painted area matters.
    */
   public java.awt.Rectangle getBounds();

   /**
    * Get the Visual attributes bounding box where the thickness and actual
    * point placement is considered.
    * 
    * @return The virtual bounding box.
    */
   public Rectangle getVBounds();

   /**
    * Get the size of the item.
    * 
    * @return The DDimension of the item.
    */
   public DDimension getSize();

   /**
    * Set the size of the item.
    * 
    * @param size
    *           The DDimension of the item.
    */
   public void setSize(DDimension size);

   /**
    * Retrieve the location of an attribute.
    * 
    * @return Location where the upper left hand corner of the dataModel item is
    *         located.
    */
   public DPoint getLocation();

   /**
    * Set the location of an attribute.
    * 
    * @param pt
    *           Location where the upper left hand corner of the dataModel item
    *           is located.
    */
   public void setLocation(DPoint pt);

   /**
    * Render the data model.
    * 
    * @param g
    *           Graphics context.
    */
   public void render(java.awt.Graphics g);

   /**
    * Provides a way for determining if attribute is fully loaded and ready to
    * be rendered.
    * 
    * @return The initialized state of the graphical property
    */
   public boolean isInitialized();
}
