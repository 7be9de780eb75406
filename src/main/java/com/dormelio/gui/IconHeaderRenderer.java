package com.dormelio.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.lang.reflect.Method;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class IconHeaderRenderer extends DefaultTableCellRenderer
{
    /**
     * Default constructor for <code>IconHeaderRenderer</code> initializes the
     * horizontal alignment to centered.
     */
    public IconHeaderRenderer()
    {
        super();
        setHorizontalAlignment(CENTER);
    }

    /**
     * Gets the preferred size for this component.  If this component has no
     * <code>String</code> value, the preferred size is calculated without the
     * icon, using a <code>String</code> containing a single space.
     *
     * @return  the preferred size for this component
     */
    public Dimension getPreferredSize()
    {
        Icon icon = getIcon();
        String label = getText();
        // An icon-only header is measured as a one-space label with no icon, so the icon's own
        // size does not set the preferred size; the text's font does.
        if (label == null)
        {
            setIcon(null);
            setText(" ");
        }
        Dimension prefSize = super.getPreferredSize();
        // Puts the icon and the null text back after measuring, so the temporary one-space label
        // is never painted. The saved label decides this, because the text is no longer null here.
        if (label == null)
        {
            setIcon(icon);
            setText(label);
        }
        return prefSize;
    }

    /**
     * Returns the <code>Component</code> used for drawing the cell. This method is
     * used to configure the renderer appropriately before drawing.  This renderer
     * uses the UI defaults for <code>TableHeader.background</code>,
     * <code>TableHeader.foreground</code>, <code>TableHeader.font</code>, and
     * <code>TableHeader.cellBorder</code> for the properties with the same names.
     * In the special case where the <code>value</code> parameter holds an
     * <code>Icon</code> object, the <code>Icon</code> is placed into the cell and
     * the text is set to <code>null</code>.
     *
     * @param table      the <code>JTable</code> object containing the cell to be
     *                   rendered
     * @param value      the <code>Object</code> to be used for the rendering
     * @param isSelected if <code>true</code>, indicates the header is selected
     * @param hasFocus   if <code>true</code>, indicates the header has the focus
     * @param row        the row index of this header in the table
     * @param column     the column index of this header in the table
     * @return           the <code>Component</code> used for drawing the cell
     */
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column)
    {
        // The superclass sets the text from value and picks cell colors; the header font and
        // colors below replace its choices.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setBackground(UIManager.getColor("TableHeader.background"));
        setForeground(UIManager.getColor("TableHeader.foreground"));
        setFont(UIManager.getFont("TableHeader.font"));

        Border brdr = UIManager.getBorder("TableHeader.cellBorder");
        Class clss = brdr.getClass();
        if (clss.getName().equals("apple.laf.AquaListHeaderBorder"))
        {
            // The Aqua border's extra API is only reached through reflection
            if (!aquaExtendedAPIRetrieved) retrieveAquaExtendedAPI(clss);
            // Each Aqua method is optional: a null Method means the border class lacks it and the
            // call is skipped. On each render the border is reset to unselected, shift 0 and sort
            // order 0.
            if (aquaSetSelectedMethod != null)
                callMethod(aquaSetSelectedMethod, brdr, new Object[]{Boolean.FALSE});
            if (aquaSetHorizontalShiftMethod != null)
                callMethod(aquaSetHorizontalShiftMethod, brdr, new Object[]{new Integer(0)});
            if (aquaSetSortOrderMethod != null)
                callMethod(aquaSetSortOrderMethod, brdr, new Object[]{new Integer(0)});
        }
        setBorder(brdr);

        // The superclass already put the icon's toString() in the text; clearing it leaves only
        // the icon.
        if (value instanceof Icon)
        {
            setIcon((Icon)value);
            setText(null);
        }
        else
        {
            setIcon(null);
        }
        return this;
    }

    private static boolean aquaExtendedAPIRetrieved = false;
    private static Method aquaSetSelectedMethod;
    private static Method aquaSetHorizontalShiftMethod;
    private static Method aquaSetSortOrderMethod;

    private static void retrieveAquaExtendedAPI(Class clss)
    {
        // Set before the lookups so they run once per class load; methods not found stay cached as
        // null.
        aquaExtendedAPIRetrieved = true;

        aquaSetSelectedMethod = findMethod(clss, "setSelected", new Class[]{
                boolean.class});

        aquaSetHorizontalShiftMethod = findMethod(clss, "setHorizontalShift", new Class[]{
                int.class});

        aquaSetSortOrderMethod = findMethod(clss, "setSortOrder", new Class[]{
                int.class});
    }

    private static Method findMethod(Class clss, String name, Class[] argTypes)
    {
        try
        {
            return clss.getMethod(name, argTypes);
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }
    }

    private static void callMethod(Method method, Object obj, Object[] args)
    {
        try
        {
            // Any failure of the call is ignored, and the border is still applied as it stands.
            method.invoke(obj, args);
        }
        catch (Exception e)
        {
        }
    }
}
