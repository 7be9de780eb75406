package com.dormelio.vclass.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program through its entry point (com.dormelio.live.academic.Main) in a JVM of its
 * own, since quitting ends in System.exit. The started JVM runs {@link #main}, which drives the
 * windows as a user would and prints what it sees. Runs under Xvfb.
 */
public class VClassStartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * First start: the licence shows and is accepted through its dialog, the window opens enabled
     * with its modules; a layout chosen from the View menu is saved on exit and read at the next
     * start, while a layout forced by -layout holds for its session only.
     */
    @Test
    public void startsAcceptsTheLicenceAndKeepsTheSettings() throws Exception {
        File home = tmp.newFolder("home");

        String first = run(home, 1, "layout:wide");
        assertTrue(first, first.contains("licence accepted"));
        assertTrue(first, first.contains("window enabled"));
        assertTrue(first, first.contains("module: Online\n") && first.contains("module: Participant Info\n")
            && first.contains("module: Recorder\n"));
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(new File(home, ".vclass.props"))) {
            props.load(in);
        }
        assertEquals("wide", props.getProperty("vclass.layoutName"));
        assertTrue(props.containsKey("vclass.lastVersion"));

        // The licence of this version was accepted: it isn't shown again.
        String forced = run(home, 1, "help", "-layout", "tall", "-unload", "Recorder");
        assertFalse(forced, forced.contains("licence"));
        assertTrue(forced, forced.contains("layout: tall"));
        assertFalse(forced, forced.contains("module: Recorder\n"));
        // The help items hand the branding's pages to the web browser (here its stand-in).
        assertEquals(Arrays.asList("http://localhost/help/chair.html", "http://localhost/help/participant.html",
            "http://localhost/support.html"), Files.readAllLines(new File(tmp.getRoot(), "browser-standin.log").toPath()));

        String next = run(home, 1, "quit");
        assertTrue(next, next.contains("layout: wide"));
    }

    /** An option that neither the window nor a module takes is shown and ends the program. */
    @Test
    public void badOptionShowsItsMessage() throws Exception {
        String out = run(tmp.newFolder("home"), 2, "quit", "-noSuchOption");
        assertTrue(out, out.contains("message: Unknown command-line option: -noSuchOption"));
    }

    /** -layout given without its name is shown as a bad option too, instead of ending the start. */
    @Test
    public void layoutWithoutNameShowsItsMessage() throws Exception {
        String out = run(tmp.newFolder("home"), 2, "quit", "-layout");
        assertTrue(out, out.contains("message: Unknown command-line option: -layout"));
    }

    /**
     * Runs {@link #main} in a new JVM and returns what it printed; checks its exit status (a quit
     * through the File menu ends with 1, a bad option with 2).
     */
    private String run(File home, int status, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + home.getPath(), "-Djava.io.tmpdir=" + tmp.getRoot().getPath(),
            "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), VClassStartTest.class.getName()));
        cmd.addAll(Arrays.asList(args));
        File out = tmp.newFile();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        boolean done = p.waitFor(120, TimeUnit.SECONDS);
        if (!done)
            p.destroyForcibly().waitFor();
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, done);
        assertEquals(text, status, p.exitValue());
        return text;
    }

    /**
     * Driver run in the started JVM: {@code quit}, {@code help} (choose the three help items, then
     * quit) or {@code layout:NAME} (choose that layout from the View menu, then quit), then the
     * program's own arguments. The licence is accepted through
     * its dialog; message dialogs are printed and closed, and the question for the session server
     * (there is none here) is cancelled.
     */
    public static void main(String[] args) throws Exception {
        com.dormelio.live.academic.Main.main(Arrays.copyOfRange(args, 1, args.length));

        VClass v = null;
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            final VClassLicense licence = (VClassLicense) find(VClassLicense.class);
            if (licence != null) {
                SwingUtilities.invokeAndWait(() -> {
                    licence.agree.doClick();
                    licence.okButton.doClick();
                });
                System.out.println("licence accepted");
            }
            final JOptionPane pane = (JOptionPane) find(JOptionPane.class);
            if (pane != null) {
                if (pane.getMessage() instanceof String)
                    System.out.println("message: " + pane.getMessage());
                SwingUtilities.invokeAndWait(() -> pane.setValue(Integer.valueOf(JOptionPane.CANCEL_OPTION)));
            }
            v = (VClass) find(VClass.class);
            if (v != null && v.isEnabled() && VClass.licenseAccepted)
                break;
            Thread.sleep(200);
        }
        if (System.currentTimeMillis() >= end) {
            System.out.println("timed out");
            System.exit(3);
        }
        final VClass vclass = v;
        System.out.println("window enabled");
        SwingUtilities.invokeAndWait(() -> {
            for (Iterator i = vclass.modules.keySet().iterator(); i.hasNext(); )
                System.out.println("module: " + ((com.dormelio.groupware.Module) i.next()).getModuleName());
            System.out.println("layout: " + vclass.currentLayout.name);
        });

        if (args[0].equals("help")) {
            SwingUtilities.invokeAndWait(() -> {
                vclass.menuChairHelp.doClick();
                vclass.menuParticipantHelp.doClick();
                vclass.menuHelpSupport.doClick();
            });
        }
        if (args[0].startsWith("layout:")) {
            final String name = ((VClass.LayoutInfo) vclass.layouts.get(args[0].substring(7))).localName;
            SwingUtilities.invokeAndWait(() -> {
                for (Component c : vclass.layoutSubmenu.getMenuComponents())
                    if (c instanceof AbstractButton && ((AbstractButton) c).getText().equals(name))
                        ((AbstractButton) c).doClick();
            });
        }
        SwingUtilities.invokeLater(() -> vclass.fileExit_actionPerformed(null));
    }

    /** Waits up to a minute for a showing window or component of the given class. */
    private static Component waitFor(Class<?> type) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Component c = find(type);
            if (c != null)
                return c;
            Thread.sleep(200);
        }
        throw new IllegalStateException("no " + type.getName() + " showed");
    }

    private static Component find(Class<?> type) {
        for (Window w : Window.getWindows()) {
            Component c = find(w, type);
            if (c != null)
                return c;
        }
        return null;
    }

    private static Component find(Component c, Class<?> type) {
        if (!c.isShowing())
            return null;
        if (type.isInstance(c))
            return c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                Component found = find(child, type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
