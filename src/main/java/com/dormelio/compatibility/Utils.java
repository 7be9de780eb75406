package com.dormelio.compatibility;

import java.awt.image.BufferedImage;
import java.awt.Graphics2D;
import com.dormelio.util.StringComparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.JDesktopPane;
import javax.swing.JLayeredPane;
import javax.swing.JViewport;

public class Utils
{
	// ---- Constants ----

	/** The separator for a file extension */
	private static final char extensionSeparator = '.';

	// ---- Variables ----

	private static final Component sComponent = new Component()
		{
		};
	/**
	 * One tracker is shared by all callers. The empty Component exists only because MediaTracker
	 * requires one.
	 */
	private static final MediaTracker sTracker = new MediaTracker(sComponent);
	private static int sID = 0;

	//---- Methods ----

	/**
	 * Attempts to find a file in the java.library.path
	 *
	 * @param file the file to find. Should not contain a path but does have
	 *        to contain a filename.
	 * @return the first occurrence of the file in the java.library.path, or null
	 *         if the file could not be found.
	 */
	public static final File findFileInPath(final String file)
	{
		final String sep = System.getProperty("path.separator");
		String path = System.getProperty("java.library.path");

		String dirPath = "";
		// The loop runs until the remainder is empty, so empty segments are skipped. For
		// example, with "a:b" the passes test "a", then "b".
		int index = 1;

		while (path.length() > 0)
		{
			index = path.indexOf(sep);
			if (index < 0)
			{
				index = path.length();
			}
			dirPath = path.substring(0, index);
			if (!dirPath.equals(""))
			{
				final File test = new File(dirPath, file);
				if (test.isFile())
				{
					return test;
				}
			}
			// After the last segment the remainder is set to empty, not cut with substring.
			if ((index + 1) > path.length())
			{
				path = "";
			}
			else
			{
				path = path.substring(index + 1);
			}
		}
		return null;
	}

	/**
	 * Returns file extension for a given file name.
	 * @param f file for which the extension is being found
	 * @return extension String of the given file, or null if it has no
	 *         extension
	 */
	public static final String getExtension(final File f)
	{
		final String s = f.getName();
		return getExtensionString(s);
	}

	/**
	 * Gets a filename extension from a filename string.
	 * @param s file name
	 * @return the extension of the given file name string, or null if it has
	 *         no extension
	 */
	public static final String getExtensionString(final String s)
	{
		if (s == null)
		{
			return null;
		}

		String ext = null;
		final int i = s.lastIndexOf(extensionSeparator);

		// A dot at index 0, as in ".profile", or at the end, as in "name.", yields no extension.
		// "Photo.JPG" yields "jpg".
		if ((i > 0) && (i < (s.length() - 1)))
		{
			ext = s.substring(i+1).toLowerCase();
		}

		return ext;
	}

	/**
	 * Sets a file's extension if it does not already have it
	 * @param file file to check
	 * @param ext the extension to add
	 * @return the File with the added extension, if necessary
	 */
	public static final File setExtensionDefault(final File file, final String ext)
	{
		final String name = file.getName();
		// A file with no parent keeps the new name as a bare relative name.
		return new File(file.getParent(), setExtensionDefault(name, ext));
	}

	/**
	 * Ensures that the given name ends in the given extension. If it does not,
	 * the extension is appended to the name.
	 * @param ext the extension to check
	 * @param name the name to check, with the extension appended if needed
	 * @return name the name of the file with a valid extension appended
	 */
	public static final String setExtensionDefault(String name, final String ext)
	{
		final String extension = getExtensionString(name);

		// The comparison ignores case, so "a.TXT" with "txt" is kept as it is. "a.tar" with "gz"
		// becomes "a.tar.gz".
		if ((extension == null) || (extension.equalsIgnoreCase(ext) == false))
		{
			name += extensionSeparator + ext;
		}

		return name;
	}

	/**
	 * Wait for an image with a timeout.
	 *
	 * @param image the image to wait for
	 * @return true if the image was loaded; <code>false</code> if not
	 */
	public static boolean waitForImage(final Image image)
	{
		if (image == null)
		{
			return false;
		}
		// synchronize this so two threads cannot get confused
		int id;
		synchronized (sComponent)
		{
			// Each call gets its own ID, so waitForID and removeImage act only on this call's
			// image.
			id = sID++;
		}
		sTracker.addImage(image, id);
		try
		{
			// Waits at most 3000 ms for the image.
			sTracker.waitForID(id, 3000);
			if (sTracker.isErrorID(id) || !sTracker.checkID(id))
			{
				return false;
			}
		}
		catch (final Exception ignore)
		{
			return false;
		}
		finally
		{
			// Removing the image in finally stops the shared tracker from keeping a reference to
			// every image it has waited for.
			sTracker.removeImage(image, id);
		}
		return true;
	}

