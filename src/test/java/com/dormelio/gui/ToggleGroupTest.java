/*
 * Three JToggleButtons in one ToggleGroup are checked for these rules. Selecting one clears the
 * one selected before. Turning the only selected one off leaves none selected. deselectAll clears
 * them all. After remove, a button is touched neither by the others' selection nor by deselectAll.
 */
package com.dormelio.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JToggleButton;

import org.junit.Test;

public class ToggleGroupTest
{
    /**
     * The auxiliary controller's configuration buttons: at most one stays selected, closing the
     * drawer deselects all, and a removed button leaves the group's rule.
     */
    @Test
    public void selectingOneDeselectsTheOthersAndAllCanBeCleared()
    {
        ToggleGroup group = new ToggleGroup();
        JToggleButton a = new JToggleButton();
        JToggleButton b = new JToggleButton();
        JToggleButton c = new JToggleButton();
        group.add(a);
        group.add(b);
        group.add(c);

        a.setSelected(true);
        b.setSelected(true);
        assertFalse(a.isSelected());
        assertTrue(b.isSelected());

        // The selected button can be turned off directly, and no other button takes its place.
        b.setSelected(false);
        assertFalse(a.isSelected() || b.isSelected() || c.isSelected());

        c.setSelected(true);
        group.deselectAll();
        assertFalse(a.isSelected() || b.isSelected() || c.isSelected());

        group.remove(c);
        c.setSelected(true);
        // Selecting a in the group does not clear c, which is no longer a member.
        a.setSelected(true);
        assertTrue(c.isSelected());
        group.deselectAll();
        assertTrue(c.isSelected());
        assertFalse(a.isSelected());
    }
}
