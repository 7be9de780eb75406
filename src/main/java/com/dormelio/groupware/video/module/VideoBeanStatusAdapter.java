package com.dormelio.groupware.video.module;

import com.dormelio.groupware.ModuleUIStatusAdapter;
import com.dormelio.groupware.ModuleUIStatusEvent;

/**
 * Module status adapter for the video bean.
 */
class VideoBeanStatusAdapter extends ModuleUIStatusAdapter
{
    //~ Instance/static variables ----------------------------------

    /** associated video bean. */
    private final VideoBean bean;

    //~ Constructors -----------------------------------------------

    /**
     * Create an video bean status adapter.
     *
     * @param  bean  associated video bean
     */
    VideoBeanStatusAdapter(VideoBean bean)
    {
        this.bean   = bean;
    }

    //~ Methods ----------------------------------------------------

    /**
     * Updates the bean container visibility.
     *
     * @param  ev  the change event
     */
    public void moduleContainerChanged(ModuleUIStatusEvent ev)
    {
        boolean avail   = ev.isAvailable();

        // The content moves into the bean only when it becomes available and is not already there.
        // At most one of parentIsBean and parentIsAuxcon is set true here.
        if (avail && !bean.parentIsBean)
        {
            // The aux flag is cleared first because the content leaves the aux container.
            bean.parentIsAuxcon = false;
            bean.showInBean();
            bean.parentIsBean   = true;
        }
        else if (!avail && bean.parentIsBean)
            bean.parentIsBean = false;

        // Visibility follows availability on every event, even when no move happened.
        bean.setContentVisible(avail);
    }

    /**
     * Shows the video window if it is not visible, video is available and
     * automatic showing is enabled.
     *
     * @param  ev  the event
     */
    public void moduleParentChanged(ModuleUIStatusEvent ev)
    {
        // Only new state 1 is acted on; any other state returns at once.
        if (ev.getNewState() != ModuleUIStatusEvent.STATE_SHOWN)
            return;

        if ((bean.module.isVisible() == false) &&
                bean.isVideoAvailable() && bean.isShowAutomatic())
            bean.module.showVideoWindow(true);
    }

    /**
     * Shows the external viewer if it is not installed, external video is
     * available and automatic showing is enabled.
     *
     * @param  ev  the event
     */
    public void moduleAuxControllerChanged(ModuleUIStatusEvent ev)
    {
        if (ev.getNewState() != ModuleUIStatusEvent.STATE_SHOWN)
            return;

        // The isAuxInstalled check keeps an installed viewer from being shown a second time.
        if ((bean.isAuxInstalled == false) && bean.isExternVideoAvailable() &&
                bean.isShowAutomatic())
            bean.showAuxContent(true);
    }

    /**
     * Updates the bean for aux content changes.
     *
     * @param  ev  the change event
     */
    public void moduleAuxContentChanged(ModuleUIStatusEvent ev)
    {
        boolean avail   = ev.isAvailable();

        // This mirrors moduleContainerChanged: the content moves into the aux container when it
        // becomes available.
        if (avail && !bean.parentIsAuxcon)
        {
            bean.parentIsBean = false;
            bean.showInAuxCon();
            bean.parentIsAuxcon = true;
        }
        else if (!avail && bean.parentIsAuxcon)
        {
            // When aux content goes away, the content is moved back into the bean.
            // moduleContainerChanged, by contrast, only clears its flag.
            bean.showInBean();
            bean.parentIsAuxcon = false;
            bean.parentIsBean = true;
            avail = bean.module.isVisible();
        }

        bean.setContentVisible(avail);
    }
}