	/**
	 * Return a BufferedImage built from an java.awt.image.
	 * <p>
	 * It builds a new bufferedImage of image type 1 and renders the image into it.
	 *
	 * @param image image to build a BufferedImage from
	 * @return a BufferedImage built from the image.
	 */
	public static BufferedImage makeBufferedImage(final Image image)
	{
		return makeBufferedImage(image, BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * Return a BufferedImage built from an java.awt.image.
	 * <p>
	 * It builds a new bufferedImage and renders the image into the new BufferedImage.
	 *
	 * @param image image to build a BufferedImage from
	 * @param imageType the type of image to return.  One of <code>type</code> parameter from BufferedImage emptyImage constructor.
	 * @return a BufferedImage built from the image.
	 */
	public static BufferedImage makeBufferedImage(final Image image, final int imageType)
	{
		final BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), imageType);
		final Graphics2D g2 = bufferedImage.createGraphics();

		g2.drawImage(image, null, null);
		g2.dispose();

		return bufferedImage;
	}

	public static void printSystemProperties()
	{
		printSystemProperties("");
	}

	public static void printSystemProperties(final String title)
	{
	}

	/**
	 * This method prints a list of the supplied Properties.
	 */
	public static void printProperties(final Properties properties)
	{
		// Every key must be a String, or the cast fails with ClassCastException.
		final Enumeration namesEnumeration = properties.keys();
		// The TreeMap only orders the output by StringComparator.
		final Map propertyMap = new TreeMap(new StringComparator());

		// sort the properties
		while (namesEnumeration.hasMoreElements())
		{
			final String key = (String) namesEnumeration.nextElement();
			final String value = properties.getProperty(key);
			propertyMap.put(key, value);
		}

		final Iterator it = propertyMap.keySet().iterator();
		while (it.hasNext())
		{
			final String key = (String) it.next();
			// Each line prints as a space, the key, an equals sign and the quoted value, for
			// example  key="value".
			System.out.println(" " + key + "=\"" + propertyMap.get(key) + "\"");
		}
		System.out.println();
	}

	/**
	 * Returns the JDesktopPane containing a given Component.
	 *
	 * @param  c the Component whose JDesktopPane is requested.
	 * @return the JDesktopPane containing a given Component.
	 */
	public static JDesktopPane getDesktopPane(Component c)
	{
		// The search includes c itself and walks up the parents. The result is null if no ancestor
		// is a JDesktopPane.
		while (c != null)
		{
			if (c instanceof JDesktopPane)
			{
				return (JDesktopPane) c;
			}
			c = c.getParent();
		}

		return null;
	}

    /**
     * Returns the JLayeredPane containing a given Component.
     *
     * @param  c the Component whose JLayeredPane is requested.
     * @return the JLayeredPane containing a given Component.
     */
    public static JLayeredPane getLayeredPane(Component c)
    {
        // The search includes c itself and walks up the parents. The result is null if no ancestor
        // is a JLayeredPane.
        while (c != null)
        {
            if (c instanceof JLayeredPane)
            {
                return (JLayeredPane) c;
            }
            c = c.getParent();
        }

        return null;
    }

	/**
	 * Returns the Frame containing a given Component.
	 *
	 * @param  c the Component whose Frame is requested.
	 * @return the Frame containing a given Component.
	 */
	public static Frame getFrame(Component c)
	{
		// The search includes c itself and walks up the parents. The result is null if no ancestor
		// is a Frame.
		while (c != null)
		{
			if (c instanceof Frame)
			{
				return (Frame) c;
			}
			c = c.getParent();
		}
		return null;
	}


     /**
     * Returns a string in valid xml. replaces ', ", &, <, > with the correct replacements.
     * Also escapes any characters above 0x7F as numeric character references.
     * Ie.   ' => &apos;   " => &quot;  & => &amp;   < => &lt;     > => &gt;    => &#[x]...;
     *
     * @param inString - the string to check.
     */
    public static String stringToXML(final StringBuffer inString)
    {
        return stringToXML(inString.toString());
    }

    /**
     * Returns a string in valid xml. replaces ', ", &, <, > with the correct replacements.
     * Also escapes any characters above 0x7F as numeric character references.
     * Ie.   ' => &apos;   " => &quot;  & => &amp;   < => &lt;     > => &gt;    => &#[x]...;
     *
     * @param inString - the string to check.
     */
    public static String stringToXML(final String inString)
    {
        // The capacity guess only sizes the buffer; StringBuffer grows when more escapes are
        // needed.
        final StringBuffer outString = new StringBuffer((int) (inString.length() * 1.1)); // Assume about 10% conversions.

        for(int l = 0 ; l < inString.length(); l++)
        {
            final char c = inString.charAt(l);

            // check for valid ASCII characters 0 - 127
            switch(c)
            {
                case '\'': outString.append("&apos;");     break;
                case '\"': outString.append("&quot;");     break;
                case '&':  outString.append("&amp;");      break;
                case '<':  outString.append("&lt;");       break;
                case '>':  outString.append("&gt;");       break;
                default:
                    // Characters from 0x80 up become decimal references. For example, 0xE9 becomes
                    // "&#233;".
                    if (c < (char) 0x80)
                    {
                        outString.append(c);
                    }
                    else
                    {
                        final int x=inString.codePointAt(l);
                        l += Character.charCount(x) - 1;
                        outString.append("&#");
                        outString.append(Integer.toString(x)+";");
                    }
            }
        }

        return outString.toString();
    }

