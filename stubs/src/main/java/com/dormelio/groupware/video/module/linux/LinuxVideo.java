/*
 * STAND-IN for the Linux camera plugin com.dormelio.groupware.video.module.linux.LinuxVideo, the
 * native capture library that VideoBean loads by name on Linux and that cannot be had. It offers
 * the camera "Test pattern" (color bars with a black square moving across them) and, when the
 * system property "video.standin.image" names an image file, a second camera (named after the
 * file) that films that image. Frames come at the size asked for by open, at most at its frame
 * rate; read blocks until the next frame is due, as a capture device does.
 */
package com.dormelio.groupware.video.module.linux;

import com.dormelio.groupware.video.module.VideoBean;
import com.dormelio.groupware.video.module.VideoSupport;
import com.dormelio.util.Debug;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import javax.imageio.ImageIO;

public class LinuxVideo implements VideoSupport
{
    /** The system property naming an image file to film. */
    public static final String IMAGE_PROPERTY = "video.standin.image";

    private static final String PATTERN = "Test pattern";

    /** White, yellow, cyan, green, magenta, red, blue, black. */
    private static final int[] BARS = {0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff, 0x000000};

    private String camera = null;
    private boolean open = false;
    private int width;
    private int height;
    private long frameMillis;
    private long nextFrame;
    private int frameCnt;
    private int[] image;
    private boolean debug = false;

    public String[] enumerate()
    {
        String file = System.getProperty(IMAGE_PROPERTY);

        return file == null ? new String[] {PATTERN} : new String[] {PATTERN, new File(file).getName()};
    }

    public void connect(String name)
    {
        if (!Arrays.asList(enumerate()).contains(name))
            throw new IllegalArgumentException("No camera named " + name);
        camera = name;
    }

    public void disconnect()
    {
        close();
        camera = null;
    }

    public void open(int width, int height, int maxFrameRate)
    {
        if (camera == null)
            throw new IllegalStateException("No camera connected");
        image = null;
        if (!camera.equals(PATTERN)) {
            BufferedImage img = null;

            try {
                img = ImageIO.read(new File(System.getProperty(IMAGE_PROPERTY)));
            } catch (Exception ex) {
                Debug.exception(this, "open", ex, false);
            }
            if (img == null)
                throw new IllegalArgumentException("Cannot read the image of " + camera);
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics g = scaled.getGraphics();

            g.drawImage(img, 0, 0, width, height, null);
            g.dispose();
            image = scaled.getRGB(0, 0, width, height, null, 0, width);
        }
        this.width = width;
        this.height = height;
        frameMillis = 1000 / Math.max(1, maxFrameRate);
        nextFrame = System.currentTimeMillis();
        open = true;
        if (debug)
            Debug.message(this, "open", camera + " " + width + "x" + height + " at " + maxFrameRate + " fps");
    }

    public void close()
    {
        open = false;
    }

    public void read(int[] data)
    {
        if (!open)
            throw new IllegalStateException("Camera not open");

        long wait = nextFrame - System.currentTimeMillis();

        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt(); // the reader is being stopped
            }
        }
        nextFrame = Math.max(nextFrame + frameMillis, System.currentTimeMillis());

        if (image != null) {
            System.arraycopy(image, 0, data, 0, image.length);
            return;
        }

        int side = height / 4;
        int left = (frameCnt++ * 4) % (width + side) - side;
        int top = (height - side) / 2;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean square = x >= left && x < left + side && y >= top && y < top + side;

                data[y * width + x] = 0xff000000 | (square ? 0 : BARS[x * BARS.length / width]);
            }
        }
    }

    public boolean havePropsDialog()
    {
        return false;
    }

    public void showPropsDialog(Component parent)
    {
    }

    public void setBean(VideoBean vb)
    {
    }

    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    public void restorePersistentProperties(Properties props, String section)
    {
    }

    public void savePersistentProperties(Properties props, String section)
    {
    }
}
