/*
 * Runs the Profile module end to end, with each participant built as a Person. A Person first
 * points the JVM-wide user.home at its own folder under the temporary root. It then configures the
 * module and installs it into a proxy ModularApp that only records the items the module adds and
 * the visibility flags it sets, and finally joins the session. Tests find menu items by text
 * through those records and drive ProfileEditor dialogs and file choosers on the Swing event
 * thread. They check the results in saved profile files, a browser log and the served photo, and
 * tearDown unconfigures every module and restores the real home.
 */
package com.dormelio.groupware.profile.module;

import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.LiveSession;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.imps.ProfileDataAPI;
import com.dormelio.groupware.profile.Profile;
import com.dormelio.groupware.profile.ProfileItemID;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Alice (the chair, first to join) and Bob work the Profile module in a session on the stand-in
 * server, through the module's own menu items and its editor, each with a home folder of their own.
 * Runs under Xvfb.
 */
public class ProfileModuleTest
{
    /**
     * Each test gets a fresh root holding the participants' homes, photos, logs and vCards, so
     * nothing saved in one test is found by the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Read when the test object is built, before any Person changes the property, so tearDown can
     * put the real home back for later tests in the same JVM.
     */
    private final String home = System.getProperty("user.home");
    private final JFrame frame = new JFrame();
    /**
     * Assigned inside each test rather than here, because some tests save profiles before the
     * session exists; the editor-only tests never create one, hence the null check in tearDown.
     */
    private LiveSession session;
    /**
     * Every Person adds itself so tearDown can unconfigure its module; the restart in the first
     * test unconfigures by hand and clears the list, so the old module is not unconfigured a
     * second time.
     */
    private final List<Person> people = new ArrayList<Person>();

    /** A participant with the Profile module; the app keeps the items the module adds and shows. */
    class Person implements ParticipantSelector
    {
        final LiveSession.Member member = new LiveSession.Member();
        final ProfileModule module;
        final List<Component> added = new ArrayList<Component>();
        /**
         * Keeps the latest flag given for each item; it is read from the test thread inside await
         * conditions while the module keeps updating it.
         */
        final Map<Component, Boolean> shown = new ConcurrentHashMap<Component, Boolean>();
        /**
         * Starts empty, so the module is told of no selected participant until offersView sets
         * one.
         */
        ClientInfo[] selected = new ClientInfo[0];

        Person(String name) throws Exception
        {
            // The home folder is named after the participant, the same folder profile() writes to,
            // so a profile saved beforehand sits in this Person's home.
            File dir = new File(tmp.getRoot(), name);
            dir.mkdirs();
            // The property is JVM-wide: creating a second Person overwrites it, so it must be set
            // before the module is configured for this participant.
            System.setProperty("user.home", dir.getPath());
            module = new ProfileModule();
            module.configure(member, frame);
            // Every ModularApp call returns null; only addInterfaceItem (component as argument 3)
            // and setInterfaceItemVisible (component as argument 3, flag as argument 4) are
            // recorded.
            module.install((ModularApp) Proxy.newProxyInstance(ModularApp.class.getClassLoader(),
                new Class[] { ModularApp.class }, (p, m, a) -> {
                    if (m.getName().equals("addInterfaceItem")) added.add((Component) a[3]);
                    if (m.getName().equals("setInterfaceItemVisible")) shown.put((Component) a[3], (Boolean) a[4]);
                    return null;
                }));
            // This Person is both the source and the selector of the event, so the module can read
            // its (still empty) selection through the ParticipantSelector methods below.
            module.participantSelectionChanged(new ParticipantSelectionEvent(this, 1, this));
            people.add(this);
            session.join(member, name);
        }

        /** The item of that text the module added or shows (and whether it shows it). */
        AbstractButton item(String text)
        {
            // A breadth-first walk over a copy: menus append their children to the end of the
            // list, so nested submenus are searched too. An index loop is used because an iterator
            // would throw once the list grows during iteration.
            List<Component> all = new ArrayList<Component>(added);
            all.addAll(shown.keySet());
            for (int i = 0; i < all.size(); i++) {
                Component c = all.get(i);
                if (c instanceof JMenu) {
                    all.addAll(List.of(((JMenu) c).getMenuComponents()));
                }
                if (c instanceof AbstractButton && ((AbstractButton) c).getText().equals(text)) {
                    return (AbstractButton) c;
                }
            }
            // Null when no added or shown item, at any menu depth, has that text; the first match
            // wins when an item is both added and shown.
            return null;
        }

