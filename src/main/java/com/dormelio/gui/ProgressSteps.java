package com.dormelio.gui;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * Progress reporting through a progress monitor, measured in labeled steps.
 **/

public class ProgressSteps
{
    private ProgressMonitor monitor = null;
    private int numSteps = 1;
    private int curStep = 0;
    private String[] steps = null;

    /**
     * Creates a progress reporting component that is preconfigured with
     * labeled steps.
     *
     * @param parent This component is used by the parent GUI to
     * determine where the dialog should be placed.
     * @param message Description of the overall work to be done.
     * @param steps Labels for each step in the operation.
    */
    public ProgressSteps(Component parent, Object message,
        String[] steps)
    {
        String initStep = null;

        if (steps != null && steps.length > 0)
        {
            this.steps = steps;
            initStep = steps[0];
            numSteps = steps.length;
        }

        // The progress range is 0 to numSteps. With null or empty steps, numSteps stays 1, no
        // label is shown, and one nextStep call completes the run.
        monitor = new ProgressMonitor(parent, message, initStep, 0,
            numSteps);

        // With both delays at 1 ms, the monitor dialog appears almost at once instead of after the
        // default delay.
        monitor.setMillisToDecideToPopup(1);
        monitor.setMillisToPopup(1);
    }

    /**
     * This is an unchecked exception, so callers of checkCanceled need not declare it. As an inner
     * class it belongs to a ProgressSteps instance.
     */
    public class CanceledOperationException extends RuntimeException
    {
        public CanceledOperationException(String message)
        {
            super(message);
        }
    }

    /**
     * Checks the cancel state and throws an exception if necessary.
    */
    public void checkCanceled(String message)
    {
        if (isCanceled())
            throw new CanceledOperationException(message);
    }

    /**
     * Checks the cancel state and throws an exception if necessary.
    */
    public void checkCanceled()
    {
        checkCanceled("operation canceled by user.");
    }

    /**
     * Queries the progress monitor for the canceled status.
     *
     * @return Canceled status
    */
    public boolean isCanceled()
    {
        return monitor.isCanceled();
    }

    /**
     * Determines whether or not all steps have been completed.
     *
     * @return <code>true</code> if completed
    */
    public boolean isDone()
    {
        // Done once curStep reaches numSteps. Further nextStep calls keep counting and stay done.
        return (curStep >= numSteps) ? true : false;
    }

    /**
     * Gets the number of the current step being executed. The value remains
     * constant until the {@link #nextStep} function is called.
     *
     * @return Current step number
     *
     * @see #nextStep
    */
    public int getStep()
    {
        return curStep;
    }

    /**
     * Gets the number of steps used to measure progress.
     *
     * @return Step count
    */
    public int getNumSteps()
    {
        return numSteps;
    }

    /**
     * Increments the step indicator. This updates the display and checks for
     * termination criteria.
     *
     * @return <code>true</code> if completed
    */
    public boolean nextStep()
    {
        String note = null;

        // The step counter advances before the label lookup. The first label is shown at
        // construction, and label i appears after i calls. Example with three labels: calls 1 and
        // 2 show labels 1 and 2. Call 3 keeps label 2, sets progress to 3 and returns true.
        curStep++;

        monitor.setProgress(curStep);

        // Pull the step label out of the list.  If it isn't available, then
        // retain the previous label.

        if (steps != null && curStep >= 0 && curStep < steps.length)
            note = steps[curStep];

        if (note != null)
            monitor.setNote(note);

        return isDone();
    }

    public void close()
    {
        monitor.close();
    }
}
