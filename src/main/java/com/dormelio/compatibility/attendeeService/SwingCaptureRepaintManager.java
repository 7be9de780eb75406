package com.dormelio.compatibility.attendeeService;

import javax.swing.RepaintManager;

/**
 * A RepaintManager for the capture server. Only one instance exists, and it installs itself as the
 * current repaint manager when created.
 */
public class SwingCaptureRepaintManager
        extends RepaintManager
{
    //******************************************************************************/
    //                             CLASS INTERFACE
    //******************************************************************************/
    /** The single instance of this repaint manager */
    private static SwingCaptureRepaintManager myRepaintManager;

    //------------------------------------------------------------------------------/
    //                               INSTANCE INTERFACE
    //------------------------------------------------------------------------------/
    /**
     * Default Constructor (Private because it is a singleton - only one instance of this
     * repaint manager can exist)
     */
    private SwingCaptureRepaintManager()
    {
        // Creating the instance replaces the Swing-wide repaint manager as a side effect.
        RepaintManager.setCurrentManager(this);
    }

    /**
     * Method varifies that a repaint manager has been created. If not then it creates one and
     * returns a reference to it.
     *
     * @return RepainManager
     */
    public static SwingCaptureRepaintManager getRepaintManager()
    {
        // Only the first call creates and installs the manager. Later calls return the same
        // instance without installing it again, so a manager set elsewhere afterward stays in
        // place.
        if(myRepaintManager == null)
            myRepaintManager = new SwingCaptureRepaintManager();
        return myRepaintManager;
    }
}
