package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

import com.dormelio.groupware.whiteboard.attributes.PointerImageAttribute;
import java.util.StringTokenizer;
import javax.swing.JComboBox;

/**
 * The editor of a pointer's image (the PointerImageAttribute's editor): the names of the pointer
 * images to choose from.
 */
public class PointerImageEditorUI
    extends JComboBox
{
    public PointerImageEditorUI()
    {
        setName("PointerImageEditorUI");
        for (StringTokenizer names = PointerImageAttribute.getPointerNames(); names.hasMoreTokens(); )
            addItem(names.nextToken().trim());
    }

    /** Shows the attribute's image name. */
    public void setAttribute(PointerImageAttribute attribute)
    {
        setSelectedItem(attribute.getImageName());
    }

    /** Gives the attribute the image chosen. */
    public void apply(PointerImageAttribute attribute)
    {
        if (getSelectedItem() != null && !getSelectedItem().equals(attribute.getImageName()))
            attribute.setPointerImageName((String)getSelectedItem());
    }
}
