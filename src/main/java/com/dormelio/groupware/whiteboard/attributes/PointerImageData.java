/*
 * Holds a pointer's images and hot spot exactly as given at construction; only the main image is
 * read back here, and flush releases image data of the button icon alone.
 */
package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.util.gifProcessing.ImageObject;
import javax.swing.ImageIcon;

/**
 * A pointer's image (possibly animated), its button image and its hot spot.
 */
public class PointerImageData
{
    private ImageObject image;
    private ImageIcon buttonIcon;
    private ImageObject buttonImage;
    private int hotX;
    private int hotY;

    public PointerImageData(ImageObject image, ImageIcon buttonIcon, ImageObject buttonImage, int hotX, int hotY)
    {
        this.image = image;
        this.buttonIcon = buttonIcon;
        this.buttonImage = buttonImage;
        this.hotX = hotX;
        this.hotY = hotY;
    }

    public ImageObject getImage() { return image; }

    /**
     * A null button icon leaves nothing to flush, and the two ImageObject values are left as they
     * are.
     */
    public void flush()
    {
        if (buttonIcon != null)
            buttonIcon.getImage().flush();
    }
}
