package com.dormelio.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;

/**
 * A group of toggle buttons of which at most one is selected. Unlike a
 * <code>ButtonGroup</code>, the selected button may be deselected again, so
 * the group can also have no button selected.
 */
public class ToggleGroup implements ItemListener
{
    private ArrayList buttons = new ArrayList();

    /**
     * Add a button to the group.
     *
     * @param button the button to add.
     */
    public void add(AbstractButton button)
    {
        buttons.add(button);
        button.addItemListener(this);
    }

    /**
     * Remove a button from the group. Its selection is left as it is.
     *
     * @param button the button to remove.
     */
    public void remove(AbstractButton button)
    {
        button.removeItemListener(this);
        buttons.remove(button);
    }

    /**
     * Deselect every button of the group.
     */
    public void deselectAll()
    {
        Object[] all = buttons.toArray();
        for (int i = 0; i < all.length; i++)
            ((AbstractButton) all[i]).setSelected(false);
    }

    /**
     * A button that becomes selected deselects all the others.
     *
     * @param e the item event of a group member.
     */
    public void itemStateChanged(ItemEvent e)
    {
        if (e.getStateChange() != ItemEvent.SELECTED)
            return;

        Object[] all = buttons.toArray();
        for (int i = 0; i < all.length; i++)
        {
            if (all[i] != e.getSource())
                ((AbstractButton) all[i]).setSelected(false);
        }
    }
}
