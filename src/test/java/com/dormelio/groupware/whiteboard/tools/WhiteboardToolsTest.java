/*
 * Draws on the Whiteboard canvas with synthetic mouse and key events and checks the results in the
 * screen model and in the pixels shown on screen. setUp puts the module's bean in an internal
 * frame on a desktop pane, joins Alice, shows the frame, starts the module and waits for the
 * canvas to show. drag picks a tool button in the tool slip and sends press, drag and release
 * events to the canvas's parent; click is a zero-length Select drag, and arrange right-clicks a
 * tool and picks a popup item. onEdt runs each step on the event thread and rethrows its exception
 * here, while shownAt and drawnAt use a Robot to read the screen's pixels.
 */
package com.dormelio.groupware.whiteboard.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.LiveSession;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.WhiteboardBean;
import com.dormelio.groupware.whiteboard.module.WhiteboardModule;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.groupware.whiteboard.module.ui.ToolSlip;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.module.ui.DndTree;
import com.dormelio.groupware.whiteboard.module.ui.MainTreeNavigator;
import com.dormelio.groupware.whiteboard.module.ui.NavigatorPane;
import com.dormelio.groupware.whiteboard.module.ui.ToolNavigator;
import com.dormelio.groupware.whiteboard.module.ui.menu.AlignLeftAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ExploreScreensAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ExploreToolsAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavCopyAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavPasteMenu;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesDialog;
import com.dormelio.groupware.whiteboard.module.ui.menu.DistributeHSpaceAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.MoveToolTopAction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import java.awt.Color;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Alice, in a session on the stand-in server with the Whiteboard loaded, draws with the tool
 * slip and the mouse on the canvas: every basic tool, then selecting, moving, resizing,
 * deleting, grouping, stacking, aligning and distributing tools; the canvas shows another screen
 * and a new stacking order at once; a single screen is deleted in the screen explorer. Runs under
 * Xvfb.
 */
public class WhiteboardToolsTest
{
    private LiveSession session;
    private final JFrame frame = new JFrame();
    private ControllerPane controller;
    /**
     * The screen that is current after setUp; tests that change screens compare against it.
     */
    private ScreenModel screen;

    @Before
    public void setUp() throws Exception
    {
        session = new LiveSession(null);
        LiveSession.Member alice = new LiveSession.Member();
        // The app is local here because only setUp needs it.
        LiveSession.App app = new LiveSession.App();
        WhiteboardModule module = new WhiteboardModule();
        SwingUtilities.invokeAndWait(() -> {
            module.configure(alice, frame);
            module.install(app.app);
            // As in the program's window, the bean sits in an internal frame of a desktop (the
            // explorers open on that desktop).
            javax.swing.JDesktopPane desktop = new javax.swing.JDesktopPane();
            javax.swing.JInternalFrame inner = new javax.swing.JInternalFrame();
            inner.getContentPane().add(module.getComponent());
            inner.setBounds(0, 0, 780, 660);
            inner.setVisible(true);
            desktop.add(inner);
            frame.setContentPane(desktop);
            frame.setSize(800, 700);
        });
        // Alice joins after install and before the frame is shown and the module is started.
        session.join(alice, "Alice");
        SwingUtilities.invokeAndWait(() -> {
            frame.setVisible(true);
            module.start();
        });
        controller = ((WhiteboardBean) module.getComponent()).getController();
        // The current screen is captured only once the canvas is showing.
        LiveSession.await(() -> controller.getCanvas().isShowing());
        screen = controller.getScreen();
    }

    @After
    public void tearDown()
    {
        session.end();
        frame.dispose();
    }

