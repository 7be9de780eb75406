/*
 * File-chooser filter that shows directories and files with the quiz extension "vcq", and gives a
 * localized description for the filter list.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.compatibility.Utils;
import com.dormelio.util.I18n;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class QuizFileFilter extends FileFilter
{
    private static I18n i18n = new I18n(QuizFileFilter.class);

    private String ext = "vcq";
    private String description = i18n.getString("QuizFileFilter.description");

    public boolean accept(File f)
    {
        // The extension is compared without regard to case, so "QUIZ.VCQ" passes; a null file is
        // rejected.
        return f == null ? false : f.isDirectory() || ext.equalsIgnoreCase(Utils.getExtension(f));
    }

    public String getSuffix()
    {
        return ext;
    }


    public String getDescription()
    {
        return description;
    }
}
