import com.dormelio.groupware.whiteboard.module.StarOfficeInformation;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationImage;
import com.dormelio.groupware.whiteboard.module.presentations.StarOfficeLoaderInterface;
import com.dormelio.util.I18n;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.JProgressBar;

/**
 * STAND-IN for the office suite's loader class (StarOffice/OpenOffice through UNO on
 * 127.0.0.1:8100), which StarOfficeImport loads by this name from the office's class path: no
 * office program runs; a presentation here is a zip (.sxi/.odp) of images, one image a slide, in
 * the order of their names, each slide titled by its image's name. Each slide image is fitted
 * into the screen size asked for, keeping its proportions, centred.
 * (It is found through the class path of the program, which the office class loader consults first.)
 */
public class StarOfficeLoader implements StarOfficeLoaderInterface
{
    private ArrayList titles = new ArrayList();
    private ArrayList images = new ArrayList();

    public void initialize(String host, String port, String programPath, I18n i18n)
    {
    }

    public void stopStarOffice()
    {
    }

    public boolean connect(StarOfficeInformation information, JProgressBar progressBar)
    {
        return true;
    }

    /** Reads the slides; the caller passes the screen width and height fifth and sixth. */
    public boolean convertFile(StarOfficeInformation information, File presentationFile, File targetDir,
        JProgressBar progressBar, int width, int height, boolean center, boolean keepAR,
        int unused1, int unused2, int slideType)
    {
        TreeMap slides = new TreeMap();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(presentationFile))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (!entry.isDirectory()) {
                    slides.put(entry.getName(), zip.readAllBytes());
                }
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        titles.clear();
        images.clear();
        for (Object name : slides.keySet()) {
            byte[] bytes = (byte[]) slides.get(name);
            BufferedImage image;
            try {
                image = ImageIO.read(new ByteArrayInputStream(bytes));
            }
            catch (IOException e) {
                image = null;
            }
            if (image == null) {
                continue;
            }
            double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
            int w = (int) Math.round(image.getWidth() * scale);
            int h = (int) Math.round(image.getHeight() * scale);
            String file = new File((String) name).getName();
            titles.add(file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file);
            images.add(new PresentationImage(new Rectangle((width - w) / 2, (height - h) / 2, w, h), bytes, file));
            if (progressBar != null) {
                progressBar.setValue(images.size());
            }
        }
        return !images.isEmpty();
    }

    public void endConversion()
    {
    }

    public PresentationImage[] getImages(int index)
    {
        return new PresentationImage[] {(PresentationImage) images.get(index)};
    }

    public String getTitle(int index)
    {
        return (String) titles.get(index);
    }

    public int getImageCount()
    {
        return images.size();
    }
}
