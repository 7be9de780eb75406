package com.dormelio.groupware.whiteboard.comm;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLEntry;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import java.util.Iterator;
import java.util.Map;

/**
 * This CommItem carries a screen change. A client receiving it records the
 * screen for the given group and displays the screen identified by the
 * ObjectUID.
 *
 * When the server receives it from a chair, the screen is pushed to the
 * clients of the targetted group.
 *
 */
public class GoToScreen extends AbstractCommContainer
{
    /**
     * Each instance passes this name to the superclass constructor.
     */
    static final String GOTO_NAME = "_GoToScreen";

    static final boolean DEBUG = false;

    /**
     * Stays null when built with the incoming-message constructor. streamToObject reads into
     * locals and never sets these fields.
     */
    Long screenUID;
    /**
     * Never null after construction, so objectToStream can always call shortValue().
     */
    Short groupId;

    /**
     * Default constructor, intended for incoming messages
     *
     */
    public GoToScreen(WhiteboardContext context)
    {
        // The fields set here are not used on receipt, because streamToObject works from what it
        // reads off the stream.
        this(context, null, ACLEntry.ALL_GROUPS);
    }



    /**
     * Construct a GoToScreen message for the given screenUID, targetting
     * all groups.
     *
     */
    public GoToScreen(WhiteboardContext context, Long screenUID)
    {
        this(context, screenUID, ACLEntry.ALL_GROUPS);
    }



    /**
     * Construct a new GoToScreen message targeting the given screenUID to the
     * intended recipient(s) at the destination group level. If the given target
     * groupId is ACLEntry.ALL_GROUPS, the screen change will be applied to all
     * recipients on the specified screenUID. Otherwise, the screenUID will only
     * be applied to clients in the targetted group.
     *
     * @param screenUID the targetted screen UID
     * @param groupId the targetted groupId
     */
    public GoToScreen(WhiteboardContext context, Long screenUID, Short groupId)
    {
        super(context, GOTO_NAME);

        this.screenUID = screenUID;
        // A null group becomes NULL_GROUP, not ALL_GROUPS, so it targets no group rather than
        // every group.
        this.groupId = (groupId == null) ? ACLEntry.NULL_GROUP : groupId;
    }



    /**
     * Custom objectToStream() method to persist GoToScreen packets
     *
     */
    public void objectToStream(WBOutputStream ostr) throws Exception
    {
        super.objectToStream(ostr);
        // The write order (superclass data, screen UID, group short) must match the read order in
        // streamToObject and streamToString.
        ObjectUID.objectUIDToStream(screenUID, ostr);
        ostr.writeShort(groupId.shortValue());
    }



    /**
     * Custom streamToObject() method to read GoToScreen packets
     *
     */
    public RegisteredTemplate streamToObject(WBInputStream istr)
            throws Exception
    {
        super.streamToObject(istr);

        Long screenUID = ObjectUID.objectUIDFromStream(istr);
        Short groupId = new Short(WBUtils.readShort(istr,
                        "GoToScreen reads client groupId"));

        // A client applies the screen itself. The server only relays it, and only when a chair
        // sent it.
        if (context.isClient())
        {
            context.getGroupManager().setScreenUID(groupId, screenUID);
            // The group manager is updated even when no controller exists.
            if (context.getController() != null)
                context.getController().gotoConferenceScreen(screenUID);
        }
        else
        {
            try
            {
                GoToScreen gotoScreen = null;

                // change screen for clients in the targetted group
                if (context.getIDProcessor().getRole(istr.getOriginatorId())
                        .isChair())
                {
                    // the chair goto screen sequence is not to be sent to the
                    // chair in response to their own message

                    // flag the groupManager to push this screen to the
                    // clients of the targetted group
                    context.getGroupManager()
                            .setFollowInstructor(groupId, screenUID);

                    Iterator iter = context.getIDProcessor()
                            .getClientIdEntryIterator();
                    while (iter.hasNext())
                    {
                        Map.Entry entry = (Map.Entry)iter.next();
                        try
                        {
                        Short clientId = (Short)entry.getValue();
                        Short clientGroup = context.getIDProcessor()
                                .getGroupId(clientId);

                        // The sender is skipped. ALL_GROUPS matches every client whatever its
                        // group.
                        if (!clientId.equals(istr.getOriginatorId())
                                && (groupId.equals(ACLEntry.ALL_GROUPS) || groupId
                                        .equals(clientGroup)))
                        {
                            Short clientAddress = context.getIDProcessor()
                                    .getClientAddress(clientId);

                            // One message is built on the first match and reused for every
                            // recipient. None is built if no client matches.
                            if (gotoScreen == null)
                                gotoScreen = new GoToScreen(context, screenUID,
                                        groupId);

                            // Each matched client gets the message sent to its own address.
                            context.getDataProcessor()
                                    .sendDirective((byte) 5,
                                            gotoScreen,
                                            clientAddress.shortValue());
                        }
                        }
                        catch (Exception ex)
                        {
                            // a failure for one client does not stop the others
                            ex.printStackTrace();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // failures while pushing the screen are reported
                e.printStackTrace();
            }
        }

        // The message is fully handled here, so no object is produced.
        return null;
    }



    /**
     * Custom streamToString() method to describe GoToScreen packets
     *
     */
    public String streamToString(WBInputStream istr)
    {
        StringBuffer buf = new StringBuffer(super.streamToString(istr));

        try
        {
            // A read failure is appended to the text instead of thrown, so a description is always
            // returned.
            Long screenUID = ObjectUID.objectUIDFromStream(istr);
            Short groupId = new Short(WBUtils.readShort(istr,
                            "GoToScreen reads client groupId"));

            buf.append(getName() + " reads goto: " + screenUID + ", for group: "
                    + groupId);
        }
        catch (Exception e)
        {
            buf.append(getName() + " gets Exception: " + e.getMessage());

        }

        return buf.toString();
    }

}
