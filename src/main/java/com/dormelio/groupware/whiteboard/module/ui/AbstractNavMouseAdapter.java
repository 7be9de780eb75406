package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import java.awt.event.MouseAdapter;

/**
 * Base of the navigators' mouse handling: the context, the navigator, and whether it is enabled.
 */
public abstract class AbstractNavMouseAdapter
    extends MouseAdapter
{
    protected WhiteboardContext context;
    protected AbstractNavigator navigator;
    protected boolean enabled = true;

    protected AbstractNavMouseAdapter(WhiteboardContext context, AbstractNavigator navigator)
    {
        this.context = context;
        this.navigator = navigator;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}