        /** Selects the other participant; true if the module then offers to view their profile. */
        boolean offersView(Person other)
        {
            // A selection of exactly one: the other participant as this member's own client list
            // holds them, looked up by address.
            selected = new ClientInfo[] { member.getClientList().get(other.member.getAddress()) };
            module.participantSelectionChanged(new ParticipantSelectionEvent(this, 3, this));
            // A missing entry counts as not offered, since Boolean.TRUE.equals gives false for
            // null.
            return Boolean.TRUE.equals(shown.get(item("View Profile...")));
        }

        public int getSelectedParticipantCount() { return selected.length; }
        public ClientInfo[] getSelectedParticipants() { return selected; }
        public int getSelectedGroupCount() { return 0; }
        public ClientGroup[] getSelectedGroups() { return new ClientGroup[0]; }
    }

    @After
    public void tearDown()
    {
        if (session != null) {
            session.end();
        }
        for (Person p : people) {
            p.module.unconfigure();
        }
        frame.dispose();
        System.setProperty("user.home", home);
    }

    /** Clicks an item (or button) whose action shows a modal dialog, and returns at once. */
    private static void click(AbstractButton b)
    {
        // invokeLater, not invokeAndWait: the modal dialog would block the event thread inside
        // doClick, so callers wait for the dialog with find instead.
        SwingUtilities.invokeLater(() -> b.doClick());
    }

    private static ProfileEditor editor() throws Exception
    {
        await(() -> LiveSession.find(ProfileEditor.class) != null);
        return (ProfileEditor) LiveSession.find(ProfileEditor.class);
    }

