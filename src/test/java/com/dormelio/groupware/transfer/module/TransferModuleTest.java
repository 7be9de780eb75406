/*
 * Runs the Transfer module end to end: each Window builds a module, shows its pane in a frame and
 * joins the one LiveSession, and the tests then press the pane's buttons, fill in its file
 * choosers and Load URL dialogs, and read the results back from each pane's table. setUp has to
 * keep its order: Alice joins, the file transfer and disconnect query APIs she published are
 * revoked, and only then does Bob join, so Imps.findBest later returns his. A proxy app keeps the
 * access column and title the module hands over, which the tests use to grant or take Bob's
 * access. Dialog answers go through LiveSession.answer, and every wait is a polled await.
 */
package com.dormelio.groupware.transfer.module;

import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.AccessInfoColumn;
import com.dormelio.groupware.LiveSession;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.imps.DisconnectQueryAPI;
import com.dormelio.groupware.imps.FileTransferClientAPI;
import com.dormelio.groupware.imps.filetransfer.FileTransferException;
import com.dormelio.groupware.imps.filetransfer.FileTransferItem;
import com.dormelio.groupware.imps.filetransfer.FileTransferListener;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ClientInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Random;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Alice (the chair, first to join) and Bob share files through the Transfer module in a session
 * on the stand-in server, which stores and passes on the files. Each window holds the module's
 * File Sharing pane. Both programs run in this JVM, where the APIs a module publishes are shared:
 * Alice's are withdrawn once her pane has its client, so Bob's are the ones found. Runs under Xvfb.
 */
public class TransferModuleTest
{
    /**
     * Gives each test its own folder for the shared, saved and log files; JUnit deletes it after
     * the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LiveSession session;
    private Window alice, bob;

    /**
     * One participant's program: the module, its member, its frame, and what the proxy app caught
     * from the module.
     */
    static class Window
    {
        final TransferModule module = new TransferModule();
        final LiveSession.Member member = new LiveSession.Member();
        final JFrame frame = new JFrame();
        TransferBean bean;
        /**
         * Filled in by the proxy when the module calls setColumnVisible on its app; the access
         * tests expect that call to have come during join.
         */
        AccessInfoColumn column;
        String title;

        void join(LiveSession session, String name) throws Exception
        {
            LiveSession.App rest = new LiveSession.App();
            module.configure(member, frame);
            // The proxy forwards every ModularApp call to the LiveSession app and keeps the second
            // argument of setColumnVisible and setModuleTitle.
            module.install((ModularApp) Proxy.newProxyInstance(ModularApp.class.getClassLoader(),
                new Class[] { ModularApp.class }, (proxy, m, a) -> {
                    if (m.getName().equals("setColumnVisible")) column = (AccessInfoColumn) a[1];
                    if (m.getName().equals("setModuleTitle")) title = (String) a[1];
                    // The forwarded call's return value goes back to the module unchanged.
                    return m.invoke(rest.app, a);
                }));
            module.setColumnVisible(true);
            bean = (TransferBean) module.getComponent();
            // The pane is added and shown on the event thread; invokeAndWait keeps the join from
            // starting before the frame is visible.
            SwingUtilities.invokeAndWait(() -> {
                frame.add(bean);
                frame.pack();
                frame.setVisible(true);
            });
            session.join(member, name);
            // Waiting for the member's own client entry means later lookups by name or address
            // find this participant.
            await(() -> member.getClientList().getMyClient() != null);
        }

        /** Clicks the button on the event thread; returns the part of the type of the dialog it opens. */
        static <T> T open(Runnable button, Class<T> type) throws Exception
        {
            // invokeLater rather than invokeAndWait, because a dialog the button opens can block
            // the call until it closes; the dialog is then found by polling.
            SwingUtilities.invokeLater(button);
            // A one-element array lets the lambda store what it found, since a lambda can only
            // capture effectively final locals.
            Object[] found = new Object[1];
            await(() -> (found[0] = LiveSession.find(type)) != null);
            return type.cast(found[0]);
        }

        /** Chooses the file in the chooser the button opens. */
        void choose(Runnable button, File f) throws Exception
        {
            approve(open(button, JFileChooser.class), f);
        }

        static void approve(JFileChooser chooser, File f) throws Exception
        {
            // Approving the selection closes the chooser, and the code that opened it goes on with
            // the chosen file.
            SwingUtilities.invokeAndWait(() -> {
                chooser.setSelectedFile(f);
                chooser.approveSelection();
            });
        }

