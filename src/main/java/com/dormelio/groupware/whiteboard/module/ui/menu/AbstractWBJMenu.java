package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.util.I18n;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Abstract base class for specialised JMenu containers for the Whiteboard
 * application.
 */
public abstract class AbstractWBJMenu
        extends JMenu
{
    protected static I18n i18n = new I18n(new Object(){});
    ScreenModel screen;
    WhiteboardContext context = null;

    /**
     * Creates a new AbstractWBJMenu object, taking its text, icon and tool tip
     * from the given property base name, and adds it to its housing.
     * @param context
     * @param actionHouse a JMenu or JPopupMenu
     * @param actionName
     * @param font
     */
    public AbstractWBJMenu(WhiteboardContext context, Object actionHouse, String actionName, Font font)
    {
        // Menu text comes from the "<actionName>.item" resource; the icon and tool tip use ".icon"
        // and ".toolTip" on the same base name.
        super(i18n.getString(actionName+".item"));

        // The icon is optional: if the lookup throws, the menu keeps its text and has no icon.
        try
        {
            setIcon(i18n.getIcon(actionName+".icon"));
        }
        catch (Exception ignored)
        {
        }

        this.context = context;
        // After add(), the last child of the housing is this menu, so the tool tip is set on it.
        Object jc = null;
        if (actionHouse instanceof JMenu)
        {
            JMenu jm = (JMenu)actionHouse;
            jm.add(this);
            jc = jm.getMenuComponent(jm.getMenuComponentCount() - 1);
        }
        else if (actionHouse instanceof JPopupMenu)
        {
            JPopupMenu jpm = (JPopupMenu)actionHouse;
            jpm.add(this);
            jc = jpm.getComponent(jpm.getComponentCount() - 1);
        }
        else
        {
            // Only JMenu and JPopupMenu housings are accepted; any other value, including null,
            // fails construction.
            throw new RuntimeException(
                    "Unknown action housing: " + actionHouse);
        }
        if (jc instanceof JComponent)
        {
            ((JComponent)jc).setToolTipText(getToolTipText(actionName));
        }
    }
    /**
     * Returns null when the ".toolTip" resource lookup throws, which leaves the item with no tool
     * tip.
     */
    public String getToolTipText(String baseName)
    {
        String toolTip;

        try
        {
            toolTip = i18n.getString(baseName+".toolTip");
        }
        catch (Exception e)
        {
            toolTip = null;
        }
        return toolTip;
    }
}
