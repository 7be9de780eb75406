/*
 * Turns mouse input on the controller's canvas into tool creation, selection, moving, resizing and
 * rubber-band selection on the controller's current screen, and turns keys into tool edits or
 * screen navigation. mousePressed picks a mode and records the press point, mouseDragged acts on
 * that mode, and mouseReleased finishes it and resets the mode to NONE. The fields editTool,
 * press, last and anchor carry state across these three calls, so a drag or a release relies on
 * the press that came before it. Every mouse event first goes to the added listeners, and a press
 * one of them consumes is not handled further here. A key is tried as a tool key first and goes to
 * the controller's navigation only if it is not taken.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.ui.menu.AlignDistributeMenu;
import com.dormelio.groupware.whiteboard.module.ui.menu.MoveToolBackwardAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.MoveToolBottomAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.MoveToolForwardAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.MoveToolTopAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesAction;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.BackgroundTool;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import com.dormelio.util.I18n;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * The canvas's mouse and keys. With a tool chosen in the tool slip, a drag draws a copy of its
 * template (shown in the controller's creche until the button is let go). In select mode a
 * click selects the top-most tool under it (Shift or Ctrl adds to or takes from the selection),
 * a drag moves the selected tools, a drag from a corner handle of a selected tool resizes it and
 * a drag on empty canvas selects the tools inside the rectangle. The right button opens the tool
 * menu. Keys: Delete/Backspace delete the selected tools, arrows move them (Shift: 10 pixels),
 * Escape returns to select mode, Ctrl+A selects all; other keys navigate the screens. Mouse
 * events are also passed on to the listeners added (the on-screen keyboard).
 */
