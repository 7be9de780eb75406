package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.DataModelData;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The server's answer to a joining client: the conference's id, its shared screens and tools,
 * and which group follows the instructor to which screen. The client takes the id (so a rejoin
 * keeps its client id), makes the screens, takes its group's follow state and, following, goes
 * to its group's screen. A chair whose group has none yet gives it her own.
 */
public class ServerSendsScreenSynch
    extends AbstractCommContainer
{
    private HashMap clientMedia = new HashMap();
    private DataModelData served = null;
    private Short address = null;
    private Short clientId = null;

    public ServerSendsScreenSynch(WhiteboardContext context)
    {
        super(context, "ServerSendsScreenSynch");
    }

    public ServerSendsScreenSynch(WhiteboardContext context, HashMap clientMedia)
    {
        this(context);
        this.clientMedia = clientMedia;
    }

    public void noteClientServedScreens(DataModelData served, Short address, Short clientId)
    {
        this.served = served;
        this.address = address;
        this.clientId = clientId;
    }

    public void objectToStream(WBOutputStream ostr) throws Exception
    {
        super.objectToStream(ostr);
        ostr.writeLong(context.getConferenceUID());
        context.getDataExporter().writeModel(ostr);
        GroupManager groups = context.getGroupManager();
        Short[] ids = groups.getGroupIds();
        ostr.writeShort(ids.length);
        for (int i = 0; i < ids.length; i++)
        {
            GroupManager.GroupInfo info = groups.getGroupInfo(ids[i]);
            ostr.writeShort(ids[i].shortValue());
            ostr.writeBoolean(info.isFollowInstructor());
            ObjectUID.objectUIDToStream(info.getScreenUID(), ostr);
        }
    }

    public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
    {
        context.setConferenceUID(istr.readLong());
        context.getDataExporter().readRecords(istr, istr.readShort());
        int count = istr.readShort();
        boolean told = false;
        for (int i = 0; i < count; i++)
        {
            Short groupId = new Short(istr.readShort());
            boolean follow = istr.readBoolean();
            Long screenUID = ObjectUID.objectUIDFromStream(istr);
            if (follow)
                context.getGroupManager().setFollowInstructor(groupId, screenUID);
            else
                context.getGroupManager().setScreenUID(groupId, screenUID);
            if (context.getController() != null && groupId.equals(context.getIDProcessor().getMyGroupId()))
            {
                told = true;
                context.getController().setFollowInstructor(follow);
                if (follow && screenUID != null)
                    context.getController().gotoConferenceScreen(screenUID);
            }
        }
        // a chair whose class has no follow state yet gives it hers
        if (!told && context.isChair() && context.getController() != null)
            context.getDataProcessor().sendDirective((byte)5, new SendFollowInstructor(context,
                context.getIDProcessor().getMyGroupId(), context.getController().isFollowInstructorSelected(), null));
        return null;
    }
}
