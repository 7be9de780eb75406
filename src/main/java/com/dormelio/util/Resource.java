package com.dormelio.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

/**
 * This class provides utility methods to load a resource. A resource is a
 * file stored within the application.  Unlike a file, a resource is not
 * accessed by pathname on the disk.  A resource is accessed by a pathname
 * relative to the class that performed the resource access.  The class
 * loader that loaded that class must have access to the resource file.
 */

public class Resource {
    private Object context = null;
    private String relPath = null;


    /**
     * Creates a <CODE>Resource</CODE> class for the resource, looked up
     * through the class loader of this class.
     *
     * @param resource absolute package resource name
     */
    public Resource(String resource) {
        relPath = resource;
    }


    /**
     * Creates a <CODE>Resource</CODE> class for the resource in the specified
     * class package. The resource name is the filename within the same
     * package. Resources in packages deeper than the specified class can be
     * referenced by prefixing the filename with a relative directory,
     * separated by forward slash ("/") characters.
     *
     * @param parent a Java object (typically 'this') in a particular
     *        package
     * @param resource absolute package resource name
     */
    public Resource(Object parent, String resource) {
        context = parent;
        relPath = resource;
    }


    /**
     * Returns the path for this <CODE>Resource</CODE> class.
     *
     * @return the resource path
     */
    public String getPath() {
        return relPath;
    }


    /**
     * Determines whether or not the resource can be found and opened.
     *
     * @return <code>true</code> if the resource can be retrieved
     */
    public boolean exists() {
        URL url = find();
        InputStream stream = null;

        if(url == null) {
            return false;
        }

        try {
            stream = url.openStream();
            stream.close();
            return true;
        } catch(IOException ex) {
            return false;
        } catch(NullPointerException ne) {
            return false;
        }
    }


    /**
     * Returns the URL of this resource, looked up through the context
     * object's class if there is one, otherwise through this class's
     * class loader or the system class loader.
     *
     * @return the URL object for this resource, or <code>null</code> if no
     *      such resource was found in the class path
     */
    public URL find() {
        // With a context object the path goes to Class.getResource, which resolves it relative to
        // that class's package unless it starts with "/". Without one the path goes to a class
        // loader, which takes the name as absolute and without a leading slash.
        if(context != null) {
            return context.getClass().getResource(relPath);
        }

        ClassLoader cl = getClass().getClassLoader();

        // A null loader means the bootstrap loader, so the lookup falls back to the system class
        // loader.
        if(cl != null) {
            return cl.getResource(relPath);
        } else {
            return ClassLoader.getSystemResource(relPath);
        }
    }


    /**
     * Returns the <CODE>byte</CODE> array representing the resource.
     *
     * @return the resource data or <CODE>null</CODE> if the resource was
     *      not found
     */
    public byte[] load() throws IOException {
        URL resourceURL = find();

        if(resourceURL != null) {
            InputStream resourceStm = null;
            // This is only the starting capacity, and the buffer grows for larger resources.
            ByteArrayOutputStream dataStm = new ByteArrayOutputStream(32 * 1024);
            byte[] resource = null;

            try {
                resourceStm = resourceURL.openStream();
                copy(resourceStm, dataStm);
                resource = dataStm.toByteArray();
            } finally {
                try {
                    if(resourceStm != null) {
                        resourceStm.close();
                    }
                } catch(Throwable closeException) {
                }

                try {
                    if(dataStm != null) {
                        dataStm.close();
                    }
                } catch(Throwable closeException) {
                }
            }

            // resource is non-null here, because a failed copy throws out of the try before
            // reaching this point.
            if(UtilDebug.RESOURCE.show()) {
                Debug.message(this, "load",
                        "Read " + resource.length + " bytes from " + relPath);
            }

            return resource;
        }

        // Null means not found. An empty resource gives a zero-length array instead.
        return null;
    }


