package com.dormelio.groupware;

import java.awt.Component;

/**
 * This is a data structure for storing the information required to place an item into a module controller interface.
 * This includes location information, which is an opaque module-defined identifier, along with a tag telling whether
 * it should go in the menu bar, context menu, or tool bar, and a reference to the actual items to install.
 */
class ModuleInterfaceItemInfo
{
    //~ Instance Variables ---------------------------------------------------------------------------------------------

    // The group of items to place into the interface
    public Component  item = null;

    // Location tag that is opaque to the module controller, but understood by the
    // module
    public int        loc = 0;

    // The type of item(s)
    public int        type = 0;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Creates a new ModuleInterfaceItemInfo object.
     */
    public ModuleInterfaceItemInfo(
        int         loc,
        int         type,
        Component   item)
    {
        // Values are stored as given and the fields stay public. The component is kept by
        // reference, not copied, and loc is passed on without being interpreted here.
        this.loc = loc;
        this.type = type;
        this.item = item;
    }
}
