/*
 * Shows an integer percentage as text: the partial message for negatives (showing the absolute
 * value), the complete message for exactly 100, and the loading message otherwise, each with its
 * own color.
 */
package com.dormelio.groupware.transfer.module;

import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class ServerCellRenderer
    extends DefaultTableCellRenderer
{
    static Color warn = new Color (255, 102, 0);
    static Color ok = new Color (0, 102, 0);
    private I18n i18n = new I18n (this);

    @Override
    public Component getTableCellRendererComponent (JTable table,
                                                    Object value,
                                                    boolean isSelected,
                                                    boolean hasFocus,
                                                    int row,
                                                    int column)
    {
        // The super call sets the default and selection colors first. The foreground is then
        // overridden only for unselected rows, so selected rows keep the selection colors.
        super.getTableCellRendererComponent (table, value, isSelected,
                                             hasFocus, row, column);

        // value must be an Integer. For example, -40 is shown as 40 in red with the partial
        // message.
        int pct = ((Integer) value).intValue();
        Integer percent = new Integer (Math.abs (pct));

        if (pct < 0)
        {
            if (!isSelected)
                setForeground (Color.red);

            setText (i18n.getString ("TransferBean.partial", percent));
        }
        else if (pct == 100)
        {
            if (!isSelected)
                setForeground (ok);

            setText (i18n.getString ("TransferBean.complete", percent));
        }
        else
        {
            if (!isSelected)
                setForeground (warn);

            setText (i18n.getString ("TransferBean.loading", percent));
        }

        return this;
    }
}
