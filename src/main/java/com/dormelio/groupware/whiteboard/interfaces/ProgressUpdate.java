package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.xml.WBElement;

/**
 * Progress Update interface for progress bar updates.
 */
public interface ProgressUpdate
{
   /** Set the progress based on a WBElement. */
   public void setValue(WBElement element);

   /** Update the progress under absolute conditions. */
   public void setValue(int absProgress);

   /**
    * Returns the current progress value. setValue(int) sets an absolute position, not an
    * increment.
    */
   public int getValue();

   /** Set the maximum update count. */
   public void setMaximum(int maxCount);

   /**
    * Add to the maximum update count.
    */
   public void incrementMaximum(int count);

   /**
    * Set the compound file that it is reading.
    */
   public void setFilename(String filename);
}
