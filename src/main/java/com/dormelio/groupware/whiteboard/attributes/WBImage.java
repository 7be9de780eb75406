package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.MediaData;
import com.dormelio.groupware.whiteboard.dataModel.MediaID;
import com.dormelio.groupware.whiteboard.dataModel.MediaItem;
import java.awt.Dimension;
import java.awt.Image;
import javax.swing.ImageIcon;

/**
 * The image a tool shows: its bytes, kept once in the media cache (MediaData names the item),
 * its file name and the decoded image. The item counts this image among its users until delete.
 */
public class WBImage
{
    private byte[] bytes;
    private String fileName;
    private Image image;
    private String errorMessage = null;
    private MediaItem item = null;

    public WBImage(WhiteboardContext context, byte[] bytes, String fileName)
    {
        this(context == null || bytes == null ? null : context.getMediaCache().putMedia(bytes), bytes, fileName);
    }

    /** The image of a media item already in the cache (one read from a whiteboard file). */
    public WBImage(WhiteboardContext context, MediaID id, String fileName)
    {
        this(context.getMediaCache().getMediaItem(id), null, fileName);
    }

    private WBImage(MediaItem item, byte[] bytes, String fileName)
    {
        this.item = item;
        this.bytes = item == null ? bytes : item.getBytes();
        this.fileName = fileName;
        if (item != null)
            item.addReference();
        image = this.bytes == null ? null : new ImageIcon(this.bytes).getImage();
        if (image == null || image.getWidth(null) < 0)
        {
            errorMessage = "unreadable image";
            image = null;
        }
    }

    /** A file that cannot be read gives no image; getErrorMessage tells why. */
    public WBImage(WhiteboardContext context, java.io.File file)
    {
        this(context, readFile(file), file.getName());
    }

    private static byte[] readFile(java.io.File file)
    {
        try
        {
            return java.nio.file.Files.readAllBytes(file.toPath());
        }
        catch (java.io.IOException ex)
        {
            return null;
        }
    }

    public MediaData getMediaData() { return item == null ? null : new MediaData(item.getMediaID()); }
    public byte[] getImageBytes() { return bytes; }
    public String getImageFilename() { return fileName; }
    public Image getImage() { return image; }
    public Object getImageObject() { return image; }
    public boolean imageExists() { return image != null; }
    public String getErrorMessage() { return errorMessage; }
    public Dimension getSize() { return image == null ? new Dimension() : new Dimension(image.getWidth(null), image.getHeight(null)); }

    /** The cache item loses this user. */
    public void delete()
    {
        if (item != null)
            item.removeReference();
        item = null;
        image = null;
        bytes = null;
    }
}
