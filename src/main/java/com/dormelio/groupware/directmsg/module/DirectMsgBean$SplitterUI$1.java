/*
 * Split pane divider that paints normally, then draws a 10-pixel horizontal line in the
 * look-and-feel's SplitPane.shadow colour at mid height.
 */
package com.dormelio.groupware.directmsg.module;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

class DirectMsgBean$SplitterUI$1 extends BasicSplitPaneDivider {
    private final DirectMsgBean.SplitterUI splitterUI;

    DirectMsgBean$SplitterUI$1(DirectMsgBean.SplitterUI splitterui,
            BasicSplitPaneUI basicsplitpaneui) {
        super(basicsplitpaneui);
        splitterUI = splitterui;
    }

    public void paint(Graphics g) {
        super.paint(g);
        Dimension dimension = getSize();
        int w = 10;
        // The line ends at the centre instead of straddling it: a width of 100 gives x from 40 to
        // 50.
        int x = dimension.width / 2 - w;
        int y = dimension.height / 2;
        g.setColor(UIManager.getColor("SplitPane.shadow"));
        g.drawLine(x, y, x + w, y);
    }
}
