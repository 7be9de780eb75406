package com.dormelio.browser;

import java.util.EventObject;

/**
 * <code>NavigationEvent</code> is used by <code>NavigationListener</code> to communicate with
 * interested parties.
 */
public class NavigationEvent
    extends EventObject
{
    private String url;
    /**
     * Stays null with the two-argument constructor, and getFrame then reports no frame.
     */
    private String frame = null;

    /**
     * Construct a <code>NavigationEvent</code>.
     *
     * @param source The source of the event.
     * @param url    The URL.
     */
    public NavigationEvent(final Object source, final String url)
    {
        super(source);
        this.url = url;
    }

    /**
     * Create a <code>NavigationEvent</code>.
     *
     * @param source the source of this event.
     * @param frame  the frame in which the events occurred.
     * @param url    the URL associated with this event.
     */
    public NavigationEvent(final Object source, final String frame, final String url)
    {
        super(source);
        this.frame = frame;
        this.url = url;
    }

    /**
     * Get the frame associated with this event.
     *
     * @return the frame associated with this event; null if this event is not associated
     *         with a frame.
     */
    public String getFrame()
    {
        return(frame);
    }

    /**
     * Get the URL associated with this event.
     *
     * @return the URL associated with this event.
     */
    public String getURL()
    {
        return url;
    }

    /**
     * Return the string representation of this event.
     *
     * @return the string representation of this event.
     */
    public String toString()
    {
        final StringBuffer buf = new StringBuffer();

        buf.append(getClass().getName());
        // Uses the source's hash code as an id, so events from one source print the same id. A
        // null frame or url prints as "null".
        buf.append(" id=").append(getSource().hashCode());
        buf.append(" frame=").append(frame);
        buf.append(" url=").append(url);
        return buf.toString();
    }
}
