/*
 * Drives the whiteboard module's file features end to end on a real Swing frame. setUp builds a
 * module, joins it to a live session, places it on a desktop pane and shows the screens navigator.
 * Each test then runs a menu action, answers its file chooser or dialog the way a user would, and
 * checks the resulting screens, files or trees. Work that touches Swing runs on the event thread
 * through invokeAndWait or invokeLater, while the test thread polls for results with await. Tests
 * whose names begin with aPreload or anUnreadablePreload get a preload file configured before the
 * module starts.
 */
package com.dormelio.groupware.whiteboard.module;

import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.LiveSession;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.groupware.whiteboard.module.ui.JDOMNavigator;
import com.dormelio.groupware.whiteboard.module.ui.menu.ImportAfterScreenAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ImportToNavAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavCopyAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavExportAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavPasteMenu;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavPrintAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.PathSelectionDialog;

import com.dormelio.groupware.whiteboard.module.ui.menu.ToolExportWBDAction;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import com.dormelio.groupware.whiteboard.tools.LineToolModel;
import com.dormelio.groupware.whiteboard.tools.RectangleToolModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.dormelio.groupware.whiteboard.module.ui.WBDSaveDialog;
import com.lowagie.text.pdf.PdfReader;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import com.dormelio.gui.imageLoading.ImageInputDialog;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.JTree;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * Alice's whiteboard, loaded as the window loads it, saves screens and selected tools to files and
 * reads them back (also as a preload and in a navigator), imports images and presentations (through
 * the office stand-in), exports PNG and PDF, prints (to the stand-in printer's file) and draws a
 * palette image, through the menus' own actions; file choosers and dialogs are answered as a user
 * would. Runs under Xvfb.
 */
public class WhiteboardFilesTest
{
    /**
     * Created anew for each test; tearDown ends it before the frame is disposed.
     */
    private LiveSession session;
    private final JFrame frame = new JFrame();
    /**
     * The module installs into this object's app field during setUp.
     */
    private final LiveSession.App app = new LiveSession.App();
    private WhiteboardBean bean;
    private WhiteboardContext context;
    private ControllerPane controller;
    /**
     * A fresh temporary directory per test, so tests can reuse file names such as two.wbd;
     * tearDown deletes it with its contents.
     */
    private File dir;
    /**
     * Set only for tests named anUnreadablePreload. It holds the string LiveSession.answer returns
     * after closing the message, and that test expects the string to be non-empty.
     */
    private FutureTask<String> told;

    @Rule
    public final TestName name = new TestName();

    @Before
    public void setUp() throws Exception
    {
        dir = Files.createTempDirectory("wbfiles").toFile();
        session = new LiveSession(null);
        LiveSession.Member alice = new LiveSession.Member();
        WhiteboardModule module = new WhiteboardModule();
        // configure runs before install, and both finish on the event thread before the member
        // joins the session below.
        SwingUtilities.invokeAndWait(() -> {
            module.configure(alice, frame);
            module.install(app.app);
        });
        session.join(alice, "Alice");
        bean = (WhiteboardBean) module.getComponent();
        // The test's method name selects the preload setup. checkArgument must run here, before
        // module.start further down, so that the start sees the preload.
        if (name.getMethodName().startsWith("aPreload")) {
            File wbd = new File(dir, "pre.wbd");
            // Two screens, One and Two, each 400 by 300, which the preload tests expect in this
            // order.
            Files.write(wbd.toPath(), ("<Whiteboard><Screen name=\"One\" size=\"400,300\"/>"
                + "<Screen name=\"Two\" size=\"400,300\"/></Whiteboard>").getBytes());
            // checkArgument gets the flag plus an iterator over the arguments that follow it, here
            // the single file path.
            module.checkArgument("-preload", Arrays.asList(wbd.getPath()).iterator());
        }
        if (name.getMethodName().startsWith("anUnreadablePreload")) {
            File text = new File(dir, "bad.wbd");
            Files.write(text.toPath(), "not a whiteboard".getBytes());
            module.checkArgument("-preload", Arrays.asList(text.getPath()).iterator());
            // the module starts on the event thread, held by the message until it is answered
            new Thread(told = new FutureTask<>(() -> LiveSession.answer(JOptionPane.OK_OPTION))).start();
        }
        SwingUtilities.invokeAndWait(() -> {
            frame.setSize(800, 700);
            frame.setVisible(true);
            // start runs once the frame is visible and before the bean is moved onto the desktop
            // pane.
            module.start();
            // the window's modules sit on its desktop (navigators open there as inner frames)
            JDesktopPane desktop = new JDesktopPane();
            bean.setBounds(0, 0, 780, 660);
            desktop.add(bean);
            frame.setContentPane(desktop);
            frame.validate();
            // the paths the menus take are of the screens explorer's tree, which it builds
            bean.getController().postScreenNavigator(false);
        });
        // These are read after invokeAndWait returns, so the navigator built above already exists.
        controller = bean.getController();
        context = bean.getContext();
    }

    @After
    public void tearDown() throws Exception
    {
        session.end();
        frame.dispose();
        // Files.walk yields each directory before its contents, and reverse order deletes children
        // first. For example, office/program/classes/juh.jar goes before classes, since a
        // non-empty directory cannot be deleted.
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    /**
     * Runs the action on the event thread and answers its file chooser with the file, in the
     * first kind (filter) that takes it unless the kind shown does.
     */
    private void choose(AbstractAction action, File file) throws Exception
    {
        // invokeLater rather than invokeAndWait: the action opens a modal chooser, and the test
        // thread must stay free to find and answer it.
        SwingUtilities.invokeLater(() -> action.actionPerformed(null));
        JFileChooser[] c = new JFileChooser[1];
        // The one-element array lets the lambda hand the found chooser back to this thread.
        await(() -> (c[0] = (JFileChooser) LiveSession.find(JFileChooser.class)) != null);
        SwingUtilities.invokeAndWait(() -> {
            // A filter is switched only while the shown filter rejects the file. Once the first
            // accepting filter is set, the condition fails for the rest, so the first match wins.
            // For example, s.pdf with a filter showing that rejects it ends on the first filter
            // that accepts .pdf.
            for (FileFilter f : c[0].getChoosableFileFilters()) {
                if (!c[0].getFileFilter().accept(file) && f.accept(file)) {
                    c[0].setFileFilter(f);
                }
            }
            // Selecting the file and then approving closes the chooser as pressing its approve
            // button would, and the action carries on with that file.
            c[0].setSelectedFile(file);
            c[0].approveSelection();
        });
    }

    /** The first button in c (of any kind) whose text is text, or any JButton for null. */
    private static AbstractButton button(Container c, String text)
    {
        for (Component child : c.getComponents()) {
            // Search is depth-first in component order. A button that does not match is still a
            // Container, so it is searched too. With null text, the first JButton found anywhere
            // is returned.
            AbstractButton b = child instanceof AbstractButton && (text == null
                ? child instanceof JButton : text.equals(((AbstractButton) child).getText()))
                ? (AbstractButton) child : child instanceof Container ? button((Container) child, text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    private TreePath[] path(ScreenModel screen)
    {
        // Built from the screen's display peer, so the screen must already have one. The
        // class-whiteboard test waits for getDisplayPeer to be non-null for this reason.
        return new TreePath[] {new TreePath(screen.getDisplayPeer().getPath())};
    }

    private ScreenRoot root()
    {
        // The root of whichever screen the controller shows, so indexes in the tests count that
        // root's screens.
        return controller.getScreen().getRoot();
    }

    private void addScreenTwo() throws Exception
    {
        // Adds a 500 by 300 screen named Two under the root, giving several tests the two-screen
        // start they expect: the default Screen 1, then Two.
        SwingUtilities.invokeAndWait(() -> ActionUtilities.createScreen("Two", context,
            new Dimension(500, 300), root(), -1, false));
    }

    @Test
    public void screensSavedToAWbdFileLoadBackAfterTheScreen() throws Exception
    {
        addScreenTwo();
        File file = new File(dir, "two.wbd");
        // A path to the root selects every screen, so the file holds Screen 1 and Two.
        choose(new NavExportAction(context, bean, path(root()), Integer.MAX_VALUE), file);
        // The save finishes asynchronously, so the test polls until the file has content.
        await(() -> file.length() > 0);

        ScreenModel first = root().getFirstScreen();
        choose(new ImportAfterScreenAction(context, bean, path(first)), file);
        // Importing the two saved screens after the first gives Screen 1, Screen 1, Two, Two,
        // which is four screens. The imported Two at index 2 keeps its 500 by 300 size.
        await(() -> root().getScreenCount() == 4);
        assertEquals("Screen 1", root().getScreenAt(0).getScreenName());
        assertEquals("Screen 1", root().getScreenAt(1).getScreenName());
        assertEquals("Two", root().getScreenAt(2).getScreenName());
        assertEquals(new Dimension(500, 300), root().getScreenAt(2).getScreenSize());
    }

    @Test
    public void screensExportAsPngImagesAndPdfPagesOfTheirSize() throws Exception
    {
        addScreenTwo();
        // Exporting two screens to s.png writes numbered files s.0.png and s.1.png. The first,
        // Screen 1, is expected 640 wide. The second, Two, is 300 high.
        choose(new NavExportAction(context, bean, path(root()), Integer.MAX_VALUE), new File(dir, "s.png"));
        File second = new File(dir, "s.1.png");
        // The wait also requires that no WBDSaveDialog is showing, so the export has finished
        // before the files are read.
        await(() -> second.length() > 0 && LiveSession.find(WBDSaveDialog.class) == null);
        assertEquals(640, ImageIO.read(new File(dir, "s.0.png")).getWidth());
        assertEquals(300, ImageIO.read(second).getHeight());

        File pdf = new File(dir, "s.pdf");
        choose(new NavExportAction(context, bean, path(root()), Integer.MAX_VALUE), pdf);
        await(() -> pdf.length() > 0 && LiveSession.find(WBDSaveDialog.class) == null);
        // PdfReader numbers pages from 1 and returns float sizes, which are cast to int for the
        // comparison.
        PdfReader reader = new PdfReader(pdf.getPath());
        assertEquals(2, reader.getNumberOfPages());
        assertEquals(640, (int) reader.getPageSize(1).getWidth());
        assertEquals(300, (int) reader.getPageSize(2).getHeight());
        reader.close();
    }

    @Test
    public void chosenScreensExportInTheirOrderInTheTree() throws Exception
    {
        addScreenTwo();
        ScreenModel[] below = new ScreenModel[2];
        SwingUtilities.invokeAndWait(() -> {
            // A and B are made under the first screen, so in the tree they come before Two.
            below[0] = ActionUtilities.createScreen("A", context, new Dimension(300, 200), root().getFirstScreen(), -1, false);
            below[1] = ActionUtilities.createScreen("B", context, new Dimension(200, 100), root().getFirstScreen(), -1, false);
        });
        // Chosen in the order Two, then B. The export follows tree order instead, so o.0.png is B,
        // 200 wide, and o.1.png is Two, 500 wide.
        TreePath[] chosen = {path(root().getScreenAt(1))[0], path(below[1])[0]};
        choose(new NavExportAction(context, bean, chosen, 1), new File(dir, "o.png"));
        File second = new File(dir, "o.1.png");
        await(() -> second.length() > 0 && LiveSession.find(WBDSaveDialog.class) == null);
        assertEquals(200, ImageIO.read(new File(dir, "o.0.png")).getWidth());
        assertEquals(500, ImageIO.read(second).getWidth());
    }

    @Test
    public void anImageImportedAsAScreenKeepsItsPictureThroughAWbdFile() throws Exception
    {
        File png = new File(dir, "red.png");
        BufferedImage red = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        red.getGraphics().fillRect(0, 0, 200, 100);
        ImageIO.write(red, "png", png);
        choose(new ImportAfterScreenAction(context, bean, path(root().getFirstScreen())), png);
        await(() -> root().getScreenCount() == 2);
        ScreenModel imported = root().getScreenAt(1);
        // The imported picture becomes the first tool of the new screen's first background, at the
        // image's own 200 by 100 size.
        Rectangle placed = ActionUtilities.getFirstBackground(imported).getToolAt(0).getBounds();
        assertEquals(new Dimension(200, 100), placed.getSize());

        File file = new File(dir, "image.wbd");
        choose(new NavExportAction(context, bean, path(imported), 1), file);
        await(() -> file.length() > 0 && LiveSession.find(WBDSaveDialog.class) == null);
        choose(new ImportAfterScreenAction(context, bean, path(imported)), file);
        await(() -> root().getScreenCount() == 3);
        // After the round trip through image.wbd, the third screen's first background tool is
        // still an ImageToolModel with the same image size and bounds.
        ImageToolModel image = (ImageToolModel) ActionUtilities.getFirstBackground(root().getScreenAt(2)).getToolAt(0);
        assertEquals(new Dimension(200, 100), image.getImage().getSize());
        assertEquals(placed, image.getBounds());
    }

    /** Waits for the print service's dialog (page setup, then print) and approves it. */
    private static void approvePrintDialog() throws Exception
    {
        JDialog[] d = new JDialog[1];
        await(() -> {
            for (Window w : Window.getWindows()) {
                // The dialog is matched by its class name string, since that class is internal to
                // the JDK. If several are showing, the last one listed wins.
                if (w.isShowing() && w.getClass().getName().equals("sun.print.ServiceDialog")) {
                    d[0] = (JDialog) w;
                }
            }
            return d[0] != null;
        });
        // The root pane's default button approves the dialog. The wait that follows ensures the
        // second call finds the next dialog and not this one.
        SwingUtilities.invokeAndWait(() -> d[0].getRootPane().getDefaultButton().doClick());
        await(() -> !d[0].isShowing());
    }

    @Test
    public void theChosenScreensPrintOnePageEachToThePrinterFile() throws Exception
    {
        addScreenTwo();
        File ps = new File(dir, "print.ps");
        // The property is set before the action runs and names the file the printer output is
        // written to.
        System.setProperty("print.standin.file", ps.getPath());
        SwingUtilities.invokeLater(() -> new NavPrintAction(context, bean, path(root()), Integer.MAX_VALUE)
            .actionPerformed(null));
        approvePrintDialog();
        approvePrintDialog();
        // %%EOF marks the end of the PostScript document, so the file is read only once it is
        // complete.
        await(() -> ps.exists() && new String(Files.readAllBytes(ps.toPath())).contains("%%EOF"));
        String printed = new String(Files.readAllBytes(ps.toPath()));
        // In PostScript page comments, %%Page: 2 2 is the second page. The absence of a page 3
        // means exactly one page for each of the two screens.
        assertTrue(printed.contains("%%Page: 2 2") && !printed.contains("%%Page: 3"));
    }

    @Test
    public void anImageToolDrawsAnImageOfTheDefaultPalettes() throws Exception
    {
        // Palettes load in the background, and the dialog's palette tab needs them loaded.
        await(() -> WhiteboardModule.isPaletteLoadComplete());
        ImageToolModel tool = new ImageToolModel(context);
        boolean[] chosen = new boolean[1];
        // chooseImage blocks while its modal dialog shows, so it runs later on the event thread
        // and stores its result in the array.
        SwingUtilities.invokeLater(() -> chosen[0] = tool.chooseImage(controller.getScreen(), "Image"));
        ImageInputDialog[] d = new ImageInputDialog[1];
        await(() -> (d[0] = (ImageInputDialog) LiveSession.find(ImageInputDialog.class)) != null);
        SwingUtilities.invokeAndWait(() -> {
            JTabbedPane tabs = (JTabbedPane) LiveSession.find(JTabbedPane.class);
            // Index 1 is the palette tab. Its list is expected to hold three entries, the first of
            // which is blank1.png, 16 by 16.
            tabs.setSelectedIndex(1);
            JList list = (JList) ((JScrollPane) tabs.getComponentAt(1)).getViewport().getView();
            assertEquals(3, list.getModel().getSize());
            list.setSelectedIndex(0);
            d[0].getRootPane().getDefaultButton().doClick();
        });
        await(() -> chosen[0]);
        assertEquals("blank1.png", tool.getImage().getImageFilename());
        assertEquals(new Dimension(16, 16), tool.getImage().getSize());
    }

    @Test
    public void aPresentationImportsOneScreenASlideThroughTheOfficeStandIn() throws Exception
    {
        // An empty soffice file and five empty jars under program/classes, laid out as an office
        // install's program directory. The module is pointed at that soffice file below.
        File office = new File(dir, "office/program");
        new File(office, "classes").mkdirs();
        Files.createFile(new File(office, "soffice").toPath());
        for (String jar : new String[] {"juh", "jurt", "ridl", "sandbox", "unoil"}) {
            Files.createFile(new File(office, "classes/" + jar + ".jar").toPath());
        }
        bean.getStarOfficeInformation().setStarOfficeApplicationPath(new File(office, "soffice").getPath());
        File sxi = new File(dir, "talk.sxi");
        // Each zip entry is a 320 by 240 PNG named with a number and a title. The test expects one
        // screen per entry, named without .png, in entry order.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(sxi))) {
            for (String slide : new String[] {"1 Intro.png", "2 End.png"}) {
                zip.putNextEntry(new ZipEntry(slide));
                ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", zip);
            }
        }
        choose(new ImportAfterScreenAction(context, bean, path(root().getFirstScreen())), sxi);
        SizeDialog[] size = new SizeDialog[1];
        await(() -> (size[0] = (SizeDialog) LiveSession.find(SizeDialog.class)) != null);
        // The first JButton found in the size dialog is clicked to accept it.
        SwingUtilities.invokeAndWait(() -> button(size[0], null).doClick());
        await(() -> root().getScreenCount() == 3);
        assertEquals("1 Intro", root().getScreenAt(1).getScreenName());
        assertEquals("2 End", root().getScreenAt(2).getScreenName());
        assertTrue(ActionUtilities.getFirstBackground(root().getScreenAt(2)).getToolAt(0) instanceof ImageToolModel);
    }

    @Test
    public void aFileThatIsNoWhiteboardOrASaveOfNoScreensIsToldAndChangesNothing() throws Exception
    {
        File text = new File(dir, "notes.wbd");
        Files.write(text.toPath(), "not a whiteboard".getBytes());
        choose(new ImportAfterScreenAction(context, bean, path(root().getFirstScreen())), text);
        // answer closes the message box and returns its text. The bad file leaves the root with
        // its single screen.
        assertTrue(LiveSession.answer(JOptionPane.OK_OPTION).length() > 0);
        assertEquals(1, root().getScreenCount());

        File none = new File(dir, "none.wbd");
        // With no paths given, the action asks through a PathSelectionDialog which screens to
        // export.
        choose(new NavExportAction(context, bean, null, 1), none);
        PathSelectionDialog[] d = new PathSelectionDialog[1];
        await(() -> (d[0] = (PathSelectionDialog) LiveSession.find(PathSelectionDialog.class)) != null);
        SwingUtilities.invokeAndWait(() -> {
            // Choosing selected screens while none is selected makes the action report that and
            // write no file.
            button(d[0], "Selected screens").doClick();
            d[0].getRootPane().getDefaultButton().doClick();
        });
        assertEquals("No screens are selected.", LiveSession.answer(JOptionPane.OK_OPTION));
        assertTrue(!none.exists());
    }

    @Test
    public void aPreloadedFilesScreensTakeThePlaceOfThePrivateGroupsScreen() throws Exception
    {
        ScreenRoot own = context.getDataModel().getPrivateScreens();
        // The wait accepts two or more screens, then the assertion requires exactly two, so an
        // extra screen still fails.
        await(() -> own.getScreenCount() >= 2);
        // they take the place of the group's screen, and the canvas shows the first
        assertEquals(2, own.getScreenCount());
        assertEquals("One", own.getScreenAt(0).getScreenName());
        assertEquals("Two", own.getScreenAt(1).getScreenName());
        await(() -> controller.getScreen() == own.getScreenAt(0));
    }

    @Test
    public void aPreloadedOrPastedScreenIsPrivateInMyWorkAndAScreenPastedIntoTheClassWhiteboardIsNot() throws Exception
    {
        ScreenRoot own = context.getDataModel().getPrivateScreens();
        // the class whiteboard's root comes once the session is joined
        await(() -> own.getScreenCount() == 2 && context.getDataModel().getPublicScreens() != null
            && context.getDataModel().getPublicScreens().getScreenCount() > 0
            && context.getDataModel().getPublicScreens().getFirstScreen().getDisplayPeer() != null);
        ScreenRoot classes = context.getDataModel().getPublicScreens();
        assertTrue(own.getScreenAt(0).isPrivate() && own.getScreenAt(1).isPrivate());
        SwingUtilities.invokeAndWait(() -> {
            // Private screen into the class whiteboard, then class screen into my work. Each paste
            // goes after the target's first screen, so the results are compared at index 1 of each
            // root.
            NavCopyAction.copyScreens(path(own.getFirstScreen()), context);
            NavPasteMenu.pasteScreens(path(classes.getFirstScreen()), context, 1);
            NavCopyAction.copyScreens(path(classes.getFirstScreen()), context);
            NavPasteMenu.pasteScreens(path(own.getFirstScreen()), context, 1);
        });
        assertTrue(!classes.getScreenAt(1).isPrivate());
        assertTrue(own.getScreenAt(1).isPrivate());
    }

    @Test
    public void anUnreadablePreloadIsToldAndMyWorkKeepsItsScreen() throws Exception
    {
        // told.get() blocks until the answering thread has returned the message's text.
        assertTrue(told.get().length() > 0);
        ScreenRoot own = context.getDataModel().getPrivateScreens();
        // The default screen remains the only one, and the controller goes on to show it.
        assertEquals(1, own.getScreenCount());
        await(() -> controller.getScreen() == own.getScreenAt(0));
    }

    @Test
    public void aFilesScreensShowInItsNavigatorTree() throws Exception
    {
        File file = new File(dir, "two.wbd");
        addScreenTwo();
        choose(new NavExportAction(context, bean, path(root()), Integer.MAX_VALUE), file);
        await(() -> file.length() > 0 && LiveSession.find(WBDSaveDialog.class) == null);
        // ImportToNavAction opens the file in a JDOMNavigator on the desktop. The test expects the
        // tree's top node to have one child per saved screen, the second named Two.
        choose(new ImportToNavAction(context, bean), file);
        await(() -> LiveSession.find(JDOMNavigator.class) != null);
        JTree tree = (JTree) LiveSession.find(JTree.class);
        Object top = tree.getModel().getRoot();
        assertEquals(2, tree.getModel().getChildCount(top));
        assertEquals("Two", tree.getModel().getChild(top, 1).toString());
    }

    @Test
    public void selectedToolsSavedToAFileLoadBackWithTheirPlaceAndColour() throws Exception
    {
        ScreenModel screen = controller.getScreen();
        RectangleToolModel box = new RectangleToolModel(context);
        SwingUtilities.invokeAndWait(() -> {
            // The line is added but only the box is selected, so the export should hold one tool.
            screen.add(new LineToolModel(context));
            box.setBounds(new Rectangle(10, 20, 30, 40));
            box.getColor().setColor(Color.red);
            screen.add(box);
            screen.selectTool(box);
        });
        File file = new File(dir, "tools.wbd");
        choose(new ToolExportWBDAction(context, bean, screen), file);
        await(() -> file.length() > 0 && LiveSession.find(WBDSaveDialog.class) == null);
        // Importing a file of tools after the current screen adds one new screen, the second, that
        // holds the saved tools.
        choose(new ImportAfterScreenAction(context, bean, path(screen)), file);
        await(() -> root().getScreenCount() == 2);
        ScreenModel loaded = root().getScreenAt(1);
        assertEquals(1, loaded.getToolCount());
        RectangleToolModel copy = (RectangleToolModel) loaded.getToolAt(0);
        // The copy keeps the box's bounds of 10, 20, 30, 40 and its red colour through the file.
        assertEquals(new Rectangle(10, 20, 30, 40), copy.getBounds());
        assertEquals(Color.red, copy.getColor().getColor());
    }
}