    /**
     * Returns the <CODE>String</CODE> representing the resource.
     *
     * @return the resource text or <CODE>null</CODE> if the resource was
     *      not found
     */
    public String readString() throws IOException {
        String result = null;
        URL resourceURL = find();

        if(resourceURL != null) {
            // The starting capacity is the byte length of the resource, which loads the whole
            // resource once before this read.
            StringBuffer resbuf = new StringBuffer(length());
            InputStreamReader reader =
                    new InputStreamReader(resourceURL.openStream());

            try {
                for(;;) {
                    int ch = reader.read();

                    if(ch < 0) {
                        break;
                    } else {
                        resbuf.append((char) ch);
                    }
                }
            } finally {
                reader.close();
            }

            result = resbuf.toString();

            if(UtilDebug.RESOURCE.show()) {
                Debug.message(this, "readString",
                        "Read " + result.length() + " characters from " + relPath);
            }
        }

        return result;
    }


    /**
     * Returns the number of bytes in the resource.
     *
     * @return the size of the resource, in bytes, or 0
     */
    public int length() {
        // Reads the whole resource just to count it. Any failure, including a missing resource,
        // gives 0, so 0 does not tell an empty resource from an unreadable one.
        byte[] resource = null;

        try {
            resource = load();
        } catch(Throwable t) {
            // Treat an unreadable resource as empty
            return 0;
        }

        if(resource == null) {
            return 0;
        } else {
            return resource.length;
        }
    }


    /**
     * Saves a copy of the resource in a file with the named path.
     *
     * @param filePath The path of the file to save
     */
    public void save(String filePath) throws IOException {
        URL resourceURL = find();

        if(resourceURL == null) {
            return;
        }

        File targetFile = new File(filePath);
        FileOutputStream targetStm = null;
        InputStream resourceStm = null;

        try {
            resourceStm = resourceURL.openStream();
            // The target file is opened only after the resource stream opens, so a resource that
            // cannot be opened leaves an existing file at that path untouched. A resource that is
            // not found also returns without touching the file.
            targetStm = new FileOutputStream(targetFile);
            int nBytes = copy(resourceStm, targetStm);

            if(UtilDebug.RESOURCE.show()) {
                Debug.message(this, "save",
                        "Saved " + nBytes + " bytes from " + relPath + " to file " +
                        filePath);
            }
        } finally {
            try {
                if(resourceStm != null) {
                    resourceStm.close();
                }
            } catch(Throwable closeException) {
            }

            try {
                if(targetStm != null) {
                    targetStm.close();
                }
            } catch(Throwable closeException) {
            }
        }
    }


    /**
     * Copies the contents of the input stream to the output stream. The copy
     * operation is terminated when the input stream returns end-of-file (-1).
     *
     * @param is the data source
     * @param os the data destination
     *
     * @return the number of bytes transferred
     *
     * @exception IOException if an I/O error occurs or the transfer stalls
     */
    private int copy(InputStream is, OutputStream os)
            throws IOException {
        final int bufsz = 4 * 1024;
        byte[] buffer = new byte[bufsz];
        int result = 0;
        int retryCount = 0;
        int nRead = 0;

        // Reads until end of stream, and a read of 0 bytes is retried instead of ending the copy.
        // Any read that returns data resets the counter. Fourteen empty reads in a row throw.
        // Reads with the counter at 4 through 12 first sleep 25 ms times the counter, which is 100
        // to 300 ms each and about 1.8 s in total before giving up.
        while(nRead >= 0) {
            try {
                nRead = is.read(buffer);
            } catch(EOFException eofx) {
                nRead = -1;
            }

            if(nRead > 0) {
                retryCount = 0;
                os.write(buffer, 0, nRead);
                result += nRead;
            } else {
                if(nRead == 0) {
                    // Give up after too many empty reads
                    if(retryCount > 12) {
                        throw new IOException("Transfer stalled.");
                    }

                    // Sleep if we've been at it a while
                    if(retryCount > 3) {
                        // Pause longer on each retry
                        try {
                            Thread.sleep(25 * retryCount);
                        } catch(InterruptedException irx) {
                            // ignore this
                        }
                    }

                    retryCount += 1;
                }
            }
        }

        os.flush();
        return result;
    }
}
