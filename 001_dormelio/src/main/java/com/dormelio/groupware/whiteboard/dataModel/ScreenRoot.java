/*
 * Models the top-level screen of a whiteboard group: it carries a group id and a counter for
 * numbering screens, and it keeps its size fixed at 0 by 0. It also owns a display peer that it
 * places in sorted order among its siblings in the parent's display model. Renaming the screen
 * rebuilds that peer, whether through setScreenName or a ScreenName attribute change. Streaming
 * appends the group id and then the sequence counter after the superclass data. streamToObject
 * must read them in that same order.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.ScreenName;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.util.Enumeration;

import javax.swing.Icon;

/**
 * A ScreenModel that can have a name. Screen's in the list are listed by that
 * name.
 * 
 */
public class ScreenRoot extends ScreenModel implements Cloneable {

    static I18n i18n = new I18n(new Object() {
    });

    /**
     * Starts at 0 and is written to and read from the stream as a short, after the superclass
     * data.
     */
    short groupId = 0;

    /**
     * Starts at 1. Because the field is a short, the post-increment wraps from 32767 to -32768.
     */
    short nextScreenSequence = 1;

    public ScreenRoot(WhiteboardContext context) {
        // Uses "ScreenRoot" as the template name when none is given.
        this(context, "ScreenRoot");
    }

    public ScreenRoot(String screenName, WhiteboardContext context) {
        this(context);
        // The name is set only after construction has fixed the size and the ACLs.
        setScreenNameLocal(screenName);
    }

    public ScreenRoot(WhiteboardContext context, String templateName) {
        super(context, templateName);
        registerIfClass("ScreenRoot");
        // The override below forces 0 by 0 whatever the arguments are.
        setScreenSize(0, 0);
        setRootACLs();
    }

    /**
     * Starts from the ordinary screen ACLs. It then lets the chair delete the root and denies
     * access to not-accessible and recorder entries.
     */
    public void setRootACLs() {
        setScreenACLs();
        deleteACL.addAcceptEntry(ACLTerm.CHAIR_ENTRY);
        accessibleACL.addDenyEntry(ACLTerm.NOT_ACCESSIBLE_ENTRY);
        accessibleACL.addDenyEntry(ACLTerm.RECORDER_ENTRY);
    }

