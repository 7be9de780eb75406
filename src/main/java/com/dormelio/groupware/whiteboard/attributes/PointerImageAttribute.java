package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.tools.PointerToolModel;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.gifProcessing.AnimationFrame;
import com.dormelio.util.gifProcessing.AnimationInstance;
import com.dormelio.util.gifProcessing.GifFile;
import com.dormelio.util.gifProcessing.ImageObject;

import java.awt.Image;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

/**
 * The Attribute for use in a PointerTool. The Attribute contains the image
 * name, which is used to set the image for the PointerTool.
 *
 */
public class PointerImageAttribute
    extends AbstractAttribute
    implements Cloneable
{

    /** The name of the image to use for this pointer */
    private String imageName = "";

    /** The PointerImageData associated with this imageName */
    private PointerImageData pointerImageData = null;

    /** The name of the image handled by the PointerImageData */
    private String triedImage = "";

    /** True if the image is animated */
    private boolean animate = false;

    /** The AnimationInstance associated with this PointerImageAttribute */
    private AnimationInstance animationInstance = null;



    /**
     * Creates a new PointerImageAttribute with the given WhiteboardContext.
     *
     * @param context the context of the attribute.
     */
    public PointerImageAttribute(WhiteboardContext context)
    {
        super(context, "PointerImageAttribute");
        setOptional(true);

        editorUIName = "com.dormelio.groupware.whiteboard.module.ui" +
            ".attributeEditors.PointerImageEditorUI";

        // Starts at the localized default name, the same one that an empty name falls back to in
        // setPointerImageName.
        imageName = i18n.getString("PointerImageAttribute.defaultName");
    }



    /**
     * Create a PointerImageAttribute from the given WBElement.
     *
     * @param context  the context of the element.
     * @param element  the WBElement from which to read data.
     * @param update   the progress monitor.
     */
    public PointerImageAttribute(WhiteboardContext context, WBElement element, ProgressUpdate update)
    {
        // The element is not read. The XML conversions here do nothing, so the attribute keeps the
        // default image name.
        this(context);
    }



    /**
     * Creates a new PointerImageAttribute and reads its contents from a stream.
     *
     * @param context the context of the attribute.
     * @param istr the stream to read the attribute from.
     */
    public PointerImageAttribute(WhiteboardContext context, WBInputStream istr)
    {
        // The stream is not read here. The image name arrives later through streamToObject.
        this(context);
    }



    /**
     * Creates and returns a copy of this object.
     *
     * @return a clone of this object.
     * @throws CloneNotSupportedException if the object's class does not
     * support the <code>Cloneable</code> interface.
     */
    public Object clone()
        throws CloneNotSupportedException
    {
        PointerImageAttribute attrib = (PointerImageAttribute)super.clone();
        // The copy drops the loaded image and its Animation, because that Animation's owner is
        // still this object. With pointerImageData null, the copy's next getPointerImage call
        // loads its own image and Animation.
        attrib.pointerImageData = null;
        attrib.animationInstance = null;
        return attrib;
    }



    /**
     * Called when this attribute is going to be deleted.
     */
    public void delete()
    {
        super.delete();

        // Image data exists only after getPointerImage has loaded it while a controller is
        // present.
        if (pointerImageData != null)
            pointerImageData.flush();
    }



    /**
     * Tells callers whether this node type encodes a header.
     *
     * @return true if type always encodes a header.
     */
    public boolean usesHeader()
    {
        return true;
    }



    /**
     * Indicates whether this Tool should be visible in the tool chooser.
     *
     * @return false.
     */
    public boolean isVisible()
    {
        return false;
    }



    /**
     * Merges a copy of the given AbstractAttribute's state into this object.
     * This is the mechanism by which Template behavior is simulated in the
     * Whiteboard. Don't forget to call clearAttributeChanged() after you have
     * made field settings to this object, or else you'll end up drawing twice.
     *
     * @param newAttribute the AbstractAttribute to use as the new state.
     */
    public void merge(AbstractAttribute newAttribute)
    {
        // Attributes of any other type are ignored.
        if (newAttribute instanceof PointerImageAttribute)
        {
            setAttributeNotificationSuppression();
            PointerImageAttribute newPointerImage = (PointerImageAttribute)newAttribute;
            setOriginator(newAttribute.getOriginator());
            setPointerImageName(newPointerImage.getImageName());
            clearAttributeNotificationSuppression(true);
        }
    }



    /**
     * Returns the name of the image to be used for the pointer.
     *
     * @return String the name of the image to be used for the pointer.
     */
    public String getImageName()
    {
        return imageName;
    }



    /**
     * Sets the name of the image to be used for the pointer.
     *
     * @param name the name of the image to be used for the pointer.
     */
    public void setPointerImageName(String name)
    {
        setPointerImageName(name, true);
    }



    /**
     * Gets the PointerImageData for the image of the attribute.
     *
     * @return the PointerImageData for the image of the attribute.
     */
    public PointerImageData getPointerImage()
    {
        if (context.getController() != null)
        {
            // Reloads only when nothing is loaded yet or the name has changed since the last load.
            // Each reload replaces the previous Animation with a new one.
            if (pointerImageData == null || !imageName.equals(triedImage))
            {
                pointerImageData = PointerImageAttribute.getPointerImage(imageName);
                // An image with more than one frame is treated as animated.
                animate = pointerImageData != null && pointerImageData.getImage().getFrameCount() > 1;
                animationInstance = pointerImageData == null ? null : new Animation(this, pointerImageData.getImage());
            }
        }

        // Recorded even without a controller. A null pointerImageData still forces a load once a
        // controller exists.
        triedImage = imageName;

        return pointerImageData;
    }



    /**
     * Gets the image for the PointerImageAttribute, taking into account
     * animations.
     *
     * @return the image
     */
    public Image getImage()
    {
        // Requires getPointerImage to have loaded the image while a controller was present. Until
        // then both fields are null.
        return animationInstance.getAnimationFrame(pointerImageData.getImage())
            .getImage();
    }



    /**
     * Called to indicate to the AnimationInstance that a frame of the image has
     * been drawn. The AnimationInstance can then use this to update the next
     * frame to be drawn.
     */
    public void imageRendered()
    {
        // Frames advance only for multi-frame images, and only once an Animation exists.
        if (animationInstance != null && animate)
        {
            animationInstance.imageRendered(pointerImageData.getImage());
        }
    }



    /**
     * Animation bound to one attribute. It reads the owner's animate flag and image through the
     * owner's fields, so a reload in getPointerImage is seen here.
     */
    static class Animation
        extends AnimationInstance
    {
        private final PointerImageAttribute owner;

        Animation(PointerImageAttribute attribute, ImageObject imageObject)
        {
            super(imageObject);
            owner = attribute;
        }

        protected boolean canAnimate()
        {
            return owner.animate;
        }

        protected void animate(int xOffset, int yOffset, int width, int height)
        {
            // The offsets and size are not used; the whole owning tool is repainted.
            PointerToolModel pointerTool = (PointerToolModel)(owner.getParent());

            if (pointerTool == null || !pointerTool.isDeleted())
            {
                owner.context.getController().repaint(pointerTool);
            }
        }

        protected AnimationFrame getFrame()
        {
            // Goes through the owner's current animationInstance and image, which may differ from
            // this instance after a reload.
            return owner.animationInstance.getAnimationFrame(owner.pointerImageData.getImage());
        }
    }


    /**
     * Returns the names of all of the possible pointer types.
     *
     * @return all of the possible pointer types.
     */
    public static StringTokenizer getPointerNames()
    {
        // The resource holds a comma-separated list. Each token is the name suffix used for the
        // image, button and HotSpot keys in getPointerImage.
        return new StringTokenizer(i18n.getString("PointerImageAttribute.imageNames"), ",");
    }



    /**
     * Gets the PointerImageData for a pointer with the given name.
     *
     * @param imageName the name to use to get the PointerImageData.
     * @return PointerImageData the PointerImageData for the pointer with the
     * given name.
     */
    public static PointerImageData getPointerImage(String imageName)
    {
        PointerImageData data = null;
        ImageObject pointerImageObject = null;
        ImageObject buttonImageObject = null;
        ImageIcon buttonImage = null;

        try
        {
            // For a name N the resource keys are "PointerImageAttribute.N" for the pointer and
            // "PointerImageAttribute.AnimatedNButton" for the animated button. The still button is
            // "PointerImageAttribute.NButton" and the hot spot is
            // "PointerImageAttribute.NHotSpot".
            pointerImageObject = getImageObject( "PointerImageAttribute." + imageName );
        }
        catch (Exception ex)
        {
            System.out.println();
            Debug.exception( i18n,"Constructor: Cannot find image for: PointerImageAttribute." + imageName, ex, false );
        }
        
        try
        {
            buttonImageObject = getImageObject( "PointerImageAttribute.Animated" + imageName + "Button" );
            if (buttonImageObject == null)
                buttonImageObject = pointerImageObject;
        }
        catch (Exception ex)
        {
            buttonImageObject = pointerImageObject;
            Debug.exception( i18n,"Constructor: Cannot find image for: PointerImageAttribute.Animated" + imageName, ex, false );
        }
        
        try
        {
            buttonImage = i18n.getIcon( "PointerImageAttribute." + imageName + "Button" );
        }
        catch (Exception ex)
        {
            buttonImage = null;
            Debug.exception( i18n,"Constructor: Cannot find image for: PointerImageAttribute." + imageName, ex, false );
        }
        
        try
        {
            // The hot spot resource has the form "x,y", so "4,2" gives x 4 and y 2. A missing key,
            // a non-number or fewer than two values leaves data null, and null is returned.
            String hotspotString = i18n.getString( "PointerImageAttribute." +
                                                   imageName + "HotSpot" );
            StringTokenizer tokenizer = new StringTokenizer( hotspotString );
            // Switches the delimiter to a comma; the following nextToken keeps it.
            int x = Integer.parseInt( tokenizer.nextToken( "," ) );
            int y = Integer.parseInt( tokenizer.nextToken() );

            data = new PointerImageData( pointerImageObject,
                                         buttonImage,
                                         buttonImageObject,
                                         x, y);
        }
        catch (Exception ex)
        {
            System.out.println( "Cannot find hotSpot for: PointerImageAttribute." + imageName + "HotSpot" );
            ex.printStackTrace();
        }

        return data;
    }



    /**
     * Loads the image resource with the given name as an ImageObject.
     *
     * @param imageName the resource name of the image.
     * @return the ImageObject, or null if it could not be loaded.
     */
    private static ImageObject getImageObject( String imageName )
    {
        try
        {
            byte[] imageData = i18n.getBytes( imageName );
            String imageFile = i18n.getString( imageName );

            ImageObject imageObject;

            // The MIME type is taken from the resource's file name. GIFs go through GifFile so
            // that every frame is kept for animation. Other formats become a single image through
            // ImageIcon.
            if ( Platform.getMimeType( imageFile ).equals( "image/gif" ) )
            {
                try
                {
                    GifFile gifFile = new GifFile( imageData, imageName );
                    imageObject = new ImageObject(gifFile, imageName);
                }
                catch (InterruptedException ie)
                {
                    // An interrupted GIF decode yields a null image object instead of an
                    // exception.
                    imageObject = null;
                }
            }
            else
            {
                imageObject = new ImageObject( new ImageIcon( imageData ).getImage(), imageName );
            }

            return imageObject;
        }
        catch (Exception ioe)
        {
            Debug.exception( null, "getImageObject: " + imageName, ioe, true );

            // Every other failure is logged and also yields null.
            return null;
        }
    }



    /**
     * Sets the name of the image to be used for the pointer.
     *
     * @param pointerImageName the name of the image to be used for the pointer.
     * @param notify     if true notifies the parent of the node that a change
     * was made. If it false, no notification is sent.
     */
    private void setPointerImageName(String pointerImageName, boolean notify)
    {
        // An empty name falls back to the localized default. Unlike ScreenName, an unchanged name
        // still reloads and notifies.
        if ("".equals(pointerImageName))
        {
            imageName = i18n.getString("PointerImageAttribute.defaultName");
        }
        else
        {
            imageName = pointerImageName;
        }

        // Loads the image for the new name before listeners are told, so a repaint they trigger
        // finds it.
        getPointerImage();

        setAttributeChanged();

        if (notify)
            notifyVisibleChange();

        if (notify)
        {
            notifyAttributeChange();
        }
        else
        {
            // Without notification, the changed flag set above is cleared again.
            clearAttributeChanged();
        }
    }



    /**
     * This method will be used to stream the object from the WBInputStream passed
     * to it.
     *
     * @param istr           the stream to read node-specific information from during
     * reconstitution; previous node information will already have been read.
     * @return RegisteredTemplate
     * @throws Exception if there is any problem streaming the object from the
     * stream.
     */
    public RegisteredTemplate streamToObject(WBInputStream istr)
        throws Exception
    {
        super.streamToObject(istr);

        // Reads one UTF string after the superclass data, in the same order as objectToStream. It
        // is applied through the public setter, so listeners are notified.
        String pointerImageName = WBUtils.readUTF(istr, "PointerImageAttribute");

        setPointerImageName(pointerImageName);
        return null;
    }



    /**
     * This method will be used to stream the object to the WBOutputStream passed
     * to it.
     *
     * @param ostr the stream to send the node-specific information through during
     * freezing; previous node information will already have been written.
     * @throws Exception if there is any problem streaming the object to the
     * stream.
     */
    public void objectToStream(WBOutputStream ostr)
        throws Exception
    {
        super.objectToStream(ostr);
        ostr.writeUTF(imageName);
    }



    /**
     * Reads the next object from a stream and returns it as a String.
     *
     * @param istr the stream from which to read an object.
     * @return a String representation of the object in the stream.
     */
    public String streamToString(WBInputStream istr)
    {
        try
        {
            // Consumes the same UTF string that streamToObject reads, so the stream position stays
            // aligned.
            return getName() + WBUtils.readUTF(istr, "PointerImageAttribute");
        }
        catch (IOException ioe)
        {
            return getName() + " IOException: " + ioe.getMessage();
        }
    }



    /**
     * Converts an XML element into a WhiteboardObject.
     *
     * @param element  the element containing whiteboard object information.
     * @param progress used to update the progress bar.
     * @return RegisteredTemplate
     * @throws Exception any exception thrown during object construction.
     */
    public RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress)
        throws Exception
    {
        // No op.
        return null;
    }



    /**
     * Converts a WhiteboardObject into an XML element.
     *
     * @param parent   the parent element.
     * @param progress used to update the progress bar.
     * @return null.
     */
    public WBElement objectToElement(WBElement parent, ProgressUpdate progress)
    {
        // No op.
        return null;
    }



    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append(": ");
        buff.append(getImageName());
        return buff.toString();
    }

}
