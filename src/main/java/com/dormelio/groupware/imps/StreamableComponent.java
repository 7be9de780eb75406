package com.dormelio.groupware.imps;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * <P>A simplified "drawable" interface with just the main methods for Graphics 
 * paint logic and dimension return.</P>
 * 
 * <P>This is provided so that implementers can either use their own custom Swing
 * component or only provide the render logic and not worry about managing
 * Listeners, Accessible, Container lineage and other standard Swing component
 * duties.</P>
 *  
 *  
 * @see JComponent
 */
public interface StreamableComponent
{
  
  /***
   * Paints the component to the stream Graphics.
   * 
   * @param g
   * the Graphics pipeline to draw to.
   */
  public void paintStream(Graphics g);

  /***
   * Gets the preferred size for the client application.
   * 
   * @return the Dimension needed by the client application
   */
  public Dimension getSize();
}