	/**
	 * Does nothing; kept for callers that set the JViewport scroll mode.
	 *
	 * @param  viewport the JViewport to set scroll mode for.
	 */
	public static void setBackingStoreScrollMode(final JViewport viewport)
	{
	}

	static final char[] hexChars =
	{
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};

	/**
	 * Convert the byte array passed in to a hex string.
	 *
	 * @param bytes byte array to convert
	 * @return hex string representation of the byte array passed in.
	 */
	public static String bytesToHex(final byte[] bytes)
	{
		if (bytes == null)
		{
			return "";
		}

		final char[] hex = new char[bytes.length * 2];

		for (int i = 0; i < bytes.length; ++i)
		{
            // The shift sign-extends a byte, so the mask keeps only the high nibble. For example,
            // byte 0xAB (-85) gives "AB".
            hex[i * 2] = hexChars[(bytes[i] >> 4) & 0x0F];
            hex[i * 2 + 1] = hexChars[(bytes[i]) & 0x0F];
		}

		return new String(hex);
	}

	/**
	 * Convert a valid hex string to a byte array.
	 *
	 * @param str string to convert
	 * @return byte array representation of the hex string passed in.
	 */
	public static byte[] bytesFromHex(final String str)
	{
		// An odd trailing character is ignored. Characters outside 0-9, a-f and A-F add nothing,
		// so they read as 0.
		final byte[] result = new byte[str.length() / 2];
		byte a = 0;

		for (int i = 0; (i + 1) < str.length(); i += 2)
		{
			a = 0;

			switch (str.charAt(i))
			{
				case '0': a = 0; break;
				case '1': a = 1; break;
				case '2': a = 2; break;
				case '3': a = 3; break;
				case '4': a = 4; break;
				case '5': a = 5; break;
				case '6': a = 6; break;
				case '7': a = 7; break;
				case '8': a = 8; break;
				case '9': a = 9; break;
				case 'a':
				case 'A': a = 10; break;
				case 'b':
				case 'B': a = 11; break;
				case 'c':
				case 'C': a = 12; break;
				case 'd':
				case 'D': a = 13; break;
				case 'e':
				case 'E': a = 14; break;
				case 'f':
				case 'F': a = 15; break;
			}

			// The shift wraps in a byte. For "FF", 15 shifted gives 240, stored as -16, and adding
			// 15 gives -1, which is 0xFF.
			a <<= 4;


			switch (str.charAt(i + 1))
			{
				case '0': a += 0; break;
				case '1': a += 1; break;
				case '2': a += 2; break;
				case '3': a += 3; break;
				case '4': a += 4; break;
				case '5': a += 5; break;
				case '6': a += 6; break;
				case '7': a += 7; break;
				case '8': a += 8; break;
				case '9': a += 9; break;
				case 'a':
				case 'A': a += 10; break;
				case 'b':
				case 'B': a += 11; break;
				case 'c':
				case 'C': a += 12; break;
				case 'd':
				case 'D': a += 13; break;
				case 'e':
				case 'E': a += 14; break;
				case 'f':
				case 'F': a += 15; break;
			}

			result[i / 2] = a;
		}

		return result;
	}

	public static String StringBufferToString(final StringBuffer buffer)
	{
		final char[] buf = new char[buffer.length()];
		buffer.getChars(0, buf.length, buf, 0);

		return new String(buf);
	}


	/**
	 * Converts a double to a String, and trims trailing decimal zeroes.
	 * @param val the value to convert
	 * @return the String representation
	 */
	 public static String doubleToString(final double val)
	 {
		 final String text = Double.toString(val);
		 if (text.indexOf('E') >= 0)
		 {
			 return text;
		 }
		 final char[] value = text.toCharArray();
		 int lastZero = 0;

		 // The lastZero > 1 limit stops before the first two characters, so "0.0" shrinks to "0"
		 // and never to an empty string.
		 for (lastZero = value.length - 1; (lastZero > 1) && (value[lastZero] == '0'); --lastZero)
		 {
			 // step back over trailing zeroes
		 }

		 // A trailing dot left after stripping is removed too, so 2.0 gives "2" while 1.5 stays
		 // "1.5".
		 if (value[lastZero] == '.')
		 {
			 --lastZero;
		 }

		 return new String(value, 0, lastZero + 1);
	 }

	 /** Does nothing; kept for callers that bind an action for a given action key */
	 public static void actionMapPut(final Component c, final String actioName, final Action action)
	 {
	 }

	 /** Runs finalization and GC repeatedly until free memory stops growing.
	  * Does nothing with SoftReferences, so be careful.
	  */
	 public static void fullGC( )
	 {
	 	Runtime rt = Runtime.getRuntime( );
		
		// The loop repeats as long as free memory grows and stops at the first pass that frees
		// nothing more.
		long pass1 = rt.freeMemory( );

		do
		{
			rt.runFinalization( );
			rt.gc( );
		
			long pass2 = rt.freeMemory( );
			
			if ( pass2 > pass1 )
			{
				pass1 = pass2;
				continue;
			}
			
			break;
		}
		while (true);
	 }

}
