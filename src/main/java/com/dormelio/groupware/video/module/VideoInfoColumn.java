package com.dormelio.groupware.video.module;

import com.dormelio.groupware.AccessInfoColumn;
import com.dormelio.groupware.StatusImageFilter;
import com.dormelio.groupware.video.VideoProtocol;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;

import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;

/**
 * A info model column for video information.
 */
public class VideoInfoColumn extends AccessInfoColumn
{
    //~ Static variables/initializers ------------------------------

    /** static class cache. */
    static Class imageIconClass;

    /**
     * The red mark is a 5x5 block at x 0, y 5, directly below the yellow block at y 0.
     */
    private static final int RED_ARGB               = 0xffff0000;
    private static final int RED_H                  = 5;
    private static final int RED_W                  = 5;
    private static final int RED_X                  = 0;
    private static final int RED_Y                  = RED_H;
    /**
     * This is the base icon plus three marked variants. A videoStatus value must lie between 0 and
     * STATUS_CNT - 1.
     */
    private static final int STATUS_CNT            = 4;

    /** status icon specs. */
    private static final int YELLOW_ARGB            = 0xffffa000;
    private static final int YELLOW_H               = 5;
    private static final int YELLOW_W               = 5;
    private static final int YELLOW_X               = 0;
    private static final int YELLOW_Y               = 0;

    //~ Instance/static variables ----------------------------------

    /** active status icons. */
    private ImageIcon[] activeIcons;

    /** the header icon. */
    private ImageIcon groupIcon;

    /** internationalization. */
    private I18n i18n                               = new I18n(this);

    /** icons for clients without video floor. */
    private ImageIcon[] offIcons;

    /** icons for clients with video floor but not active. */
    private ImageIcon[] onIcons;

    //~ Constructors -----------------------------------------------


    /**
     * Create a video info column.
     *
     * @param  desc     the column description
     * @param  hdrIcon  the column icon
     */
    public VideoInfoColumn(String desc, ImageIcon hdrIcon)
    {
        super(desc, hdrIcon, "videoFloor", null);

        // Each family is indexed by the client's videoStatus value.
        activeIcons = createIconFamily("VideoModule.vicActiveIcon");
        groupIcon   = i18n.getIcon("VideoModule.vicHeaderIcon");
        offIcons    = createIconFamily("VideoModule.vicNoAccessIcon");
        onIcons     = createIconFamily("VideoModule.vicAccessIcon");
    }

    //~ Methods ----------------------------------------------------

    /**
     * Add video property change listeners.
     *
     * @param  clients  the associated clients list
     * @param  pcl      the listener to add
     */
    public void addListeners(ClientList clients, PropertyChangeListener pcl)
    {
        super.addListeners(clients, pcl);
        // These are the three properties getValue reads. The list must match needsRepaint and
        // removeListeners.
        clients.addClientPropertyChangeListener("videoActive", pcl);
        clients.addClientPropertyChangeListener("videoFloor", pcl);
        clients.addClientPropertyChangeListener("videoStatus", pcl);
    }

    /**
     * Creates and returns an array of icons. The icons are variations on a
     * base icon with colored pixels used to denote different status codes.
     * The resultant array is indexed by status code. Index 0 is the base
     * icon.
     *
     * @param   baseIconName  name of the base icon
     *
     * @return  the resultant icon array
     */
    private ImageIcon[] createIconFamily(String baseIconName)
    {
        ImageIcon baseIcon  = i18n.getIcon(baseIconName);
        ImageIcon [] iconFamily  = new ImageIcon[STATUS_CNT];
        StatusImageFilter redFilter    =
                new StatusImageFilter(RED_ARGB, RED_X, RED_Y, RED_W, RED_H);

        Toolkit         tk      = Toolkit.getDefaultToolkit();
        StatusImageFilter yellowFilter =
                new StatusImageFilter(YELLOW_ARGB, YELLOW_X, YELLOW_Y, YELLOW_W, YELLOW_H);

        // Index 0 is the unmarked base icon.
        iconFamily[0]   = baseIcon;
        iconFamily[1]   =
                new ImageIcon(tk.createImage(new FilteredImageSource(baseIcon.
                                                                     getImage().
                                                                     getSource(),
                                                                     redFilter)));
        iconFamily[2]   =
                new ImageIcon(tk.createImage(new FilteredImageSource(baseIcon.
                                                                     getImage().
                                                                     getSource(),
                                                                     yellowFilter)));
        // This variant is built from iconFamily[1], so it carries both the red and yellow marks.
        // It must therefore be built after index 1.
        iconFamily[3]   =
                new ImageIcon(tk.createImage(new FilteredImageSource(iconFamily[1].
                                                                     getImage().
                                                                     getSource(),
                                                                     yellowFilter)));


        return iconFamily;
    }

    /**
     * Returns an icon based on the client owning video access and its
     * status.
     *
     * @param   ci  a client info to query
     * @param   cg  a client group to query
     *
     * @return  one of the icons from the array with the appropriate status
     *          code property value
     */
    public Object getValue(ClientInfo ci, ClientGroup cg)
    {
        // A null client gets the group icon instead of a status icon.
        if (ci == null)
            return groupIcon;

        // A missing videoStatus defaults to 0, which is the base icon. A value outside 0 to 3
        // throws ArrayIndexOutOfBoundsException.
        int statusIdx   = ci.getProperty("videoStatus", VideoProtocol.STATUS_CLEAR);

        // Floor holders get the active or on icons; everyone else gets the off icons.
        if (ci.getProperty("videoFloor", false))
        {
            if (ci.getProperty("videoActive", false))
                return activeIcons[statusIdx];
            else
                return onIcons[statusIdx];
        }
        else
            return offIcons[statusIdx];
    }

    /**
     * Returns ImageIcon.class.
     *
     * @return  ImageIcon.class
     */
    public Class getValueClass()
    {
        // The cache is lazy and unsynchronized. A race only repeats the lookup, because
        // Class.forName returns the same Class for the same loader.
        return imageIconClass == null
                ? (imageIconClass = classForName("javax.swing.ImageIcon"))
                : imageIconClass;
    }

    /**
     * Indicates whether the named property change requires a repaint. The
     * "videoActive", "videoFloor", and "videoStatus" property changes all
     * require a repaint to refresh the appearance of the icon.
     *
     * @param   prop  the property name
     *
     * @return  true for "videoActive", "videoFloor", or "videoStatus",
     *          false otherwise
     */
    public boolean needsRepaint(String prop)
    {
        // prop must not be null.
        return prop.equals("videoActive") || prop.equals("videoFloor") ||
            prop.equals("videoStatus");
    }

    /**
     * Remove video property change listeners.
     *
     * @param  clients  the associated clients list
     * @param  pcl      the listener to remove
     */
    public void removeListeners(ClientList clients,
                                PropertyChangeListener pcl)
    {
        super.removeListeners(clients, pcl);
        // These calls must mirror addListeners so that no listener is left registered.
        clients.removeClientPropertyChangeListener("videoActive", pcl);
        clients.removeClientPropertyChangeListener("videoFloor", pcl);
        clients.removeClientPropertyChangeListener("videoStatus", pcl);
    }

    /**
     * Class.forName call.
     *
     * @param   className  the name of the class to load
     *
     * @return  the loaded class
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            // The checked exception is turned into an error, so callers need no catch. The message
            // is kept.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
