package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.WBImage;
import com.dormelio.groupware.whiteboard.compatibility.module.ui.ImageUI;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import java.awt.Dimension;

/**
 * The image tool: an image drawn into its bounds, with an optional frame. Drawn on the canvas,
 * it asks for its image when the drag ends (chooseImage).
 */
public class ImageToolModel
    extends AbstractToolModel
{
    static final ImageUI imageUI = new ImageUI();

    public ImageToolModel(WhiteboardContext context)
    {
        super(context, "ImageToolModel");
        ui = imageUI;
        registerIfClass("ImageToolModel");
    }

    /** A tool read from a whiteboard file (its attributes and bounds; the reader adds its children). */
    public ImageToolModel(WhiteboardContext context, com.dormelio.groupware.whiteboard.xml.WBElement element, com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate progress) throws Exception
    {
        this(context);
        elementToObject(element, progress);
    }

    private WBImage image = null;
    private boolean frameVisible = false;

    public ImageToolModel(WhiteboardContext context, byte[] data, String fileName, java.awt.Rectangle area)
    {
        this(context);
        image = new WBImage(context, data, fileName);
        setBounds(area);
    }

    public WBImage getImage() { return image; }
    public boolean hasImage() { return image != null; }
    public void setFrameVisible(boolean visible) { frameVisible = visible; }
    public boolean visibleBorder() { return frameVisible; }

    public void setImage(WBImage image)
    {
        this.image = image;
        setUIInvalid(true);
        changed(null);
    }

    /** The element names the image's media item ("media", its bytes are in the file's _MediaCache), its file name and frame. */
    public com.dormelio.groupware.whiteboard.xml.WBElement objectToElement(com.dormelio.groupware.whiteboard.xml.WBElement parent, com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate progress) throws Exception
    {
        com.dormelio.groupware.whiteboard.xml.WBElement element = super.objectToElement(parent, progress);
        if (image != null && image.getMediaData() != null)
        {
            element.setAttribute("media", Long.toHexString(image.getMediaData().getMediaID().getMediaIDLong().longValue()));
            element.setAttribute("file", image.getImageFilename());
        }
        element.setAttribute("frame", String.valueOf(frameVisible));
        return element;
    }

    public com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate elementToObject(com.dormelio.groupware.whiteboard.xml.WBElement element, com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate progress) throws Exception
    {
        super.elementToObject(element, progress);
        String media = element.getAttributeValue("media");
        if (media != null)
            image = new WBImage(context, new com.dormelio.groupware.whiteboard.dataModel.MediaID(Long.valueOf(Long.parseUnsignedLong(media, 16))),
                element.getAttributeValue("file"));
        frameVisible = Boolean.valueOf(element.getAttributeValue("frame")).booleanValue();
        return this;
    }

    /** After its bounds the tool streams its frame, and its image's file name and bytes (through the media cache). */
    public void objectToStream(com.dormelio.groupware.whiteboard.conference.WBOutputStream ostr) throws Exception
    {
        super.objectToStream(ostr);
        ostr.writeBoolean(frameVisible);
        ostr.writeBoolean(image != null && image.getMediaData() != null);
        if (image != null && image.getMediaData() != null)
        {
            ostr.writeUTF(image.getImageFilename() == null ? "" : image.getImageFilename());
            context.getMediaCache().emitMedia(image.getMediaData().getMediaID(), ostr);
        }
    }

    public com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate streamToObject(com.dormelio.groupware.whiteboard.conference.WBInputStream istr) throws Exception
    {
        super.streamToObject(istr);
        frameVisible = istr.readBoolean();
        if (istr.readBoolean())
        {
            String fileName = istr.readUTF();
            com.dormelio.groupware.whiteboard.dataModel.MediaID id = context.getMediaCache().readMedia(istr).getMediaID();
            if (image == null || image.getMediaData() == null || !id.equals(image.getMediaData().getMediaID()))
            {
                if (image != null)
                    image.delete();
                setImage(new WBImage(context, id, fileName));
            }
        }
        return this;
    }

    /** An image tool is placed with a click as well as a drag. */
    public boolean isCreated() { return true; }

    /**
     * Asks for the image (the image dialog); a click-sized tool takes the image's own size.
     * Returns false when no image was chosen.
     */
    public boolean chooseImage(ScreenModel screen, String title)
    {
        WBImage chosen = imageUI.postImageDialog(title, screen);
        if (chosen == null)
            return false;
        image = chosen;
        if (bounds.width <= 2 && bounds.height <= 2)
        {
            Dimension size = chosen.getSize();
            setRect(bounds.x, bounds.y, size.width, size.height);
        }
        return true;
    }
}
