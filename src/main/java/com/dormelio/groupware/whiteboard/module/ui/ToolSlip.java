package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.ui.menu.WBAbstractAction;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.EllipseToolModel;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import com.dormelio.groupware.whiteboard.tools.LineToolModel;
import com.dormelio.groupware.whiteboard.tools.PenToolModel;
import com.dormelio.groupware.whiteboard.tools.PointerToolModel;
import com.dormelio.groupware.whiteboard.tools.RectangleToolModel;
import com.dormelio.util.I18n;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The palette of drawing tools beside the canvas: the select button and one button per kind of
 * tool. A tool button hands a template of its tool to the canvas's mouse adapter, which draws
 * copies of it; the select button hands none (select, move, resize). The open button imports.
 */
public class ToolSlip
    extends JPanel
    implements ActionListener
{
    static I18n i18n = new I18n(new Object() { });
    public static final Dimension BUTTON_SIZE = new Dimension(28, 28);
    static final String[] NAMES = { "Select", "Pen", "Line", "Rectangle", "Ellipse", "Pointer", "Image" };

    private ControllerPane controller;
    private ButtonGroup group = new ButtonGroup();
    private JToggleButton[] buttons = new JToggleButton[NAMES.length];
    private AbstractToolModel[] templates;
    private ControllerPaneMouseAdapter listener = null;
    private int current = 0;

    public ToolSlip(WhiteboardContext context, ControllerPane controller)
    {
        setName("ToolSlip");
        this.controller = controller;
        templates = new AbstractToolModel[] { null, new PenToolModel(context), new LineToolModel(context),
            new RectangleToolModel(context), new EllipseToolModel(context), new PointerToolModel(context),
            new ImageToolModel(context) };
        setLayout(new GridLayout(0, 1, 0, 2));
        for (int i = 0; i < NAMES.length; i++)
        {
            buttons[i] = new JToggleButton();
            setUp(buttons[i], NAMES[i]);
            buttons[i].addActionListener(this);
            group.add(buttons[i]);
            add(buttons[i]);
        }
        buttons[0].setSelected(true);
    }

    private void setUp(AbstractButton button, String name)
    {
        button.setName(name);
        button.setIcon(i18n.getIcon("ToolSlip." + name + "Icon"));
        button.setToolTipText(i18n.getString("ToolSlip." + name + "Tip"));
        button.setPreferredSize(BUTTON_SIZE);
    }

    public void addToolSlipListener(ControllerPaneMouseAdapter listener)
    {
        this.listener = listener;
        listener.setTemplate(templates[current]);
    }

    /** The tool chosen (null: select mode). */
    public AbstractToolModel getTemplate() { return templates[current]; }

    public void actionPerformed(ActionEvent e)
    {
        for (int i = 0; i < buttons.length; i++)
            if (e.getSource() == buttons[i])
                choose(i);
    }

    private void choose(int index)
    {
        current = index;
        buttons[index].setSelected(true);
        if (listener != null)
            listener.setTemplate(templates[index]);
        initializeToolProperties();
    }

    /** The tool properties edit the template of the chosen tool (the look of the next tool drawn). */
    public void initializeToolProperties()
    {
        controller.clearToolSlipTools();
        if (templates[current] != null)
            controller.setToolSlipTool(templates[current], true);
    }

    /** Tool buttons are enabled where the screen is accessible to this client (the whiteboard floor). */
    public void populateToolSlip(ScreenModel screen)
    {
        boolean create = screen != null && screen.isAccessible();
        for (int i = 1; i < buttons.length; i++)
            buttons[i].setEnabled(create);
        if (!create && current != 0)
            setSelectMode();
    }

    public void setSelectMode()
    {
        choose(0);
    }

    /** After a tool is drawn: the pointer and image go back to select mode, the others stay. */
    public void setNextMode()
    {
        if (templates[current] instanceof PointerToolModel || templates[current] instanceof ImageToolModel)
            setSelectMode();
    }

    public void setOpenAction(WBAbstractAction action)
    {
        JButton open = new JButton();
        setUp(open, "Open");
        open.addActionListener(action);
        add(open);
    }
}
