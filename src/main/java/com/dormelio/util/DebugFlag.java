package com.dormelio.util;

import java.beans.PropertyChangeListener;

/**
 * Controls the state of a logging flag and provides access to state
 * change events.
 */
public final class DebugFlag
{
    /** The name fired in the property change event */
    public final static String SHOW_PROPERTY = "debugEnabled";

    private boolean             enabled  = false;
    private String              name     = null;
    private CPropertyChangeSupport pcs   = null;

   /**
    * Constructs a DebugFlag with the given name.
    */
    DebugFlag (String nm)
    {
        // The constructor is package-private, so flags are created only inside this package. Each
        // flag owns its own change support.
        name = nm;
        pcs  = new CPropertyChangeSupport (this);
    }

   /**
    * Registers an object so that is will be notified should the
    * state of the flag change.
    *
    * @param lst Listener to be notified when the property changes
    */
    public void addPropertyChangeListener (PropertyChangeListener lst)
    {pcs.addPropertyChangeListener (lst);}

   /**
    * Registers a listener for the given property to be notified
    * when the property changes.
    *
    * @param  prop Property which the listener will watch
    * @param lst Listener to be notified when the property changes
    */
    public void addPropertyChangeListener (String prop, PropertyChangeListener lst)
    {pcs.addPropertyChangeListener (prop, lst);}

   /**
    * Removes the listener given as an argument.
    *
    * @param lst Listener which is to be removed
    */
    public void removePropertyChangeListener (PropertyChangeListener lst)
    {pcs.removePropertyChangeListener (lst);}

   /**
    * Removes the listener watching the given property.
    *
    * @param prop Property which the listener watches
    * @param lst Listener which is to be removed
    */
    public void removePropertyChangeListener (String prop, PropertyChangeListener lst)
    {pcs.removePropertyChangeListener (prop, lst);}

   /**
    * Gets the symbolic name of this flag.
    *
    * @return Flag name
    */
    public String getName ()
    { return name; }

   /**
    * Gets a string representation of this flag.
    *
    * @return Object string
    */
    public String toString ()
    { return name + "=" + (enabled ? "ON" : "OFF"); }

   /**
    * Checks whether or not the flag is enabled. Does the same
    * thing as isEnabled.
    *
    * @return <CODE>true</CODE> if enabled, <CODE>false</CODE> otherwise.
    *
    * @see #isEnabled()
    */
    public boolean show ()
    { return enabled; }

   /**
    * Checks whether or not the flag is enabled.
    *
    * @return <CODE>true</CODE> if enabled, <CODE>false</CODE> otherwise.
    */
    public boolean isEnabled ()
    { return enabled; }

   /**
    * Sets the state of this flag.
    *
    * @param state <CODE>true</CODE> to enable, <CODE>false</CODE> otherwise.
    */
    public void setEnabled (boolean state)
    {
        boolean prev = enabled;
        enabled      = state;

        // Listeners and the log hear only of real changes. Setting the current value again is
        // silent.
        if (prev != enabled)
        {
            pcs.firePropertyChange (
                SHOW_PROPERTY, prev, enabled);
            // The change is logged after listeners have been told of it, with toString giving, for
            // example, "net=ON".
            Debug.message (this, "setEnabled", toString ());
        }
    }

    /**
     * Compares two DebugFlags for equality. Returns <CODE>true</CODE>
     * if the other object is a DebugFlag with the same name.
     */
    public boolean equals (Object o)
    {
        // Two flags are equal when their names match, whatever their enabled state. Equals and
        // hashCode both need a non-null name.
        if   (o instanceof DebugFlag)
            return name.equals (((DebugFlag) o).getName ());
        else
            return false;
    }

    /**
     * Returns the hashcode for this DebugFlag.
     */
    public int hashCode ()
    {return name.hashCode ();}
}
