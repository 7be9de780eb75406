package com.dormelio.groupware.whiteboard.module.presentations;

import com.dormelio.groupware.whiteboard.ShutdownListener;
import com.dormelio.groupware.whiteboard.WhiteboardContext;

import java.awt.Component;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Base for presentation importers. Each is also a file filter for its own extension and is told
 * when the whiteboard shuts down. Three importFromFile overloads accept a parent component, a path
 * string or a File, each bounded by maxWidth and maxHeight. Slides are addressed by absolute
 * number, and screenCount returns -1 for an unknown slide or count.
 */
public abstract class PresentationInterface extends PresentationFileFilter implements ShutdownListener
{
    /**
     * Constructor for PresentationInterface
     *
     * @param extension String
     */
    public PresentationInterface(String extension)
    {
        // The extension goes to PresentationFileFilter, which decides which files this importer
        // offers in a chooser.
        super(extension);
    }

    /**
     * importFromFile
     *
     * @param parent Component
     * @param context WhiteboardContext
     * @param maxWidth int
     * @param maxHeight int
     *
     * @return PresentationInterface
     */
    public abstract PresentationInterface importFromFile(Component parent
        , WhiteboardContext context, final int maxWidth, final int maxHeight);

    /**
     * importFromFile
     *
     * @param presentationFile String
     * @param context WhiteboardContext
     * @param maxWidth int
     * @param maxHeight int
     *
     * @return PresentationInterface
     */
    public abstract PresentationInterface importFromFile(final String presentationFile
        , WhiteboardContext context, final int maxWidth, final int maxHeight);

    /**
     * importFromFile
     *
     * @param presentationFile File
     * @param context WhiteboardContext
     * @param maxWidth int
     * @param maxHeight int
     *
     * @return PresentationInterface
     */
    public abstract PresentationInterface importFromFile(final File presentationFile
        , WhiteboardContext context, final int maxWidth, final int maxHeight);

    /**
     * addChoosableFileFilter
     *
     * @param fileChooser JFileChooser
     */
    public abstract void addChoosableFileFilter(final JFileChooser fileChooser);

    /**
     * getAccessory
     *
     * @return JComponent
     */
    public abstract JComponent getAccessory();

    /**
     * Returns a number indicating the desired image format depending on the slide content.
     * @return A constant identifying the type of slide.
     */
    public abstract int getDesiredSlideType();

    /**
     * Returns the number of screens in the given slide.  If the slide
     * does not exist, or if the slide count is unknown due to an error,
     * the returned value should be -1.
     *
     * @param absoluteSlide the slide number whose screen count is being requested.
     * @return the number of screens in the given slide, or -1, if no such slide
     * exists, or if the slide count was otherwise unknown.
     * @throws Exception if there is a problem
     */
    public abstract int screenCount(int absoluteSlide) throws Exception;

    /**
     * Returns true if some presentation data has been loaded.
     *
     * @return boolean true if something has been loaded.
     */
    public abstract boolean isLoaded();

    /**
     * Returns the user defined or internally derived 'title' (summary) for a slide
     *
     * @param absoluteSlide	the slide for which to return the title
     * @return the requested title
     */
    public abstract String getSlideTitle(int absoluteSlide);

    /**
     * Returns the image used to present a slide
     *
     * @param absoluteSlide the slide to retrieve
     * @param width         the desired width on screen
     * @return the image
     */
    public abstract PresentationImage[] getScreenImages(int absoluteSlide, int width) throws Exception;

    /**
     * Closes and disposes of the held presentation data
     */
    public abstract void dispose();

    /**
     * Called when the whiteboard is shutting down.
     */
    public abstract void onShutdown();
}
