package com.dormelio.groupware.whiteboard.module.presentations;

import java.io.File;

/**
 * Makes slide images of a PowerPoint file through the host program: into outputDir, with the
 * slides' list in dataFile (which PowerPointPresentation then reads).
 */
public interface PowerPointLoader
{
    public boolean isAvailable();
    public void load(File outputDir, File pptFile, File dataFile, int slideType, int width, int height) throws Exception;
}
