package com.dormelio.groupware.multimedia.module;

import com.dormelio.util.I18n;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter for media files. Its suffixes (comma separated, each with its leading
 * dot) and its description come from the strings "Filter.&lt;key&gt;" and
 * "Filter.&lt;key&gt;Desc".
 */
public class Filter extends FileFilter
{
    private I18n i18n = new I18n(this);
    private String desc;
    private ArrayList suffixes = new ArrayList();

    public Filter(String key)
    {
        desc = i18n.getString("Filter." + key + "Desc");
        StringTokenizer parser = new StringTokenizer(i18n.getString("Filter." + key), ",");
        while (parser.hasMoreTokens())
            suffixes.add(parser.nextToken());
    }

    public String getDescription()
    {
        return desc;
    }

    /**
     * Accepts folders, so the chooser can go through them, and files with one of the suffixes.
     */
    public boolean accept(File f)
    {
        if (f.isDirectory())
            return true;
        String nm = f.getName();
        int dotx = nm.lastIndexOf('.');
        if (dotx < 0)
            return false;
        String suffix = nm.substring(dotx);
        for (int i = 0; i < suffixes.size(); i++)
        {
            if (suffix.equalsIgnoreCase((String) suffixes.get(i)))
                return true;
        }
        return false;
    }
}
