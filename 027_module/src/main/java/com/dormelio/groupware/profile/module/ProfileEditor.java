/*
 * A Swing dialog that loads a Profile into text fields on identity, contact and address tabs, lets
 * the user edit it, import a vCard or export one, and writes back only when OK is pressed. show
 * fills the fields through showAll, which walks the items list of Item and AddressItem wrappers.
 * saveAll walks the same list the other way, so both depend on the registrations made in jbInit.
 * The avatar image and the fullNameSync flag are shared state: the photo buttons replace avatar,
 * and Updater listeners rebuild the full name from first and last names until the user types one
 * that differs. Import and export work on copies built with new Profile(profile), and the profile
 * given to show is saved into only from okBtn_actionPerformed.
 */
package com.dormelio.groupware.profile.module;

import com.dormelio.compatibility.CFileChooser;
import java.awt.GridBagConstraints;
import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.profile.Profile;
import com.dormelio.groupware.profile.ProfileItemID;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * This class presents a user interface for displaying and editing a user's
 * {@link Profile}.
 */
public class ProfileEditor extends EasyDialog {

    /** Max photo width */
    private static final int MAX_WIDTH = 96;
    /** Max photo height */
    private static final int MAX_HEIGHT = 96;
    /** Option numbers for export results */
    private static final int EXPORT_GENERIC = 0, EXPORT_OUTLOOK = 1;
    /** i18n instance */
    private static I18n i18n = new I18n(ProfileEditor.class);
    /** Last open/save directory */
    private static File lastDir = null;
    /** Image used for "Not Available" */
    Image NOT_AVAILABLE = compositeImageAndText(
        i18n.getIcon("ProfileEditor.notAvailableImage").getImage(),
        i18n.getString("ProfileEditor.notAvailableText"));
    /** Image used for avatar */
    Image avatar = NOT_AVAILABLE;
    /** OK button */
    JButton okBtn = new JButton();
    /** Cancel button */
    JButton cancelBtn = new JButton();

    /**
     * Holds the identity, contact and address tabs, added in that order by jbInit and then passed
     * to setContent.
     */
    JTabbedPane jTabbedPane1 = new JTabbedPane();
    JPanel identityPanel = new JPanel();
    JPanel identityPanel2 = new JPanel();
    JPanel contactPanel = new JPanel();
    JPanel contactPanel2 = new JPanel();
    JPanel addressPanel = new JPanel();
    JPanel addressPanel2 = new JPanel();
    BorderLayout contactLayout = new BorderLayout();
    BorderLayout contactLayout2 = new BorderLayout();
    JPanel phonePanel = new JPanel();
    /**
     * border2, border3 and border4 are built in jbInit as a titled border around an empty
     * 4/10/10/10 inset, for the telephone, e-mail and web panels.
     */
    Border border2;
    JPanel emailPanel = new JPanel();
    Border border3;
    JPanel wwwPanel = new JPanel();
    Border border4;
    GridBagLayout phoneLayout = new GridBagLayout();
    JLabel homePhoneLabel = new JLabel();
    JTextField homePhone = new JTextField();
    JLabel workPhoneLabel = new JLabel();
    JTextField workPhone = new JTextField();
    JTextField cellPhone = new JTextField();
    JLabel cellPhoneLabel = new JLabel();
    GridBagLayout emailLayout = new GridBagLayout();
    JLabel homeEmailLabel = new JLabel();
    JLabel workEmailLabel = new JLabel();
    JTextField homeEmail = new JTextField();
    JTextField workEmail = new JTextField();
    GridBagLayout wwwLayout = new GridBagLayout();
    JLabel urlLabel = new JLabel();
    JTextField url = new JTextField();
    JButton launchBtn = new JButton();
    BorderLayout identityLayout = new BorderLayout();
    BorderLayout identityLayout2 = new BorderLayout();
    JPanel photoPanel = new JPanel();
    JPanel infoPanel = new JPanel();
    JPanel infoPanel2 = new JPanel();
    JButton photoBtn = new JButton();
    JButton clearBtn = new JButton();
    BorderLayout photoLayout = new BorderLayout();
    BorderLayout infoLayout = new BorderLayout();
    GridBagLayout infoLayout2 = new GridBagLayout();
    JTextField firstName = new JTextField();
    JTextField lastName = new JTextField();
    JTextField fullName = new JTextField();
    JTextField title = new JTextField();
    JTextField company = new JTextField();
    JLabel firstNameLabel = new JLabel();
    JLabel lastNameLabel = new JLabel();
    JLabel fullNameLabel = new JLabel();
    JLabel titleLabel = new JLabel();
    JLabel companyLabel = new JLabel();
    JButton exportBtn = new JButton();
    /**
     * show hides this button when the dialog opens read-only, while exportBtn stays visible in
     * both modes.
     */
    JButton importBtn = new JButton();
    /** Which output type was last used */
    int defaultExport = EXPORT_GENERIC;
    /** Options for export dialog */
    String[] exportOptions = new String[] {
        i18n.getString("ProfileEditor.genericOption"),
        i18n.getString("ProfileEditor.outlookOption"),
        i18n.getString("ProfileEditor.cancelLabel") };
    /** Profile object for read/write */
    Profile profile = null;
    /** If true, full name should get updated when first/last change */
    boolean fullNameSync = true;
    /** Was the profile modified in the editor */
    boolean modified = false;
    /** List of all profile items */
    LinkedList items = new LinkedList();
    /** File filters */
    Filter gifFilter = new Filter(this, "gif");
    /**
     * Each filter reads its description and comma-separated suffixes from resources keyed by its
     * base name. photoBtn_actionPerformed offers the gif, jpeg and image filters; doImport and
     * doExport offer only the vCard filter.
     */
    Filter jpegFilter = new Filter(this, "jpeg");
    Filter imageFilter = new Filter(this, "image");
    Filter vcardFilter = new Filter(this, "vcard");

