package com.dormelio.groupware;

import java.util.EventListener;

/**
 * Listener for changes in the UI status of a module. ModuleAdapter calls one method per
 * ModuleUIStatusEvent element (1 to 9).
 */
public interface ModuleUIStatusListener
    extends EventListener
{
    //~ Methods --------------------------------------------------------------------------------------------------------

    void moduleContainerChanged(ModuleUIStatusEvent ev);

    void moduleParentChanged(ModuleUIStatusEvent ev);

    void moduleColumnChanged(ModuleUIStatusEvent ev);

    void moduleMenuChanged(ModuleUIStatusEvent ev);

    void moduleParticipantMenuChanged(ModuleUIStatusEvent ev);

    void moduleToolbarChanged(ModuleUIStatusEvent ev);

    void moduleStatusBarChanged(ModuleUIStatusEvent ev);

    void moduleAuxControllerChanged(ModuleUIStatusEvent ev);

    void moduleAuxContentChanged(ModuleUIStatusEvent ev);
}
