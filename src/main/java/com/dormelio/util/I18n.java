package com.dormelio.util;

import com.dormelio.compatibility.Utils;
import com.dormelio.platform.Platform;

import java.awt.Image;
import java.awt.image.ImageProducer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Internationalized strings with support for loading icons and raw
 * resource bytes named by the string properties.
 */
public class I18n extends I18nText {
    /**
     * The read buffer and the initial output buffer are both this size.
     */
    private static final int READ_BLOCK_SIZE = 8192;

    private static Class      jimi     = null;
    private static Method     getImg   = null;
    /**
     * Jimi is looked up by reflection, so it only has to be present when a PNG is loaded on an
     * older JRE.
     */
    private static boolean    jimiInit = false;


    /** Creates the strings for the given context object. */
    public I18n(Object obj) {
        super(obj);
    }

    /**
     * Gets the Icon from the I18nText properties file.
     *
     * @param key       String property name
     *
     * @return          specified icon, from JAR
     */
    public ImageIcon getIcon(String key) {
        String path = getString(key);
        // An unset key returns null. A key that is set but names a missing resource throws
        // instead.
        if (path == null) return null;

        Class cls = getClass();

        String suffix = Utils.getExtensionString(path);

        // Use Jimi when running on <1.4 to load PNG files
        if (suffix.equalsIgnoreCase("png") && 
            !Platform.checkJREVersion("1.4+")) {
            return loadPng(cls, path);
        }

        URL url = cls.getResource(path);

        if (url == null) {
            throw new IllegalArgumentException("Image resource " + 
                                               path + " not found for " +
                                               key);
        }

        // The path resolves against the runtime class of this object, which may be a subclass.
        return new ImageIcon(cls.getResource(path));
    }


    /**
     * Load PNG image with Jimi.
     *
     * @param cls  class object where this object was called
     * @param path path to image file
     *
     * @return the new ImageIcon
     */
    private ImageIcon loadPng(Class cls, String path) {
        if (!jimiInit) {
            synchronized (getClass()) {
                // jimiInit is set even when reflection fails, so the lookup is tried only once and
                // getImg then stays null.
                if (!jimiInit) {
                    try {
                        jimi   = Class.forName("com.sun.jimi.core.Jimi");
                        getImg = jimi.getMethod("getImage", new Class[] { URL.class });
                            
                    } catch (Throwable t) {
                        Debug.error(this, "loadPng", "Unable to reflect Jimi.getImage: " + t);
                    }
                    jimiInit = true;
                }
            }
        }

        if (getImg == null) return null;

        try {
            Object image = getImg.invoke(null, new Object[] {
                                             cls.getResource(path) });

            // Wait for the image
            ImageWaiter waiter   = new ImageWaiter();
            ImageProducer source = ((Image) image).getSource();
            source.addConsumer(waiter);
            
            // Interruption while waiting is caught below and also yields null.
            if (waiter.waitFor()) {
                return new ImageIcon((Image)image);
            } else {
                return null;
            }
        } catch (Throwable t) {
            Debug.error(this, "loadPng", "call to Jimi.getImage failed for " + path + ": " + t);
            return null;
        }
    }


    /**
     * Get the bytes that make up the i18n resource.
     *
     * @param key       String property name
     *
     * @return          the resource contents, or null if the key is not set
     *
     * @exception IOException  if reading the resource fails
     */
    public byte[] getBytes(String key) throws IOException
    {
      String path = getString(key);
      if (path == null) {
        return null;
      }

      Class cls = getClass();
      InputStream str = cls.getResourceAsStream(path);
      if (str == null) {
        throw new IllegalArgumentException("Failed to open resource file " + 
                                           path + " for " + key);
      } else {
        try {
        ByteArrayOutputStream bstr = new ByteArrayOutputStream(READ_BLOCK_SIZE);
        int read   = 0;
        byte[] buf = new byte[READ_BLOCK_SIZE];
        int count  = 0;
        int len    = 0;
        // min starts above any possible read size and max below it, so the first non-empty read
        // sets both.
        int min    = READ_BLOCK_SIZE + 1;
        int max    = -1;
        
        do {
          read = str.read(buf);
          if (read > 0) {
            bstr.write(buf, 0, read);
            count++;
            len += read;
            if (read < min) {
              min = read;
            }
            if (read > max) {
              max = read;
            }
          }
        } while (read >= 0);

        if (UtilDebug.RESOURCE_READ.show()) {
          Debug.message(this, "getBytes", path + ":\t" +
                        len + "\t" + min + "\t" + max +
                        "\t" + count + "\t" + (count > 0 ? (len + count/2)/ count : 0));
        }

        bstr.flush();

        return bstr.toByteArray();
        } finally {
          str.close();
        }
      }
    }
}