    BorderLayout addressLayout = new BorderLayout();
    BorderLayout addressLayout2 = new BorderLayout();
    JPanel homeAddress = new JPanel();
    JPanel workAddress = new JPanel();
    /**
     * jbInit gives these borders a title, but newAddress then passes them to AddressItem, which
     * sets the title again from Profile's resources, so that later title is the one shown.
     */
    TitledBorder titledBorder4;
    TitledBorder titledBorder5;
    /**
     * gridBagLayout1 lays out the home address panel and gridBagLayout2 the work one, with labels
     * in column 0 and fields in column 1.
     */
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JLabel homeStreetLabel = new JLabel();
    JLabel homeCityLabel = new JLabel();
    JLabel homeRegionLabel = new JLabel();
    JLabel homePostalLabel = new JLabel();
    JLabel homeCountryLabel = new JLabel();
    JTextField homeStreet = new JTextField();
    JTextField homeCity = new JTextField();
    JTextField homeRegion = new JTextField();
    JTextField homePostal = new JTextField();
    JTextField homeCountry = new JTextField();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    JLabel workStreetLabel = new JLabel();
    JLabel workCityLabel = new JLabel();
    JLabel workRegionLabel = new JLabel();
    JLabel workPostalLabel = new JLabel();
    JLabel workCountryLabel = new JLabel();
    JTextField workStreet = new JTextField();
    JTextField workCity = new JTextField();
    JTextField workRegion = new JTextField();
    JTextField workPostal = new JTextField();
    JTextField workCountry = new JTextField();

