/*
 * Abstract base of a save: it holds the target file, the screens to write, a depth and an error
 * flag that subclasses set. Callers set the file, depth and paths first, then run saveProcessor
 * with a progress sink.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.util.I18n;
import java.io.File;
import javax.swing.tree.TreePath;

/**
 * Writes screens to a file (whiteboard data, images, PDF); the save dialog runs saveProcessor and
 * may cancel it through endOperation.
 */
public abstract class SaveProcessor
{
    protected static I18n i18n = new I18n(new Object() { });
    protected WhiteboardContext context;
    protected File fileToSave = null;
    /**
     * Empty and never null until setPathsToProcess fills it.
     */
    protected ScreenModel[] screensToProcess = new ScreenModel[0];
    protected int depth = Integer.MAX_VALUE;
    protected boolean fileSaveError = false;

    protected SaveProcessor(WhiteboardContext context)
    {
        this.context = context;
    }

    public void setFileToSave(File file) { fileToSave = file; }
    public void setDepth(int depth) { this.depth = depth; }
    public boolean getFileSaveError() { return fileSaveError; }

    /** The screens of the paths (none: the current screen's group). */
    public void setPathsToProcess(TreePath[] paths)
    {
        if (paths == null)
        {
            // With no controller or no current screen the list becomes empty rather than failing.
            ScreenModel screen = context.getController() == null ? null : context.getController().getScreen();
            // Taking the current screen's root means the whole group is processed, not only the
            // screen on show.
            screensToProcess = screen == null ? new ScreenModel[0] : new ScreenModel[] {screen.getRoot()};
        }
        else
            screensToProcess = FileUtils.createScreensFromPaths(paths);
    }

    public abstract void saveProcessor(ProgressUpdate progress);
    public abstract void endOperation();
}
