package com.dormelio.groupware.imps;

/***
 * <P>Holds information on desired placement (insertion location and
 * placement parameters) and size settings when
 * inserting an image into the Whiteboard.  The insert location is one of
 * Before, After, or At the end of the Screen.  Other options include
 * Background Backdrop insertion, background insertion and replacing an existing
 * image.  The image orientation can be upper left, upper center, etc.
 * The size can match the default, take the specified size (sizeAsLowAsDefault)
 * keep the specified size (sizeAsHighAsSpecified), or set
 * in terms of absolute pixel size.
 * </P>
 * 
 * <P>After performing an upload, a user can retrieve the height and width of
 * the object inserted on the white board.  A successful upload is signaled
 * by the success flag of this object.
 * </P>
 *
 * Tier 3
 * 
 * @see ImageAcceptAPI
 */
public class ImageAcceptData implements Cloneable
{
  /***
   * Insertion mode locates an image into an existing screen by inserting a
   * new image before the current screen
   */
  public static final byte INSERT_BEFORE_CURRENT_SCREEN = 0;
  
  /***
   * Insertion mode locates an image into an existing screen by inserting a
   * new image after the current screen - this is the default mode
   */
  public static final byte INSERT_AFTER_CURRENT_SCREEN = 
    INSERT_BEFORE_CURRENT_SCREEN + 1;
  
  /***
   * Insertion mode by the local user locates an image into the end of any 
   * existing screens by creating a new screen at the end of the existing ones.
   * Non-end users insert after the current screen.
   */
  public static final byte INSERT_AT_END_OF_SCREENS = 
    INSERT_AFTER_CURRENT_SCREEN + 1;
  
 /***
  * Insertion mode by the local user locates an image into the end of any
  * existing screens by creating a new screen at the end of the existing ones.
  * The new screen content is indented and attaches to the existing screen.
  */
  public static final byte INSERT_AS_SUBTOPIC = 
    INSERT_AT_END_OF_SCREENS + 1;
  
  /***
   * Replaces an image in the screen specified by the caller
   * This mode uses the same size as the image that it replaces.
   */
   public static final  byte INSERT_REPLACE_SPECIFIED_SCREEN =
     INSERT_AS_SUBTOPIC + 1;

  /***
   * Inserts a backdrop image in the background specified by the caller
   * The screen size is unchanged.  This option treats background images
   * the same as foregound ones in terms of size parameters and location.
   */
   public static final  byte INSERT_REPLACE_SPECIFIED_BACKGROUND =
     INSERT_REPLACE_SPECIFIED_SCREEN + 1;
   
  /***
   * Appends an backdrop image to an existing background specified by the caller
   * The screen size is unchanged.  This option treats background images
   * the same as foregound ones in terms of size parameters and location.
   */
   public static final  byte INSERT_ADD_TO_SPECIFIED_BACKGROUND =
                             INSERT_REPLACE_SPECIFIED_BACKGROUND + 1;
    
  /***
   * Replaces an image on the backdraft of the screen specified by the caller
   * depending on the size of the image.<br>
   * - If the image size does not change, it will replace the the old image.<br>
   * - If the image size changes, a new screen is inserted after the
   *   screen specified and the new image is inserted there.
   */
   public static final  byte INSERT_REPLACE_IMAGE =
                             INSERT_ADD_TO_SPECIFIED_BACKGROUND + 1;

  /***
   * The maximum image insertion mode value.  This value is used to avoid
   * insertion mode overflow.
   */
  public static final byte MAX_INSERTION_MODE = INSERT_REPLACE_IMAGE;
  
  /***
   * The default insertion mode
   */
  public static final byte DEFAULT_INSERTION_MODE = INSERT_AFTER_CURRENT_SCREEN;
  
  /***
   * Orientation mode locates the image by placing the image center in the
   * center of the visible area. (Default)
   */ 
  public static final byte ORIENTATION_CENTER = 0;
  
  /***
   * Orientation mode locates the image by placing the image top left in the
   * top left of the visible area.
   */ 
  public static final byte ORIENTATION_UPPER_LEFT = ORIENTATION_CENTER + 1;
  
  /***
   * Orientation mode locates the image by placing the image top center in the
   * top center of the visible area.
   */ 
  public static final byte ORIENTATION_UPPER_CENTER = ORIENTATION_UPPER_LEFT + 1;
  
  /***
   * Orientation mode locates the image by placing the image top right in the
   * top right of the visible area.
   */ 
  public static final byte ORIENTATION_UPPER_RIGHT = ORIENTATION_UPPER_CENTER + 1;
  
  /***
   * Orientation mode locates the image by placing the image center right in the
   * center right of the visible area.
   */ 
  public static final byte ORIENTATION_CENTER_RIGHT = ORIENTATION_UPPER_RIGHT + 1;
  
  /***
   * Orientation mode locates the image by placing the image lower right in the
   * lower right of the visible area.
   */ 
  public static final byte ORIENTATION_LOWER_RIGHT = ORIENTATION_CENTER_RIGHT + 1;
  
