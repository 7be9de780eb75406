package com.dormelio.groupware.whiteboard.module.presentations;

import java.io.File;
import java.util.zip.CRC32;

/**
 * An image file a presentation loader wrote for a slide; slides with the same image share one
 * entry (addRef), and the file goes when the last of them is disposed.
 */
public class FileEntry
{
    File file;
    long fileLength;
    private byte[] data = null;
    private int refs = 1;

    FileEntry(File file)
    {
        this.file = file;
        fileLength = file.length();
    }

    /** Makes the entry of a slide's image file. */
    static class Factory
    {
        FileEntry make(int slideIndex, String containingDirectory, String prefix, String mimeType)
        {
            String suffix = mimeType.equals("image/png") ? ".png" : ".jpg";
            return new FileEntry(new File(containingDirectory, prefix + slideIndex + suffix));
        }
    }

    boolean isEmpty() { return fileLength == 0; }
    void addRef() { refs++; }
    void forgetData() { data = null; }

    void dispose()
    {
        if (--refs <= 0)
            file.delete();
    }

    /** The file's bytes (null when it cannot be read). */
    byte[] getData()
    {
        try
        {
            if (data == null)
                data = java.nio.file.Files.readAllBytes(file.toPath());
            return data;
        }
        catch (java.io.IOException e)
        {
            return null;
        }
    }

    Long getEncodingChecksum()
    {
        if (getData() == null)
            return new Long(-1);
        CRC32 crc = new CRC32();
        crc.update(data);
        return new Long(crc.getValue());
    }
}