    /**
     * Creates a new instance of ProfileEditor.
     *
     * @param owner the owner of this editor
     */
    public ProfileEditor(Frame owner) {
        // The title is left empty here; each call to show sets either the editor or the viewer
        // title.
        super(owner, "");

        try {
            // An exception during setup is printed and the constructor still returns, leaving an
            // editor whose components may be only partly wired.
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new Item wrapper for some profile item
     *
     * @param id which item we represent
     * @param field the field to display and edit it
     * @param label a label
     */
    private void newItem(
        ProfileItemID id,
        JTextComponent field,
        JLabel label) {

        // The Item constructor sets the label's text from the item id, so jbInit never has to set
        // text on these labels.
        Item item = new Item(label, field, id);
        items.add(item);
        // Replacing the document caps the field at 64 characters and drops any listener on the old
        // document, which is why jbInit attaches its Updater listeners only after every newItem
        // call.
        field.setDocument(new FixedDocument(this, 64));
    }

    /**
     * Creates a new Item wrapper for some address
     *
     * @param base base name (without .street nor such)
     * @param border where to set label
     * @param streetField street address
     * @param localityField locality
     * @param regionField region
     * @param postalField postal code
     * @param countryField country
     */
    private void newAddress(
        String base,
        TitledBorder border,
        JTextComponent streetField,
        JTextComponent localityField,
        JTextComponent regionField,
        JTextComponent postalField,
        JTextComponent countryField) {
        // The array order must match AddressItem's STREET, LOCALITY, REGION, POSTAL and COUNTRY
        // indexes, because AddressItem pairs fields[i] with the id suffix for index i.
        JTextComponent[] parts = new JTextComponent[] {
                streetField, localityField, regionField, postalField,
                countryField };

        // Each of the five fields gets its own 64-character FixedDocument before the wrapper is
        // built.
        for (int i = 0; i < parts.length; i++)
            parts[i].setDocument(new FixedDocument(this, 64));

        // A single AddressItem goes into items for the whole address and forwards show and save to
        // its five inner Items.
        Item item = new AddressItem(border, base, parts);
        items.add(item);
    }

    /**
     * Displays the entire contents of a profile.
     *
     * @param p the profile
     */
    private void showAll(Profile p) {
        // Each registered item fills its own field, the full-name item included. Setting first-
        // and last-name text fires their Updater listeners, which can rewrite the full-name field
        // during this loop, so the block below sets its final text afterwards.
        Iterator i = items.iterator();

        while (i.hasNext()) {
            Item item = (Item)i.next();
            item.show(p);
        }

        // The composed name joins whichever of first and last are present with one space: "Ann"
        // and null give "Ann", null and "Lee" give "Lee", and two nulls give "".
        String first = p.getString(ProfileItemID.FIRST_NAME);
        String last = p.getString(ProfileItemID.LAST_NAME);
        String full;

        if (first == null) {
            if (last == null)
                full = "";
            else
                full = last;
        }
        else {
            if (last == null)
                full = first;
            else
                full = first + " " + last;
        }

        // With no stored full name, the composed one is shown. setText fires the full-name
        // listener's checkSync, so fullNameSync is forced to true only after that call, and that
        // value stands.
        if (!p.contains(ProfileItemID.FULL_NAME)) {
            fullName.setText(full);
            fullNameSync = true;
        }
        else {
            // With a stored full name, syncing stays on only while it equals the composed name.
            // "Ann Lee" stored with first "Ann" and last "Lee" keeps syncing. "Dr. Ann Lee" turns
            // it off, so later first- or last-name edits leave it alone.
            String pfn = p.getString(ProfileItemID.FULL_NAME);
            fullNameSync = pfn.equals(full);
            fullName.setText(pfn);
        }

        // avatar holds the profile's own image object, so saveAll can tell by reference whether
        // the photo was later replaced or cleared.
        if (p.getImage(ProfileItemID.PHOTO) != null) {
            avatar = p.getImage(ProfileItemID.PHOTO);
            photoBtn.setIcon(new ImageIcon(avatar));
        }
        else {
            avatar = NOT_AVAILABLE;
            photoBtn.setIcon(new ImageIcon(NOT_AVAILABLE));
        }
    }

    /**
     * Draws the given text centred near the bottom of the given image and
     * returns the combined image.
     *
     * @param image the original icon image
     * @param text the text to overlay on the image
     * @return the composite image, or the original image if no offscreen
     * image could be created
     */
    private static Image compositeImageAndText(Image image, String text) {
        // an undisplayed frame with a peer supplies the offscreen image
        Frame offscreen = new Frame();
        // Component.createImage returns null for a component that is not displayable, so the peer
        // made by addNotify is what lets the offscreen image be created.
        offscreen.addNotify();

        // size of the source image
        int imageWidth = image.getWidth(offscreen);
        // Both sizes use the frame as observer; an image whose size is not yet known reports -1.
        int imageHeight = image.getHeight(offscreen);
        // The offscreen image has exactly the icon's size, so the overlaid text is clipped to it
        // rather than enlarging it.
        Image im = offscreen.createImage(imageWidth, imageHeight);

        // If either the offscreen image or its graphics context cannot be made, the original image
        // is returned unchanged.
        if (im != null) {
            Graphics g = im.getGraphics();

            // For a 96-pixel-wide image and a 60-pixel-wide string, the text starts at x = (96 -
            // 60) / 2 = 18, with its baseline 20 pixels above the bottom edge.
            if (g != null) {
                // draw the image
                g.drawImage(image, 0, 0, offscreen);
                // change the font style to bold
                g.setFont(new Font("Sans-Serif", Font.BOLD, 14));
                // grab the font metrics
                FontMetrics fm = g.getFontMetrics();
                // get the text width
                int textWidth = fm.stringWidth(text);
                // set the color to black
                g.setColor(Color.black);
                // draw the text centred near the bottom
                g.drawString(text, (imageWidth - textWidth) / 2,
                    imageHeight - 20);
                // The graphics context is released before the composite replaces the image to be
                // returned.
                g.dispose();
                image = im;
            }
        }

        // The helper frame is disposed on every path, whether or not compositing succeeded.
        offscreen.dispose();

        return image;
    }

    /**
     * Copies information from the display into the given profile.
     *
     * @param p the profile to save into
     */
    private void saveAll(Profile p) {
        // Trimming makes a whitespace-only full name count as empty, which removes the item below.
        String full = fullName.getText().trim();
        Image oldImage = null;

        // A profile without a photo is treated as holding the placeholder, so an editor still
        // showing NOT_AVAILABLE writes nothing.
        if (p.contains(ProfileItemID.PHOTO))
            oldImage = p.getImage(ProfileItemID.PHOTO);
        else
            oldImage = NOT_AVAILABLE;

        // Comparison is by reference. The same object that showAll loaded means no change. The
        // placeholder after a clear stores a null photo, and a newly chosen or scaled image is
        // stored as is.
        if (avatar != oldImage) {
            if (avatar == NOT_AVAILABLE)
                p.set(ProfileItemID.PHOTO, (Image)null);
            else
                p.set(ProfileItemID.PHOTO, avatar);
        }

        // The full name is written only when it differs from the stored value, and an empty field
        // removes it.
        if (!full.equals(p.getString(ProfileItemID.FULL_NAME))) {
            if (full.equals(""))
                p.remove(ProfileItemID.FULL_NAME);
            else
                p.set(ProfileItemID.FULL_NAME, full);
        }

        // The loop also reaches the full-name item, which applies the same trim, compare and
        // remove-on-empty rule, so both paths leave the same result.
        Iterator i = items.iterator();

        while (i.hasNext()) {
            Item item = (Item)i.next();
            item.save(p);
        }
    }

    /**
     * Sets up the entire user interface.
     *
     * @throws java.lang.Exception if the setup fails
     */
    private void jbInit() throws Exception {
        // The borders are created before newAddress because AddressItem sets their titles as it is
        // built.
        titledBorder4 = new TitledBorder(i18n.getString("ProfileEditor.workTitle"));
        titledBorder5 = new TitledBorder(i18n.getString("ProfileEditor.homeTitle"));
        // Registration order is the order in which showAll and saveAll visit the items; first and
        // last name come before full name.
        newItem(ProfileItemID.FIRST_NAME, firstName, firstNameLabel);
        newItem(ProfileItemID.LAST_NAME, lastName, lastNameLabel);
        newItem(ProfileItemID.FULL_NAME, fullName, fullNameLabel);
        newItem(ProfileItemID.TITLE, title, titleLabel);
        newItem(ProfileItemID.COMPANY, company, companyLabel);
        newItem(ProfileItemID.HOME_PHONE, homePhone, homePhoneLabel);
        newItem(ProfileItemID.WORK_PHONE, workPhone, workPhoneLabel);
        newItem(ProfileItemID.CELL_PHONE, cellPhone, cellPhoneLabel);
        newItem(ProfileItemID.HOME_EMAIL, homeEmail, homeEmailLabel);
        newItem(ProfileItemID.WORK_EMAIL, workEmail, workEmailLabel);
        newItem(ProfileItemID.URL, url, urlLabel);
        newAddress("address.home", titledBorder5,
            homeStreet, homeCity, homeRegion, homePostal, homeCountry);
        newAddress("address.work", titledBorder4,
            workStreet, workCity, workRegion, workPostal, workCountry);
        // These listeners are attached after every field's document was replaced, so they sit on
        // the documents the fields keep. While fullNameSync holds, each first- or last-name edit
        // rebuilds the full name; otherwise it only recomputes the flag.
        firstName.getDocument().addDocumentListener(new ProfileEditor.Updater());
        lastName.getDocument().addDocumentListener(new ProfileEditor.Updater());
        // The full-name listener only rechecks sync. Typing a name unlike first plus last stops
        // automatic updates, and typing one that matches again restarts them.
        fullName.getDocument().addDocumentListener(new ProfileEditor.Updater() {
                protected void doUpdate() {
                    checkSync();
                }
            });
        okBtn.setText(i18n.getString("ProfileEditor.okLabel"));
        okBtn.addActionListener(new ProfileEditor_okBtn_actionAdapter(this));
        cancelBtn.setText(i18n.getString("ProfileEditor.cancelLabel"));
        cancelBtn.addActionListener(new ProfileEditor_cancelBtn_actionAdapter(this));
        photoBtn.setHorizontalTextPosition(SwingConstants.CENTER);
        // The photo button starts with the placeholder until showAll sets the profile's image.
        photoBtn.setIcon(new ImageIcon(NOT_AVAILABLE));

        // The icon button style is requested only under the Aqua look and feel.
        if (UIManager.getLookAndFeel().getID().equals("Aqua")) {
            photoBtn.putClientProperty("JButton.buttonType", "icon");
        } // if

        // Use an even margin on all sides of the photo button.
        Insets mrgn = photoBtn.getMargin();
        // Taking the smaller of the top and left margins gives an even margin: a top of 2 and a
        // left of 14 become 2 on every side.
        int val = Math.min(mrgn.top, mrgn.left);
        photoBtn.setMargin(new Insets(val, val, val, val));
        photoBtn.setText(i18n.getString("ProfileEditor.changeImageLabel"));
        photoBtn.setVerticalTextPosition(SwingConstants.BOTTOM);
        photoBtn.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    photoBtn_actionPerformed(e);
                }
            });
        clearBtn.setText(i18n.getString("ProfileEditor.clearImageLabel"));
        clearBtn.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    clearBtn_actionPerformed(e);
                }
            });
        // These setText calls come after newItem, so they act on the 64-character documents the
        // fields now use.
        homePhone.setText("");
        workPhone.setText("");
        cellPhone.setText("");
        homeEmail.setText("");
        workEmail.setText("");
        url.setText("");
        // After each insert or removal, the launch button is enabled only while the URL field
        // holds text; jbInit sets its enabled state nowhere else.
        url.getDocument().addDocumentListener(new ProfileEditor.Updater() {
                protected void doUpdate() {
                    launchBtn.setEnabled(url.getDocument().getLength() > 0);
                }
            });
        firstName.setText("");
        lastName.setText("");
        fullName.setText("");
        title.setText("");
        company.setText("");
        exportBtn.setText(i18n.getString("ProfileEditor.exportLabel"));
        exportBtn.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doExport();
                }
            });
        importBtn.setText(i18n.getString("ProfileEditor.importLabel"));
        importBtn.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doImport();
                }
            });
        launchBtn.setText(i18n.getString("ProfileEditor.launchLabel"));
        launchBtn.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    launchURL();
                }
            });
        homeStreetLabel.setText(i18n.getString("ProfileEditor.streetField"));
        homeCityLabel.setText(i18n.getString("ProfileEditor.cityField"));
        homeRegionLabel.setText(i18n.getString("ProfileEditor.regionField"));
        homePostalLabel.setText(i18n.getString("ProfileEditor.postalField"));
        homeCountryLabel.setText(i18n.getString("ProfileEditor.countryField"));
        homeStreet.setText("");
        homeCity.setText("");
        homeRegion.setText("");
        homePostal.setText("");
        homeCountry.setText("");
        workStreetLabel.setText(i18n.getString("ProfileEditor.streetField"));
        workCityLabel.setText(i18n.getString("ProfileEditor.cityField"));
        workRegionLabel.setText(i18n.getString("ProfileEditor.regionField"));
        workPostalLabel.setText(i18n.getString("ProfileEditor.postalField"));
        workCountryLabel.setText(i18n.getString("ProfileEditor.countryField"));
        workCountry.setText("");
        workPostal.setText("");
        workRegion.setText("");
        workCity.setText("");
        workStreet.setText("");
        // Each tab pins its form to BorderLayout.NORTH of an outer panel, so the form keeps its
        // preferred height instead of stretching with the dialog.
        jTabbedPane1.add(identityPanel, i18n.getString("ProfileEditor.identityLabel"));
        identityPanel.setLayout(identityLayout);
        identityPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        identityPanel.add(identityPanel2, BorderLayout.NORTH);
        identityLayout2.setHgap(10);
        identityPanel2.setLayout(identityLayout2);
        identityPanel2.add(photoPanel, BorderLayout.WEST);
        photoLayout.setVgap(6);
        photoPanel.setLayout(photoLayout);
        photoPanel.setDebugGraphicsOptions(0);
        photoPanel.add(photoBtn, BorderLayout.CENTER);
        photoPanel.add(clearBtn, BorderLayout.SOUTH);
        identityPanel2.add(infoPanel, BorderLayout.CENTER);
        infoPanel.setLayout(infoLayout);
        infoPanel.add(infoPanel2, BorderLayout.NORTH);
        infoPanel2.setLayout(infoLayout2);
        // In the identity grid, column 0 holds right-aligned labels and column 1 holds fields that
        // take all extra width (weightx 1.0). Rows after the first get a 4-pixel top inset.
        infoPanel2.add(firstName,
            new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
        infoPanel2.add(lastName,
            new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
        infoPanel2.add(fullName,
            new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
        infoPanel2.add(title,
            new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
        infoPanel2.add(company,
            new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
        infoPanel2.add(firstNameLabel,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        infoPanel2.add(lastNameLabel,
            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(4, 0, 0, 0), 0, 0));
        infoPanel2.add(fullNameLabel,
            new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(4, 0, 0, 0), 0, 0));
        infoPanel2.add(titleLabel,
            new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(4, 0, 0, 0), 0, 0));
        infoPanel2.add(companyLabel,
            new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(4, 0, 0, 0), 0, 0));

        // The preferred size is copied and widened to at least 256 pixels: a width of 120 becomes
        // 256, while 300 stays. Column 1 grows with it, so the other identity fields widen too.
        Dimension psize = new Dimension(fullName.getPreferredSize());

        if (psize.width < 256) {
            psize.width = 256;
            fullName.setPreferredSize(psize);
        }

        // The contact tab stacks the telephone, e-mail and web groups in the north, center and
        // south of a panel pinned to the top.
        jTabbedPane1.add(contactPanel, i18n.getString("ProfileEditor.contactLabel"));
        contactPanel.setLayout(contactLayout);
        contactPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contactPanel.add(contactPanel2, BorderLayout.NORTH);
        contactLayout2.setVgap(6);
        contactPanel2.setLayout(contactLayout2);
        contactPanel2.add(phonePanel, BorderLayout.NORTH);
        border2 = BorderFactory.createCompoundBorder(new TitledBorder(
                    i18n.getString("ProfileEditor.telephoneTitle")),
                BorderFactory.createEmptyBorder(4, 10, 10, 10));
        phonePanel.setBorder(border2);
        phonePanel.setLayout(phoneLayout);
        // Unlike the identity tab, contact labels are left-aligned (WEST), and fields also take
        // extra height (weighty 1.0).
        phonePanel.add(homePhoneLabel,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        phonePanel.add(homePhone,
            new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
        phonePanel.add(workPhoneLabel,
            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
        phonePanel.add(workPhone,
            new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
        phonePanel.add(cellPhone,
            new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
        phonePanel.add(cellPhoneLabel,
            new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
        border3 = BorderFactory.createCompoundBorder(new TitledBorder(
                    i18n.getString("ProfileEditor.emailTitle")),
                BorderFactory.createEmptyBorder(4, 10, 10, 10));
        emailPanel.setBorder(border3);
        emailPanel.setLayout(emailLayout);
        contactPanel2.add(emailPanel, BorderLayout.CENTER);
        emailPanel.add(homeEmailLabel,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        emailPanel.add(workEmailLabel,
            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
        emailPanel.add(homeEmail,
            new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
        emailPanel.add(workEmail,
            new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
        border4 = BorderFactory.createCompoundBorder(new TitledBorder(
                    i18n.getString("ProfileEditor.wwwTitle")),
                BorderFactory.createEmptyBorder(4, 10, 10, 10));
        wwwPanel.setBorder(border4);
        wwwPanel.setLayout(wwwLayout);
        contactPanel2.add(wwwPanel, BorderLayout.SOUTH);
        wwwPanel.add(urlLabel,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        wwwPanel.add(url,
            new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
        // The launch button sits in column 2 at its preferred size, to the right of the URL field.
        wwwPanel.add(launchBtn,
            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));

        // The toolbar button style is requested only under the Aqua look and feel.
        if (UIManager.getLookAndFeel().getID().equals("Aqua")) {
            launchBtn.putClientProperty("JButton.buttonType", "toolbar");
        } // if

        // addressPanel2 is added with null constraints, which BorderLayout places in CENTER.
        jTabbedPane1.add(addressPanel, i18n.getString("ProfileEditor.addressesLabel"));
        addressPanel.setLayout(addressLayout);
        addressPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        addressPanel.add(addressPanel2, null);
        addressLayout2.setVgap(6);
        addressPanel2.setLayout(addressLayout2);
        // Home address goes north and work address fills the center; both use the borders whose
        // titles AddressItem set.
        addressPanel2.add(homeAddress, BorderLayout.NORTH);
        homeAddress.setBorder(BorderFactory.createCompoundBorder(titledBorder5,
                BorderFactory.createEmptyBorder(4, 10, 10, 10)));
        homeAddress.setLayout(gridBagLayout1);
        homeAddress.add(homeStreetLabel,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        homeAddress.add(homeCityLabel,
            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
        homeAddress.add(homeRegionLabel,
            new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
        homeAddress.add(homePostalLabel,
            new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
        homeAddress.add(homeCountryLabel,
            new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
        homeAddress.add(homeStreet,
            new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
        homeAddress.add(homeCity,
            new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
        homeAddress.add(homeRegion,
            new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
        homeAddress.add(homePostal,
            new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
        homeAddress.add(homeCountry,
            new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
        addressPanel2.add(workAddress, BorderLayout.CENTER);
        workAddress.setBorder(BorderFactory.createCompoundBorder(titledBorder4,
                BorderFactory.createEmptyBorder(4, 10, 10, 10)));
        workAddress.setLayout(gridBagLayout2);
        workAddress.add(workStreetLabel,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        workAddress.add(workCityLabel,
            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
        workAddress.add(workRegionLabel,
            new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
        workAddress.add(workPostalLabel,
            new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
        workAddress.add(workCountryLabel,
            new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
        workAddress.add(workStreet,
            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
        workAddress.add(workCity,
            new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
        workAddress.add(workRegion,
            new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
        workAddress.add(workPostal,
            new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
        workAddress.add(workCountry,
            new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
        // Import and export are added as passive components, while Cancel and OK are registered as
        // the cancel and action buttons, with true passed for OK.
        setContent(jTabbedPane1);
        addPassiveComponent(importBtn);
        addPassiveComponent(exportBtn);
        addCancelButton(cancelBtn);
        addActionButton(okBtn, true);
    }

    /**
     * Launches the URL from the URL field.
     */
    void launchURL() {
        URL launch = null;

        try {
            launch = new URL(url.getText());
        }
        catch (MalformedURLException mux) {
            try {
                launch = new URL("http://" + url.getText());
            }
            catch (MalformedURLException mux2) {
                // If even the prefixed form will not parse, the null URL falls through to the
                // error dialog.
                launch = null;
            }
        }

        if (launch != null) {
            try {
                // Success returns at once; an IOException from the browser call falls through to
                // the same error dialog.
                BrowserUtil.gotoURL(launch.toString());

                return;
            }
            catch (IOException iox) {
            }
        }

        // Shown when the text cannot become a URL or the browser call fails, with the raw field
        // text in the message.
        ModalDialog.showMessageDialog(this,
            i18n.getString("ProfileEditor.cantLaunchMsg", url.getText()),
            i18n.getString("ProfileEditor.cantLaunchTitle"),
            JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Change photo button was pressed.
     *
     * @param e the action event
     */
    void photoBtn_actionPerformed(ActionEvent e) {
        // lastDir is static, so every editor instance opens its choosers in the last directory
        // approved by any photo, import or export dialog.
        JFileChooser chooser = new CFileChooser(lastDir);
        // Removing the accept-all filter limits the choice to the three image filters.
        chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
        chooser.addChoosableFileFilter(gifFilter);
        chooser.addChoosableFileFilter(jpegFilter);
        chooser.addChoosableFileFilter(imageFilter);

        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            // The directory is remembered only when the user approves a file.
            lastDir = chooser.getCurrentDirectory();

            try {
                // A file that ImageIcon cannot decode gives a non-positive width or height. That
                // is turned into an IOException carrying the path, so the catch below reports it
                // like any other failure.
                ImageIcon icon = new ImageIcon(f.getAbsolutePath());
                int w = icon.getIconWidth();
                int h = icon.getIconHeight();

                if ((w <= 0) || (h <= 0))
                    throw new IOException(f.getAbsolutePath());

                // If either side exceeds 96 pixels the user is asked to confirm. Declining returns
                // with avatar and the button icon unchanged.
                if ((w > MAX_WIDTH) || (h > MAX_HEIGHT)) {
                    // scale down to fit, keeping the aspect ratio
                    if (ModalDialog.showConfirmDialog(this,
                                    i18n.getString("ProfileEditor.tooLargeMsg"),
                                    i18n.getString("ProfileEditor.tooLargeTitle"),
                                    JOptionPane.OK_CANCEL_OPTION,
                                    JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
                        return;

                    // The smaller factor is used so that both sides fit. For 200×100: dx = 0.48
                    // and dy = 0.96, giving 96×48. For 100×300: dy = 0.32 wins, giving 32×96 after
                    // truncation.
                    double dx = (double)MAX_WIDTH / (double)w;
                    double dy = (double)MAX_HEIGHT / (double)h;

                    if (dx < dy) {
                        w = MAX_WIDTH;
                        h = (int)((double)h * dx);
                    }
                    else {
                        h = MAX_HEIGHT;
                        w = (int)((double)w * dy);
                    }

                    // Hint 0 is Image.SCALE_DEFAULT. The scaled copy is a new object, so saveAll
                    // sees it as a changed photo.
                    Image img = icon.getImage().getScaledInstance(w, h, 0);
                    icon = new ImageIcon(img);
                    avatar = img;
                }
                else
                    avatar = icon.getImage();

                photoBtn.setIcon(icon);
            } // try
            catch (java.lang.Throwable t) {
                // Any Throwable during loading or scaling shows the load-failed dialog with the
                // throwable's message.
                ModalDialog.showMessageDialog(this,
                    i18n.getString("ProfileEditor.loadFailedMsg", t.getMessage()),
                    i18n.getString("ProfileEditor.loadFailedTitle"),
                    JOptionPane.ERROR_MESSAGE);
            } // catch
        } // if
    }

    /**
     * Sets the title bar text depending on the kind of editor this is:  one
     * way only changes OK to Close.
     *
     * @param p the profile to edit or view
     * @param editable if true, edit is possible; if false, dialog is for
     *        viewing one profile - no changes are allowed
     * @return whether the profile was modified - <code>p</code> is modified
     *         in place
     */
    public boolean show(Profile p, boolean editable) {
        // Edit mode shows import and OK and makes OK the default button. View mode hides both,
        // relabels Cancel as Close and makes it the default, so Enter closes the viewer.
        if (editable) {
            cancelBtn.setText(i18n.getString("ProfileEditor.cancelLabel"));
            setTitle(i18n.getString("ProfileEditor.editorTitle"));
            importBtn.setVisible(true);
            okBtn.setVisible(true);
            getRootPane().setDefaultButton(okBtn);
        } // if
        else {
            cancelBtn.setText(i18n.getString("ProfileEditor.closeLabel"));
            setTitle(i18n.getString("ProfileEditor.viewerTitle"));
            importBtn.setVisible(false);
            okBtn.setVisible(false);
            getRootPane().setDefaultButton(cancelBtn);
        } // else

        // The profile is kept for okBtn_actionPerformed, doImport and doExport, which all read
        // this field.
        profile = p;
        showAll(profile);
        // modified is reset before showing and read right after super.show() returns. In this
        // class only okBtn_actionPerformed sets it to true, so Cancel yields false.
        modified = false;
        super.show();
        return modified;
    } // show()

    /**
     * Imports profile information from an external source
     *
     */
    void doImport() {
        JFileChooser chooser = new CFileChooser(lastDir);
        // The vCard is read into a copy, and showAll then displays that copy. The original profile
        // changes only if OK later saves the displayed values into it.
        Profile imp = new Profile(profile);
        chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
        chooser.addChoosableFileFilter(vcardFilter);

        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            lastDir = chooser.getCurrentDirectory();
            // Before reading, the chosen file is passed through Utils.setExtensionDefault with
            // "vcf".
            f = Utils.setExtensionDefault(f, "vcf");

            try {
                imp.importVCard(f);
                // showAll also resets fullNameSync and avatar from the imported data, so the
                // composed-name rule and photo comparison follow the new values.
                showAll(imp);
            } // try
            catch (IOException iox) {
                // On an IOException showAll is not reached, so the fields keep what they showed
                // before the import.
                ModalDialog.showMessageDialog(this,
                    i18n.getString("ProfileEditor.importFailMsg", iox.getMessage()),
                    i18n.getString("ProfileEditor.importFailTitle"),
                    JOptionPane.ERROR_MESSAGE);
            } // catch
        } // if
    }

    /**
     * Exports the profile to an external source.
     *
     */
    void doExport() {
        JFileChooser chooser = new CFileChooser(lastDir);
        // Export uses a copy that saveAll fills with the current field values, so unsaved edits
        // are exported without reaching the edited profile.
        Profile exp = new Profile(profile);
        int result;
        String enc = "UTF-8";
        saveAll(exp);

        // An export with nothing in it shows an asynchronous notice and writes no file.
        if (exp.isEmpty()) {
            ModalDialog.showMessageDialogAsync(-1, this,
                    i18n.getString("ProfileEditor.emptyProfileMsg"),
                    i18n.getString("profileEditor.emptyProfileTitle"),
                    JOptionPane.INFORMATION_MESSAGE);

            return;
        } // if

        // The encoding question is asked only when the profile holds non-ASCII text and
        // Platform.getPlatform() returns 1; otherwise enc stays UTF-8.
        if (!exp.isAscii() &&
            (Platform.getPlatform() == 1)) {
            // Indexes into exportOptions match the constants: 0 is generic, 1 is Outlook and 2 is
            // cancel. The last choice is preselected through defaultExport.
            result = ModalDialog.showOptionDialog(this,
                    i18n.getString("ProfileEditor.outlookMsg"),
                    i18n.getString("ProfileEditor.outlookTitle"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, exportOptions, exportOptions[defaultExport]);

            switch (result) {
            case EXPORT_GENERIC:
                defaultExport = result;
                enc = "UTF-8";

                break;

            case EXPORT_OUTLOOK:
                defaultExport = result;
                // Outlook export writes in the JVM's default file.encoding instead of UTF-8.
                enc = System.getProperty("file.encoding");

                break;

            // Any other result, such as the cancel option at index 2, ends the export before the
            // save chooser opens.
            default:
                return;
            } // switch
        } // if

        chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
        chooser.addChoosableFileFilter(vcardFilter);

        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            lastDir = chooser.getCurrentDirectory();
            // The save file name also passes through Utils.setExtensionDefault with "vcf".
            f = Utils.setExtensionDefault(f, "vcf");

            try {
                // The copy is written in the encoding chosen above; a failure is reported and
                // leaves the edited profile untouched.
                exp.exportVCard(f, enc);
            } // try
            catch (IOException iox) {
                ModalDialog.showMessageDialog(this,
                    i18n.getString("ProfileEditor.exportFailMsg", iox.getMessage()),
                    i18n.getString("ProfileEditor.exportFailTitle"),
                    JOptionPane.ERROR_MESSAGE);
            } // catch
        } // if
    }

    /**
     * OK button was pressed.
     *
     * @param e the action event
     */
    void okBtn_actionPerformed(ActionEvent e) {
        // The displayed values go into the edited profile. modified is set to true even when no
        // field differed. The profile field is then cleared, so the next show must supply a
        // profile.
        saveAll(profile);
        modified = true;
        profile = null;
        hide();
    } // okBtn_actionPerformed()

    /**
     * Cancel button was pressed.
     *
     * @param e the action event
     */
    void cancelBtn_actionPerformed(ActionEvent e) {
        // Cancel discards the displayed values; modified keeps the false set by show.
        profile = null;
        hide();
    } // cancelBtn_actionPerformed()

    /**
     * Clear button Pressed
     *
     * @param e the action event
     */
    void clearBtn_actionPerformed(ActionEvent e) {
        // After a clear, the next OK compares avatar with the profile's photo by reference, so the
        // stored photo is removed.
        avatar = NOT_AVAILABLE;
        photoBtn.setIcon(new ImageIcon(NOT_AVAILABLE));
    }

    /**
     * An address shown as five separate fields, titled by a border.
     */
    class AddressItem extends Item {
        /**
         * The border whose title names this address; it may be null, in which case no title is
         * set.
         */
        TitledBorder label;
        Item[] parts;
        static final int STREET = 0, LOCALITY = 1, REGION = 2, POSTAL = 3,
                         COUNTRY = 4;
        /**
         * This i18n reads resources tied to Profile.class and hides the editor's own, so the key
         * "ProfileItemID.address.home" is looked up there.
         */
        I18n i18n = new I18n(Profile.class);

        /**
         * Creates a new AddressItem object.
         *
         * @param lbl border whose title is set to the address label
         * @param base base name of the address items
         * @param fields street, locality, region, postal and country fields
         */
        public AddressItem(TitledBorder lbl, String base, JTextComponent[] fields) {
            // The base Item receives only nulls. Its constructor touches the id only when the
            // label is non-null, and the show and save overrides below never use the base field.
            super(null, null, null);
            label = lbl;

            if (label != null) {
                label.setTitle(i18n.getString("ProfileItemID." + base));
            }

            // Part ids append a suffix to the base, so "address.work" gives "address.work.street"
            // through "address.work.country".
            parts = new Item[5];
            parts[STREET] = new Item(null, fields[STREET],
                    ProfileItemID.get(base + ".street"));
            parts[LOCALITY] = new Item(null, fields[LOCALITY],
                    ProfileItemID.get(base + ".locality"));
            parts[REGION] = new Item(null, fields[REGION],
                    ProfileItemID.get(base + ".region"));
            parts[POSTAL] = new Item(null, fields[POSTAL],
                    ProfileItemID.get(base + ".postal"));
            parts[COUNTRY] = new Item(null, fields[COUNTRY],
                    ProfileItemID.get(base + ".country"));
        }

        /**
         * Each part fills or clears its own field, so a missing component shows as empty text.
         */
        public void show(Profile p) {
            for (int i = 0; i < parts.length; i++)
                parts[i].show(p);
        }

        /**
         * Each part is saved on its own, so emptying one field removes only that address
         * component.
         */
        public void save(Profile p) {
            for (int i = 0; i < parts.length; i++)
                parts[i].save(p);
        }
    }

    /**
     * File filter whose description and suffixes come from the resources.
     */
    static class Filter extends FileFilter {
        String desc;
        ArrayList suffixes;
        private final ProfileEditor editor;

        /**
         * Creates a new Filter object.
         *
         * @param editor the owning editor
         * @param base resource key prefix of the filter
         */
        public Filter(ProfileEditor editor, String base) {
            this.editor = editor;
            suffixes = new ArrayList();
            // The suffix list comes from the "<base>Filters" resource split on commas. Tokens are
            // kept as written, so a space after a comma becomes part of the suffix.
            String s = i18n.getString("ProfileEditor." + base + "Filters");
            StringTokenizer parser = new StringTokenizer(s, ",");
            desc = i18n.getString("ProfileEditor." + base + "FilterDesc");

            while (parser.hasMoreTokens()) {
                suffixes.add(parser.nextToken());
            }
        }

        public String getDescription() {
            return desc;
        }

        public boolean accept(File f) {
            // Directories are always accepted so the user can move through folders.
            if (f.isDirectory()) {
                return true;
            } // if

            String nm = f.getName();
            // Only the last dot counts: "photo.final.JPG" gives ".JPG", and a name with no dot is
            // rejected.
            int dotx = nm.lastIndexOf('.');

            if (dotx < 0) {
                return false;
            } // if

            // The suffix keeps its dot, so resource entries match only if they include it; the
            // comparison ignores case.
            String suffix = nm.substring(dotx);

            for (int i = 0; i < suffixes.size(); i++) {
                if (suffix.equalsIgnoreCase((String)suffixes.get(i))) {
                    return true;
                } // if
            } // for

            return false;
        }
    }

    /**
     * Document that truncates inserted text at a fixed length.
     */
    static class FixedDocument extends PlainDocument {
        private int limit;
        private final ProfileEditor editor;

        /**
         * Creates a new FixedDocument object.
         *
         * @param editor the owning editor
         * @param limit maximum number of characters
         */
        public FixedDocument(ProfileEditor editor, int limit) {
            this.editor = editor;
            this.limit = limit;
        }

        public void insertString(int off, String str, AttributeSet a)
                              throws BadLocationException {
            // max is the room left. With limit 64 and 60 characters present, pasting 10 characters
            // inserts only the first 4. When the document is full, the insert is silently dropped.
            int max = limit - getLength();

            if (str.length() > max) {
                if (max > 0) {
                    super.insertString(off, str.substring(0, max), a);
                }
            } // if
            else {
                super.insertString(off, str, a);
            } // else
        }
    }

    /**
     * A single profile item shown in a text field.
     */
    class Item {
        JLabel label;
        JTextComponent field;
        ProfileItemID which;

        /**
         * Creates a new Item object.
         *
         * @param lbl the label for the editor item, may be null
         * @param fld the field for the editor item
         * @param id ProfileItemID for this item
         */
        public Item(JLabel lbl, JTextComponent fld, ProfileItemID id) {
            label = lbl;
            field = fld;
            which = id;

            // The label, when present, takes its text from the item id.
            if (label != null) {
                label.setText(id.getLabel());
            }
        }

        /**
         * Shows the item's value from the given profile in the field, or the
         * empty string if the profile does not contain the item.
         *
         * @param p the profile to get this item from
         */
        public void show(Profile p) {
            // An item the profile lacks shows as empty text, clearing any value left from an
            // earlier profile.
            if (p.contains(which)) {
                field.setText(p.getString(which));
            } else {
                field.setText("");
            }
        }

        /**
         * Stores the field's text into the profile if it differs from the
         * profile's value; empty text removes the item.
         *
         * @param p the profile to set this field into
         */
        public void save(Profile p) {
            // The trimmed text is compared with the stored value, or with "" when the item is
            // absent. An absent item with a field of "   " compares "" to "" and changes nothing,
            // so untouched fields never create empty entries.
            String txt = field.getText().trim();
            String old = p.contains(which) ? p.getString(which) : "";

            if (txt.equals(old)) {
                return;
            } // if

            // A changed field that is now empty removes the item; otherwise the trimmed text is
            // stored.
            if (txt.equals("")) {
                p.remove(which);
            } // if
            else {
                p.set(which, txt);
            } // else
        }
    }

    /**
     * One listener type serves the first, last and full name fields and the URL field; the
     * full-name and URL listeners override doUpdate.
     */
    class Updater implements DocumentListener {
        protected void doUpdate() {
            // While synced, the full name becomes trimmed first plus a space plus trimmed last.
            // First "" and last "Lee" give " Lee". The full-name listener then runs checkSync,
            // which trims it to "Lee" and keeps the flag true.
            if (fullNameSync) {
                fullName.setText(firstName.getText().trim() + " " +
                    lastName.getText().trim());
            }
            else
                checkSync();
        }

        protected void checkSync() {
            String full = fullName.getText().trim();
            String first = firstName.getText().trim();
            String last = lastName.getText().trim();
            String cat;

            // cat follows showAll's joining rule, with empty trimmed text standing for an absent
            // part.
            if (first.length() == 0)
                cat = last;
            else if (last.length() == 0)
                cat = first;
            else
                cat = first + " " + last;

            fullNameSync = full.equals(cat);
        }

        public void insertUpdate(DocumentEvent e) {
            doUpdate();
        }

        public void removeUpdate(DocumentEvent e) {
            doUpdate();
        }

        /**
         * changedUpdate reports only attribute changes, which leave the text as it was, so nothing
         * is recomputed.
         */
        public void changedUpdate(DocumentEvent e) {
        }
    }
}
