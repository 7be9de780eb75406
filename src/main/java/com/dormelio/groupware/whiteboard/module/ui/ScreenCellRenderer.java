/*
 * Renders whiteboard screen nodes in a JTree. The base renderer first builds and fills the label.
 * The override then resets the enabled state, icon and font, and for a DisplayNode whose peer is a
 * ScreenModel it greys out screens that are not visible and gives root screens a bold font chosen
 * by whether they are private, carry the server client ID, or belong to another client. Every icon
 * getter returns the single icon field, which holds whatever the most recent render call left
 * there.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.ClientIdentification;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ScreenCellRenderer
    extends DefaultTreeCellRenderer
{
    /**
     * Shared by all rows: it is reset to null at the start of each render call, set from the
     * screen's icon for screen nodes, and returned by all eight icon getters.
     */
    private Icon icon = null;
    /**
     * Holds the last ScreenModel rendered; it is only ever assigned here.
     */
    private ScreenModel screen = null;
    /**
     * The three root fonts are built once in the constructor from the look-and-feel tree font.
     */
    Font clientRootFont;
    Font serverRootFont;
    Font privateRootFont;
    WhiteboardContext context;


    public ScreenCellRenderer(WhiteboardContext context)
    {
        this.context = context;

        // Example: with a 12 pt Tree.font, client roots get 12 pt bold, private roots 12 pt bold
        // italic and server roots 14 pt bold.
        Font f = UIManager.getFont("Tree.font");
        String fontName = f.getName();
        int fontSize = f.getSize();
        clientRootFont = new Font(fontName,Font.BOLD,fontSize);
        serverRootFont = new Font(fontName,Font.BOLD,fontSize+2);
        privateRootFont = new Font(fontName,Font.BOLD | Font.ITALIC,fontSize);
    }

    public Component getTreeCellRendererComponent(JTree tree,
                                                  Object value, boolean isSelected, boolean isExpanded, boolean isLeaf,
                                                  int row, boolean isHasFocus)
    {
        JLabel c = (JLabel) super.getTreeCellRendererComponent(tree,value,
                                                               isSelected,isExpanded,isLeaf,row,
                                                               isHasFocus);
        // Swing reuses one label for every row, so the enabled state and font are reset here;
        // otherwise a disabled or root row would leave its style on the next row painted.
        c.setEnabled(true);
        icon = null;
        c.setFont(UIManager.getFont("Tree.font"));
        // Values that are not a DisplayNode, and peers that are not a ScreenModel, keep the plain
        // tree font and stay enabled.
        if (value instanceof DisplayNode)
        {
            Object peer = ((DisplayNode) value).whiteboardPeer();
            if (peer instanceof ScreenModel)
            {
                screen = (ScreenModel) peer;
                icon =  screen.getIcon();
                c.setEnabled(screen.isVisible());
                if (screen instanceof ScreenRoot)
                {
                    // The private check comes first, so a private root is italic even when its
                    // object ID decodes to the server's client ID.
                    if (((ScreenRoot) screen).isPrivate())
                    {
                        c.setFont(privateRootFont);
                    }
                    else if (ObjectUID.decodeClientId(screen.getObjectID()) == ClientIdentification.SERVER_ID_SHORT)
                    {
                        c.setFont(serverRootFont);
                    }
                    else
                    {
                        c.setFont(clientRootFont);
                    }
                }
                else
                {
                    c.setFont(UIManager.getFont("Tree.font"));
                }
            }
        }
        return c;
    }

    /**
     * None of these getters return Swing's default folder or leaf icons. Leaf, open, closed and
     * disabled states all get the same icon.
     */
    public Icon getIcon() { return(icon); }
    public Icon getLeafIcon() { return(icon); }
    public Icon getOpenIcon() { return(icon); }
    public Icon getClosedIcon() { return(icon); }
    public Icon getDefaultLeafIcon() { return(icon); }
    public Icon getDefaultOpenIcon() { return(icon); }
    public Icon getDefaultClosedIcon() { return(icon); }
    public Icon getDisabledIcon() { return(icon); }
}
