/*
 * Tests the graphing calculator through Window, which loads the module into a proxied ModularApp
 * that records each component passed to addInterfaceItem. Window also sizes the graph to 202
 * pixels and drives fields, buttons and mouse events on the event thread. Single-window tests load
 * Alice's window without a session, and the parser tests call Function directly. The sharing test
 * joins both windows to one session and polls Bob's shared context until it mirrors Alice's. Every
 * test is bounded by the timeout rule, including awaits that never come true.
 */
package com.dormelio.groupware.calculator.module;

import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.LiveSession;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.calculator.CoordSpace;
import com.dormelio.groupware.calculator.Function;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The graphing calculator as a window loads it: plotting, solving and the mouse tools on the
 * private graph, the parser's messages, and the graph Alice (the chair) shares with Bob in a
 * session on the stand-in server, with her follow lock. Runs under Xvfb.
 */
public class CalculatorModuleTest
{
    /**
     * Stops any test, including a stuck await, after 60 seconds.
     */
    @Rule
    public final Timeout timeout = Timeout.seconds(60);

    /**
     * Set only by the sharing test, which is why tearDown checks it for null.
     */
    private LiveSession session;
    private final Window alice = new Window();
    private final Window bob = new Window();

    /** A main window as far as the module uses it: it keeps the items the module adds. */
    static class Window
    {
        final CalculatorModule module = new CalculatorModule();
        final LiveSession.Member member = new LiveSession.Member();
        final JFrame frame = new JFrame();
        final List<Component> items = Collections.synchronizedList(new ArrayList<Component>());
        final LiveSession.App rest = new LiveSession.App();
        /**
         * Index 3 of addInterfaceItem is the component kept in items; every call is then forwarded
         * to rest.app.
         */
        final ModularApp app = (ModularApp) Proxy.newProxyInstance(ModularApp.class.getClassLoader(),
            new Class[] { ModularApp.class }, (proxy, m, a) -> {
                if (m.getName().equals("addInterfaceItem")) {
                    items.add((Component) a[3]);
                }
                return m.invoke(rest.app, a);
            });
        /**
         * Null until load runs.
         */
        CalculatorBean bean;

        /** Loads the module as -load does (transient), with a 202 pixel square graph. */
        Window load()
        {
            module.setTransient(true);
            module.configure(member, frame);
            module.install(app);
            bean = (CalculatorBean) module.getComponent();
            // drawn maps -5..5 onto pixels 1..201 at 20 pixels a unit, so x = -5 falls on pixel 1
            // and x = 5 on pixel 201.
            bean.graph.setSize(202, 202);
            return this;
        }

        void join(LiveSession session, String name) throws Exception
        {
            // The module is loaded before the member joins.
            load();
            session.join(member, name);
        }

        void formula(HistoryInputField field, String text) throws Exception
        {
            // Sets the combo's item directly; type instead goes through the editor's text as the
            // keyboard does.
            SwingUtilities.invokeAndWait(() -> field.setSelectedItem(text));
        }

        /** Types the text into the formula field and enters it (Enter). */
        void type(HistoryInputField field, String text) throws Exception
        {
            range((JTextField) field.getEditor().getEditorComponent(), text);
        }

        void range(JTextField field, String text) throws Exception
        {
            // Setting the text and posting the action in one task acts like pressing Enter in the
            // field.
            SwingUtilities.invokeAndWait(() -> {
                field.setText(text);
                field.postActionEvent();
            });
        }

        void click(AbstractButton b) throws Exception
        {
            // Waits for the click to finish. A click that opens a modal dialog is sent with
            // invokeLater instead, as in the solve test.
            SwingUtilities.invokeAndWait(() -> b.doClick());
        }

