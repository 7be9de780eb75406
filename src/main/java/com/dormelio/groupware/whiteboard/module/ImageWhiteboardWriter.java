/*
 * Renders whiteboard screens to images and writes each one as a numbered PNG file next to the
 * chosen path. writeImages first adds up the tool counts of all screens to size the progress
 * range, then walks each screen through pushImageScreen. That method renders every non-root screen
 * with ImageWriterGraphics, hands the image to writeImageToFile and recurses into child screens as
 * far as depthLimit allows. The continueOperation flag, cleared by endOperation, is checked in
 * every loop and before each write, so a stop ends the export at the next check and keeps any
 * files already written.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.compatibility.module.ImageWriterGraphics;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.keypoint.PngEncoder;
import java.util.Iterator;

import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;

public class ImageWhiteboardWriter
{
    File file;
    /**
     * The recursion limit for the top-level screen currently being exported. It is unbounded for a
     * ScreenRoot and 1 for any other screen, so a plain screen is written on its own without its
     * children.
     */
    int depthLimit;
    /**
     * Set back to false only by endOperation and never restored, so a stopped writer cannot be
     * reused.
     */
    private boolean continueOperation = true;

    public ImageWhiteboardWriter(File file)
    {
        this.file = file;
    }

    /**
     * @param screens   The ScreenModels we are going to render.
     * @param depth     Not used; the depth limit follows each screen's type.
     * @param progress  The callback object.
     * @throws Exception
     */
    public void writeImages(ScreenModel[] screens, int depth, ProgressUpdate progress) throws Exception
    {
        // count the elements to be exported
        int toolCount = 0;
        // The tool total only sets the progress maximum; the rendering code presumably advances
        // the value as it draws.
        for (int i = 0; i < screens.length && continueOperation; i++)
            toolCount += ScreenModel.toolCount(screens[i]);
        progress.setMaximum(toolCount);
        progress.setValue(0);

        // process the screens sent
        for (int i = 0; i < screens.length && continueOperation; i++)
        {
            // The array's element type is already ScreenModel, so this test only skips null
            // entries.
            if (screens[i] instanceof ScreenModel)
            {
                if (screens[i] instanceof ScreenRoot)
                    depthLimit = Integer.MAX_VALUE;
                else
                    depthLimit = 1;
                // Every top-level screen starts at depth 1, and its own name is the title of the
                // first image.
                pushImageScreen(screens[i].getScreenName(), screens[i], 1, progress);
            }
        }
    }

    // depth goes from 1 to (whatever)
    private void pushImageScreen(String title, ScreenModel screen, int depth, ProgressUpdate progress) throws Exception
    {
        // A screen that cannot be saved is skipped together with all of its children, because the
        // return comes before the recursion.
        if (!screen.canSave() || depth > depthLimit || !continueOperation) return;

        String newTitle = "";

        // A ScreenRoot produces no image. newTitle stays empty, so its name does not appear in its
        // children's titles.
        if (!(screen instanceof ScreenRoot))
        {
            Image image = ImageWriterGraphics.processToolToImage(
                    title, screen.iterateTools(),
                    screen.getScreenSize().width, screen.getScreenSize().height, progress);
            writeImageToFile(image, title, progress);
            image.flush();
            image = null;
            // Children of a rendered screen get titles such as "Plan || Sketch" for a child
            // "Sketch" of "Plan".
            newTitle = title + " || ";
        }

        // continue filling the screen
        if (depth < depthLimit)
        {
            // With depthLimit 1, depth 1 fails the test, so no children are visited. Under a
            // ScreenRoot, the recursion covers the whole tree.
            Iterator iter = screen.iterateScreens();
            while (iter.hasNext() && continueOperation)
            {
                ScreenModel child = (ScreenModel) iter.next();
                pushImageScreen(newTitle + child.getScreenName(), child, depth+1, progress);
            }
        }
    }

    private void writeImageToFile(Image image, String title, ProgressUpdate progress) throws Exception
    {
        String base = file.getAbsolutePath();		// filename as passed
        String extension = Utils.getExtensionString(base);
        // Cuts the path at the last occurrence of the extension text that Utils reports. When
        // Utils reports none, the whole absolute path is the base.
        if (extension != null)
            base = base.substring(0,base.lastIndexOf(extension));

        File output = null;
        // Tries base0.png, base1.png and so on up to base999.png, and takes the first name that is
        // neither an existing file nor a directory. If all 1000 names are taken, output stays null
        // and no image is written for this screen.
        for (int i=0; i<1000 && continueOperation; i++)
        {
            output = new File(base + i + ".png");
            if (!output.exists() && !output.isDirectory()) break;
            output = null;
        }

        if (output != null && continueOperation)
        {
            // Reports the actual numbered file name, not the name the user picked.
            progress.setFilename(output.getPath());

            FileOutputStream imageOutputStream = new FileOutputStream(output);
            try
            {
            // Encodes without alpha, with no row filter, at compression level 9.
            PngEncoder encoder = new PngEncoder(image, PngEncoder.NO_ALPHA, PngEncoder.FILTER_NONE, 9);
            byte[] bytes = encoder.pngEncode(PngEncoder.NO_ALPHA);
            // A null result or a stop request skips the write, but the finally block still closes
            // the stream.
            if (bytes != null && continueOperation)
                imageOutputStream.write(bytes, 0, bytes.length);
            }
            finally
            {
            imageOutputStream.close();
            }
        }
    }

    public void endOperation()
    {
        continueOperation = false;
    }
}
