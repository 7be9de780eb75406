/*
 * A small dialog holding one progress bar, which a save processor drives through the
 * ProgressUpdate methods. The processor sets or grows the maximum and moves the value, one step
 * per setValue(WBElement) call. The bar's text shows the file name rather than a percentage.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.module.SaveProcessor;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import java.awt.Frame;
import javax.swing.JDialog;
import javax.swing.JProgressBar;

/**
 * Shows the progress of a save while its processor writes the file.
 */
public class WBDSaveDialog
    extends JDialog
    implements ProgressUpdate
{
    private JProgressBar bar = new JProgressBar();
    private String fileName;

    public WBDSaveDialog(WhiteboardContext context, Frame owner, String title, String fileName, boolean modal)
    {
        super(owner, title, false);
        this.fileName = fileName;
        // String painting makes the bar show the text set here, the file name, instead of a
        // percentage.
        bar.setStringPainted(true);
        bar.setString(fileName);
        getContentPane().add(bar);
        pack();
    }

    /** Runs the processor (here, on the calling thread) with this dialog as its progress. */
    public void processFile(boolean modal, SaveProcessor processor)
    {
        // Returns only once saveProcessor has returned; this dialog is what the processor reports
        // progress to.
        processor.saveProcessor(this);
    }

    public void setValue(WBElement element) { bar.setValue(bar.getValue() + 1); }
    public void setValue(int value) { bar.setValue(value); }
    public int getValue() { return bar.getValue(); }
    public void setMaximum(int max) { bar.setMaximum(max); }
    /**
     * Grows the range while keeping the value: a maximum of 10 plus 5 gives 15.
     */
    public void incrementMaximum(int count) { bar.setMaximum(bar.getMaximum() + count); }
    /**
     * Replaces the text shown on the bar.
     */
    public void setFilename(String name) { bar.setString(name); }
}
