/*
 * Panel of ten buttons for aligning and distributing the selected tools. Each button comes from
 * its own action object, and the buttons sit in four single-column sections divided by separators.
 * setScreen hands the current screen to every action, which decides its own enabled state, and
 * each button copies that state. Every button also reports to the panel's actionPerformed, which
 * refreshes the button behaviours of all four groups. The constructor stores the screen before
 * jbInit because the actions are built from that field.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import java.awt.GridBagConstraints;
import com.dormelio.groupware.whiteboard.ButtonBehaviour;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import java.util.LinkedList;

import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class AlignDistributePanel
        extends JPanel
        implements ActionListener
{
    static I18n i18n = new I18n(new Object()
                                {
                                });

    JPanel alignVPanel;
    JButton alignBottomButton;
    JButton alignCenterButton;
    JButton alignLeftButton;
    JPanel alignHPanel;
    JButton alignMiddleButton;
    JButton alignRightButton;
    JButton alignTopButton;
    JPanel distributeVPanel;
    JButton distributeHCenterButton;
    JButton distributeHSpaceButton;
    JPanel distributeHPanel;
    JButton distributeVCenterButton;
    JButton distributeVSpaceButton;
    /**
     * Each ButtonGroup holds the buttons of one visual section and is what actionPerformed hands
     * to ButtonBehaviour.
     */
    ButtonGroup alignHGroup = new ButtonGroup();
    ButtonGroup alignVGroup = new ButtonGroup();
    ButtonGroup distributeHGroup = new ButtonGroup();
    ButtonGroup distributeVGroup = new ButtonGroup();
    ScreenModel screen;
    /**
     * The actions own the enabling logic; setScreen only mirrors their state onto the matching
     * buttons.
     */
    AlignTopAction ata;
    AlignCenterAction aca;
    AlignBottomAction aba;
    AlignLeftAction ala;
    AlignMiddleAction ama;
    AlignRightAction ara;
    DistributeHCenterAction dhca;
    DistributeVCenterAction dvca;
    DistributeHSpaceAction dhsa;
    DistributeVSpaceAction dvsa;
    LinkedList tools = new LinkedList();
    WhiteboardContext context;

    public AlignDistributePanel(WhiteboardContext context, ScreenModel screen)
    {
        this.context = context;
        // The actions do not exist yet, so this call only stores the screen and sets the panel's
        // own enabled flag.
        this.setScreen(screen);
        try
        {
            // Build errors are logged through Debug rather than thrown, so a failure here leaves
            // the panel only partly built.
            jbInit();
        }
        catch (Exception ex)
        {
            Debug.exception(this, "constructor", ex,true);
        }
    }

    void jbInit() throws Exception
    {
        this.setLayout(new GridBagLayout());
        // A GridLayout with 0 rows and 1 column stacks any number of buttons vertically, one per
        // row.
        alignVPanel = new JPanel(new GridLayout(0, 1, 0, 0));
        alignHPanel = new JPanel(new GridLayout(0, 1, 0, 0));
        distributeVPanel = new JPanel(new GridLayout(0, 1, 0, 0));
        distributeHPanel = new JPanel(new GridLayout(0, 1, 0, 0));

        // Each action gets this panel as its housing and the screen already stored by the
        // constructor.
        ata = new AlignTopAction(context,this, screen);
        aca = new AlignCenterAction(context,this, screen);
        aba = new AlignBottomAction(context,this, screen);

        ala = new AlignLeftAction(context,this, screen);
        ama = new AlignMiddleAction(context,this, screen);
        ara = new AlignRightAction(context,this, screen);

        dhca = new DistributeHCenterAction(context,this, screen);
        dvca = new DistributeVCenterAction(context,this, screen);
        dhsa = new DistributeHSpaceAction(context,this, screen);
        dvsa = new DistributeVSpaceAction(context,this, screen);

        // Each action supplies its own button, whose contents are left-aligned so icons and labels
        // in a column start at the same edge.
        alignBottomButton = aba.jButtonFactory();
        alignBottomButton.setHorizontalAlignment(SwingConstants.LEFT);

        alignCenterButton = aca.jButtonFactory();
        alignCenterButton.setHorizontalAlignment(SwingConstants.LEFT);

        alignLeftButton = ala.jButtonFactory();
        alignLeftButton.setHorizontalAlignment(SwingConstants.LEFT);

        alignMiddleButton = ama.jButtonFactory();
        alignMiddleButton.setHorizontalAlignment(SwingConstants.LEFT);

        alignRightButton = ara.jButtonFactory();
        alignRightButton.setHorizontalAlignment(SwingConstants.LEFT);

        alignTopButton = ata.jButtonFactory();
        alignTopButton.setHorizontalAlignment(SwingConstants.LEFT);

        distributeHCenterButton = dhca.jButtonFactory();
        distributeHCenterButton.setHorizontalAlignment(SwingConstants.LEFT);

        distributeHSpaceButton = dhsa.jButtonFactory();
        distributeHSpaceButton.setHorizontalAlignment(SwingConstants.LEFT);

        distributeVCenterButton = dvca.jButtonFactory();
        distributeVCenterButton.setHorizontalAlignment(SwingConstants.LEFT);

        distributeVSpaceButton = dvsa.jButtonFactory();
        distributeVSpaceButton.setHorizontalAlignment(SwingConstants.LEFT);

        // Under the Aqua look and feel the buttons get the toolbar button style through a client
        // property; other look and feels skip this branch.
        if (UIManager.getLookAndFeel().getID().equals("Aqua"))
        {
        alignBottomButton.putClientProperty("JButton.buttonType", "toolbar");
        alignCenterButton.putClientProperty("JButton.buttonType", "toolbar");
        alignLeftButton.putClientProperty("JButton.buttonType", "toolbar");
        alignMiddleButton.putClientProperty("JButton.buttonType","toolbar");
        alignRightButton.putClientProperty("JButton.buttonType", "toolbar");
        alignTopButton.putClientProperty("JButton.buttonType","toolbar");

        distributeHCenterButton.putClientProperty("JButton.buttonType","toolbar");
        distributeHSpaceButton.putClientProperty("JButton.buttonType","toolbar");
        distributeVCenterButton.putClientProperty("JButton.buttonType","toolbar");
        distributeVSpaceButton.putClientProperty("JButton.buttonType","toolbar");
        }
        alignVPanel.add(alignTopButton);
        alignVPanel.add(alignCenterButton);
        alignVPanel.add(alignBottomButton);
        alignHPanel.add(alignLeftButton);
        alignHPanel.add(alignMiddleButton);
        alignHPanel.add(alignRightButton);

        distributeVPanel.add(distributeVCenterButton);
        distributeVPanel.add(distributeVSpaceButton);
        distributeHPanel.add(distributeHCenterButton);
        distributeHPanel.add(distributeHSpaceButton);
        // y is incremented after each add, so the sections take GridBag rows 0 to 6: vertical
        // align, separator, horizontal align, separator, vertical distribute, separator,
        // horizontal distribute; each row fills the width with weight 1.0.
        int y = 0;

        this.add(alignVPanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        // Separators get no insets, while the button sections get 2 pixels on each side.
        this.add(new JSeparator(SwingConstants.HORIZONTAL),
                 new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0
                                       , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
                                       0, 0), 0, 0));
        this.add(alignHPanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        this.add(new JSeparator(SwingConstants.HORIZONTAL),
                 new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0
                                       , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
                                       0, 0), 0, 0));

        this.add(distributeVPanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        this.add(new JSeparator(SwingConstants.HORIZONTAL),
                 new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0
                                       , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
                                       0, 0), 0, 0));
        this.add(distributeHPanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

        // Buttons are grouped by section, and each gets the normal-border behaviour from the
        // context's ButtonBehaviour; group membership matches the sub-panel each button sits in.
        alignVGroup.add(alignTopButton);
        context.getButtonBehaviour().setButtonBehaviour(
                alignTopButton, ButtonBehaviour.normalBorder, false);
        alignVGroup.add(alignCenterButton);
        context.getButtonBehaviour().setButtonBehaviour(
                alignCenterButton, ButtonBehaviour.normalBorder, false);
        alignVGroup.add(alignBottomButton);
        context.getButtonBehaviour().setButtonBehaviour(
                alignBottomButton, ButtonBehaviour.normalBorder, false);
        alignHGroup.add(alignRightButton);
        context.getButtonBehaviour().setButtonBehaviour(
                alignRightButton, ButtonBehaviour.normalBorder, false);
        alignHGroup.add(alignMiddleButton);
        context.getButtonBehaviour().setButtonBehaviour(
                alignMiddleButton, ButtonBehaviour.normalBorder, false);
        alignHGroup.add(alignLeftButton);
        context.getButtonBehaviour().setButtonBehaviour(
                alignLeftButton, ButtonBehaviour.normalBorder, false);

        distributeHGroup.add(distributeHCenterButton);
        context.getButtonBehaviour().setButtonBehaviour(
                distributeHCenterButton, ButtonBehaviour.normalBorder, false);
        distributeVGroup.add(distributeVCenterButton);
        context.getButtonBehaviour().setButtonBehaviour(
                distributeVCenterButton, ButtonBehaviour.normalBorder, false);
        distributeHGroup.add(distributeHSpaceButton);
        context.getButtonBehaviour().setButtonBehaviour(
                distributeHSpaceButton, ButtonBehaviour.normalBorder, false);
        distributeVGroup.add(distributeVSpaceButton);
        context.getButtonBehaviour().setButtonBehaviour(
                distributeVSpaceButton, ButtonBehaviour.normalBorder, false);

        // All ten buttons report to this panel, so any click refreshes the group behaviours.
        alignTopButton.addActionListener(this);
        alignCenterButton.addActionListener(this);
        alignBottomButton.addActionListener(this);
        alignLeftButton.addActionListener(this);
        alignRightButton.addActionListener(this);
        alignMiddleButton.addActionListener(this);
        distributeHCenterButton.addActionListener(this);
        distributeHSpaceButton.addActionListener(this);
        distributeVCenterButton.addActionListener(this);
        distributeVSpaceButton.addActionListener(this);
        // The controller's current screen replaces the one passed to the constructor and is pushed
        // to the newly built actions and buttons; the next call reads that same field, so it
        // applies this screen again.
        setScreen(context.getController().getScreen());
        // The panel itself shows no tool tip.
        setToolTipText(null);
        this.setScreen(screen);
    }

    public void actionPerformed(ActionEvent e)
    {
        // The source button is not checked, so a click in any section refreshes all four groups.
        ButtonBehaviour.showBehaviours(alignVGroup);
        ButtonBehaviour.showBehaviours(alignHGroup);
        ButtonBehaviour.showBehaviours(distributeVGroup);
        ButtonBehaviour.showBehaviours(distributeHGroup);
    }

    public void setScreen(ScreenModel screen)
    {
        // The panel's own enabled state is computed from the screen passed to this call.
        boolean severalSelected = (screen != null && screen.getSelectedToolCount() > 1);

        this.screen = screen;
        // JComponent.setEnabled does not reach child components, so the buttons follow the
        // per-button calls below instead. For example, with one tool selected the panel is
        // disabled, yet the align bottom and align left buttons are still enabled, since those
        // actions need only one selected tool.
        this.setEnabled(severalSelected);
        // ata stays null until jbInit creates the actions, as in the constructor's early call.
        if (ata != null)
        {
            // Each action first recomputes its enabled state from the new screen, and only then
            // does its button copy the result, so the order within each pair matters.
            ata.setScreen(screen);
            alignTopButton.setEnabled(ata.isEnabled());
            aca.setScreen(screen);
            alignCenterButton.setEnabled(aca.isEnabled());
            aba.setScreen(screen);
            alignBottomButton.setEnabled(aba.isEnabled());
            ala.setScreen(screen);
            alignLeftButton.setEnabled(ala.isEnabled());
            ama.setScreen(screen);
            alignMiddleButton.setEnabled(ama.isEnabled());
            ara.setScreen(screen);
            alignRightButton.setEnabled(ara.isEnabled());
            dhca.setScreen(screen);
            distributeHCenterButton.setEnabled(dhca.isEnabled());
            dvca.setScreen(screen);
            distributeVCenterButton.setEnabled(dvca.isEnabled());
            dhsa.setScreen(screen);
            distributeHSpaceButton.setEnabled(dhsa.isEnabled());
            dvsa.setScreen(screen);
            distributeVSpaceButton.setEnabled(dvsa.isEnabled());
        }
    }
}