    /** Picks the file in the file chooser showing. */
    private static void choose(File f) throws Exception
    {
        await(() -> LiveSession.find(JFileChooser.class) != null);
        JFileChooser ch = (JFileChooser) LiveSession.find(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            ch.setSelectedFile(f);
            ch.approveSelection();
        });
    }

    private File jpeg() throws Exception
    {
        // A 40 by 30 all-black JPEG; newFile throws if the name already exists, so each test calls
        // this at most once.
        File f = tmp.newFile("photo.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** Saves a profile in the participant's home before they start. */
    private void profile(String name, String full, String workMail, File photo) throws Exception
    {
        // Sets the module's item factory on Profile before a profile is built or read here.
        Profile.setProfileItemFactory(new ModuleProfileItemFactory());
        Profile p = new Profile();
        p.set(ProfileItemID.FULL_NAME, full);
        p.set(ProfileItemID.WORK_EMAIL, workMail);
        if (photo != null) {
            p.set(new ImageProfileItem(ProfileItemID.PHOTO, Files.readAllBytes(photo.toPath()), "image/jpeg"));
        }
        new File(tmp.getRoot(), name).mkdirs();
        // The file lands at the path the matching Person later uses as home, so that participant
        // starts with this profile already saved.
        p.save(new File(tmp.getRoot(), name + "/.vclass.profile"));
    }

    /** Whether the profile is saved, with or without a photo; false while it is still being written. */
    private static boolean savedWithPhoto(File f, boolean photo)
    {
        try {
            // Any failure while reading, such as a half-written file, counts as not saved yet, so
            // await keeps polling instead of failing.
            return f.exists() && new Profile(f).contains(ProfileItemID.PHOTO) == photo;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void aliceEditsHerProfileWhichIsReadAtTheNextStart() throws Exception
    {
        session = new LiveSession(null);
        Person alice = new Person("Alice");
        File saved = new File(tmp.getRoot(), "Alice/.vclass.profile");

        click(alice.item("Edit My Profile..."));
        ProfileEditor ed = editor();
        SwingUtilities.invokeAndWait(() -> {
            ed.firstName.setText("Alice");
            ed.lastName.setText("Smith");
            ed.workEmail.setText("alice@school.example");
        });
        click(ed.photoBtn);
        choose(jpeg());
        // Choosing the file is asynchronous; the editor's avatar leaves the NOT_AVAILABLE
        // placeholder only once the photo has been loaded.
        await(() -> ed.avatar != ed.NOT_AVAILABLE);
        SwingUtilities.invokeAndWait(() -> ed.okBtn.doClick());
        await(() -> savedWithPhoto(saved, true));
        // The saved full name is the first and last names typed above joined by a space.
        assertEquals("Alice Smith", new Profile(saved).getString(ProfileItemID.FULL_NAME));

        // clearing the photo takes it out of the saved profile
        click(alice.item("Edit My Profile..."));
        ProfileEditor ed2 = editor();
        SwingUtilities.invokeAndWait(() -> {
            // Both clicks run in one task on the event thread: the photo is cleared, then OK saves
            // the profile without it.
            ed2.clearBtn.doClick();
            ed2.okBtn.doClick();
        });
        await(() -> savedWithPhoto(saved, false));

        // the next start reads it back
        alice.member.hangup();
        // The module is unconfigured and the list cleared before the new Person is made, so
        // tearDown handles only the restarted module.
        alice.module.unconfigure();
        people.clear();
        // The same name points user.home back at the same folder, so the new module starts from
        // the profile saved above.
        Person again = new Person("Alice");
        click(again.item("Edit My Profile..."));
        ProfileEditor shown = editor();
        assertEquals("alice@school.example", shown.workEmail.getText());
        assertEquals("Alice Smith", shown.fullName.getText());
        // Cancel closes the editor without saving anything over the file.
        SwingUtilities.invokeAndWait(() -> shown.cancelBtn.doClick());
    }

    @Test
    public void bobViewsAndMailsAlicesProfileAndItsPhotoIsServed() throws Exception
    {
        File photo = jpeg();
        File log = tmp.newFile("browser.log");
        // The browser launch is written to this log, which the mail step reads back.
        System.setProperty("browser.standin.log", log.getPath());
        profile("Alice", "Alice Smith", "alice@school.example", photo);
        session = new LiveSession(null);
        Person alice = new Person("Alice");
        Person bob = new Person("Bob");
        // Bob can only be offered View Profile once Alice is in his client list with her profile,
        // so the selection is retried until that holds.
        await(() -> bob.offersView(alice));

        click(bob.item("View Profile..."));
        ProfileEditor ed = editor();
        assertEquals("View Profile", ed.getTitle());
        // A viewed profile opens read-only: the title differs and OK is hidden.
        assertFalse(ed.okBtn.isVisible());
        assertEquals("Alice Smith", ed.fullName.getText());
        SwingUtilities.invokeAndWait(() -> ed.cancelBtn.doClick());

        SwingUtilities.invokeAndWait(() -> bob.item("Send Mail to Work Address").doClick());
        // Exactly one line: the mailto URI built from Alice's saved work address.
        assertEquals(List.of("mailto:alice@school.example"), Files.readAllLines(log.toPath()));

        // the profile's HTML shows the photo from the local profile web address
        String html = ((ProfileDataAPI) Imps.findBest(ProfileDataAPI.class)).getProfileHTML(alice.member.getAddress());
        // The photo address must be the loopback address on any port, followed by Alice's address
        // and /photo; the dots are escaped so they match only literal dots.
        Matcher src = Pattern.compile("src=\"(http://127\\.0\\.0\\.1:\\d+/" + alice.member.getAddress() + "/photo)\"").matcher(html);
        assertTrue(html, src.find());
        try (InputStream in = new URL(src.group(1)).openStream()) {
            // The served bytes must equal the original file byte for byte.
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void theChairsDistributionDecidesWhoseProfilesGoOut() throws Exception
    {
        profile("Alice", "Alice Smith", "alice@school.example", null);
        profile("Bob", "Bob Jones", "bob@school.example", null);
        session = new LiveSession(null);
        Person alice = new Person("Alice");
        Person bob = new Person("Bob");
        // Both must see each other's profile first, so that the later absence is caused by the
        // chair's choice.
        await(() -> bob.offersView(alice) && alice.offersView(bob));

        SwingUtilities.invokeAndWait(() -> alice.item("Share No Profiles").doClick());
        await(() -> !bob.offersView(alice) && !alice.offersView(bob));

        // moderators only: the chair's profile goes out, Bob's does not
        SwingUtilities.invokeAndWait(() -> alice.item("Share Profiles of Moderators Only").doClick());
        await(() -> bob.offersView(alice));
        // A missing offer cannot be awaited, so the test pauses to let the change arrive before
        // asserting that Bob's profile is not shown.
        Thread.sleep(500);
        assertFalse(alice.offersView(bob));

        SwingUtilities.invokeAndWait(() -> alice.item("Share All Profiles").doClick());
        await(() -> alice.offersView(bob));
    }

    @Test
    public void aProfileWithoutAFullNameShowsTheJoinedNames() throws Exception
    {
        Profile.setProfileItemFactory(new ModuleProfileItemFactory());
        Profile p = new Profile();
        p.set(ProfileItemID.FIRST_NAME, "Alice");
        p.set(ProfileItemID.LAST_NAME, "Smith");
        ProfileEditor ed = new ProfileEditor(frame);
        // invokeLater, because show blocks the event thread while the modal editor is open.
        SwingUtilities.invokeLater(() -> ed.show(p, true));
        await(() -> ed.isShowing());
        // With no FULL_NAME item, the field shows the first and last names joined by a space.
        assertEquals("Alice Smith", ed.fullName.getText());
        SwingUtilities.invokeAndWait(() -> ed.cancelBtn.doClick());
    }

    @Test
    public void anExportedVCardImportsBackAndAnythingElseIsRefused() throws Exception
    {
        Profile.setProfileItemFactory(new ModuleProfileItemFactory());
        Profile p = new Profile();
        p.set(ProfileItemID.FIRST_NAME, "Alice");
        p.set(ProfileItemID.LAST_NAME, "Smith");
        p.set(ProfileItemID.HOME_EMAIL, "alice@home.example");
        // The value holds a semicolon, which vCard uses between the parts of a structured field,
        // so the round trip checks that it is escaped and read back intact.
        p.set(ProfileItemID.get("address.work.locality"), "Springfield; North");
        p.set(new ImageProfileItem(ProfileItemID.PHOTO, Files.readAllBytes(jpeg().toPath()), "image/jpeg"));
        ProfileEditor ed = new ProfileEditor(frame);
        // An empty profile that the import fills; the same editor is shown three times.
        Profile edited = new Profile();
        SwingUtilities.invokeLater(() -> ed.show(p, true));
        await(() -> ed.isShowing());

        File card = new File(tmp.getRoot(), "alice.vcf");
        click(ed.exportBtn);
        choose(card);
        // Export runs after the chooser closes; a non-empty file shows it has been written.
        await(() -> card.length() > 0);
        SwingUtilities.invokeAndWait(() -> ed.cancelBtn.doClick());

        SwingUtilities.invokeLater(() -> ed.show(edited, true));
        await(() -> ed.isShowing());
        click(ed.importBtn);
        choose(card);
        // The import is asynchronous; a filled home email field shows that the card has been read
        // into the editor.
        await(() -> ed.homeEmail.getText().length() > 0);
        // OK writes the imported fields into edited, which the loop below compares, item by item,
        // with the original p.
        SwingUtilities.invokeAndWait(() -> ed.okBtn.doClick());
        for (String id : new String[] {"name.first", "name.last", "email.home", "address.work.locality"}) {
            assertEquals(id, p.getString(ProfileItemID.get(id)), edited.getString(ProfileItemID.get(id)));
        }
        assertTrue(edited.contains(ProfileItemID.PHOTO));

        File notes = tmp.newFile("notes.vcf");
        // The name ends in .vcf but the content is plain text, so only the content can cause the
        // refusal.
        Files.writeString(notes.toPath(), "just some notes\n");
        SwingUtilities.invokeLater(() -> ed.show(edited, true));
        await(() -> ed.isShowing());
        click(ed.importBtn);
        choose(notes);
        assertEquals("The vCard could not be imported:\nnotes.vcf is not a vCard file.",
            LiveSession.answer(JOptionPane.OK_OPTION));
        SwingUtilities.invokeAndWait(() -> ed.cancelBtn.doClick());
        // Cancel closes the editor, so none is found afterwards.
        assertNull(LiveSession.find(ProfileEditor.class));
    }
}
