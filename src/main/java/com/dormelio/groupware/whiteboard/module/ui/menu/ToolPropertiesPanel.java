/*
 * Shows the values of the target tools in its editors and writes editor changes back to every
 * target. populateProperties moves the panel's selection listener to the given screen. Every
 * selection or tool slip change calls refresh, which fills the editors from the targets while
 * showing is set. Each editor, and each control made by quickEditorsFactory, reports to
 * actionPerformed, which applies the change to all targets and refreshes again.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.interfaces.ToolSelectionListener;
import com.dormelio.groupware.whiteboard.module.ui.attributeEditors.PointerImageEditorUI;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.EllipseToolModel;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import com.dormelio.groupware.whiteboard.tools.PointerToolModel;
import com.dormelio.groupware.whiteboard.tools.RectangleToolModel;
import com.dormelio.util.I18n;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The properties of the selected tools (or, with none selected, of the tool chosen in the tool
 * slip, i.e. of the next tool drawn): colour, fill colour, line width, pointer image, image frame.
 * The quick editors are a row of colours and a line width below the canvas acting on the same
 * tools.
 */
public class ToolPropertiesPanel
    extends JPanel
    implements ActionListener, ToolSelectionListener
{
    static I18n i18n = new I18n(new Object() { });
    /**
     * Width choices for both width boxes. A stroke width not in this list cannot be selected, so
     * refresh then leaves the box on its previous choice.
     */
    static final Float[] WIDTHS = { 1f, 2f, 3f, 4f, 6f, 8f, 12f };
    /**
     * One quick swatch per colour; the swatch's background is the colour it applies.
     */
    static final Color[] COLORS = { Color.black, Color.white, Color.red, Color.orange, Color.yellow,
        Color.green, Color.blue, Color.magenta, Color.gray };

    private WhiteboardContext context;
    private ScreenModel screen = null;
    private AbstractToolModel toolSlipTool = null;
    private JButton colorButton = new JButton(" ");
    private JButton fillButton = new JButton(" ");
    private JComboBox widthBox = new JComboBox(WIDTHS);
    /**
     * Null until quickEditorsFactory runs; refresh skips it and actionPerformed compares against
     * it.
     */
    private JComboBox quickWidthBox = null;
    private PointerImageEditorUI pointerBox = new PointerImageEditorUI();
    private JCheckBox frameBox = new JCheckBox();
    /** Set while the editors show the tools' values, so that showing them changes nothing. */
    private boolean showing = false;

    public ToolPropertiesPanel(WhiteboardContext context, ScreenModel screen, ToolPropertiesPanelInterface owner)
    {
        this.context = context;
        // Two columns, because each add(name, editor) call puts a label beside its editor.
        setLayout(new GridLayout(0, 2, 6, 4));
        add("color", colorButton);
        add("fillColor", fillButton);
        add("width", widthBox);
        add("pointer", pointerBox);
        add("frame", frameBox);
        colorButton.setPreferredSize(new Dimension(60, 22));
        // Called last, so that all editors exist when the first refresh fills them.
        populateProperties(screen);
    }

    /**
     * Labels, names and listens to an editor; anything other than a JComboBox is cast to
     * AbstractButton.
     */
    private void add(String name, javax.swing.JComponent editor)
    {
        add(new JLabel(i18n.getString("ToolPropertiesPanel." + name)));
        editor.setName(name);
        if (editor instanceof JComboBox)
            ((JComboBox)editor).addActionListener(this);
        else
            ((javax.swing.AbstractButton)editor).addActionListener(this);
        add(editor);
    }

    /** Follows the selection of the screen shown. */
    public void populateProperties(ScreenModel screen)
    {
        // The old screen's listener goes first, so only the current screen's selection triggers
        // refresh. A null screen leaves targets to the tool slip tool.
        if (this.screen != null)
            this.screen.removeToolSelectionListener(this);
        this.screen = screen;
        if (screen != null)
            screen.addToolSelectionListener(this);
        refresh();
    }

    public void onSelectTool(AbstractToolModel tool) { refresh(); }
    public void onDeSelectTool(AbstractToolModel tool) { refresh(); }

    /** The tools edited: those selected, else the tool slip's tool. */
    ArrayList targets()
    {
        // A new list, so adding the tool slip tool never touches the screen's own selection list.
        ArrayList tools = screen == null ? new ArrayList() : new ArrayList(screen.getSelectedToolList());
        if (tools.isEmpty() && toolSlipTool != null)
            tools.add(toolSlipTool);
        return tools;
    }

    /** The editors show the first tool's values; those no tool has are disabled. */
    void refresh()
    {
        ArrayList tools = targets();
        boolean fill = false, pointer = false, frame = false;
        // setSelectedItem fires action events; with showing set, actionPerformed ignores them
        // instead of writing the shown values back.
        showing = true;
        // Runs backwards, so index 0 writes last and wins: with a width-2 rectangle first and a
        // width-6 ellipse second, the boxes show 2.
        for (int i = tools.size() - 1; i >= 0; i--)
        {
            AbstractToolModel tool = (AbstractToolModel)tools.get(i);
            colorButton.setBackground(tool.getColor().getColor());
            widthBox.setSelectedItem(Float.valueOf(tool.getStroke().getWidth()));
            if (quickWidthBox != null)
                quickWidthBox.setSelectedItem(Float.valueOf(tool.getStroke().getWidth()));
            // Only rectangles and ellipses have a fill colour, so the fill button shows the first
            // such target's fill.
            if (fillColor(tool) != null)
            {
                fill = true;
                fillButton.setBackground(fillColor(tool).getColor());
            }
            if (tool instanceof PointerToolModel)
            {
                pointer = true;
                pointerBox.setAttribute(((PointerToolModel)tool).getPointImageAttribute());
            }
            if (tool instanceof ImageToolModel)
            {
                frame = true;
                frameBox.setSelected(((ImageToolModel)tool).visibleBorder());
            }
        }
        showing = false;
        // With no targets the colour and width editors are disabled. Fill, pointer and frame each
        // need at least one target of a kind that has them.
        colorButton.setEnabled(!tools.isEmpty());
        widthBox.setEnabled(!tools.isEmpty());
        fillButton.setEnabled(fill);
        pointerBox.setEnabled(pointer);
        frameBox.setEnabled(frame);
    }

    /**
     * Returns null for every tool without a fill, and callers use that null as the test for having
     * one.
     */
    private static com.dormelio.groupware.whiteboard.attributes.ToolColor fillColor(AbstractToolModel tool)
    {
        if (tool instanceof RectangleToolModel)
            return ((RectangleToolModel)tool).getFillColor();
        if (tool instanceof EllipseToolModel)
            return ((EllipseToolModel)tool).getFillColor();
        return null;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (showing)
            return;
        Object source = e.getSource();
        Color color = null;
        // Both colour buttons open a chooser starting at the button's colour; cancelling returns
        // null and changes nothing.
        if (source == colorButton || source == fillButton)
        {
            color = JColorChooser.showDialog(this, i18n.getString("ToolPropertiesPanel.chooseColor"),
                ((JButton)source).getBackground());
            if (color == null)
                return;
        }
        else if (source instanceof JButton)
            color = ((JButton)source).getBackground();
        // Each target gets the change. A swatch, being any other JButton, passes its background as
        // the colour.
        for (Iterator i = targets().iterator(); i.hasNext(); )
        {
            AbstractToolModel tool = (AbstractToolModel)i.next();
            tool.setOriginator();
            // Branch order matters: the fill button only touches tools with a fill and never falls
            // through to the line colour. A colour from the colour button or a swatch sets every
            // target's line colour.
            if (source == fillButton && fillColor(tool) != null)
                fillColor(tool).setColor(color);
            else if (color != null && source != fillButton)
                tool.getColor().setColor(color);
            else if (source == widthBox || source == quickWidthBox)
                tool.getStroke().setWidth(((Float)((JComboBox)source).getSelectedItem()).floatValue());
            else if (source == pointerBox && tool instanceof PointerToolModel)
                pointerBox.apply(((PointerToolModel)tool).getPointImageAttribute());
            else if (source == frameBox && tool instanceof ImageToolModel)
            {
                ((ImageToolModel)tool).setFrameVisible(frameBox.isSelected());
                // changed(null) repaints the tool's current area on its screen, with room for the
                // selection handles.
                tool.changed(null);
            }
        }
        // Refreshes so that every editor, including the colour buttons, shows the values just
        // written.
        refresh();
    }

    /** A row of colours and the line width, acting like the panel's editors. */
    public JPanel quickEditorsFactory()
    {
        // Each call builds a new row and replaces quickWidthBox, so only the latest row's width
        // box is refreshed.
        JPanel quick = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        quick.setName("QuickEditors");
        for (int i = 0; i < COLORS.length; i++)
        {
            JButton swatch = new JButton();
            swatch.setName("color" + i);
            swatch.setBackground(COLORS[i]);
            swatch.setPreferredSize(new Dimension(18, 18));
            swatch.setToolTipText(i18n.getString("ToolPropertiesPanel.quickColor"));
            // Swatches share this panel's listener and reach actionPerformed as plain JButtons.
            swatch.addActionListener(this);
            quick.add(swatch);
        }
        quickWidthBox = new JComboBox(WIDTHS);
        quickWidthBox.setName("quickWidth");
        quickWidthBox.setToolTipText(i18n.getString("ToolPropertiesPanel.width"));
        quickWidthBox.addActionListener(this);
        quick.add(quickWidthBox);
        // Refreshes so that the new width box shows the targets' width at once.
        refresh();
        return quick;
    }

    public void setToolSlipTool(AbstractToolModel tool, boolean isTemplate)
    {
        // The tool's values are only shown when nothing is selected, since targets prefers the
        // selection.
        toolSlipTool = tool;
        refresh();
    }

    public void unsetToolSlipTool(AbstractToolModel tool)
    {
        // Compares by identity, so unsetting a tool that is not the current one does nothing.
        if (toolSlipTool == tool)
            setToolSlipTool(null, false);
    }

    public void clearToolSlipTools()
    {
        setToolSlipTool(null, false);
    }
}
