package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.AccessInfoColumn;
import com.dormelio.groupware.StatusImageFilter;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;

import java.awt.Component;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;

/**
 * Implementation of the participant list audio access column.
 */
public class AudioInfoColumn extends AccessInfoColumn
    {
    private static final int COLUMN_WIDTH = 20;

    /**
     * Types and colors are bit masks as well as array indexes. ON_ACTIVE_ICON (3) includes ON_ICON
     * (2), and RED_YELLOW_ICON (3) is RED_ICON | YELLOW_ICON.
     */
    private static final int OFF_ICON = 0;
    private static final int OFF_ACTIVE_ICON = 1;
    private static final int ON_ICON = 2;
    private static final int ON_ACTIVE_ICON = 3;
    private static final int ICON_TYPES = 4;

    private static final int COLORLESS_ICON = 0;
    private static final int RED_ICON = 1;
    private static final int YELLOW_ICON = 2;
    private static final int RED_YELLOW_ICON = 3;
    private static final int ICON_COLORS = 4;

    private static final int STATUS_HEIGHT = 5;
    private static final int STATUS_WIDTH = 5;

    /**
     * Both status marks are 5x5, and the red one sits 5 pixels below the yellow one.
     */
    private static final int RED_X_OFFSET = 0;
    private static final int RED_Y_OFFSET = 5;

    private static final int YELLOW_X_OFFSET = 0;
    private static final int YELLOW_Y_OFFSET = 0;

    private StatusImageFilter redFilter =
        new StatusImageFilter(
            0xFFFF0000,
            RED_X_OFFSET,
            RED_Y_OFFSET,
            STATUS_WIDTH,
            STATUS_HEIGHT
        );

    private StatusImageFilter yellowFilter =
        new StatusImageFilter(
            0xFFFFA000,
            YELLOW_X_OFFSET,
            YELLOW_Y_OFFSET,
            STATUS_WIDTH,
            STATUS_HEIGHT
        );

    private String description = null;
    private ImageIcon header = null;
    private String accessProp = null;
    private String activeProp = null;
    private String statusYellowProp = null;
    private String statusRedProp = null;
    /**
     * Indexed [color][type]. Row COLORLESS_ICON holds the icons as given, and the other rows hold
     * their tinted copies.
     */
    private ImageIcon[][] icons = new ImageIcon[ICON_COLORS][ICON_TYPES];
    private ImageIcon grpIcon = null;
    private Component owner = null;

    /**
     * Constructs the AudioInfoColumn.
     *
     * @param desc Description of this access type.
     * @param hdr Icon to display in the header.
     * @param access Prop name of the permission property.
     * @param active Prop name of the active permission property (or null if N/A)
     */
    public AudioInfoColumn(
        String desc,
        ImageIcon hdr,
        String access,
        String active,
        Component owner )
        {
        super(desc, hdr, access, active);
        description = desc;
        header = hdr;
        accessProp = access;
        activeProp = active;
        // The status properties are always the audio protocol's, whatever access and active names
        // are passed in.
        statusYellowProp = AudioProtocol.STATUS_YELLOW_PROPERTY;
        statusRedProp = AudioProtocol.STATUS_RED_PROPERTY;
        this.owner = owner;
        }

    /**
     * Sets icons for this column.
     * Also creates red, yellow and red-yellow variants of each given icon.
     * Passing null as an icon argument is acceptable.
     * @param off The off icon to show when there is no permission and nobody
     * has permission for this access type.
     * @param off_active The off icon to show when the client is active.
     * @param on The on icon to show when someone has permission.
     * @param active The active icon or null to use 'on'.
     * @param grp The group icon to show for group rows.
     */
    public void setIcons(
        ImageIcon off,
        ImageIcon off_active,
        ImageIcon on,
        ImageIcon active,
        ImageIcon grp )
        {
        //build the array of icons that will be used to represent various states
        icons[COLORLESS_ICON][OFF_ICON] = off;
        icons[COLORLESS_ICON][OFF_ACTIVE_ICON] = off_active;
        icons[COLORLESS_ICON][ON_ICON] = on;
        icons[COLORLESS_ICON][ON_ACTIVE_ICON] = active;
        grpIcon = grp;

        //we now have the colorless icons, use filters to build the ornamental icons
        ImageProducer orig;
        ImageIcon newIcon;
        FilteredImageSource src;
        // The inner loop starts at RED_ICON, so the colorless row set above is never overwritten.
        for (int iconType = COLORLESS_ICON; iconType < ICON_TYPES; iconType++) {
            for (int iconColor = RED_ICON; iconColor < ICON_COLORS; iconColor++) {

                newIcon = icons[COLORLESS_ICON][iconType];

                // A null base icon ends the inner loop and leaves that type's tinted entries as
                // they were.
                if (newIcon != null) {
                    orig = newIcon.getImage().getSource();

                    switch (iconColor) {

                        case RED_ICON:
                            src = new FilteredImageSource(orig, redFilter);
                            // owner must be non-null whenever any icon is non-null, since it
                            // creates every tinted image.
                            icons[iconColor][iconType] =
                                new ImageIcon(owner.createImage(src));
                            break;

                        case YELLOW_ICON:
                            src = new FilteredImageSource(orig, yellowFilter);
                            icons[iconColor][iconType] =
                                new ImageIcon(owner.createImage(src));
                            break;

                        case RED_YELLOW_ICON:
                            // Yellow is applied first and red to that result, so both marks show
                            // on one icon.
                            src = new FilteredImageSource(orig, yellowFilter);
                            newIcon = new ImageIcon(owner.createImage(src));
                            orig = newIcon.getImage().getSource();
                            src = new FilteredImageSource(orig, redFilter);
                            icons[iconColor][iconType] =
                                new ImageIcon(owner.createImage(src));
                            break;

                        case COLORLESS_ICON:
                        default:
                            icons[iconColor][iconType] = newIcon;
                            break;

                    }

                } else {
                    break;

                }
            }
        }
    }

    /**
     * Called to get the value class used to display the access state.
     * @return The class of objects returned by getValue().
     */
    public Class getValueClass()
        {
        // Without an on icon, the column shows plain Booleans instead of images.
        return ((icons[COLORLESS_ICON][ON_ICON] == null) ?
            Boolean.class : ImageIcon.class);
        }

    /**
     * Called to get the current value of a client access state.
     * @param ci The client info for the client to get current access status for.
     * null is passed in when representing a grouping.
     * @param cg The active group assigned to the client to get status for.
     * null is passed in when representing a grouping.
     * @return The current value of this access type for the client (Boolean
     * if no on icon is set, otherwise an ImageIcon), or the group icon when
     * ci is null.
     */
    public Object getValue(
        ClientInfo ci,
        ClientGroup cg )
        {
        int iconType = COLORLESS_ICON;
        int iconColor = COLORLESS_ICON;

        if (ci != null) {
            if (icons[COLORLESS_ICON][ON_ICON] == null) {
                return ((Boolean) ci.getProperty(accessProp));

            } else {

                // The active icon needs an active image, an active property name and that property
                // set. Its value 1 then combines with ON_ICON in the OR below to give ON_ACTIVE_ICON.
                if (icons[COLORLESS_ICON][ON_ACTIVE_ICON] != null &&
                    (activeProp != null &&
                    ci.getProperty(activeProp, false))) {

                    iconType |= OFF_ACTIVE_ICON;
                }

                if (ci.getProperty(accessProp, false)) {
                    iconType |= ON_ICON;
                }

                if (ci.getProperty(statusRedProp, false)) {
                    iconColor |= RED_ICON;
                }

                if (ci.getProperty(statusYellowProp, false)) {
                    iconColor |= YELLOW_ICON;
                }

                // Example: access on with red and yellow both set selects icons[3][2]. With active
                // and access both on, type 3 is selected either way.
                return (icons[iconColor][iconType]);
            }

        } else {
            // Group rows (null ci) always get grpIcon, which may be null.
            return (grpIcon);

        }
        }

    /**
     * Called to determine if the cell for this column needs to be repainted
     * based on a client property change.
     * @param prop The property that changed.
     * @return true if the cell for this column needs to be repainted
     * according the property that changed.
     */
    public boolean needsRepaint(String prop)
        {
        // prop must not be null.
        if (prop.equals(accessProp)) {
            return (true);
        }

        if ((activeProp != null) && prop.equals(activeProp)) {
            return (true);
        }

        if ((statusRedProp != null) && prop.equals(statusRedProp)) {
            return (true);
        }

        if ((statusYellowProp != null) && prop.equals(statusYellowProp)) {
            return (true);
        }

        return (false);
        }

    /**
     * Called to add listeners to all clients for this column.
     * @param clients list to add the listener to.
     * @param lst The listener to add to all clients for this column.
     */
    public void addListeners(
        ClientList clients,
        PropertyChangeListener lst )
        {
        // Status listeners are added after the inherited ones and removed before them, so the two
        // methods mirror each other.
        super.addListeners(clients, lst);

        if (statusRedProp != null) {
            clients.addClientPropertyChangeListener(statusRedProp, lst);
        }

        if (statusYellowProp != null) {
            clients.addClientPropertyChangeListener(statusYellowProp, lst);
        }
        }

    /**
     * Called to remove listeners from all clients for this column.
     * @param clients list to remove the listener from.
     * @param lst The listener to remove from all clients for this column.
     */
    public void removeListeners(
        ClientList clients,
        PropertyChangeListener lst )
        {

        if (statusRedProp != null) {
            clients.removeClientPropertyChangeListener(statusRedProp, lst);
        }

        if (statusYellowProp != null) {
            clients.removeClientPropertyChangeListener(statusYellowProp, lst);
        }

        super.removeListeners(clients, lst);
        }
    }
