package com.dormelio.groupware.whiteboard.module.presentations;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import javax.imageio.ImageIO;

/**
 * One slide of a presentation the loader turned into image files: its title and its images, each
 * fitted into the whiteboard size (keeping its proportions, centred). The faster kind of slide is
 * one picture ("Slide<N>.png" in the loader's folder); the better kind also has its background
 * apart (the same name in the folder's BG folder), drawn below it. Images of the same bytes are
 * shared between slides through the factory.
 */
public class PresentationSlide
{
    static final String PREFIX = "Slide";

    private String title;
    private int width, height;
    private FileEntry[] entries;
    private PresentationImage[] images = new PresentationImage[0];

    PresentationSlide(int slideIndex, char flag, String title, String directory, int typeOfSlide,
        int width, int height, PowerPointImport.PowerPointLoadDialog progress, FileEntry.Factory factory)
    {
        this.title = title;
        this.width = width;
        this.height = height;
        FileEntry slide = factory.make(slideIndex, directory, PREFIX, "image/png");
        entries = typeOfSlide == PowerPointImport.BETTER_TYPE
            ? new FileEntry[] {factory.make(slideIndex, new File(directory, "BG").getPath(), PREFIX, "image/png"), slide}
            : new FileEntry[] {slide};
    }

    /** Reads the slide's image files into its images; a missing or unreadable one is left out. */
    void processSlide(PowerPointImport.PowerPointLoadDialog progress)
    {
        ArrayList list = new ArrayList();
        for (int i = 0; i < entries.length; i++)
        {
            if (entries[i].isEmpty())
                continue;
            byte[] data = entries[i].getData();
            BufferedImage image = null;
            try
            {
                image = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
            }
            catch (java.io.IOException e)
            {
            }
            if (image == null)
                continue;
            double scale = Math.min((double)width / image.getWidth(), (double)height / image.getHeight());
            int w = (int)Math.round(image.getWidth() * scale);
            int h = (int)Math.round(image.getHeight() * scale);
            list.add(new PresentationImage(new Rectangle((width - w) / 2, (height - h) / 2, w, h), data,
                entries[i].file.getName()));
        }
        images = (PresentationImage[])list.toArray(new PresentationImage[list.size()]);
    }

    int getOutputImageCount() { return images.length; }
    PresentationImage[] getOutputImages() { return images; }
    String getSlideTitle() { return title; }

    void dispose()
    {
        for (int i = 0; i < entries.length; i++)
            entries[i].dispose();
        images = new PresentationImage[0];
    }
}