  /***
   * Orientation mode locates the image by placing the image lower center in the
   * lower center of the visible area.
   */ 
  public static final byte ORIENTATION_LOWER_CENTER = ORIENTATION_LOWER_RIGHT + 1;
  
  /***
   * Orientation mode locates the image by placing the image lower left in the
   * lower left of the visible area.
   */ 
  public static final byte ORIENTATION_LOWER_LEFT = ORIENTATION_LOWER_CENTER + 1;
  
  /***
   * Orientation mode locates the image by placing the image center left in the
   * center left of the visible area.
   */ 
  public static final byte ORIENTATION_CENTER_LEFT = 9;
  
  /***
   * The highest orientation mode
   */
  public static final byte MAX_ORIENTATION_MODE = ORIENTATION_CENTER_LEFT;
  
  /***
   * Size mode specifies that the image will be inserted at unscaled size.
   * If necessary, the image is clipped to fit the default screen size.
   */
  public static final byte SIZE_TO_DEFAULT = 0;
  
  /***
   * Size mode specifies that the image will be sized to the exact size
   * requested.  If necessary, the image is clipped to viewing area.
   */
  public static final byte SIZE_TO_SPECIFIED = SIZE_TO_DEFAULT + 1;
  
  /**
   * Size mode specifies that the image will be sized as low as the default
   * but the user can change the viewing area to be bigger by supplying
   * the explicit size.  if necessary the image is clipped to viewing area.
   */
  public static final byte SIZE_AS_LOW_AS_DEFAULT = SIZE_TO_SPECIFIED + 1;
  
  /**
   * Size mode specifies that the image will be sized as high as the
   * default or as high as the user specified widths and  heights.
   */
  public static final byte SIZE_AS_HIGH_AS_SPECIFIED = SIZE_AS_LOW_AS_DEFAULT + 1;
  
  /**
   * The highest sizing mode
   */
  public static final byte MAX_SIZE_MODE = SIZE_AS_HIGH_AS_SPECIFIED;
  
  /**
   * true: upload succeeded.<br>
   * false: upload failed.  Refer to exception.
   */
  private boolean succeeded;
   
  /***
   * UID of screen in which to place image
   */
  private   Long screenUID;

  /***
   * UID of background in which to place image
   */
  private   Long backgroundUID;

  /***
   * UID of existing image in which to replace
   */
  private   Long imageUID;
   
  /***
   * The specified width or final width after performing an upload
   */
  private int width;
  
  /***
   * The specified height or final height after performing an upload
   */
  private int height;

  /**
   * The insertion mode of this placement
   */
  private byte insertionMode;
  
  /**
   * The orientation mode of this placement
   */
  private byte orientationMode;
  
  /**
   * The mode of sizing the placement
   */
  private byte sizeMode;
  
  /***
   * Set if an error occurs during insertion
   */
  private Throwable exception = null;


  /**
   * Constructor including insertion, orientation, sizing modes and
   * Object UIDs
   */
  public ImageAcceptData(Long screenUID,
		Long backgroundUID,
		Long imageUID,
		int width,
        int height,
        byte insertionMode,
        byte orientationMode,
        byte sizeMode)
  {
    // A new object reports failure until setSuccess(true) is called, and its exception stays null,
    // so both can be read right after an upload without resetting them first.
    succeeded = false;
    // The three UIDs may be null; the mode-only constructors pass null for all of them.
    this.screenUID = screenUID;
    this.backgroundUID = backgroundUID;
    this.imageUID = imageUID;
    // Width and height hold the requested size before an upload and the inserted size afterwards;
    // the mode-only constructors pass 0 for both.
    this.width = width;
    this.height = height;
    // No range check is made here: any byte is kept, including values above MAX_INSERTION_MODE,
    // MAX_ORIENTATION_MODE or MAX_SIZE_MODE.
    this.insertionMode = insertionMode;
    this.orientationMode = orientationMode;
    this.sizeMode = sizeMode;
  }
  

  /**
   * Constructor including just insertion, orientation and sizing modes
   */
  public ImageAcceptData(byte insertionMode, byte orientationMode, byte sizeMode)
  {
  	// All UIDs are null and width and height are 0, so only the three modes carry a request.
  	this(null, null, null, 0, 0, insertionMode, orientationMode, sizeMode);
  }
  
  /**
   * Default constructor.  The default mode is centered image after the
   * current screen in default image size.
   */
  public ImageAcceptData()
  {
    // Defaults are INSERT_AFTER_CURRENT_SCREEN (1), ORIENTATION_CENTER (0) and
    // SIZE_AS_LOW_AS_DEFAULT (2).
    this(DEFAULT_INSERTION_MODE, ORIENTATION_CENTER, SIZE_AS_LOW_AS_DEFAULT);
  }

  /**
   * Clones the placement and sizing settings of this object.  The success
   * status and exception are not copied.
   * @return the cloned object.
   */
  public Object clone()
  {
    // Built through the constructor rather than super.clone(), so the copy always has succeeded
    // false and a null exception, and a subclass gets back a plain ImageAcceptData. The Long UIDs
    // are shared, which is harmless because Long is immutable.
    return new ImageAcceptData(screenUID, backgroundUID, imageUID, 
  		                       width, height,
                               insertionMode, orientationMode, sizeMode);
  }