    private static Component named(Container c, String name)
    {
        for (Component child : c.getComponents()) {
            if (name.equals(child.getName())) {
                return child;
            }
            Component found = child instanceof Container ? named((Container) child, name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Runs job on the event thread and hands back its result.
     */
    private <T> T onEdt(Callable<T> job) throws Exception
    {
        Object[] result = new Object[1];
        Exception[] failed = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = job.call();
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        if (failed[0] != null) {
            throw failed[0];
        }
        // Unchecked cast: the caller's target type decides, and a mismatch shows up as a
        // ClassCastException at the call site.
        return (T) result[0];
    }

    /** Chooses a tool in the tool slip and drags from (x1,y1) to (x2,y2) on the canvas. */
    private void drag(String tool, int x1, int y1, int x2, int y2, int modifiers) throws Exception
    {
        onEdt(() -> {
            ToolSlip slip = (ToolSlip) named(controller, "ToolSlip");
            ((AbstractButton) named(slip, tool)).doClick();
            Component canvas = controller.getCanvas();
            // Events go to the canvas's parent, so every x and y is in the parent's coordinates.
            Container target = canvas.getParent();
            // Example: drag(20,20,80,60) drags through (20,20), (50,43) and (80,60); the middle
            // point is 3 pixels below the midpoint, so even a zero-length drag moves away and
            // comes back.
            int[][] points = {{x1, y1}, {(x1 + x2) / 2, (y1 + y2) / 2 + 3}, {x2, y2}};
            long t = System.currentTimeMillis();
            // Every event shares the timestamp t. The drags carry no button and a click count of
            // 0, and the release drops the button-1 mask but keeps the given modifiers.
            target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, t, modifiers | MouseEvent.BUTTON1_DOWN_MASK, x1, y1, 1, false, MouseEvent.BUTTON1));
            for (int[] p : points) {
                target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_DRAGGED, t, modifiers | MouseEvent.BUTTON1_DOWN_MASK, p[0], p[1], 0, false, 0));
            }
            target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_RELEASED, t, modifiers, x2, y2, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    private void click(int x, int y, int modifiers) throws Exception
    {
        // With the Select tool, a press and release at one point selects; with SHIFT_DOWN_MASK the
        // click adds a tool to the selection or removes it.
        drag("Select", x, y, x, y, modifiers);
    }

    @Test
    public void drawsTheBasicToolsThenSelectsMovesResizesAndDeletesThem() throws Exception
    {
        drag("Pen", 20, 20, 80, 60, 0);
        drag("Line", 100, 20, 160, 80, 0);
        drag("Rectangle", 200, 20, 260, 70, 0);
        drag("Ellipse", 300, 20, 380, 70, 0);
        // A zero-length drag with the Pointer tool still adds a tool, making five in all.
        drag("Pointer", 400, 40, 400, 40, 0);
        assertEquals(5, screen.getToolCount());
        String[] kinds = {"Pen", "Line", "Rectangle", "Ellipse", "Pointer"};
        // Tools are kept in drawing order, and each class is named after its tool plus
        // "ToolModel".
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i] + "ToolModel", screen.getToolAt(i).getClass().getSimpleName());
        }
        AbstractToolModel rect = screen.getToolAt(2);
        // Dragging from (200,20) to (260,70) gives width 60 and height 50.
        assertEquals(new java.awt.Rectangle(200, 20, 60, 50), rect.getBounds());

        click(230, 45, 0);
        assertEquals(1, screen.getSelectedToolCount());
        assertTrue(rect.isSelected());
        drag("Select", 230, 45, 230, 145, 0);
        // Dragging from inside the selected rectangle moves it 100 down, so y goes from 20 to 120.
        assertEquals(new java.awt.Rectangle(200, 120, 60, 50), rect.getBounds());
        drag("Select", 260, 170, 300, 200, 0);
        // The drag starts on the bottom-right corner (260,170) and adds 40 and 30, which makes 100
        // by 80.
        assertEquals(new java.awt.Rectangle(200, 120, 100, 80), rect.getBounds());