        /** Sends a mouse event to the graph (pixel 1 is the graph's first inside the border). */
        void mouse(int id, int x, int y) throws Exception
        {
            // A left-button event with click count 1 is dispatched straight to the graph at graph
            // coordinates.
            SwingUtilities.invokeAndWait(() -> bean.graph.dispatchEvent(new MouseEvent(bean.graph, id,
                System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
        }

        void clickGraph(int x, int y) throws Exception
        {
            mouse(MouseEvent.MOUSE_PRESSED, x, y);
            mouse(MouseEvent.MOUSE_RELEASED, x, y);
        }

        void dragGraph(int x0, int y0, int x1, int y1) throws Exception
        {
            mouse(MouseEvent.MOUSE_PRESSED, x0, y0);
            // One drag event at the midpoint and one at the end. For example, (101,101) to
            // (121,101) drags through (111,101).
            mouse(MouseEvent.MOUSE_DRAGGED, (x0 + x1) / 2, (y0 + y1) / 2);
            mouse(MouseEvent.MOUSE_DRAGGED, x1, y1);
            mouse(MouseEvent.MOUSE_RELEASED, x1, y1);
        }

        CoordSpace space()
        {
            // The current context, whether it is the private or the shared graph.
            return bean.context.getCoordSpace();
        }
    }

    @After
    public void tearDown()
    {
        if (session != null) {
            session.end();
        }
        alice.frame.dispose();
        bob.frame.dispose();
    }

    private static void assertSpace(double minX, double maxX, double minY, double maxY, CoordSpace s)
    {
        assertEquals(minX, s.getMinX(), 1e-9);
        assertEquals(maxX, s.getMaxX(), 1e-9);
        assertEquals(minY, s.getMinY(), 1e-9);
        assertEquals(maxY, s.getMaxY(), 1e-9);
    }

    /** Whether the graph drew the colour near the point (in -5..5 by -5..5, 20 pixels a unit). */
    private static boolean drawn(BufferedImage img, double x, double y, Color c)
    {
        // For (0, -1): px = 1 + 5*20 = 101 and py = 1 + 6*20 = 121. A 5x5 box around that pixel is
        // searched. A pixel matches when its red, green and blue differences from c add up to less
        // than 120.
        int px = (int) Math.round(1 + (x + 5) * 20);
        int py = (int) Math.round(1 + (5 - y) * 20);
        for (int i = px - 2; i <= px + 2; i++) {
            for (int j = py - 2; j <= py + 2; j++) {
                Color p = new Color(img.getRGB(i, j));
                if (Math.abs(p.getRed() - c.getRed()) + Math.abs(p.getGreen() - c.getGreen())
                    + Math.abs(p.getBlue() - c.getBlue()) < 120) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void plotsTwoFormulasAndSolvesForYWithAMark() throws Exception
    {
        Window w = alice.load();
        w.formula(w.bean.f1, "x^2-1");
        w.formula(w.bean.f2, "sin(x)");

        BufferedImage img = new BufferedImage(202, 202, BufferedImage.TYPE_INT_RGB);
        // Paints the graph into an offscreen image of the same size, so pixels can be checked
        // without showing the frame.
        SwingUtilities.invokeAndWait(() -> w.bean.graph.paint(img.getGraphics()));
        // f1 is drawn blue and f2 red. (0,-1) and (2,3) lie on x^2-1, and (0,3) does not.
        assertTrue(drawn(img, 0, -1, Color.blue) && drawn(img, 2, 3, Color.blue));
        assertTrue(drawn(img, Math.PI / 2, 1, Color.red) && drawn(img, -Math.PI / 2, -1, Color.red));
        assertFalse(drawn(img, 0, 3, Color.blue));

        // invokeLater, because the solve dialog is modal and must be answered from this thread.
        SwingUtilities.invokeLater(() -> w.bean.solve1.doClick());
        await(() -> LiveSession.find(ValueInputDialog.class) != null);
        ValueInputDialog dlg = (ValueInputDialog) LiveSession.find(ValueInputDialog.class);
        assertEquals("Solve y = x^2-1", dlg.getTitle());
        SwingUtilities.invokeAndWait(() -> {
            dlg.expression.setSelectedItem("2");
            dlg.markResult.setSelected(true);
            dlg.okButton.doClick();
        });
        // 2^2 - 1 = 3. Because markResult was ticked, the mark is put at (2, 3).
        assertEquals("y = 3 at x = 2", LiveSession.answer(JOptionPane.OK_OPTION));
        assertEquals(2.0, w.bean.lContext.getMark().getX(), 0);
        assertEquals(3.0, w.bean.lContext.getMark().getY(), 0);
    }

    @Test
    public void formulasKeepThePrecedenceOfMinusPowerAndFunctions() throws Exception
    {
        String[] x = { "x" };
        // -x^2 at 3 gives -9, so the minus applies after the power. 2sin(x)^2 at pi/2 gives 2
        // rather than 4, so the power binds to sin(x) before the product.
        assertEquals(-9.0, new Function("-x^2", x).setVariable("x", 3), 1e-12);
        assertEquals(2.0, new Function("2sin(x)^2", x).setVariable("x", Math.PI / 2), 1e-12);
        assertEquals(7.0, new Function("1+2*3", x).eval(), 0);
        assertEquals(1 + Math.PI, new Function("e^0+pi", x).eval(), 1e-12);
        assertEquals(2.0, new Function("ln(e^2)", x).eval(), 1e-12);
        // sqrt of a negative value gives NaN rather than an exception.
        assertTrue(Double.isNaN(new Function("sqrt(x)", x).setVariable("x", -1)));
    }

    @Test
    public void aSignAfterPowerParses() throws Exception
    {
        // 2^-3 = 1/8 = 0.125, so a sign may follow "^".
        assertEquals(0.125, new Function("2^-3", new String[] { "x" }).eval(), 1e-12);
    }

    @Test
    public void rangesGridAndTheAreaMenu() throws Exception
    {
        Window w = alice.load();
        w.range(w.bean.xMin, "-10");
        assertSpace(-10, 5, -5, 5, w.space());
        // text that is no number is put back
        w.range(w.bean.yMax, "abc");
        assertSpace(-10, 5, -5, 5, w.space());
        // The restored text is awaited rather than asserted, since it may be put back later on the
        // event thread.
        await(() -> "5".equals(w.bean.yMax.getText()));

        SwingUtilities.invokeAndWait(() -> w.bean.grid.setSelectedItem("0.5"));
        assertEquals(0.5, w.bean.context.getGridSpacing(), 0);
        SwingUtilities.invokeAndWait(() -> w.bean.grid.setSelectedItem("No grid"));
        // "No grid" sets the spacing below zero.
        assertTrue(w.bean.context.getGridSpacing() < 0);

        w.click(w.bean.center);
        // After xMin became -10, the x range -10..5 is 15 wide; centring it gives -7.5..7.5, and y
        // is unchanged.
        assertSpace(-7.5, 7.5, -5, 5, w.space());
        await(() -> "-7.5".equals(w.bean.xMin.getText()));
        w.click(w.bean.stdLayout);
        assertSpace(-5, 5, -5, 5, w.space());
    }

    @Test
    public void zoomMoveTraceAndMarkWithTheMouse() throws Exception
    {
        Window w = alice.load();
        w.click(w.bean.zoomIn);
        // At 20 pixels a unit, pixel 101 is x = 0 and pixel 61 is y = 5 - 60/20 = 2. Zooming in
        // halves the 10-unit ranges to 5 around (0, 2).
        w.clickGraph(101, 61);
        assertSpace(-2.5, 2.5, -0.5, 4.5, w.space());
        w.click(w.bean.zoomOut);
        // In the 5-unit area, 40 pixels make a unit, so pixel 101 is again (0, 2). Zooming out
        // doubles the ranges to 10 around that point.
        w.clickGraph(101, 101);
        assertSpace(-5, 5, -3, 7, w.space());
        w.click(w.bean.move);
        w.dragGraph(101, 101, 121, 101);
        // A 20-pixel drag to the right moves the area one unit left, from -5..5 to -6..4.
        assertSpace(-6, 4, -3, 7, w.space());
        // a box dragged in zoom-in mode becomes the area
        w.click(w.bean.zoomIn);
        w.dragGraph(1, 1, 101, 101);
        // At 20 pixels a unit in -6..4 by -3..7, pixel 1 is (-6, 7) and pixel 101 is (-1, 2).
        // Those corners become the new area.
        assertSpace(-6, -1, 2, 7, w.space());

        w.click(w.bean.showPoint);
        w.mouse(MouseEvent.MOUSE_MOVED, 41, 81);
        // The area is now 5 units over 200 pixels, 40 to a unit. Pixel 41 is x = -6 + 1 = -5 and
        // pixel 81 is y = 7 - 2 = 5.
        assertEquals("x = -5, y = 5", w.bean.graph.getToolTipText());
        w.clickGraph(41, 81);
        assertEquals(-5.0, w.bean.lContext.getMark().getX(), 1e-9);
        assertEquals(5.0, w.bean.lContext.getMark().getY(), 1e-9);
        // a click on the mark clears it
        w.clickGraph(42, 80);
        assertNull(w.bean.lContext.getMark());
    }

    @Test
    public void badFormulaAndUnknownFunctionGetTheParsersMessages() throws Exception
    {
        Window w = alice.load();
        w.formula(w.bean.f1, "x^^2");
        assertEquals("A value must come before \"^\".", LiveSession.answer(JOptionPane.OK_OPTION));
        // A formula the parser rejects turns the field's text red; the next valid one turns it
        // black again.
        assertEquals(Color.red, w.bean.f1.getForeground());
        w.formula(w.bean.f1, "foo(x)");
        assertEquals("\"foo\" is not a known function.", LiveSession.answer(JOptionPane.OK_OPTION));
        // A rejected formula leaves no function in slot 0 of the private graph.
        assertNull(w.bean.lContext.getFunction(0));
        w.formula(w.bean.f1, "x");
        assertEquals(Color.black, w.bean.f1.getForeground());
    }

    @Test
    public void aBadFormulaTypedAndEnteredGivesOneDialog() throws Exception
    {
        Window w = alice.load();
        w.type(w.bean.f1, "x^^2");
        assertEquals("A value must come before \"^\".", LiveSession.answer(JOptionPane.OK_OPTION));
        // the dialogs queue: the next one is the next formula's, not this one's again
        w.type(w.bean.f1, "foo(x)");
        assertEquals("\"foo\" is not a known function.", LiveSession.answer(JOptionPane.OK_OPTION));
    }

    @Test
    public void bobSeesTheGraphAliceSharesAndFollowsHerLock() throws Exception
    {
        session = new LiveSession(null);
        alice.join(session, "Alice");
        CalculatorBean a = alice.bean;
        // the show items and the lock are in the window; showing asks the window
        assertTrue(alice.items.contains(a.getLockMenuItem()) && alice.items.size() == 3);
        alice.click((AbstractButton) alice.items.get(1));
        assertEquals(1, alice.rest.count("setModuleVisible"));

        // the shared graph opens by itself; the chair may write it
        await(() -> a.context == a.sContext && a.sContext.isWritable() && a.lock.isEnabled());
        alice.formula(a.f1, "x^2-1");

        // Bob, joining later, is brought up to date; he may only look
        bob.join(session, "Bob");
        CalculatorBean b = bob.bean;
        // Bob joined after Alice entered f1, so this checks that the existing state reaches a late
        // joiner.
        await(() -> b.context == b.sContext && "x^2-1".equals(b.f1.getSelectedItem()));
        assertFalse(b.sContext.isWritable());
        // Awaited, since the field is disabled on the event thread after the shared graph opens.
        await(() -> !b.f1.isEnabled());

        alice.formula(a.f2, "sin(x)");
        alice.range(a.xMin, "-10");
        SwingUtilities.invokeAndWait(() -> a.grid.setSelectedItem("0.5"));
        // This click leaves a mark, as Bob's shared context shows. The same click again clears it,
        // like a click on the mark.
        alice.clickGraph(101, 101);
        // One await covers the function, range, grid and mark, so the test does not depend on the
        // order in which the updates arrive.
        await(() -> "sin(x)".equals(b.sContext.getFunctionName(1)) && b.sContext.getCoordSpace().getMinX() == -10
            && b.sContext.getGridSpacing() == 0.5 && b.sContext.getMark() != null);
        assertEquals(Color.red, b.sContext.getFunctionColor(1));
        alice.clickGraph(101, 101);
        await(() -> b.sContext.getMark() == null);

        // Bob's private graph is his own
        SwingUtilities.invokeAndWait(() -> b.selectContext.setSelectedItem("Private"));
        // Switching to Private makes the private context current for Bob, with its own empty slot
        // 0 and an enabled formula field.
        assertSame(b.lContext, b.context);
        assertNull(b.lContext.getFunction(0));
        await(() -> b.f1.isEnabled());

        // locked, Bob follows the shared graph and cannot leave it
        alice.click(a.lock);
        // Locking pulls Bob back to the shared graph and disables his choice of graph. Unlocking
        // enables the choice again.
        await(() -> b.context == b.sContext && !b.selectContext.isEnabled());
        alice.click(a.lock);
        await(() -> b.selectContext.isEnabled());
    }
}