  /**
   * 
   * @return the success status of upload operation.  true means
   * upload has succeeded.  Additional information can be checked
   * such as the insert width and height, or the exception
   * during an error condition
   */
  public boolean success()
  {
	  // False for every object until setSuccess(true); a failed upload can leave it false while
	  // getException() is still null.
	  return succeeded;
  }

  /**
   * Sets the success status of this upload.  This method is called
   * at the successful conclusion of an upload operation.
   * 
   * @param success
   * set to true upon successful Image insertion
   */
  public void setSuccess(boolean success)
  {
  	// Does not touch the exception; a later setSuccess(true) leaves any earlier exception in
  	// place.
  	this.succeeded = success;
  }

  /**
   * @return the exception caught during an upload if an upload fails.
   */
  public Throwable getException()
  {
    // Null unless setException was called since construction or the last dispose().
    return exception;
  }

  /**
   * Sets the exception thrown indicating an upload error has occurred.
   * Is seen by interested calling entities immediately after an upload
   * operation has ended.
   * 
   * @param t Throwable caught during an upload operation.
   */
  public void setException(Throwable t)
  {
    // Does not change the success flag; the two are set independently.
    this.exception = t;
  }

  /**
   * Clears the exception.
   */
  public void dispose()
  {
    // Only the exception is cleared; the success flag, sizes, UIDs and modes remain, so the object
    // can still be read, reused or cloned afterwards.
    exception = null;
  }

  /**
   * After an upload, the width is set to the width of the real object
   * inserted into the Content Space.
   * At other times the width stores the desired width that will
   * be used if the user desires sizing to a width.
   * 
   * @return width
   */
  public int getWidth()
  {
    // Returns 0 when the object was built without an explicit width.
    return width;
  }
  
  /**
   * After an upload, the height is set to the height of the real object
   * inserted into the Content Space.
   * At other times the height stores the desired height that
   * will be used if the user desires sizing to a height.
   * 
   * @return height
   */
  public int getHeight()
  {
    // Returns 0 when the object was built without an explicit height.
    return height;
  }
  
  
  /**
   * @return the ScreenId of the screen affected by the insertion
   */
  public Long getScreenId() {
	  // May be null; the mode-only constructors leave it unset.
	  return screenUID;
  }


  /**
   * @return the Background ID for the insertion
   */
  public Long getBackgroundId() {
	  // May be null; the mode-only constructors leave it unset.
	  return backgroundUID;
  }

  /**
   * @return the existing Image ID in which the insertion applies
   */
  public Long getImageId() {
	  // May be null; the mode-only constructors leave it unset.
	  return imageUID;
  }

  
  /***
   * Returns the requested image insertion mode
   * 
   * @return the insertion mode
   */
  public byte getInsertionMode()
  {
    return insertionMode;
  }
  
  
  /***
   * Returns the requested image orientation mode
   * 
   * @return the orientation mode
   */
  public byte getOrientationMode()
  {
    return orientationMode;
  }
  
  
  /***
   * Returns the requested image sizing mode
   * 
   * @return the sizing mode
   */
  public byte getSizeMode()
  {
    return sizeMode;
  }

  // Mutator methods used when processing needs to change
  // image placement and sizing requests

  /**
   * @param width The width to set.
   */
  public void setWidth(int width)
  {
    // The same field holds the request and the result, so a later write replaces the width that
    // was asked for.
    this.width = width;
  }
  
  /**
   * @param height The height to set.
   */
  public void setHeight(int height)
  {
    // The same field holds the request and the result, so a later write replaces the height that
    // was asked for.
    this.height = height;
  }
  
  /***
   * @param screenId the ID of the screen.
   */
  public void setScreenId(Long screenId) {
	  // Null is accepted and clears the screen UID.
	  this.screenUID = screenId;
  }

  /***
   * @param backgroundId the background ID to set.
   */
  public void setBackgroundId(Long backgroundId) {
	  this.backgroundUID = backgroundId;
  }
  
  /***
   * @param imageId the image ID of the image to replace
   */
  public void setImageId(Long imageId) {
	  this.imageUID = imageId;
  }
  
  /***
   * Sets image insertion mode
   */
  public void setInsertionMode(byte insertionMode)
  {
    // Stored without a range check against MAX_INSERTION_MODE, as in the constructor.
    this.insertionMode = insertionMode;
  }
  
  
  /***
   * Sets image orientation mode
   */
  public void setOrientationMode(byte orientationMode)
  {
    // Stored without a range check against MAX_ORIENTATION_MODE.
    this.orientationMode = orientationMode;
  }
  
  
  /***
   * Sets image sizing mode
   */
  public void setSizeMode(byte sizeMode)
  {
    // Stored without a range check against MAX_SIZE_MODE.
    this.sizeMode = sizeMode;
  }
  
}