        /** Loads the URL through the Load URL dialog. */
        void loadURL(String url, boolean push) throws Exception
        {
            submit(open(() -> bean.loadURLBtn.doClick(), LoadDialog.class), url, push);
        }

        static void submit(LoadDialog dlg, String url, boolean push) throws Exception
        {
            SwingUtilities.invokeAndWait(() -> {
                ((JTextField) LiveSession.find(JTextField.class)).setText(url);
                ((JCheckBox) LiveSession.find(JCheckBox.class)).setSelected(push);
                // The default button submits the dialog as pressing Enter would.
                dlg.getRootPane().getDefaultButton().doClick();
            });
        }

        int rows()
        {
            return bean.table.getRowCount();
        }

        /** The row of the named file. */
        int row(String name)
        {
            // Searches by the file name in column 0; -1 when no row has that name.
            for (int row = 0; row < rows(); row++) {
                if (bean.table.getValueAt(row, 0).equals(name)) return row;
            }
            return -1;
        }

        Object cell(String name, int col)
        {
            return bean.table.getValueAt(row(name), col);
        }

        /** Saves the named file through the Save button. */
        void save(String name, File to) throws Exception
        {
            // The row is selected first so that the Save button acts on that file.
            SwingUtilities.invokeAndWait(() -> bean.table.setRowSelectionInterval(row(name), row(name)));
            choose(() -> bean.saveBtn.doClick(), to);
        }
    }

    @Before
    public void setUp() throws Exception
    {
        System.setProperty("browser.standin.log", tmp.newFile("browser.log").getPath());
        session = new LiveSession(null);
        alice = new Window();
        alice.join(session, "Alice");
        Imps.revokeAPI(FileTransferClientAPI.class, Imps.findBest(FileTransferClientAPI.class));
        Imps.revokeAPI(DisconnectQueryAPI.class, Imps.findBest(DisconnectQueryAPI.class));
        bob = new Window();
        bob.join(session, "Bob");
        // Tests start only when Alice can share files and already sees Bob in her client list.
        await(() -> alice.bean.loadFileBtn.isEnabled() && alice.member.getClientList().get("Bob") != null);
    }

    @After
    public void tearDown()
    {
        // Both modules are unconfigured before the session ends.
        alice.module.unconfigure();
        bob.module.unconfigure();
        session.end();
        alice.frame.dispose();
        bob.frame.dispose();
    }

    /**
     * Seeding Random with the size makes the content repeatable: two files of one size get the
     * same bytes.
     */
    private File random(String name, int size) throws Exception
    {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void aliceSharesAFileAndAURLAndBobSavesThemAsTheyCame() throws Exception
    {
        File notes = random("notes.pdf", 30000);
        File page = random("page.html", 2000);
        alice.choose(() -> alice.bean.loadFileBtn.doClick(), notes);
        alice.loadURL(page.toURI().toURL().toString(), true);

        await(() -> bob.rows() == 2);
        assertEquals("Alice", bob.cell("page.html", 1));
        // his progress: all of it here, both participants have it all, the server has it all
        await(() -> ((long[]) bob.cell("notes.pdf", 2))[1] == 30000 && ((short[]) bob.cell("notes.pdf", 3))[4] == 2);
        assertEquals(100, bob.cell("notes.pdf", 4));

        File saved = new File(tmp.getRoot(), "saved.pdf");
        bob.save("notes.pdf", saved);
        // The save finishes after the chooser closes, so the test waits until all 30000 bytes are
        // on disk before comparing.
        await(() -> saved.length() == 30000);
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(saved.toPath()));

        // the pushed page was opened for both, from a copy of its own
        File log = new File(System.getProperty("browser.standin.log"));
        // One line per participant the page was pushed to; the second line's URL is turned into a
        // file path to compare its bytes with the page.
        await(() -> Files.readAllLines(log.toPath()).size() == 2);
        File opened = new File(new java.net.URL(Files.readAllLines(log.toPath()).get(1)).toURI());
        assertArrayEquals(Files.readAllBytes(page.toPath()), Files.readAllBytes(opened.toPath()));
    }