        onEdt(() -> {
            // The Delete key is sent to the controller and removes only the selected rectangle.
            controller.dispatchEvent(new KeyEvent(controller, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        assertEquals(4, screen.getToolCount());
        assertTrue(rect.isDeleted());
    }

    @Test
    public void linesDrawnUpOrLeftAreAddedKeepTheirDirectionShowAndMove() throws Exception
    {
        drag("Line", 200, 300, 300, 200, 0);
        drag("Line", 500, 200, 400, 300, 0);
        drag("Line", 300, 500, 200, 400, 0);
        // A zero-length line is not added, so three lines remain.
        drag("Line", 600, 500, 600, 500, 0);
        assertEquals(3, screen.getToolCount());
        // The bounds keep the start point and a negative extent: (200,300) to (300,200) gives
        // (200,300,100,-100).
        assertEquals(new java.awt.Rectangle(200, 300, 100, -100), screen.getToolAt(0).getBounds());
        assertEquals(new java.awt.Rectangle(500, 200, -100, 100), screen.getToolAt(1).getBounds());
        assertEquals(new java.awt.Rectangle(300, 500, -100, -100), screen.getToolAt(2).getBounds());
        // (250,250), (450,250) and (250,450) are the midpoints of the three lines, so each line
        // must be on screen.
        LiveSession.await(() -> drawnAt(250, 250) && drawnAt(450, 250) && drawnAt(250, 450));

        click(250, 450, 0);
        assertTrue(screen.getToolAt(2).isSelected());
        drag("Select", 250, 450, 550, 450, 0);
        // A move of 300 to the right shifts the start point to (600,500), and the negative extents
        // stay as they were.
        assertEquals(new java.awt.Rectangle(600, 500, -100, -100), screen.getToolAt(2).getBounds());
        // The pixels must show the line at its new midpoint and no longer at the old one.
        LiveSession.await(() -> drawnAt(550, 450) && !drawnAt(250, 450));
    }

    @Test
    public void groupsStacksAlignsAndDistributesSelectedTools() throws Exception
    {
        drag("Rectangle", 10, 10, 50, 50, 0);
        drag("Rectangle", 100, 30, 120, 60, 0);
        drag("Ellipse", 300, 50, 340, 90, 0);
        AbstractToolModel a = screen.getToolAt(0), b = screen.getToolAt(1), c = screen.getToolAt(2);
        // A rubber band from (5,5) to (400,100) encloses all three tools.
        drag("Select", 5, 5, 400, 100, 0);
        assertEquals(3, screen.getSelectedToolCount());

        onEdt(() -> { new DistributeHSpaceAction(screen.getContext(), null, screen).actionPerformed(null); return null; });
        int gap1 = b.getBounds().x - (a.getBounds().x + a.getBounds().width);
        int gap2 = c.getBounds().x - (b.getBounds().x + b.getBounds().width);
        // A gap may be one pixel off the other, to allow for rounding.
        assertTrue(gap1 + " " + gap2, Math.abs(gap1 - gap2) <= 1);
        onEdt(() -> { new AlignLeftAction(screen.getContext(), null, screen).actionPerformed(null); return null; });
        assertEquals(a.getVBounds().x, c.getVBounds().x);

        // A click on empty canvas clears the selection, and the next click selects only a.
        click(700, 600, 0);
        click(15, 15, 0);
        onEdt(() -> { new MoveToolTopAction(screen.getContext(), null, screen).actionPerformed(null); return null; });
        // The tool list runs from back to front, so moving a to the top puts it at the last index,
        // 2.
        assertEquals(a, screen.getToolAt(2));

        // A shift-click on the only selected tool deselects it.
        click(15, 15, MouseEvent.SHIFT_DOWN_MASK);
        assertEquals(0, screen.getSelectedToolCount());
        drag("Select", 5, 5, 400, 100, 0);
        GroupToolModel group = onEdt(() -> GroupToolModel.group(screen));
        assertEquals(1, screen.getToolCount());
        assertEquals(3, group.getToolCount());
        drag("Select", 20, 20, 30, 40, 0);
        // a starts at y 10 and the drag moves the group 20 down, so 30 shows the move reached a
        // member of the group.
        assertEquals(30, a.getBounds().y);
        onEdt(() -> { group.ungroup(); return null; });
        assertEquals(3, screen.getToolCount());
        // After ungrouping, all three tools are back on the screen and still selected.
        assertEquals(3, screen.getSelectedToolCount());
    }

    @Test
    public void theDialogAndTheQuickEditorsSetColourAndWidth() throws Exception
    {
        drag("Rectangle", 10, 10, 50, 50, 0);
        AbstractToolModel rect = screen.getToolAt(0);
        click(30, 30, 0);
        onEdt(() -> { new ToolPropertiesAction(screen.getContext(), null, screen).actionPerformed(null); return null; });
        ToolPropertiesDialog dialog = (ToolPropertiesDialog) shown(ToolPropertiesDialog.class);
        // The width combo in the properties dialog applies to the selected rectangle at once.
        onEdt(() -> { ((JComboBox) named(dialog.getPanel(), "width")).setSelectedItem(6f); return null; });
        assertEquals(6f, rect.getStroke().getWidth(), 0);
        onEdt(() -> { ((AbstractButton) named(controller, "color2")).doClick(); return null; });
        assertEquals(Color.red, rect.getColor().getColor());

        // Deselects before drawing, so the colour buttons below affect only tools drawn next.
        click(700, 600, 0);
        drag("Pen", 100, 100, 150, 120, 0);
        assertEquals(Color.black, screen.getToolAt(1).getColor().getColor());
        onEdt(() -> { ((AbstractButton) named(controller, "color6")).doClick(); return null; });
        drag("Pen", 100, 200, 150, 220, 0);
        assertEquals(Color.blue, screen.getToolAt(2).getColor().getColor());
        // A colour chosen with nothing selected goes to the next pen stroke and leaves the red
        // rectangle as it was.
        assertEquals(Color.red, rect.getColor().getColor());
    }

    @Test
    public void explorersGoToReorderAndCopyPasteScreens() throws Exception
    {
        drag("Ellipse", 10, 10, 50, 50, 0);
        ScreenModel group = (ScreenModel) screen.getParent();
        ScreenModel second = onEdt(() -> ActionUtilities.createScreen("Second", screen.getContext(), null, group, -1, false));
        onEdt(() -> { new ExploreToolsAction(screen.getContext(), null).actionPerformed(null); return null; });
        JTree toolTree = firstTree((Container) shown(ToolNavigator.class));
        // The tool explorer's tree must reach two rows.
        LiveSession.await(() -> toolTree.getRowCount() == 2);
        onEdt(() -> { new ExploreScreensAction(screen.getContext(), null).actionPerformed(null); return null; });
        JTree tree = firstTree((Container) shown(MainTreeNavigator.class));
        LiveSession.await(() -> tree.getRowForPath(path(second)) >= 0);

        // Nothing has been copied yet, so the paste adds no screen.
        onEdt(() -> { NavPasteMenu.pasteScreens(new TreePath[] {path(screen)}, screen.getContext(), 1); return null; });
        assertEquals(2, group.getScreenCount());

        onEdt(() -> {
            NavCopyAction.copyScreens(new TreePath[] {path(screen)}, screen.getContext());
            NavPasteMenu.pasteScreens(new TreePath[] {path(second)}, screen.getContext(), 1);
            return null;
        });
        assertEquals(3, group.getScreenCount());
        ScreenModel copy = (ScreenModel) group.getChildAt(2);
        assertEquals(1, copy.getToolCount());
        // The copied screen gets its own tool object, not the original's.
        assertTrue(copy.getToolAt(0) != screen.getToolAt(0));

        onEdt(() -> {
            java.awt.Rectangle from = tree.getPathBounds(path(copy)), to = tree.getPathBounds(path(screen));
            long t = System.currentTimeMillis();
            // The press is on the copy's row and the release on the first screen's row, with no
            // drag events between them, and that alone must put the copy first.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, from.x + 5, from.y + 3, 1, false, MouseEvent.BUTTON1));
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, t, 0, to.x + 5, to.y + 3, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        assertEquals(copy, group.getChildAt(0));

        onEdt(() -> {
            java.awt.Rectangle row = tree.getPathBounds(path(second));
            // A MOUSE_CLICKED with a click count of 2 on the row of "Second" opens that screen.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, row.x + 5, row.y + 3, 2, false, MouseEvent.BUTTON1));
            return null;
        });
        LiveSession.await(() -> controller.getScreen() == second);
    }

    @Test
    public void alignWantsTwoToolsAnEmptyClipboardPastesNothingAndOffScreenToolsComeBack() throws Exception
    {
        drag("Rectangle", 10, 10, 50, 50, 0);
        drag("Rectangle", 100, 30, 120, 60, 0);
        click(30, 30, 0);
        // With a single tool selected, align stays disabled; a second selected tool enables it.
        assertTrue(!controller.getAlignAction().isEnabled());
        click(110, 40, MouseEvent.SHIFT_DOWN_MASK);
        assertTrue(controller.getAlignAction().isEnabled());

        ScreenModel group = (ScreenModel) screen.getParent();
        // Null paths and an empty clipboard: the group keeps its single screen.
        onEdt(() -> { NavPasteMenu.pasteScreens(null, screen.getContext(), 1); return null; });
        assertEquals(1, group.getScreenCount());

        AbstractToolModel tool = screen.getToolAt(0);
        onEdt(() -> {
            // The tool is pushed 2000 pixels to the right, then moveToolOnScreen must bring its
            // centroid back inside the canvas bounds.
            tool.moveTool(2000, 0);
            controller.moveToolOnScreen(tool, true);
            return null;
        });
        assertTrue(controller.getCanvas().getBounds().contains(tool.getCentroid().getIntLocation()));
    }

    /** The colour the screen shows at (x, y) of the canvas (as the mouse events place it). */
    private Color shownAt(int x, int y) throws Exception
    {
        // Uses the canvas parent's screen location, the same origin the mouse events use, so a
        // pixel read here matches a drag point.
        Point p = onEdt(() -> controller.getCanvas().getParent().getLocationOnScreen());
        return new Robot().getPixelColor(p.x + x, p.y + y);
    }

    /** Does the screen show a drawn (dark) pixel at (x, y) of the canvas? */
    private boolean drawnAt(int x, int y) throws Exception
    {
        Color c = shownAt(x, y);
        // Dark means the channels sum to under 300: black (0) and pure red (255) count as drawn,
        // white (765) does not.
        return c.getRed() + c.getGreen() + c.getBlue() < 300;
    }

    /** Waits until s is the screen and the canvas shows the rectangle of the left or of the right side. */
    private void shows(ScreenModel s, boolean left) throws Exception
    {
        // x 300 and x 450 are the left edges of the left and right rectangles at height 325, so
        // exactly one of them must be dark.
        LiveSession.await(() -> controller.getScreen() == s && drawnAt(300, 325) == left && drawnAt(450, 325) != left);
    }

    @Test
    public void everyWayToAnotherScreenOfTheSameSizeShowsItsOwnDrawingAtOnce() throws Exception
    {
        // a rectangle on the left of the first screen, then one on the right of the second
        drag("Rectangle", 300, 300, 350, 350, 0);
        ScreenModel group = (ScreenModel) screen.getParent();
        ScreenModel second = onEdt(() -> ActionUtilities.createScreen("Second", screen.getContext(), null, group, -1, false));
        // Both screens have the same size, so only their drawings tell them apart on screen.
        assertEquals(screen.getScreenSize(), second.getScreenSize());
        // nextButton is private, so reflection reads it from the navigator that is showing.
        java.lang.reflect.Field next = NavigatorPane.class.getDeclaredField("nextButton");
        next.setAccessible(true);
        onEdt(() -> { ((AbstractButton) next.get(LiveSession.find(NavigatorPane.class))).doClick(); return null; });
        // Leaving the first screen must clear its rectangle from the canvas before anything is
        // drawn on the second.
        LiveSession.await(() -> controller.getScreen() == second && !drawnAt(300, 325));
        drag("Rectangle", 450, 300, 500, 350, 0);
        shows(second, false);

        onEdt(() -> {
            // Page Up sent to the controller goes back to the first screen.
            controller.dispatchEvent(new KeyEvent(controller, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_UP, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        shows(screen, true);
        onEdt(() -> { new ExploreScreensAction(screen.getContext(), null).actionPerformed(null); return null; });
        JTree tree = firstTree((Container) shown(MainTreeNavigator.class));
        LiveSession.await(() -> tree.getRowForPath(path(second)) >= 0);
        onEdt(() -> {
            java.awt.Rectangle row = tree.getPathBounds(path(second));
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, row.x + 5, row.y + 3, 2, false, MouseEvent.BUTTON1));
            return null;
        });
        shows(second, false);
    }

    @Test
    public void aSingleScreenIsDeletedInTheScreenExplorer() throws Exception
    {
        ScreenModel group = (ScreenModel) screen.getParent();
        ScreenModel second = onEdt(() -> ActionUtilities.createScreen("Second", screen.getContext(), null, group, -1, false));
        onEdt(() -> { new ExploreScreensAction(screen.getContext(), null).actionPerformed(null); return null; });
        JTree tree = firstTree((Container) shown(MainTreeNavigator.class));
        LiveSession.await(() -> tree.getRowForPath(path(second)) >= 0);
        onEdt(() -> {
            // The explorer's real path for the screen is selected, then a released Delete key
            // deletes that one screen.
            tree.setSelectionPath(path(second));
            tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        assertTrue(second.isDeleted());
        assertEquals(1, group.getScreenCount());
    }

    /** Right-clicks the tool at (x, y) and chooses the popup's item (0: Bring to Front, 3: Send to Back). */
    private void arrange(int x, int y, int item) throws Exception
    {
        onEdt(() -> {
            Container target = controller.getCanvas().getParent();
            // Both right-click events set the popup-trigger flag, which platforms check on the
            // press or on the release.
            target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
            target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, true, MouseEvent.BUTTON3));
            return null;
        });
        // Waits for the popup, then clicks an item by its position in the menu.
        JPopupMenu popup = (JPopupMenu) shown(JPopupMenu.class);
        onEdt(() -> { ((JMenuItem) popup.getComponent(item)).doClick(); return null; });
    }

    @Test
    public void bringToFrontBringsEverySelectedToolThoughTheTopOneIsSelected() throws Exception
    {
        drag("Rectangle", 10, 10, 50, 50, 0);
        drag("Rectangle", 100, 10, 140, 50, 0);
        drag("Rectangle", 200, 10, 240, 50, 0);
        AbstractToolModel a = screen.getToolAt(0), b = screen.getToolAt(1), c = screen.getToolAt(2);
        click(15, 15, 0);
        // a and c are selected; b stays unselected.
        click(215, 15, MouseEvent.SHIFT_DOWN_MASK);
        assertEquals(2, screen.getSelectedToolCount());
        arrange(215, 15, 0);
        // Both selected tools move to the front in their own order, even though c was already the
        // topmost, so b drops to the back.
        assertEquals(b, screen.getToolAt(0));
        assertEquals(a, screen.getToolAt(1));
        assertEquals(c, screen.getToolAt(2));
    }

    @Test
    public void bringToFrontAndSendToBackRedrawTheCanvasAtOnce() throws Exception
    {
        onEdt(() -> {
            ((AbstractButton) named((Container) named(controller, "ToolSlip"), "Rectangle")).doClick();
            ((JComboBox) named(controller, "quickWidth")).setSelectedItem(12f);
            ((AbstractButton) named(controller, "color2")).doClick();
            return null;
        });
        drag("Rectangle", 40, 40, 140, 140, 0);
        drag("Rectangle", 90, 90, 190, 190, 0);
        AbstractToolModel red = screen.getToolAt(0);
        // (185,160) lies on the second rectangle's right edge, so only that one turns blue.
        click(185, 160, 0);
        onEdt(() -> { ((AbstractButton) named(controller, "color6")).doClick(); return null; });
        // where the red right edge crosses the blue top edge, beside the selection's line
        LiveSession.await(() -> shownAt(137, 87).getBlue() > 200 && shownAt(137, 87).getRed() < 100);
        // (45,130) is on the red rectangle's left edge, which selects it for the popup.
        click(45, 130, 0);
        // the popup opens below (45, 130) and does not cover the crossing
        arrange(45, 130, 0);
        // Bring to Front puts red last in the list, and the crossing pixel must turn red.
        assertEquals(red, screen.getToolAt(1));
        LiveSession.await(() -> shownAt(137, 87).getRed() > 200 && shownAt(137, 87).getBlue() < 100);
        arrange(45, 130, 3);
        // Send to Back puts red first again, and the crossing must show blue.
        assertEquals(red, screen.getToolAt(0));
        LiveSession.await(() -> shownAt(137, 87).getBlue() > 200 && shownAt(137, 87).getRed() < 100);
    }

    /**
     * Polls until LiveSession.find returns a component of the given type, then returns it.
     */
    private static Component shown(Class<?> type) throws Exception
    {
        Component[] found = new Component[1];
        LiveSession.await(() -> (found[0] = LiveSession.find(type)) != null);
        return found[0];
    }

    private static TreePath path(ScreenModel screen)
    {
        // Uses the screen's display peer path, so this path matches the rows the explorer tree
        // shows.
        return new TreePath(screen.getDisplayPeer().getPath());
    }

    /**
     * Depth-first search for the first JTree, with children checked before their contents; returns
     * null if no tree is found.
     */
    private static JTree firstTree(Container c)
    {
        for (Component child : c.getComponents()) {
            if (child instanceof JTree) {
                return (JTree) child;
            }
            JTree found = child instanceof Container ? firstTree((Container) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
