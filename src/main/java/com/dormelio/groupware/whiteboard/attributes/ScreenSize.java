package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;

import java.awt.Dimension;
import java.io.DataInputStream;
import java.io.IOException;


/**
 * The Attribute for use in a ScreenModel. The Attribute simply contains a
 * Dimension, which is the size of the ScreenModel.
 *
 */
public class ScreenSize
    extends AbstractAttribute
    implements Cloneable
{

    /** The size of the screen */
    private Dimension size;



    /**
     * Creates a ScreenSize with the given WhiteboardContext.
     *
     * @param context  the context of the attribute.
     * @param optional true if this attribute is optional.
     */
    public ScreenSize(WhiteboardContext context, boolean optional)
    {
        super(context, "ScreenSize");
        // Starts at 0 by 0. Because setSize returns early on equal values, a first setting of 0 by
        // 0 sends no notification.
        size = new Dimension();
        setOptional(optional);
    }



    /**
     * Creates a ScreenSize with the given WhiteboardContext.
     *
     * @param context the context of the attribute.
     */
    public ScreenSize(WhiteboardContext context)
    {
        // Not optional by default, so a missing size in XML is logged as an error.
        this(context, false);
    }



    /**
     * Create a ScreenSize from the given WBElement.
     *
     * @param context  the context of the element.
     * @param element  the WBElement from which to read data.
     * @param update   the progress monitor.
     */
    public ScreenSize(WhiteboardContext context, WBElement element, ProgressUpdate update)
    {
        this(context);
    }



    /**
     * Creates a new ScreenSize and reads its contents from a stream.
     *
     * @param context the context of the attribute.
     * @param istr the stream to read the attribute from.
     */
    public ScreenSize(WhiteboardContext context, WBInputStream istr)
    {
        this(context);
    }



    /**
     * Creates and returns a copy of this object.
     *
     * @return a clone of this object.
     * @throws CloneNotSupportedException if the object's class does not
     * support the <code>Cloneable</code> interface.
     */
    public Object clone()
        throws CloneNotSupportedException
    {
        ScreenSize screenSize = (ScreenSize)super.clone();
        // Each copy gets its own Dimension. A shared one would let a setSize on one copy alter the
        // other without notifying it.
        screenSize.size = new Dimension(size);
        return screenSize;
    }



    /**
     * Called when this attribute is going to be deleted.
     */
    public void delete()
    {
        super.delete();
    }



    /**
     * Tells callers whether this node type encodes a header.
     *
     * @return true if type always encodes a header.
     */
    public boolean usesHeader()
    {
        return true;
    }



    /**
     * Merges a copy of the given AbstractAttribute's state into this object.
     * This is the mechanism by which Template behavior is simulated in the
     * Whiteboard. Don't forget to call clearAttributeChanged() after you have
     * made field settings to this object, or else you'll end up drawing twice.
     *
     * @param newAttribute the AbstractAttribute to use as the new state.
     */
    public void merge(AbstractAttribute newAttribute)
    {
        if (newAttribute instanceof ScreenSize)
        {
            setAttributeNotificationSuppression();
            ScreenSize newSize = (ScreenSize)newAttribute;
            setSize(newSize.getSize());
            clearAttributeNotificationSuppression(true);
        }
    }



    /**
     * Returns a copy of the Dimension for this ScreenSize.
     *
     * @return a copy of the Dimension for this ScreenSize.
     */
    public Dimension getSize()
    {
        // A copy is returned so that callers cannot change the size without passing through
        // setSize and its notifications.
        return new Dimension(size);
    }



    /**
     * Sets this ScreenSize's Dimension to the given width and height.
     *
     * @param width  the width of the board.
     * @param height the height of the board.
     */
    public void setSize(int width, int height)
    {
        setSize(width, height, true);
    }



    /**
     * Sets the internal state to the fields given.
     *
     * @param width  the width of the board.
     * @param height the height of the board.
     * @param notify indicates whether or not to fire event notifications.
     */
    private void setSize(int width, int height, boolean notify)
    {
        // Equal values return before any notification or change of the changed flag.
        if (size.width == width && size.height == height)
            return;

        // Sent before the fields change, while the old size is still in place.
        if (notify)
            notifyVisibleChange();

        size.width = width;
        size.height = height;

        setAttributeChanged();

        if (notify)
        {
            notifySizingChange();
            notifyAttributeChange();

            // A scale change is requested only when the parent is a conference node shown as the
            // controller's current screen.
            if (getParent() != null &&
                getParent().isConferenceNode() &&
                context.getController() != null &&
                context.getController().getScreen() == getParent())
            {
                context.getController().processScaleChange();
            }
        }
        else
        {
            // Without notification, the changed flag set above is cleared again.
            clearAttributeChanged();
        }
    }



    /**
     * Sets this ScreenSize's Dimension to the given Dimension.
     *
     * @param d the Dimension for this ScreenSize.
     */
    public void setSize(Dimension d)
    {
        setSize(d.width, d.height);
    }



    /**
     * Sets this ScreenSize's Dimension to the given Dimension.
     *
     * @param d      the Dimension for this ScreenSize.
     * @param notify indicates whether or not to fire event notifications.
     */
    public void setSize(Dimension d, boolean notify)
    {
        setSize(d.width, d.height, notify);
    }



    /**
     * This method will be used to stream the object from the WBInputStream passed
     * to it.
     *
     * @param istr           the stream to read node-specific information from during
     * reconstitution; previous node information will already have been read.
     * @return RegisteredTemplate
     * @throws Exception if there is any problem streaming the object from the
     * stream.
     */
    public RegisteredTemplate streamToObject(WBInputStream istr)
        throws Exception
    {
        super.streamToObject(istr);

        // Each side is 16 bits on the stream, so only values in -32768..32767 survive a round
        // trip. The values are applied through the notifying setSize.
        int w = WBUtils.readShort(istr, "ScreenSize dimension width");
        int h = WBUtils.readShort(istr, "ScreenSize dimension height");

        setSize(w, h);

        return null;
    }



    /**
     * This method will be used to stream the object to the WBOutputStream passed
     * to it.
     *
     * @param ostr the stream to send the node-specific information through during
     * freezing; previous node information will already have been written.
     * @throws Exception if there is any problem streaming the object to the
     * stream.
     */
    public void objectToStream(WBOutputStream ostr)
        throws Exception
    {
        super.objectToStream(ostr);
        // Width first, then height, the order in which streamToObject and streamToString read
        // them.
        ostr.writeShort(size.width);
        ostr.writeShort(size.height);
    }



    /**
     * Reads the next object from a stream and returns it as a String.
     *
     * @param istr the stream from which to read an object.
     * @return a String representation of the object in the stream.
     */
    public String streamToString(WBInputStream istr)
    {
        try
        {
            // Consumes the same two shorts that streamToObject reads, so the stream position stays
            // aligned.
            return getName() + " (" + istr.readShort() + ", " + istr.readShort() + ")";
        }
        catch (IOException ioe)
        {
            return getName() + " IOException: " + ioe.getMessage();
        }
    }



    /**
     * Converts an XML element into a WhiteboardObject.
     *
     * @param element  the element containing whiteboard object information.
     * @param progress used to update the progress bar.
     * @return RegisteredTemplate
     * @throws Exception any exception thrown during object construction.
     */
    public RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress)
        throws Exception
    {
        if (element.getAttribute("size") != null)
        {
            try
            {
                // Parses the "width,height" value digit by digit.
                char[] rectChars = element.getAttributeValue("size").toCharArray();

                // n collects the width, ny the height, and nx the digits of the current field.
                // Characters other than digits and commas are skipped, each comma starts a new
                // field, and fields after the second are dropped. "800,600" gives 800 by 600,
                // "800x600" gives width 800600 and height 0, and "800," gives height 0.
                int i = 0, m = 0, n = 0, nx = 0, ny = 0;
                for (i = 0; i < rectChars.length; i++)
                {
                    switch (rectChars[i])
                    {
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            nx = nx * 10 + (rectChars[i] - '0');

                            break;

                        case ',':
                            m++;
                            nx = 0;
                            break;

                        default:
                            break;
                    }

                    switch (m)
                    {
                        case 0:
                            n = nx;
                            break;
                        case 1:
                            ny = nx;
                            break;
                        default:
                            break;
                    }
                }

                // Applied without notifications, and the changed flag is cleared again.
                setSize(n, ny, false);
            }
            catch (Exception e)
            {
                throw new Exception(getName() + " Invalid digits in size: " + e.getMessage());
            }
        }
        else if (!isOptional())
        {
            Debug.error("Tool: " + getParent().getName() +
                        " has no size, at line: " + element.getInstanceCount());
        }

        return null;
    }



    /**
     * Converts a WhiteboardObject into an XML element.
     *
     * @param parent   the parent element to which the size is added.
     * @param progress used to update the progress bar.
     * @return null.
     */
    public WBElement objectToElement(WBElement parent, ProgressUpdate progress)
    {
        parent.setAttribute("size", "" + size.width + "," + size.height);

        return null;
    }



    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append(" (");
        buff.append(size.width);
        buff.append(", ");
        buff.append(size.height);
        buff.append(")");
        return buff.toString();
    }
}