    public ScreenRoot(WhiteboardContext context, WBInputStream istr) {
        // Defaults are built first, then overwritten from the stream. Any read failure is logged
        // and rethrown unchecked, so callers get a RuntimeException instead of a half-read object.
        this(context);
        try {
            streamToObject(istr);
        } catch (Exception e) {
            Debug.exception(this, "ScreenRoot", e, true);
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ScreenRoot zo = (ScreenRoot) super.clone();
        // The copy is registered again as a ScreenRoot, just as the constructor does.
        zo.registerIfClass("ScreenRoot");
        return zo;
    }

    @Override
    protected void registerAttributes() {
        super.registerAttributes();
    }

    @Override
    public void setScreenSize(Dimension screenSize) {
        // Ignores the Dimension and routes to the int overload, which also ignores its arguments.
        setScreenSize(0, 0);
    }

    @Override
    public void setScreenSize(int width, int height) {
        // Do not allow a screen size to be set on the root screen
        super.setScreenSize(0, 0);
    }

    @Override
    public ScreenModel getScreenDelegate() {
        // Delegates to the first child only when one exists and is not a WBNodeProxy. With no
        // children, or a proxy first child, the root answers for itself.
        if ((getChildCount() == 0) || (getChildAt(0) instanceof WBNodeProxy)) {
            return this;
        } else {
            return (ScreenModel) getChildAt(0);
        }
    }

    public void setScreenName(String newName) {
        // Whether a peer exists is checked before the rename, so a peer is rebuilt only if one was
        // already shown.
        boolean screenUsers = (getDisplayPeer() != null);
        super.setScreenName(newName);
        // Add the appropriate viewer.
        if (screenUsers) {
            createPeer();
        }
    }

    @Override
    public void onAttributeChange(AbstractAttribute attribute) {
        super.onAttributeChange(attribute);
        // Attribute-driven renames get the same peer rebuild as setScreenName, but only while a
        // peer exists.
        if (attribute instanceof ScreenName) {
            if (getDisplayPeer() != null) {
                createPeer();
            }
        }
    }

    public int getNextScreenSequence() {
        return nextScreenSequence++;
    }

    /**
     * Returns without changes if there is no parent, the parent has no peer, or the screen is
     * neither visible nor access-settable. Otherwise it creates a peer or detaches the existing
     * one. It then reinserts it in sorted position and rebuilds the child peers.
     */
    public void createPeer() {
        ViewerExpansions restoreExpansions = null;

        if (getParent() == null) {
            return;
        }
        /*
         * Now check parent's peer, and remove peer in the parent's
         * displayModel
         */
        DisplayNode parentsPeer = getParent().getDisplayPeer();
        if (parentsPeer == null) {
            return;
        }
        if (!isVisible() && !canSetAccess()) {
            return; /* and if no viewer can exist don't build one */
        }
        DisplayModel displayModel = parentsPeer.getDisplayModel();
        if (getDisplayPeer() == null) {
            setDisplayPeer(new DisplayNode(this));
        } else { // exists, try to reposition in grandParents list.
            // Expansion state is captured before the existing peer is detached, so that it can be
            // reapplied after reinsertion and the rebuild of the children.
            restoreExpansions = new ViewerExpansions(getDisplayPeer());
            displayModel.removeNodeFromParent(getDisplayPeer());
        }
        /* Looks like peer should be visible update list */
        insertGroupInDisplay(displayModel);

        /* Now let's create/recreate ScreenPeers for all our children */
        createChildPeers(iterateScreens());
        // Resolve the expansions list, it doesn't hurt to apply them twice.
        if (restoreExpansions != null) {
            // And put the old ones..
            restoreExpansions.applyExpansions();
        }
    }

    /**
     * Inserts this group into the display model in sorted order.
     * 
     * @param displayModel to insert into.
     */
    void insertGroupInDisplay(DisplayModel displayModel) {
        // A null display model makes this do nothing.
        if (displayModel != null) {
            // Scans linearly for the first sibling that this compares below. Example: for siblings
            // A, C and this B, where B>A and B<C, insPos ends at 1. Equal siblings stay before
            // this, and an empty root gives 0.
            int insPos = 0;
            Enumeration enm = displayModel.getDisplayRoot().children();
            while (enm.hasMoreElements()) {
                DisplayNode peer = (DisplayNode) enm.nextElement();
                // Every child of the display root must hold a ScreenRoot user object, or this cast
                // fails.
                ScreenRoot inList = (ScreenRoot) peer.getUserObject();
                int comp = this.compareTo(inList);
                if (comp < 0) {
                    break; /* here is the spot -- before inList */
                }
                insPos++;
            }
            displayModel.insertNodeInto(getDisplayPeer(), displayModel
                    .getDisplayRoot(), insPos);
        }
    }

    /**
     * Returns the icon of this screen.
     */
    public Icon getIcon() {
        return icon;
    }

    public String getDisplayName() {
        return getScreenName();
    }

    public short getGroupID() {
        return groupId;
    }

    public void setGroupID(short newGroup) {
        groupId = newGroup;
    }

    @Override
    public void objectToStream(WBOutputStream ostr) throws Exception {
        super.objectToStream(ostr);
        // Written after the superclass data; streamToObject reads them back in this order.
        ostr.writeShort(groupId);
        ostr.writeShort(nextScreenSequence);
    }

    @Override
    public RegisteredTemplate streamToObject(WBInputStream istr)
            throws Exception {
        super.streamToObject(istr);
        groupId = WBUtils.readShort(istr, "ScreenRoot reads GroupId");
        nextScreenSequence = WBUtils.readShort(istr,
                "ScreenRoot reads nextScreenSequence");
        return this;
    }

    @Override
    public String streamToString(WBInputStream istr) {
        // Decodes the same two shorts for a readable dump; a read failure is appended as text and
        // not thrown.
        StringBuffer buf = new StringBuffer(super.streamToString(istr));
        try {
            short decodeGroup = WBUtils.readShort(istr,
                    "ScreenRoot reads GroupId");
            nextScreenSequence = WBUtils.readShort(istr,
                    "ScreenRoot reads nextScreenSequence");
            buf.append("  GroupId: " + decodeGroup + ", nextScreenSequence: "
                    + nextScreenSequence);
        } catch (Exception ex) {
            buf.append("Exception reading groupId: " + ex.getMessage());
        }
        return buf.toString();
    }

    @Override
    public boolean validate() {
        return super.validate();
    }
}
