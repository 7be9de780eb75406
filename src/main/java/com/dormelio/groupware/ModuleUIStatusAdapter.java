/*
 * Gives every ModuleUIStatusListener callback an empty body, so a listener can extend this class
 * and override only the element changes it cares about. Each method ignores its
 * ModuleUIStatusEvent, leaving the element, old and new states, and availability unread.
 */
package com.dormelio.groupware;

/**
 * Empty implementation of ModuleUIStatusListener for subclasses to override selectively.
 */
public class ModuleUIStatusAdapter
    implements ModuleUIStatusListener
{
    //~ Methods --------------------------------------------------------------------------------------------------------

    public void moduleAuxContentChanged(ModuleUIStatusEvent ev)
    {
    }

    public void moduleAuxControllerChanged(ModuleUIStatusEvent ev)
    {
    }

    public void moduleColumnChanged(ModuleUIStatusEvent ev)
    {
    }

    public void moduleContainerChanged(ModuleUIStatusEvent ev)
    {
    }

    public void moduleMenuChanged(ModuleUIStatusEvent ev)
    {
    }

    public void moduleParentChanged(ModuleUIStatusEvent ev)
    {
    }

    public void moduleParticipantMenuChanged(ModuleUIStatusEvent ev)
    {
    }

    public void moduleStatusBarChanged(ModuleUIStatusEvent ev)
    {
    }

    /**
     * Like each callback here, this returns without touching the event, so even a null event
     * passes without error.
     */
    public void moduleToolbarChanged(ModuleUIStatusEvent ev)
    {
    }
}
