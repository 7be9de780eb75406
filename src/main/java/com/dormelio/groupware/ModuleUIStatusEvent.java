package com.dormelio.groupware;

import java.util.EventObject;

/**
 * An event which describes a change in the UI status of a module, for example when it installs itself in the the TOOL
 * bar or when it gets removed from the MENU bar. A listener should be able to easily tell what happened, but it should
 * also be able to remove any UI components it may have installed.
 *
 */
public class ModuleUIStatusEvent
    extends EventObject
{
    //~ Static Variables / Initializers --------------------------------------------------------------------------------

    /** Identifier for an invalid status element */
    public static final int INVALID = 0;

    /** Element denoting when a container is added or removed from the module */
    public static final int CONTAINER_ELEMENT = 1;

    /** Element denoting when a parent document is added or removed from the module */
    public static final int PARENT_ELEMENT = 2;

    /** Element denoting when a columnt is added or removed from the module */
    public static final int COLUMN_ELEMENT = 3;

    /** Element denoting when a menu is added or removed from the module */
    public static final int MENU_ELEMENT = 4;

    /** Element denoting when a participant menu is added or removed from the module */
    public static final int PI_MENU_ELEMENT = 5;

    /** Element denoting when a tool bar is added or removed from the module */
    public static final int TOOLBAR_ELEMENT = 6;

    /** Element denoting when a status bar is added or removed from the module */
    public static final int STATUS_BAR_ELEMENT = 7;

    /** Element denoting when an auxiliary controller is added or removed from the module */
    public static final int AUX_CON_ELEMENT = 8;

    /** Element denoting when auxiliary controller content is added or removed from the module */
    public static final int AUX_CON_CONTENT_ELEMENT = 9;

    /** State denoting that a component is now shown */
    public static final int STATE_SHOWN = 1;

    /** State denoting that a component is now embedded */
    public static final int STATE_EMBEDDED = 2;

    /** State denoting that a component is now detached */
    public static final int STATE_DETACHED = 3;

    /** State denoting that a component is now unlocked */
    public static final int STATE_UNLOCKED = 4;

    /** State denoting that the layout has gone horizontal */
    public static final int STATE_HORIZONTAL = 5;

    /** State denoting that the layout has gone vertical */
    public static final int STATE_VERTICAL = 6;

    /** State denoting that a component is now active */
    public static final int STATE_ACTIVE = 7;

    /** State denoting that a component is now inactive */
    public static final int STATE_INACTIVE = 8;

    /** State denoting that a component is now hidden (also covers not attached) */
    public static final int STATE_HIDDEN = 9;

    /** State denoting that a component is now disabled */
    public static final int STATE_DISABLED = 10;

    /** State denoting that a component is now iconified */
    public static final int STATE_ICONIFIED = 11;

    /** State denoting that a component is now closed */
    public static final int STATE_CLOSED = 12;

    /** State denoting something else changed without knowing what (a signal to reset everything) */
    public static final int STATE_OTHER = 13;

    // Names of the elements
    private static final String[] ELEMENT_NAMES =
    {
        "Invalid", "Container", "Parent", "Column", "Menu", "PI Menu",
        "Toolbar", "Status Bar", "Mini-controller", "Mini-content"
    };

    // Names of the states
    private static final String[] STATE_NAMES =
    {
        "Invalid", "Shown", "Embedded", "Detached", "Unlocked", "Horizontal",
        "Vertical", "Active", "Inactive", "Hidden", "Disabled", "Iconified",
        "Closed", "Other"
    };

    //~ Instance Variables ---------------------------------------------------------------------------------------------

    // The new state of the component
    private int      newState;

    // The old state of the component
    private int      oldState;

    // The component
    private int      element;

    // Flag indicating the availability of the component
    private boolean  available;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Construct a ModuleUIStatusEvent. This event describes a component going away if the availability is false; this
     * means that the state actually changed from any other state to the supplied state. If the availability is true then
     * the old state should be declared equal to the new state; this is not generic behavior and clients must know the
     * specific rules about what makes a particular element appear and what makes it disappear.
     *
     * @param src          The source of the event
     * @param oldState     The old state for the element
     * @param newState     The new state for the element
     * @param element      The element being changed
     * @param available    True if the element is appearing; false if it is going away
     */
    public ModuleUIStatusEvent(
        Object  src,
        int     oldState,
        int     newState,
        int     element,
        boolean available)
    {
        // EventObject rejects a null source with IllegalArgumentException, so every event needs a
        // real source.
        super(src);

        // Nothing checks the states against the availability flag or the constant ranges. Any int
        // is stored, and an out-of-range value only shows as "State#n" or "Element#n" in toString.
        this.oldState = oldState;
        this.newState = newState;
        this.element = element;
        this.available = available;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    /**
     * Gets the flag telling whether the element being changed is appearing or disappearing.
     */
    public boolean isAvailable()
    {
        // When true, oldState is expected to equal newState, so only a false flag carries a
        // meaningful previous state.
        return available;
    }

    /**
     * Gets the element which has changed.
     *
     * @return The UI element which changed
     */
    public int getElement()
    {
        return element;
    }

    /**
     * Gets the new state of the component.
     *
     * @return The new state of the component
     */
    public int getNewState()
    {
        return newState;
    }

    /**
     * Gets the old state of the component.
     */
    public int getOldState()
    {
        return oldState;
    }

    /**
     * Gets a description of this event.
     */
    public String toString()
    {
        // Example output: "...ModuleUIStatusEvent#1234 element=Toolbar oldState=Shown
        // newState=Hidden available=false".
        StringBuffer buf = new StringBuffer();

        buf.append(getClass().getName());
        buf.append('#');
        // The class does not override hashCode, so this is the identity hash. Two events with
        // equal fields still print differently.
        buf.append(hashCode());
        buf.append(" element=");
        buf.append(getElementName(element));
        buf.append(" oldState=");
        buf.append(getStateName(oldState));
        buf.append(" newState=");
        buf.append(getStateName(newState));
        buf.append(" available=");
        buf.append(available);

        return buf.toString();
    }

    /**
     * Returns the human-readable name for a given element.
     *
     * @param   which The element ID
     *
     * @return  The user-readable name for the element
     */
    public static String getElementName(int which)
    {
        // ELEMENT_NAMES is indexed by the element constant, so its order must follow INVALID
        // through AUX_CON_CONTENT_ELEMENT (0..9). A new element needs its name at the matching
        // index. Other ids fall back, e.g. 12 gives "Element#12".
        if ((which >= 0) && (which < ELEMENT_NAMES.length))
        {
            return ELEMENT_NAMES[which];
        }
        else
        {
            return "Element#" + which;
        }
    }

    /**
     * Returns the human-readable name for a given state.
     *
     * @param   which The state ID
     *
     * @return  The user-readable name for the state
     */
    public static String getStateName(int which)
    {
        // STATE_NAMES[0] is "Invalid" although no state constant is 0. STATE_SHOWN=1 maps to
        // "Shown" and STATE_OTHER=13 to "Other", the last entry, so a new state needs its name at
        // its own index.
        if ((which >= 0) && (which < STATE_NAMES.length))
        {
            return STATE_NAMES[which];
        }
        else
        {
            return "State#" + which;
        }
    }
}
