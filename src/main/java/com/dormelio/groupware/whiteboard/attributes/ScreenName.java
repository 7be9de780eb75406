package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;
import java.util.Iterator;

import java.io.DataInputStream;
import java.io.IOException;

import org.jdom.Attribute;

/**
 * The Attribute for use in a Whiteboard, Node, or Tool. The Attribute simply
 * contains a name. For a Whiteboard, the name is the name of the Whiteboard;
 * for a Node, the name is the name of the screen; for a Tool the name can be
 * whatever the user wishes.
 *
 */
public class ScreenName
    extends AbstractAttribute
    implements Cloneable
{

    /** The name of the object */
    private String screenName = "Screen";

    /**
     * Creates a new ScreenName with the given WhiteboardContext.
     *
     * @param context the context of the attribute.
     */
    public ScreenName(WhiteboardContext context)
    {
        super(context, "ScreenName");
        setOptional(true);
    }



    /**
     * Create a ScreenName from the given WBElement.
     *
     * @param context  the context of the element.
     * @param element  the WBElement from which to read data.
     * @param update   the progress monitor.
     */
    public ScreenName(WhiteboardContext context, WBElement element, ProgressUpdate update)
    {
        // The element is not read here; its attributes are applied by elementToObject.
        this(context);
    }



    /**
     * Creates a new ScreenName and reads its contents from a stream.
     *
     * @param context the context of the attribute.
     * @param istr the stream to read the attribute from.
     */
    public ScreenName(WhiteboardContext context, WBInputStream istr)
    {
        // The stream is not read here; the name arrives later through streamToObject.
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
        return super.clone();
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
     * @return true if this type usually encodes a header
     */
    public boolean usesHeader()
    {
        return true;
    }



    /**
     * Indicates whether this Tool should be visible in the tool chooser.
     *
     * @return false.
     */
    public boolean isVisible()
    {
        return false;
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
        // Attributes of any other type are ignored.
        if (newAttribute instanceof ScreenName)
        {
            setAttributeNotificationSuppression();
            ScreenName newName = (ScreenName)newAttribute;
            setOriginator(newAttribute.getOriginator());
            setScreenName(newName.getScreenName());
            clearAttributeNotificationSuppression(true);
        }
    }



    /**
     * Returns the name of the object.
     *
     * @return String the name of the object, either the screen name for a node
     * or the name the user gave to the tool.
     */
    public String getScreenName()
    {
        return screenName;
    }



    /**
     * Sets the name of the object.
     *
     * @param name  the name of the object for a screen name or user
     * tool name.
     */
    public void setScreenName(String name)
    {
        setScreenName(name, true);
    }



    /**
     * Sets the name of the object.
     *
     * @param screenName the name of the object.
     * @param notify     if true notifies the parent of the node that a change
     * was made. If it false, no notification is sent.
     */
    private void setScreenName(String screenName, boolean notify)
    {
        // An empty name becomes the localized blank-name default, even when that is already the
        // current name. An unchanged non-empty name returns before any title update or
        // notification.
        if ("".equals(screenName))
        {
            this.screenName = i18n.getString("ScreenName.defaultBlankName");
        }
        else if (this.screenName.equals(screenName))
        {
            return;
        }
        else
        {
            this.screenName = screenName;
        }

        // The controller title shows the root's name. It is refreshed only when the parent is a
        // conference node that is the current screen or that screen's root.
        if (context.getController() != null &&
            parent != null && parent.isConferenceNode() &&
            (context.getController().getScreen().getRoot() == parent ||
             context.getController().getScreen() == parent))

        {
            context.getController().setControllerTitle(parent.getRoot().getScreenName());
        }

        setAttributeChanged();

        if (notify)
            notifyVisibleChange();

        if (notify)
        {
            notifyAttributeChange();
        }
        else
        {
            // Without notification, the changed flag set above is cleared again.
            clearAttributeChanged();
        }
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

        String screenName = WBUtils.readUTF(istr, "ScreenName");

        // A parent with a display peer must be a ScreenModel. In that case the name is routed
        // through the parent rather than set here directly.
        if (getParent() != null && getParent().getDisplayPeer() != null)
        {
            ((ScreenModel)getParent()).setScreenName(screenName);
        }
        else
        {
            setScreenName(screenName);
        }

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
        ostr.writeUTF(screenName);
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
            // Consumes the same UTF string that streamToObject reads, so the stream position stays
            // aligned.
            return getName() + WBUtils.readUTF(istr, "ScreenName");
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

        boolean foundId = false;
        boolean foundName = false;
        String id = "1";

        // Attribute names match case-insensitively. The loop stops at the first "name", so an id
        // that follows it is never read and a name always wins over an id.
        for (Iterator iter = element.getAttributes().iterator(); iter.hasNext(); )
        {
            Attribute attrib = (Attribute)iter.next();

            try
            {
                if (attrib.getName().equalsIgnoreCase("name"))
                {
                    setOriginator();
                    setScreenName(attrib.getValue().trim());
                    foundName = true;
                    break;
                }
                else if (attrib.getName().equalsIgnoreCase("id"))
                {
                    id = attrib.getValue().trim();
                    foundId = true;
                }
            }
            catch (Exception e)
            {
                // Any failure is rethrown as a plain Exception that carries only the original
                // message.
                throw new Exception(getName() + " Invalid data in ScreenName: " + e.getMessage());
            }
        }

        // With neither attribute, the name is left unchanged. The error is logged only if the
        // attribute has been made non-optional, since the constructor sets it optional.
        if (!foundName && !foundId)
        {
            if (!isOptional())
            {
                Debug.error("Screen: " + getParent().getName() + " has no name, at line: " + element.getInstanceCount());
            }
        }
        else if (foundId && !foundName)
        {
            setOriginator();
            // With only an id, for example id="3", the name becomes "Screen 3".
            setScreenName("Screen " + id);
        }

        return null;
    }



    /**
     * Converts a WhiteboardObject into an XML element.
     *
     * @param parent   the parent element to which the name is added.
     * @param progress used to update the progress bar.
     * @return null.
     */
    public WBElement objectToElement(WBElement parent, ProgressUpdate progress)
    {
        parent.setAttribute("name", screenName);

        return null;
    }



    public String toString()
    {
        // Returns only the name, without the attribute name that the other attributes prefix.
        return getScreenName();
    }

}
