/*
 * Formats a two-element long array as a trailing-aligned, localized size text plus a ratio, and
 * picks the unit from the first element.
 */
package com.dormelio.groupware.transfer.module;

import com.dormelio.util.I18n;

import java.awt.Color;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

class LengthCellRenderer
    extends DefaultTableCellRenderer
{
    static Color warn = new Color (255, 102, 0);
    static Color ok = new Color (0, 102, 0);

    private I18n i18n = new I18n (this);

    @Override
    public void setValue (Object value)
    {
        long[] len = (long[]) value;

        // This is the ratio of the second element to the first, so 512 of 2048 gives 0.25.
        float pct = (float) len[1] / (float) len[0];
        long sz = len[0];

        setHorizontalAlignment (SwingConstants.TRAILING);

        // Below 10000 the raw count is shown. Below 1048576, integer division drops the remainder,
        // so 20000 gives 19. Above that a float is used, so 3145728 gives 3.0.
        if (sz < 10000)
        {
            setText (i18n.getString ("TransferBean.formatLengthB",
                                     sz, pct));
        }
        else if (sz < 1048576)
        {
            setText (i18n.getString ("TransferBean.formatLengthK",
                                     sz / 1024, pct));
        }
        else
        {
            setText (i18n.getString ("TransferBean.formatLengthM",
                                     sz / 1048576.0f, pct));
        }
    }
}