    @Test
    public void theChairGivesBobAccessAndAMissingURLAndAFileOverTheQuotaAreRefused() throws Exception
    {
        // push is false, and the file does not exist, so the only result expected is the error
        // dialog.
        alice.loadURL("file:/no/such/lesson.html", false);
        String msg = LiveSession.answer(JOptionPane.OK_OPTION);
        assertTrue(msg, msg.startsWith("Could not open lesson.html"));

        assertFalse(bob.bean.loadFileBtn.isEnabled());
        // Registers the column on Alice's client list, with a listener that ignores its events,
        // before the first click.
        alice.column.addListeners(alice.member.getClientList(), e -> { });
        // Each handleClick on Bob's entry flips his access; here it grants it, and the enabled
        // load button shows it arrived.
        alice.column.handleClick(alice.member.getClientList().get("Bob"), true);
        await(() -> bob.bean.loadFileBtn.isEnabled());

        File big = tmp.newFile("big.iso");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 9 << 20 is 9437184 bytes; setLength makes the file that big without writing data.
            f.setLength(9 << 20);
        }
        bob.choose(() -> bob.bean.loadFileBtn.doClick(), big);
        assertTrue(LiveSession.answer(JOptionPane.OK_OPTION).startsWith("big.iso is too large to share"));
        // the refused file leaves nothing behind
        await(() -> bob.rows() == 0);
    }

    @Test
    public void bobWhoseAccessIsTakenWhileHisDialogIsOpenSharesNothing() throws Exception
    {
        ClientInfo b = alice.member.getClientList().get("Bob");
        alice.column.addListeners(alice.member.getClientList(), e -> { });
        // Clicks alternate: this one grants access, the next one takes it back while the chooser
        // is still open.
        alice.column.handleClick(b, true);
        await(() -> bob.bean.loadFileBtn.isEnabled());
        JFileChooser chooser = Window.open(() -> bob.bean.loadFileBtn.doClick(), JFileChooser.class);
        alice.column.handleClick(b, true);
        await(() -> !bob.bean.loadFileBtn.isEnabled());
        // The file is approved only after the load button has gone disabled, so the share is
        // attempted without access.
        Window.approve(chooser, random("notes.pdf", 3000));
        String msg = LiveSession.answer(JOptionPane.OK_OPTION);
        assertTrue(msg, msg.startsWith("notes.pdf was not shared"));

        // The same grant-then-take sequence is repeated for the Load URL dialog.
        alice.column.handleClick(b, true);
        await(() -> bob.bean.loadURLBtn.isEnabled());
        LoadDialog dlg = Window.open(() -> bob.bean.loadURLBtn.doClick(), LoadDialog.class);
        alice.column.handleClick(b, true);
        await(() -> !bob.bean.loadURLBtn.isEnabled());
        String url = random("page.html", 2000).toURI().toURL().toString();
        Window.submit(dlg, url, false);
        msg = LiveSession.answer(JOptionPane.OK_OPTION);
        assertTrue(msg, msg.startsWith(url + " was not shared"));
        // the refused file left nothing behind
        await(() -> bob.rows() == 0 && alice.rows() == 0);
    }

    @Test
    public void theWindowIsTitledWithoutTheMenusMnemonicMark() throws Exception
    {
        // The title the module passed to setModuleTitle, caught by the proxy during install.
        assertEquals("File Sharing", alice.title);
    }

    @Test
    public void anotherUserOfBobsFileSharingLettingGoLeavesHisPaneWorking() throws Exception
    {
        // Bob's API, because Alice's was revoked in setUp.
        FileTransferClientAPI api = (FileTransferClientAPI) Imps.findBest(FileTransferClientAPI.class);
        // Another client of Bob's file transfer is opened and disposed at once; the test then
        // checks his pane still gets new files.
        api.getInstance(TransferBean.INSTANCE, new FileTransferListener() {
            public void fileAdded(FileTransferItem f) { }
            public void fileRemoved(FileTransferItem f) { }
            public void fileChanged(FileTransferItem f) { }
            public void transferError(FileTransferException e) { }
        }).dispose();

        alice.choose(() -> alice.bean.loadFileBtn.doClick(), random("notes.pdf", 3000));
        await(() -> bob.rows() == 1);
    }

    @Test
    public void hangingUpWhileAFileIsOnItsWayAsksFirst() throws Exception
    {
        // 600000 bytes, so that the check below can be made after Bob's row appears and again
        // after all of it has reached him.
        alice.choose(() -> alice.bean.loadFileBtn.doClick(), random("video.mpg", 600000));
        await(() -> bob.rows() == 1);
        // Bob's disconnect query, since Alice's was revoked in setUp.
        DisconnectQueryAPI query = (DisconnectQueryAPI) Imps.findBest(DisconnectQueryAPI.class);
        assertEquals(DisconnectQueryAPI.DISCONNECT_OK, query.mayDisconnect());
        await(() -> ((long[]) bob.cell("video.mpg", 2))[1] == 600000);
        assertEquals(DisconnectQueryAPI.DISCONNECT_CONFIRMED, query.mayDisconnect());
    }
}
