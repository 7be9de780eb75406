package com.dormelio.groupware;

import com.dormelio.util.Debug;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;

/**
 * A simple status monitor that just puts a text label in a status bar and updates it whenever the designated property
 * value changes.
 */
public class SimpleStatusMonitor
    extends JLabel
    implements PropertyChangeListener
{
    //~ Instance Variables ---------------------------------------------------------------------------------------------

    // The label text displayed
    String  labelText = null;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Creates a new SimpleStatusMonitor object.
     *
     * @param  label   The text to display
     */
    public SimpleStatusMonitor(String label)
    {
        // No text is set here; the label stays empty until the first setValue.
        labelText = label;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    /**
     * Get the displayed component to add to the status bar.
     *
     * @return  The component for the status bar to display
     */
    public Component getComponent()
    {
        return this;
    }

    /**
     * Set to display the appropriate label text.
     *
     * @param   v   The new value for the monitor
     */
    public void setValue(final Object v)
    {
        // Built on the calling thread, so each posted task shows the value of its own call. For
        // example, label "Users:" with 5 gives "Users: 5", and a null value shows as "null".
        final String newLabel = labelText + " " + v;

        Debug.swingInvokeLater(
            new Runnable()
            {
                public void run()
                {
                    setText(newLabel);
                }
            });
    }

    /**
     * Receive a property change notification and display the new value.
     *
     * @param   e   The event notification with the new/old values
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        // Only the new value is used; the property name and old value are ignored. One monitor
        // therefore reflects one property.
        setValue(e.getNewValue());
    }
}