public class ControllerPaneMouseAdapter
    extends MouseAdapter
    implements KeyListener, MouseMotionListener
{
    /**
     * Supplies the popup item labels and the image chooser title, looked up under keys starting
     * with "ControllerPaneMouseAdapter.".
     */
    static I18n i18n = new I18n(new Object() { });
    /**
     * Drag modes set by mousePressed; under NONE a drag is only forwarded to the listeners, and a
     * release only clears editTool.
     */
    static final int NONE = 0, CREATE = 1, MOVE = 2, RESIZE = 3, RUBBER = 4;
    /** How near (pixels) a press must be to a corner of a selected tool to resize it. */
    static final int HANDLE = 4;

    private WhiteboardContext context;
    private ControllerPane controller;
    private ArrayList mouseListeners = new ArrayList(1);
    private ArrayList motionListeners = new ArrayList(1);
    private AbstractToolModel keyboardTool = null;
    /**
     * When false, presses and tool keys do nothing here, but the listeners still get every mouse
     * event.
     */
    private boolean accessible = true;
    /**
     * When true, event points are divided by the context's scale, so that they are in unscaled
     * screen coordinates.
     */
    private boolean autoScale = false;
    private AbstractToolModel template = null;
    /**
     * The tool being created (a clone of the template) or resized; it is set to null at the end of
     * a release.
     */
    private AbstractToolModel editTool = null;
    private int mode = NONE;
    /**
     * press is where the button went down; last is the previous drag point, so a move applies only
     * the change since then; anchor is the fixed corner opposite the grabbed handle during a
     * resize.
     */
    private Point press, last, anchor;

    public ControllerPaneMouseAdapter(WhiteboardContext context, ControllerPane controller)
    {
        this.context = context;
        this.controller = controller;
    }

    public void addMouseListener(MouseListener l) { mouseListeners.add(l); }
    public void addMouseMotionListener(MouseMotionListener l) { motionListeners.add(l); }
    public AbstractToolModel getCursorTool() { return keyboardTool; }
    public void setKeyboardTool(AbstractToolModel tool) { keyboardTool = tool; }
    public void setWhiteboardAccessible(boolean accessible) { this.accessible = accessible; }
    public void setAutoScaleMode(boolean autoScale) { this.autoScale = autoScale; }
    /** The tool the tool slip chose (null: select mode). */
    public void setTemplate(AbstractToolModel template) { this.template = template; }

    /** The event's point on the screen shown (canvas coordinates, unscaled). */
    private Point toScreen(MouseEvent e)
    {
        // Converts the point from whatever component sent the event into canvas coordinates.
        Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), controller.getCanvas());
        // For example, with a scale of 2 a canvas point of 200,100 becomes 100,50.
        if (autoScale)
            p.setLocation(p.x / context.getScaleX(), p.y / context.getScaleY());
        return p;
    }

    /** The top-most tool under p. */
    private AbstractToolModel toolAt(ScreenModel screen, Point p)
    {
        // Searches from the last index down, so a later tool wins over an earlier one that
        // overlaps it; background tools are skipped, so a press on the background alone counts as
        // empty canvas.
        for (int i = screen.getToolCount() - 1; i >= 0; i--)
        {
            AbstractToolModel tool = screen.getToolAt(i);
            if (!(tool instanceof BackgroundTool) && tool.hits(p))
                return tool;
        }
        return null;
    }

    public void mousePressed(MouseEvent e)
    {
        controller.requestKeyboardFocus();
        // The listeners see the press before it is handled here, and they can consume it so that
        // it goes no further.
        for (Iterator i = mouseListeners.iterator(); i.hasNext(); )
            ((MouseListener)i.next()).mousePressed(e);
        ScreenModel screen = controller.getScreen();
        // The mode is reset on every press, and each early return below leaves it at NONE, so no
        // drag state carries over from an earlier gesture.
        mode = NONE;
        if (!accessible || screen == null || e.isConsumed())
            return;
        // Both points start at the press, so the first drag moves the tools by its distance from
        // here.
        press = last = toScreen(e);
        // With the right button, an unselected tool under the pointer becomes the only selected
        // tool, while a press on an already selected tool keeps the whole selection for the menu
        // to act on.
        if (controller.isRightButton(SwingUtilities.isRightMouseButton(e), e))
        {
            controller.consumeRightButton();
            AbstractToolModel tool = toolAt(screen, press);
            if (tool != null && !tool.isSelected())
            {
                screen.deSelectAllTools();
                screen.selectTool(tool);
            }
            showPopup(screen, e);
            return;
        }
        // Create mode: if the template cannot be cloned, the press does nothing and the mode stays
        // NONE.
        if (template != null)
        {
            try
            {
                editTool = (AbstractToolModel)template.clone();
            }
            catch (CloneNotSupportedException ex)
            {
                return;
            }
            editTool.create(press, press);
            controller.setToolCreche(editTool);
            mode = CREATE;
            return;
        }
        // Handles are checked before hit-testing, so a press near a corner of a selected tool
        // resizes that tool even when another tool lies on top. Bit c%2 picks the left or right x
        // and c/2 the top or bottom y. For example, bounds 10,20 with size 30x40 give xs {10,40}
        // and ys {20,60}; a press at 41,58 matches c=3, and the anchor becomes 10,20. The first
        // matching corner wins.
        for (Iterator i = screen.getSelectedToolList().iterator(); i.hasNext(); )
        {
            AbstractToolModel tool = (AbstractToolModel)i.next();
            Rectangle r = AbstractToolModel.normalize(tool.getBounds());
            int[] xs = { r.x, r.x + r.width }, ys = { r.y, r.y + r.height };
            for (int c = 0; c < 4; c++)
                if (Math.abs(press.x - xs[c % 2]) <= HANDLE && Math.abs(press.y - ys[c / 2]) <= HANDLE)
                {
                    editTool = tool;
                    anchor = new Point(xs[1 - c % 2], ys[1 - c / 2]);
                    // Stores the bounds from the start of the resize; mouseReleased clears them
                    // again.
                    tool.setEditStartRect(r);
                    mode = RESIZE;
                    return;
                }
        }
        AbstractToolModel tool = toolAt(screen, press);
        boolean toggle = e.isShiftDown() || e.isControlDown();
        // On empty canvas a plain press clears the selection, while Shift or Ctrl keeps it; a
        // rubber band starts in both cases, and its release only adds tools to the selection.
        if (tool == null)
        {
            if (!toggle)
                screen.deSelectAllTools();
            mode = RUBBER;
        }
        else if (toggle && tool.isSelected())
            screen.deSelectTool(tool);
        else
        {
            // A plain press on an unselected tool replaces the selection, while a press on a
            // selected tool keeps it, so all the selected tools move together. A Shift or Ctrl
            // press on a selected tool only deselects it and starts no drag.
            if (!toggle && !tool.isSelected())
                screen.deSelectAllTools();
            screen.selectTool(tool);
            mode = MOVE;
        }
    }

    public void mouseDragged(MouseEvent e)
    {
        // The motion listeners get every drag, even when the mode is NONE.
        for (Iterator i = motionListeners.iterator(); i.hasNext(); )
            ((MouseMotionListener)i.next()).mouseDragged(e);
        if (mode == NONE)
            return;
        Point p = toScreen(e);
        ScreenModel screen = controller.getScreen();
        // CREATE always spans from the press to the current point. MOVE applies only the change
        // since the last event. RUBBER only shows the rectangle, and the selection happens on
        // release.
        if (mode == CREATE)
            editTool.create(press, p);
        else if (mode == MOVE)
            moveSelected(screen, p.x - last.x, p.y - last.y);
        else if (mode == RESIZE)
        {
            editTool.setOriginator();
            // The width and height are negative when the pointer goes left of or above the anchor:
            // with the anchor at 10,20 and the pointer at 5,70, this passes a width of -5 and a
            // height of 50 as they are.
            editTool.resize(new Rectangle(anchor.x, anchor.y, p.x - anchor.x, p.y - anchor.y));
        }
        else if (mode == RUBBER)
            controller.showSelectionRectangle(press, p);
        // Updated after every drag, so MOVE works on steps, and the RUBBER release uses last as
        // the far corner.
        last = p;
    }

    public void mouseReleased(MouseEvent e)
    {
        for (Iterator i = mouseListeners.iterator(); i.hasNext(); )
            ((MouseListener)i.next()).mouseReleased(e);
        ScreenModel screen = controller.getScreen();
        // The mode is saved and reset first, so a return below still leaves the mode at NONE.
        int ended = mode;
        mode = NONE;
        // A tool that was never created, or an image tool left without an image after its chooser,
        // is dropped without being added; in every case the creche is cleared and the tool
        // repainted. A finished resize only clears the start rectangle it stored.
        if (ended == CREATE)
        {
            AbstractToolModel tool = editTool;
            controller.setToolCreche(null);
            controller.repaint(tool);
            if (!tool.isCreated())
                return;
            if (tool instanceof ImageToolModel && !((ImageToolModel)tool).hasImage()
                && !((ImageToolModel)tool).chooseImage(screen, i18n.getString("ControllerPaneMouseAdapter.imageTitle")))
                return;
            tool.setOriginator();
            screen.add(tool);
            controller.setNextMode();
        }
        else if (ended == RESIZE)
            editTool.setEditStartRect(null);
        else if (ended == RUBBER)
        {
            controller.clearSelectionRectangle();
            // The press and the last drag point span the area: a press at 50,50 and a last point
            // of 10,20 give 50,50 with size -40x-30 before normalizing.
            Rectangle area = AbstractToolModel.normalize(new Rectangle(press.x, press.y, last.x - press.x, last.y - press.y));
            for (Iterator i = screen.iterateTools(); i.hasNext(); )
            {
                AbstractToolModel tool = (AbstractToolModel)i.next();
                // A tool is selected only if its whole visual bounds lie inside the area; a click
                // without a drag gives an empty area and selects nothing.
                if (!(tool instanceof BackgroundTool) && !area.isEmpty() && area.contains(tool.getVBounds()))
                    screen.selectTool(tool);
            }
        }
        editTool = null;
    }

    public void mouseMoved(MouseEvent e)
    {
        for (Iterator i = motionListeners.iterator(); i.hasNext(); )
            ((MouseMotionListener)i.next()).mouseMoved(e);
    }

    private void moveSelected(ScreenModel screen, int dx, int dy)
    {
        // A zero step does nothing, not even setOriginator.
        if (dx == 0 && dy == 0)
            return;
        // Runs over a copy, so the loop is not disturbed if the selection list changes during the
        // move.
        for (Iterator i = new ArrayList(screen.getSelectedToolList()).iterator(); i.hasNext(); )
        {
            AbstractToolModel tool = (AbstractToolModel)i.next();
            tool.setOriginator();
            tool.moveTool(dx, dy);
        }
    }

    /** Deletes the selected tools the screen lets this client delete. */
    private void deleteSelected(ScreenModel screen)
    {
        for (Iterator i = new ArrayList(screen.getSelectedToolList()).iterator(); i.hasNext(); )
        {
            AbstractToolModel tool = (AbstractToolModel)i.next();
            // A tool is deleted if the screen lets anyone delete others' tools, if the local user
            // is the chair, or if the tool's originator is the local client; any other tool stays
            // selected and is kept.
            if (screen.canDeleteOthersTools() || context.isChair() || context.getIDProcessor().isLocalClient(tool.getOriginator()))
                tool.delete();
        }
    }

    /** The tool menu: stacking order, group, ungroup, delete, align, properties. */
    private void showPopup(final ScreenModel screen, MouseEvent e)
    {
        JPopupMenu popup = new JPopupMenu();
        popup.setName("ToolPopup");
        // The stacking items appear only when there is a selection; group and align need at least
        // two selected tools, ungroup needs exactly one group, and delete needs at least one tool.
        boolean any = !screen.selectedToolListIsEmpty();
        if (any)
        {
            popup.add(new MoveToolTopAction(context, null, screen).menuItemFactory());
            popup.add(new MoveToolForwardAction(context, null, screen).menuItemFactory());
            popup.add(new MoveToolBackwardAction(context, null, screen).menuItemFactory());
            popup.add(new MoveToolBottomAction(context, null, screen).menuItemFactory());
            popup.addSeparator();
        }
        JMenuItem group = item(popup, "group", screen.getSelectedToolCount() > 1);
        group.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev) { GroupToolModel.group(screen); }
        });
        boolean oneGroup = screen.getSelectedToolCount() == 1
            && screen.getSelectedToolList().get(0) instanceof GroupToolModel;
        item(popup, "ungroup", oneGroup).addActionListener(new ActionListener()
        {
            // Reads the selection when the item is clicked, not when the menu is built.
            public void actionPerformed(ActionEvent ev) { ((GroupToolModel)screen.getSelectedToolList().get(0)).ungroup(); }
        });
        item(popup, "delete", any).addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev) { deleteSelected(screen); }
        });
        popup.addSeparator();
        AlignDistributeMenu align = new AlignDistributeMenu(context, null, screen);
        JMenuItem alignItem = new JMenuItem(align.getText());
        alignItem.setName("AlignDistributeMenu");
        alignItem.setEnabled(screen.getSelectedToolCount() > 1);
        alignItem.addActionListener(align);
        popup.add(alignItem);
        popup.add(new ToolPropertiesAction(context, null, screen).menuItemFactory());
        popup.show(e.getComponent(), e.getX(), e.getY());
    }

    private JMenuItem item(JPopupMenu popup, String key, boolean enabled)
    {
        JMenuItem item = new JMenuItem(i18n.getString("ControllerPaneMouseAdapter." + key));
        item.setName(key);
        item.setEnabled(enabled);
        popup.add(item);
        return item;
    }

    /** Tool keys first; the others navigate the screens. */
    public void keyPressed(KeyEvent e)
    {
        // The platform's menu shortcut modifier counts as control here; that is Ctrl on most
        // platforms and Command on macOS.
        processAcceleratorKey(e, (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() & e.getModifiers()) != 0);
    }

    public void processAcceleratorKey(KeyEvent e, boolean controlDown)
    {
        // Only pressed events that are not yet consumed are used; a key the tool keys do not take
        // goes to the controller's navigation.
        if (e.getID() == KeyEvent.KEY_PRESSED && !e.isConsumed() && !processToolKey(e, controlDown))
            controller.processNavKey(e);
    }

    /** Keys the navigator does not take come back here (as pressed events). */
    public void keyReleased(KeyEvent e)
    {
        // Acts only when the event carries the KEY_PRESSED ID; real key-released events are
        // ignored, and here control means the Ctrl key itself.
        if (e.getID() == KeyEvent.KEY_PRESSED)
            processToolKey(e, e.isControlDown());
    }

    private boolean processToolKey(KeyEvent e, boolean controlDown)
    {
        ScreenModel screen = controller.getScreen();
        // Returning false lets the key fall through to navigation.
        if (!accessible || screen == null)
            return false;
        // The step is 1 pixel, or 10 pixels with Shift: Shift+Left moves every selected tool 10
        // pixels left.
        int step = e.isShiftDown() ? 10 : 1;
        switch (e.getKeyCode())
        {
            case KeyEvent.VK_DELETE:
            case KeyEvent.VK_BACK_SPACE:
                deleteSelected(screen);
                break;
            case KeyEvent.VK_ESCAPE:
                screen.deSelectAllTools();
                controller.setSelectMode();
                break;
            case KeyEvent.VK_LEFT: moveSelected(screen, -step, 0); break;
            case KeyEvent.VK_RIGHT: moveSelected(screen, step, 0); break;
            case KeyEvent.VK_UP: moveSelected(screen, 0, -step); break;
            case KeyEvent.VK_DOWN: moveSelected(screen, 0, step); break;
            // A without control is not taken; Ctrl+A adds every non-background tool to the
            // selection and clears nothing.
            case KeyEvent.VK_A:
                if (!controlDown)
                    return false;
                for (Iterator i = screen.iterateTools(); i.hasNext(); )
                {
                    AbstractToolModel tool = (AbstractToolModel)i.next();
                    if (!(tool instanceof BackgroundTool))
                        screen.selectTool(tool);
                }
                break;
            default:
                return false;
        }
        // A key that is taken is consumed and returns true, so processAcceleratorKey skips
        // navigation.
        e.consume();
        return true;
    }

    /**
     * Typed events are ignored; all keys are handled through pressed events.
     */
    public void keyTyped(KeyEvent e) { }
}
