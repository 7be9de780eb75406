/*
 * Declares the operations for using StarOffice to turn a presentation file into slide images:
 * setup with paths and a temporary directory, connecting, converting a slide range while reporting
 * to a progress bar, and reading back the resulting images and titles.
 */
package com.dormelio.groupware.whiteboard.module.presentations;

import com.dormelio.groupware.whiteboard.module.StarOfficeInformation;
import com.dormelio.util.I18n;

import java.io.File;

import javax.swing.JProgressBar;

public interface StarOfficeLoaderInterface
{
    public void initialize(String starOfficePath, String starExecPath,
        String tempDir, I18n i18n);


    public void stopStarOffice();


    public boolean connect(StarOfficeInformation information, 
        JProgressBar progressBar);

    /**
     * Takes the slide range, output size and rendering options in one call, and like connect
     * reports its outcome as a boolean.
     */
    public boolean convertFile(StarOfficeInformation information, 
        File presentationFile, File targetFile, 
        JProgressBar progressBar, int startSlide, int endSlide,
        boolean center, boolean keepAR, int renderingType, int width,
        int height);

    public void endConversion();

    public PresentationImage [] getImages(int badImageSlideWidth);

    public String getTitle(int index);

    public int getImageCount();
}
