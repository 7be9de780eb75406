package com.dormelio.groupware.whiteboard.module.presentations;

import java.awt.Rectangle;

/**
 * One image of a presentation slide: where it goes on the screen, its bytes and its name.
 */
public class PresentationImage
{
    private Rectangle area;
    private byte[] imageData;
    private String imageName;

    public PresentationImage(Rectangle area, byte[] imageData, String imageName)
    {
        this.area = area;
        this.imageData = imageData;
        this.imageName = imageName;
    }

    public Rectangle getArea() { return area; }
    public byte[] getImageData() { return imageData; }
    public String getImageName() { return imageName; }
}
