/*
 * Shows four mutually exclusive radio buttons that say where a new screen goes relative to the
 * current one. Each button stands for one bit: 1 after current, 2 at end, 4 before current, 8 sub
 * topic. getSelectedRelation, setButtonText, setButtonSelected and enableButtons all work through
 * that mapping. The constructor stores the layout choice before jbInit reads it, then sets the
 * title and the default selection. saveSettings and restoreSettings take a snapshot of the group's
 * selected model and put it back.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import java.util.LinkedList;

import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

public class ScreenRelationPanel
    extends JPanel
{
    private static I18n i18n = new I18n(new Object() {});




    // relation flags: 1 = after current, 2 = at end, 4 = before current, 8 = sub topic
    private static int[] buttonList = {1,2,4,8};

    private TitledBorder screenCreationBorder;
    private ButtonGroup creationButtonGroup = new ButtonGroup();
    private JRadioButton createAfter = new JRadioButton();
    private JRadioButton createAtEnd = new JRadioButton();
    private JRadioButton createBefore = new JRadioButton();
    private JRadioButton createSubTopic = new JRadioButton();

    /**
     * jbInit sets this before any button is selected, so it starts out null. Restoring a null
     * model leaves the current selection unchanged.
     */
    private ButtonModel savedButtonModel;
    private boolean twoLine = false;
    private LinkedList listeners = new LinkedList();

    public ScreenRelationPanel(String title, int buttonDefault, boolean twoLine)
    {

        try
        {
            // This must be set before jbInit, because jbInit chooses the grid from it.
            this.twoLine = twoLine;
            jbInit();
            setTitle(title);
            // The return value is ignored. A default mask with no matching bit (for example 0)
            // leaves every button unselected.
            setButtonSelected(buttonDefault);
        }
        catch(Exception e)
        {
            Debug.exception(this, "constructor", e, true);
        }
    }

    void jbInit() throws Exception
    {
        if (twoLine)
        {
            // Buttons are added in the order after, before, at end, sub topic. Two lines give rows
            // "after | before" and "at end | sub topic"; one line puts all four side by side with
            // a 6-pixel gap.
            setLayout(new GridLayout(2,2,6,0));
        }
        else
        {
            setLayout(new GridLayout(1,4,6,0));
        }

        screenCreationBorder = new TitledBorder("");
        // The titled border is on the outside, with 10 pixels of empty padding at the left, bottom
        // and right inside it.
        this.setBorder(BorderFactory.createCompoundBorder(screenCreationBorder, BorderFactory.createEmptyBorder(0, 10, 10, 10)));

        createAfter.setText(i18n.getString("ScreenRelationPanel.afterCurrent"));
        createAtEnd.setText(i18n.getString("ScreenRelationPanel.atEnd"));
        createBefore.setText(i18n.getString("ScreenRelationPanel.beforeCurrent"));
        createSubTopic.setText(i18n.getString("ScreenRelationPanel.subTopic"));



        creationButtonGroup.add(createAfter);
        creationButtonGroup.add(createBefore);
        creationButtonGroup.add(createAtEnd);
        creationButtonGroup.add(createSubTopic);

        this.add(createAfter);
        this.add(createBefore);
        this.add(createAtEnd);
        this.add(createSubTopic);

        savedButtonModel = creationButtonGroup.getSelection();

    }

    // Depending on the flag bitmask radioButton selection, get corresponding
    // RelationType:
    public int getSelectedRelation()
    {
        // The buttons are checked in the order 1, 2, 4.
        if (createAfter.isSelected())
        {
            return 1;
        }
        if (createAtEnd.isSelected())
        {
            return 2;
        }
        if (createBefore.isSelected())
        {
            return 4;
        }
        // Returns 8 whenever none of the first three is selected, including when no button is
        // selected at all.
        return 8;

    }

    public void setButtonText(String text, int button)
    {
        JRadioButton b;
        // Only a single-bit value picks a button; a combined mask such as 3 or any other value
        // changes nothing.
        switch (button)
        {
            case 1:
                b = createAfter;
                break;
            case 4:
                b = createBefore;
                break;
            case 2:
                b = createAtEnd;
                break;
            case 8:
                b = createSubTopic;
                break;
            default:
                return;
        }
        b.setText(text);
    }

    // Select the enabled radio button matching the RelationType mask and return -1.
    // Otherwise return the buttonList index of a fallback button, or -1 if there is none.


    public int setButtonSelected(int whichButton)
    {
        // Bits are tried in buttonList order, so a mask of 6 with both buttons enabled selects at
        // end (2), not before (4). For bit 1, any enabled after-button is recorded as the fallback
        // even when bit 1 is not requested; the other bits record a fallback only when requested
        // but disabled. Example: mask 4 with before disabled and after enabled returns 0, the
        // index of bit 1.
        int firstIndex = -1;
        for (int i=0; i <buttonList.length; i++)
        {
            switch (buttonList[i])
            {
                case 1:
                    {
                        if (createAfter.isEnabled())
                        {
                            if ((whichButton & buttonList[i]) != 0)
                            {
                                createAfter.setSelected(true);
                                return -1;
                            }
                            else if (firstIndex < 0)
                            {
                                firstIndex = i;
                            }
                        }
                        break;
                    }
                case 2:
                    {
                        if ((whichButton & buttonList[i]) != 0)
                        {
                            if (createAtEnd.isEnabled())
                            {
                                createAtEnd.setSelected(true);
                                return -1;
                            }
                            else if (firstIndex < 0)
                            {
                                firstIndex = i;
                            }
                        }
                        break;
                    }
                case 4:
                    {
                        if ((whichButton & buttonList[i]) != 0)
                        {
                            if (createBefore.isEnabled())
                            {
                                createBefore.setSelected(true);
                                return -1;
                            }
                            else if (firstIndex < 0)
                            {
                                firstIndex = i;
                            }
                        }
                        break;
                    }
                case 8:
                    {
                        if ((whichButton & buttonList[i]) != 0)
                        {
                            if (createSubTopic.isEnabled())
                            {
                                createSubTopic.setSelected(true);
                                return -1;
                            }
                            else if (firstIndex < 0)
                            {
                                firstIndex = i;
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        return firstIndex;
    }

    public void enableButtons(boolean enable, int whichButtons)
    {
        // The mask may combine bits: 12 changes before and sub topic together. Disabling a button
        // does not clear its selection.
        if ((whichButtons & 1) != 0)
        {
            createAfter.setEnabled(enable);
        }
        if ((whichButtons & 2) != 0)
        {
            createAtEnd.setEnabled(enable);
        }
        if ((whichButtons & 4) != 0)
        {
            createBefore.setEnabled(enable);
        }
        if ((whichButtons & 8) != 0)
        {
            createSubTopic.setEnabled(enable);
        }
    }

    public void addActionListener(ActionListener l)
    {
        // The same listener goes on all four buttons, so it fires for whichever button is clicked.
        // It must be removed with the same instance.
        createAfter.addActionListener(l);
        createAtEnd.addActionListener(l);
        createBefore.addActionListener(l);
        createSubTopic.addActionListener(l);
    }

    public void removeActionListener(ActionListener l)
    {
        createAfter.removeActionListener(l);
        createAtEnd.removeActionListener(l);
        createBefore.removeActionListener(l);
        createSubTopic.removeActionListener(l);
    }

    public void setTitle(String title)
    {
        screenCreationBorder.setTitle(title);
    }

    // Save the current selection so that restoreSettings() can bring it back.

    public void saveSettings()
    {
        savedButtonModel = creationButtonGroup.getSelection();
    }

    public void restoreSettings()
    {
        // Passes true, which reselects the saved button within the group.
        creationButtonGroup.setSelected(savedButtonModel,true);
    }

}
