package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;

/**
 * Tells a group to follow the instructor to a screen, or stop following. The server takes it
 * from a chair only, notes it for the group and passes it on to the other clients; a client of
 * that group sets its follow state and, following, goes to the screen.
 */
public class SendFollowInstructor
    extends AbstractCommContainer
{
    private Short groupId;
    private boolean follow;
    private Long screenUID;

    public SendFollowInstructor(WhiteboardContext context)
    {
        super(context, "SendFollowInstructor");
    }

    public SendFollowInstructor(WhiteboardContext context, Short groupId, boolean follow, Long screenUID)
    {
        this(context);
        this.groupId = groupId;
        this.follow = follow;
        this.screenUID = screenUID;
    }

    public void objectToStream(WBOutputStream ostr) throws Exception
    {
        super.objectToStream(ostr);
        ostr.writeShort(groupId.shortValue());
        ostr.writeBoolean(follow);
        ObjectUID.objectUIDToStream(screenUID, ostr);
    }

    public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
    {
        Short groupId = new Short(WBUtils.readShort(istr, "SendFollowInstructor reads groupId"));
        boolean follow = istr.readBoolean();
        Long screenUID = ObjectUID.objectUIDFromStream(istr);
        if (!context.isClient())
        {
            ClientIdentification.Role role = context.getIDProcessor().getRole(istr.getOriginatorId());
            if (role == null || !role.isChair())
                return null;
        }
        if (follow)
            context.getGroupManager().setFollowInstructor(groupId, screenUID);
        else
            context.getGroupManager().clearFollowInstructor(groupId);
        if (!context.isClient())
            context.getDataProcessor().sendDirective((byte)5, new SendFollowInstructor(context, groupId, follow, screenUID),
                context.participantsExcept(istr.getAddress().shortValue()));
        else if (context.getController() != null && groupId.equals(context.getIDProcessor().getMyGroupId()))
        {
            context.getController().setFollowInstructor(follow);
            if (follow && screenUID != null)
                context.getController().gotoConferenceScreen(screenUID);
        }
        return null;
    }
}
