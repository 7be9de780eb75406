package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

import java.awt.Component;
import java.awt.Image;

/***
 * <P>The API for accepting image data.</P>
 * 
 * <P>Tier: 3</P>
 * 
 * @see InitialTier
 */
public interface ImageAcceptAPI extends ImpsAPI
{
  /***
   * Specifies a BufferedImage that should be inserted into the Whiteboard.
   * Refer to the ImageAcceptData class description for a full description
   * of insertion options and defaults.
   *
   * @param image the java.awt.Image to insert into Whiteboard Content Space.
   * @param name the name of the image to insert.  Think of this as a
   *   file name.
   * @param options User specified insertion options stored in the 
   *   ImageAcceptData object.  If null, default insertion options will be
   *   used (see ImageAcceptData for default options).
   *
   * @return the ImageAcceptData with user specified options and upload
   *   results set.
   */
  ImageAcceptData setImage(Image image,
                    String name,
                    ImageAcceptData options);

  /***
   * Convenience routine for screen capture data.<br>
   * 
   * Specifies a Component that should be screen captured and the then
   * inserted into the Whiteboard.
   * Refer to the ImageAcceptData class description for a full description
   * of insertion options and defaults.
   *
   * @param screen the java.awt.Component to capture and insert into Whiteboard
   *   Content Space.
   * @param name the name of the image to insert.  Think of this as a
   *   file name.
   * @param options User specified insertion options stored in the 
   *   ImageAcceptData object.  If null, default insertion options will be
   *   used (see ImageAcceptData for default options).
   *
   * @return the ImageAcceptData with user specified options and upload
   *   results set.
   */
  ImageAcceptData setImage(Component screen,
                    String name,
                    ImageAcceptData options);

  /**
   * Returns true if the {@link ImageAcceptAPI} instance 
   * is available given the current ImpsInstance state and 
   * the availability of the conference's optional components.  
   * Use {@link #addAccessibleListener(ImageAcceptAccessibleListener)} to
   * be notified of state transitions.
   * @return true if this instance is available for use.
   */
  boolean isAccessible();

  /**
   * Provides support for a listener to receive {@link ImageAcceptAccessibleListener#onAccessChange()} callbacks. 
   */
  void addAccessibleListener(ImageAcceptAccessibleListener listener);
  /**
   * Provides support for a listener to stop receiving {@link ImageAcceptAccessibleListener#onAccessChange()} callbacks. 
   */
  void removeAccessibleListener(ImageAcceptAccessibleListener listener);
}
