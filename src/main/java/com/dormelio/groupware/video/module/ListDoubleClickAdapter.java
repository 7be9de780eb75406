package com.dormelio.groupware.video.module;

import com.dormelio.gui.CList;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JRootPane;

/**
 * An adapter that converts list double clicks into default button clicks of the
 * enclosing root pane.
 */
class ListDoubleClickAdapter extends MouseAdapter
{
    //~ Instance/static variables ----------------------------------

    /** associated video bean. */
    private final VideoBean bean;

    /** associated list. */
    private final CList list;

    //~ Constructors -----------------------------------------------

    /**
     * Create a list double click adapter.
     *
     * @param  bean  the associated video bean
     * @param  list  the associated list
     */
    ListDoubleClickAdapter(VideoBean bean, CList list)
    {
        this.bean   = bean;
        this.list   = list;
    }

    //~ Methods ----------------------------------------------------

    /**
     * Fires button click on double click.
     *
     * @param  ev  the mouse event
     */
    public void mouseClicked(MouseEvent ev)
    {
        // Only a count of exactly 2 acts. A third rapid click reports 3 and is ignored.
        if (ev.getClickCount() == 2)
        {
            // The root pane is null while the list is not in a window, and then nothing happens.
            JRootPane rootPane = list.getRootPane();

            if (rootPane != null)
            {
                JButton defaultBtn  = rootPane.getDefaultButton();

                // doClick fires the button's action as if it were pressed. Nothing happens when
                // the root pane has no default button.
                if (defaultBtn != null)
                    defaultBtn.doClick();
            }
        }
    }
}
