package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.ClientIdentification;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.gui.CTree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Renderer for screen navigator combo box.
 * <P>
 * Encapsulates Swing mechanics of rendering navigator combo box entries.
 * 
 */
class NavEntryRenderer extends DefaultListCellRenderer
{

    /** Indent prefix for text of nested screens. */
    static final String prefix = "                                                                                                                                ";

    /** Cell display value when initializing its component. */
    Object value;

    /** Cell 'index' when initializing its component. */
    int index;

    /** Cell 'isSelected' status when initializing its component. */
    boolean isSelected;

    /** Cell 'cellHasFocus' status when initializing its component. */
    boolean cellHasFocus;

    /** Font for main title entry */
    Font titleFont;

    /** Font for client root screen names */
    Font clientRootFont;

    /** Font for server root screen names */
    Font serverRootFont;

    /** Font for private screen names */
    Font privateRootFont;

    WhiteboardContext context;

    /** 
     * Prepares font tables for rendering
     * @param context
     */
    public NavEntryRenderer(WhiteboardContext context)
    {
        this.context = context;
        
        // Determine fonts for our use.
        Font f = UIManager.getFont("ComboBox.font");
        // Sizes derive from the look-and-feel combo box font; with a 12 pt font, title and server
        // roots get 14 pt bold, client roots 12 pt bold, private roots 12 pt bold italic.
        titleFont =  new Font(f.getName(), Font.BOLD, f.getSize() + 2);
        clientRootFont =  new Font(f.getName(), Font.BOLD, f.getSize());
        serverRootFont =  new Font(f.getName(), Font.BOLD, f.getSize() + 2);
        privateRootFont =  new Font(f.getName(), Font.BOLD | Font.ITALIC, f.getSize());
    }

    /*
     * Inherit doc comment from parent.
     */
    public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus)
    {
        ScreenModel screen;
        int depth = 0;
        // The superclass returns this same instance with font, colors and text reset for the cell,
        // so it must run first; otherwise fonts and red text set below would leak into later
        // cells.
        NavEntryRenderer renderer = (NavEntryRenderer)super.getListCellRendererComponent(list, value,
            index, isSelected, cellHasFocus);

        // Save values for later user in processing combo box entry.
        renderer.setIndex(value, index, isSelected, cellHasFocus);
        
        // Adjust combo box items if we support hierarchical display.
        if(index < 0)
        {
            // The combo box button is being renderd.
            renderer.setFont(titleFont);
        }
        else if(value instanceof ScreenModel)
        {
            // Get the screen for the current entry and check if it has been deleted.
            screen = (ScreenModel)value;
            // A deleted screen gets only the marker text, with no indent or font change.
            if(screen.isDeleted())
            {
                // Simply render that the screen has been deleted.
                renderer.setText("*** Node has been deleted ***");
                return(renderer);
            }

            // Find depth of the screen below its root.
            for(WBNode p = screen; ((depth < prefix.length()) && !(p instanceof ScreenRoot));
                    p = p.getParent())
                depth += 6;

            // Adjust the font if this entry is a root screen.
            if(screen instanceof ScreenRoot)
            {
                ScreenRoot scr = (ScreenRoot)screen;
                // Privacy is tested first, so a private root is italic whatever its client id;
                // otherwise client id 1 selects serverRootFont.
                if(scr.isPrivate())
                    renderer.setFont(privateRootFont);
                else if(ObjectUID.decodeClientId(screen.getObjectID()) == ClientIdentification.SERVER_ID_SHORT)
                    renderer.setFont(serverRootFont);
                else
                    renderer.setFont(clientRootFont);
            }

            // Adjust the entry color if this screen is not marked as visible.
            if(!screen.isVisible())
                renderer.setForeground(Color.red);
        }

        // Set the text to either be the entry text or a string representation of the screen for
        //  the entry.
        if (value instanceof ScreenModel)
        {
            // Depth stays 0 for roots and for the button cell (index < 0), so those show the plain
            // name. Values that are neither screens nor strings keep the superclass text.
            if(depth > 0)
            {
                String indent;
                
                // Depth grows in steps of 6 and can pass the prefix length, so the substring is
                // clamped.
                indent = prefix.substring(0, Math.min(prefix.length(), depth));
                renderer.setText(indent + ((ScreenModel)value).getScreenName());
            }
            else
                renderer.setText(((ScreenModel)value).getScreenName());
        }
        else if (value instanceof String)
            renderer.setText((String)value);
        
        return(renderer);
    }


    /** 
     * Saves details of render "shoot"
     * @param value
     * @param index
     * @param isSelected
     * @param cellHasFocus
     */
    public void setIndex(Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // Overwritten on every render call; holds only the most recent cell's arguments.
        this.value = value;
        this.index = index;
        this.isSelected = isSelected;
        this.cellHasFocus = cellHasFocus;
    }


    /**
     * Tree used as a list cell renderer for the screen navigator combo box.
     */
    static class TreeComboCellRenderer extends CTree implements ListCellRenderer {

        /** Row from the combo box this renderer is currently painting. */
        int visibleRow;

        /** List of the combo box this renderer was last used for. */
        JList list;

        /** Renderer realizing cell details */
        private final NavEntryRenderer renderer;

        /** 
         * Prepares the renderer for use.
         * @param renderer
         */
        TreeComboCellRenderer(NavEntryRenderer renderer)
        {
            this.renderer = renderer;
        }

        /*
         * Inherit doc comment from parent.
         */
        public void setBounds(int x, int y, int w, int h)
        {
            // The requested y and height are ignored; the tree is laid out from the top at the
            // list's full height, and paint() shifts it. list must already be set by
            // getListCellRendererComponent, which is called first.
            super.setBounds(x, 0, w, list.getHeight());
        }


        /*
         * Inherit doc comment from parent.
         */
        public void paint(Graphics g)
        {
            // Shift the tree so the visible row is painted at the top.
            g.translate(0, -visibleRow * getRowHeight());
            // Assumes a uniform row height: row 3 at 18 px shifts the tree up 54 px. For the
            // button cell (index -1) the shift is one row downward.
            super.paint(g);
        }


        /**
         * Retrieves the component used to render the given combo box entry and remembers
         * the row and list needed to paint it.
         * 
         * @param list list of the combo box being rendered
         * @param value value of the current entry in the combo box
         * @param index index of the combo box entry being rendered (-1 for the main combo box button)
         * @param isSelected <code>boolean</code> telling TRUE or FALSE whether the current entry is selected
         * @param hasFocus <code>boolean</code> telling TRUE or FALSE whether the combo box has focus
         * @return this renderer
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus)
        {
            visibleRow = index;
            this.list = list;
            return this;
        }
    }

}
