package com.dormelio.groupware.whiteboard.module.presentations.windows;

import com.dormelio.groupware.whiteboard.module.presentations.PowerPointLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the PowerPoint loader (PowerPoint driven through COM on Windows), which
 * PowerPointImport loads by this name on Windows only: no PowerPoint runs; a presentation here is
 * a zip of images (named .ppt), one image a slide, in the order of their names, each slide titled
 * by its image's name. It writes what PowerPointPresentation reads: Slide&lt;N&gt;.png into the
 * output folder and the slide list (the count, then "S &lt;title length, 3 digits&gt; &lt;title&gt;" a
 * slide) into the data file.
 */
public class WinPPTLoader implements PowerPointLoader
{
    public boolean isAvailable()
    {
        return true;
    }

    public void load(File outputDir, File pptFile, File dataFile, int slideType, int width, int height)
        throws Exception
    {
        TreeMap slides = new TreeMap();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(pptFile))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (!entry.isDirectory()) {
                    slides.put(entry.getName(), zip.readAllBytes());
                }
            }
        }
        ArrayList titles = new ArrayList();
        for (Object name : slides.keySet()) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[]) slides.get(name)));
            if (image == null) {
                continue;
            }
            ImageIO.write(image, "png", new File(outputDir, "Slide" + (titles.size() + 1) + ".png"));
            String file = new File((String) name).getName();
            titles.add(file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file);
        }
        if (titles.isEmpty()) {
            throw new IOException("no slide images in " + pptFile);
        }
        try (PrintWriter out = new PrintWriter(dataFile, "UTF-8")) {
            out.println(titles.size());
            for (Object title : titles) {
                out.println("S " + String.format("%03d", ((String) title).length()) + " " + title);
            }
        }
    }
}
