/*
 * A dialog that shows a Profile's name, photo, phone numbers, e-mail addresses, web address and
 * two postal addresses across three tabs, and can import or export the data as vCard files. It has
 * an editor mode and a viewer mode; the viewer hides OK and import. jbInit binds each text field
 * to a ProfileItemID through an Item, or through an AddressItem of five Items, and caps every
 * field at 64 characters. showAll copies a profile into the fields, and saveAll writes back only
 * the entries that changed. show(Profile, boolean) fills the fields and returns whether OK was
 * pressed; only OK writes the edited profile, while import and export work on a separate Profile
 * built from it. The full-name field follows the first and last names while fullNameSync is true,
 * and the photo is held in avatar, with the NOT_AVAILABLE image meaning "no photo".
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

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
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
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
 * Presents an interface for displaying or editing a user's profile information.
 */
public class ProfileEditor
	extends EasyDialog
{
	/**
	 * Largest photo size in pixels; photoBtn_actionPerformed scales anything bigger down to fit a
	 * 96 by 96 box.
	 */
	private static final int MAX_WIDTH = 96;
	private static final int MAX_HEIGHT = 96;

	/**
	 * Indexes into exportOptions and values returned by the option dialog in doExport; index 2 of
	 * exportOptions is the cancel choice.
	 */
	private static final int EXPORT_GENERIC = 0;
	private static final int EXPORT_OUTLOOK = 1;

	/**
	 * Resolves the class through classForName and caches it in profileEditorClass; static
	 * initializers run in textual order, so the cache is still null here and the lookup runs.
	 */
	private static I18n i18n = new I18n(ProfileEditor.profileEditorClass == null ? (profileEditorClass = classForName("com.dormelio.groupware.profile.module.ProfileEditor")) : ProfileEditor.profileEditorClass);

	/**
	 * Last directory used by the photo, import or export chooser; being static, it is shared by
	 * every editor instance and kept between dialogs.
	 */
	private static File lastDir = null;

	/**
	 * Placeholder photo: the not-available icon with localized text drawn on it. saveAll compares
	 * avatar with this exact object by identity to mean "no photo", so an equal copy would not
	 * count.
	 */
	Image NOT_AVAILABLE = compositeImageAndText(i18n.getIcon("ProfileEditor.notAvailableImage").getImage(), i18n.getString("ProfileEditor.notAvailableText"));
	/**
	 * Photo currently shown; it reaches a profile only through saveAll.
	 */
	Image avatar = NOT_AVAILABLE;

	/**
	 * Instance fields declared further down are initialized before this body runs, so jbInit can
	 * use them; an exception from jbInit is printed and construction still completes.
	 */
	public ProfileEditor(Frame owner)
	{
		super(owner, "");
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The Item sets the label text and joins items, which showAll and saveAll walk in order. The
	 * field's document is swapped for a 64-character FixedDocument, so document listeners must be
	 * attached after this call or they would stay on the replaced document.
	 */
	private void newItem(ProfileItemID id, JTextComponent f, JLabel l)
	{
		Item item = new Item(l, f, id);

		items.add(item);
		f.setDocument(new FixedDocument(64));
	}

	/**
	 * The five fields, in street, locality, region, postal, country order, get 64-character
	 * documents and are grouped into one AddressItem whose border title comes from base.
	 */
	private void newAddress(String base, TitledBorder b, JTextComponent street, JTextComponent locality, JTextComponent region, JTextComponent postal, JTextComponent country)
	{
		JTextComponent[] parts = {street, locality, region, postal, country};

		for (int i = 0; i < parts.length; i++)
		{
			parts[i].setDocument(new FixedDocument(64));
		}

		Item item = new AddressItem(b, base, parts);

		items.add(item);
	}

	/**
	 * Full name is taken from FULL_NAME when present, otherwise built from the first and last
	 * names. fullNameSync records whether the shown full name matches the built one, so later
	 * edits of either name can keep it current. Example: first "Ann", no last name and no
	 * FULL_NAME shows "Ann" with fullNameSync true.
	 */
	private void showAll(Profile p)
	{
		String full;
		String first = p.getString(ProfileItemID.FIRST_NAME);
		String last = p.getString(ProfileItemID.LAST_NAME);

		if (first == null)
		{
			if (last == null)
			{
				full = "";
			}
			else
			{
				full = last;
			}
		}
		else
		{
			if (last == null)
			{
				full = first;
			}
			else
			{
				full = first + " " + last;
			}
		}

		// Synchronisation is forced on after setText, because setText fires the fullName listener,
		// which recomputes the flag from whatever the name fields hold at that moment.
		if (!p.contains(ProfileItemID.FULL_NAME))
		{
			this.fullName.setText(full);
			this.fullNameSync = true;
		}
		else
		{
			// A stored name equal to the built one keeps synchronisation on; any other value turns
			// it off, so typing a first or last name won't overwrite it.
			String pfn = p.getString(ProfileItemID.FULL_NAME);

			this.fullNameSync = pfn.equals(full);
			this.fullName.setText(pfn);
		}

		// A missing photo resets avatar to the placeholder, so the photo of a previously shown
		// profile is not carried over.
		if (p.getImage(ProfileItemID.PHOTO) != null)
		{
			this.avatar = p.getImage(ProfileItemID.PHOTO);
			this.photoBtn.setIcon(new ImageIcon(this.avatar));
		}
		else
		{
			this.avatar = NOT_AVAILABLE;
			this.photoBtn.setIcon(new ImageIcon(NOT_AVAILABLE));
		}

		// Writing the first and last name fields fires their listeners, which rewrite fullName
		// while fullNameSync is true.
		for (Iterator i = items.iterator(); i.hasNext();)
		{
			Item item = (Item) i.next();

			// The full name was already shown above, so its item is skipped here.
			if (item.field != fullName)
			{
				item.show(p);
			}
		}
	}

	/**
	 * Returns a copy of image with text drawn over it, or the original image when no offscreen
	 * image or Graphics can be had. The throwaway Frame gets a native peer through addNotify
	 * because Component.createImage returns null for a component that is not displayable; the
	 * Frame is disposed afterwards.
	 */
	private static Image compositeImageAndText(Image image, String text)
	{
		Frame offscreen = new Frame();

		offscreen.addNotify();

		int imageWidth = image.getWidth(offscreen);
		int imageHeight = image.getHeight(offscreen);
		Image im = offscreen.createImage(imageWidth, imageHeight);

		if (im != null)
		{
			Graphics g = im.getGraphics();

			if (g != null)
			{
				g.drawImage(image, 0, 0, offscreen);
				g.setFont(new Font("Sans-Serif", Font.BOLD, 14));

				FontMetrics fm = g.getFontMetrics();
				int textWidth = fm.stringWidth(text);

				g.setColor(Color.black);
				// Centres the text horizontally with its baseline 20 pixels above the bottom edge;
				// for a 96-pixel image and 60-pixel text, x is (96 - 60) / 2 = 18.
				g.drawString(text, (imageWidth - textWidth) / 2, imageHeight - 20);
				g.dispose();
				image = im;
			}
		}

		offscreen.dispose();
		return (image);
	}

	/**
	 * Photo: avatar is compared by identity with what p holds, or with the placeholder when p has
	 * none, so an untouched photo is not written again; the placeholder itself maps to clearing
	 * PHOTO.
	 */
	private void saveAll(Profile p)
	{
		String full = fullName.getText().trim();
		Image oldImage = null;

		if (p.contains(ProfileItemID.PHOTO))
		{
			oldImage = p.getImage(ProfileItemID.PHOTO);
		}
		else
		{
			oldImage = NOT_AVAILABLE;
		}

		if (avatar != oldImage)
		{
			// The == here is intentional
			if (avatar == NOT_AVAILABLE)
			{
				p.set(ProfileItemID.PHOTO, (Image) null);
			}
			else
			{
				p.set(ProfileItemID.PHOTO, avatar);
			}
		}

		if (!full.equals(p.getString(ProfileItemID.FULL_NAME)))
		{
			if (full.equals(""))
			{
				p.remove(ProfileItemID.FULL_NAME);
			}
			else
			{
				p.set(ProfileItemID.FULL_NAME, full);
			}
		}

		// The loop also reaches fullName's Item; after the step above, the stored value already
		// equals the trimmed text, so that Item writes nothing.
		for (Iterator i = items.iterator(); i.hasNext();)
		{
			Item item = (Item) i.next();

			item.save(p);
		}
	}

	void launchURL()
	{
		URL launch = null;

		try
		{
			launch = new URL(url.getText());
		}
		catch (MalformedURLException mux)
		{
			try
			{
				launch = new URL("http://" + url.getText());
			}
			catch (MalformedURLException mux2)
			{
				launch = null;
			}
		}

		if (launch != null)
		{
			try
			{
				BrowserUtil.gotoURL(launch.toString());
				// Success returns here, so the dialog below is reached only on failure.
				return;
			}
			catch (IOException iox)
			{
			}
		}

		ModalDialog.showMessageDialog(this, i18n.getString("ProfileEditor.cantLaunchMsg", url.getText()), i18n.getString("ProfileEditor.cantLaunchTitle"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * An image that fits within 96 by 96 is used as is; a larger one is scaled to fit once the
	 * user confirms, and cancelling keeps the current photo. Any failure, including an unreadable
	 * file, ends in a load-failed dialog.
	 */
	void photoBtn_actionPerformed(ActionEvent e)
	{
		JFileChooser chooser = new CFileChooser(lastDir);

		// The all-files filter is removed so only the three image filters are offered.
		chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
		chooser.addChoosableFileFilter(gifFilter);
		chooser.addChoosableFileFilter(jpegFilter);
		chooser.addChoosableFileFilter(imageFilter);

		int rval = chooser.showOpenDialog(this);

		if (rval == JFileChooser.APPROVE_OPTION)
		{
			File f = chooser.getSelectedFile();

			lastDir = chooser.getCurrentDirectory();

			try
			{
				ImageIcon icon = new ImageIcon(f.getAbsolutePath());
				int w = icon.getIconWidth();
				int h = icon.getIconHeight();

				// ImageIcon reports a size of -1 or 0 for a file it could not decode; this is
				// turned into an IOException so the catch below shows the error.
				if ((w <= 0) || (h <= 0))
				{
					throw new IOException(f.getAbsolutePath());
				}

				if ((w <= MAX_WIDTH) && (h <= MAX_HEIGHT))
				{
					avatar = icon.getImage();
				}
				else
				{
					int ok = ModalDialog.showConfirmDialog(this, i18n.getString("ProfileEditor.tooLargeMsg"), i18n.getString("ProfileEditor.tooLargeTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

					if (ok != JOptionPane.OK_OPTION)
					{
						return;
					}

					// Both sides are scaled by the smaller ratio, so they fit while keeping the
					// aspect ratio. Example: 192 by 120 gives dx 0.5 and dy 0.8, so w becomes 96
					// and h becomes (int)(120 * 0.5) = 60.
					double dx = (double) MAX_WIDTH / (double) w;
					double dy = (double) MAX_HEIGHT / (double) h;

					if (dx < dy)
					{
						w = MAX_WIDTH;
						h = (int) (h * dx);
					}
					else
					{
						h = MAX_HEIGHT;
						w = (int) (w * dy);
					}

					Image img = icon.getImage().getScaledInstance(w, h, Image.SCALE_DEFAULT);

					icon = new ImageIcon(img);
					avatar = img;
				}

				// The new photo is only shown and held in avatar; the profile changes when OK runs
				// saveAll.
				photoBtn.setIcon(icon);
			}
			catch (Throwable t)
			{
				ModalDialog.showMessageDialog(this, i18n.getString("ProfileEditor.loadFailedMsg", t.getMessage()), i18n.getString("ProfileEditor.loadFailedTitle"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Brings up the editor window and (optionally) enabling editing if the
	 * <CODE>editable</CODE> parameter is <CODE>true</CODE>. If editable is
	 * <CODE>false</CODE>, then closing the editor doesn't modify the profile
	 * parameter, and the return value is <CODE>false</CODE>.
	 *
	 * @param p the profile containing the data to display
	 * @param editable if <CODE>true</CODE> then display an editor, otherwise
	 * just a viewer
	 * @return <CODE>true</CODE> if the data in the profile might have changed,
	 * otherwise <CODE>false</CODE>
	 */
	public boolean show(Profile p, boolean editable)
	{
		// Viewer mode differs only in button labels, title, the hidden OK and import buttons, and
		// the default button; the text fields are not made read-only here.
		if (editable)
		{
			cancelBtn.setText(i18n.getString("ProfileEditor.cancelLabel"));
			setTitle(i18n.getString("ProfileEditor.editorTitle"));

			importBtn.setVisible(true);
			okBtn.setVisible(true);

			getRootPane().setDefaultButton(okBtn);
		}
		else
		{
			cancelBtn.setText(i18n.getString("ProfileEditor.closeLabel"));
			setTitle(i18n.getString("ProfileEditor.viewerTitle"));

			importBtn.setVisible(false);
			okBtn.setVisible(false);

			getRootPane().setDefaultButton(cancelBtn);
		}

		// modified is cleared before showing and read back once super.show() returns; only
		// okBtn_actionPerformed sets it to true.
		profile = p;
		showAll(profile);
		modified = false;
		super.show();
		return (modified);
	}

	/**
	 * Imports a vCard into a new Profile built from the current one and shows it. The edited
	 * profile receives the imported values only if the user then presses OK, when saveAll reads
	 * them back from the fields. An import error is reported and the fields keep their previous
	 * contents.
	 */
	void doImport()
	{
		JFileChooser chooser = new CFileChooser(lastDir);
		Profile imp = new Profile(profile);

		chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
		chooser.addChoosableFileFilter(vcardFilter);

		int rval = chooser.showOpenDialog(this);

		if (rval == JFileChooser.APPROVE_OPTION)
		{
			File f = chooser.getSelectedFile();

			lastDir = chooser.getCurrentDirectory();
			f = Utils.setExtensionDefault(f, "vcf");

			try
			{
				imp.importVCard(f);
				showAll(imp);
			}
			catch (IOException iox)
			{
				ModalDialog.showMessageDialog(this, i18n.getString("ProfileEditor.importFailMsg", iox.getMessage()), i18n.getString("ProfileEditor.importFailTitle"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Exports what the editor shows, including unsaved edits. saveAll writes the fields into a new
	 * Profile built from the current one, so export never changes the edited profile; UTF-8 is the
	 * default encoding.
	 */
	void doExport()
	{
		JFileChooser chooser = new CFileChooser(lastDir);
		Profile exp = new Profile(profile);
		String enc = "UTF-8";

		saveAll(exp);

		// An empty result is reported and nothing is written.
		if (exp.isEmpty())
		{
			ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, this, i18n.getString("ProfileEditor.emptyProfileMsg"), i18n.getString("profileEditor.emptyProfileTitle"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		else if (!exp.isAscii() && (Platform.getPlatform() == Platform.WINDOWS))
		{
			// On Windows, a profile with non-ASCII text asks whether to write a generic UTF-8 file
			// or one in the platform default encoding from file.encoding; the choice becomes the
			// preselected option next time. The dialog returns the chosen index, so the cancel
			// option (2) or closing the dialog (-1) falls to default and aborts.
			int result = ModalDialog.showOptionDialog(this, i18n.getString("ProfileEditor.outlookMsg"), i18n.getString("ProfileEditor.outlookTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, exportOptions, exportOptions[defaultExport]);

			switch (result)
			{
				case EXPORT_OUTLOOK:
					defaultExport = result;
					enc = System.getProperty("file.encoding");
					break;
				case EXPORT_GENERIC:
					defaultExport = result;
					enc = "UTF-8";
					break;
				default:
					return;
			}
		}

		// Only the vCard filter is offered.
		chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
		chooser.addChoosableFileFilter(vcardFilter);

		int rval = chooser.showSaveDialog(this);

		if (rval == JFileChooser.APPROVE_OPTION)
		{
			File f = chooser.getSelectedFile();

			lastDir = chooser.getCurrentDirectory();
			f = Utils.setExtensionDefault(f, "vcf");

			try
			{
				exp.exportVCard(f, enc);
			}
			catch (IOException iox)
			{
				ModalDialog.showMessageDialog(this, i18n.getString("ProfileEditor.exportFailMsg", iox.getMessage()), i18n.getString("ProfileEditor.exportFailTitle"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Marks the profile modified so show() returns true, drops the reference and hides the dialog.
	 */
	void okBtn_actionPerformed(ActionEvent e)
	{
		saveAll(profile);
		modified = true;
		profile = null;
		hide();
	}

	/**
	 * Closing without saving leaves modified false, so show() returns false.
	 */
	void cancelBtn_actionPerformed(ActionEvent e)
	{
		profile = null;
		hide();
	}

	/**
	 * saveAll will then remove PHOTO from the profile if it had one.
	 */
	void clearBtn_actionPerformed(ActionEvent e)
	{
		this.avatar = NOT_AVAILABLE;
		this.photoBtn.setIcon(new ImageIcon(NOT_AVAILABLE));
	}

	/**
	 * Turns a missing class into NoClassDefFoundError, an unchecked error, so it can be called
	 * from the initializers that fill the class caches.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw (new NoClassDefFoundError(e.getMessage()));
		}
	}

	//	Component initialization
	private void jbInit()
			throws Exception
	{
		// The borders are created before newAddress runs, because newAddress sets their titles.
		titledBorder4 = new TitledBorder(i18n.getString("ProfileEditor.workTitle"));
		titledBorder5 = new TitledBorder(i18n.getString("ProfileEditor.homeTitle"));

		// Items are registered here in the order showAll and saveAll visit them; fullName's Item
		// is included, and showAll skips it while saveAll does not.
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

		// The keys "address.home" and "address.work" also serve as prefixes of the five part IDs
		// built in AddressItem.
		newAddress("address.home", titledBorder5, homeStreet, homeCity, homeRegion, homePostal, homeCountry);
		newAddress("address.work", titledBorder4, workStreet, workCity, workRegion, workPostal, workCountry);

		// Listeners go on after newItem and newAddress have replaced each field's document.
		// Editing a first or last name rebuilds the full name while synchronised; otherwise it
		// rechecks synchronisation.
		firstName.getDocument().addDocumentListener(new Updater());
		lastName.getDocument().addDocumentListener(new Updater());

		// Editing the full name itself only recomputes fullNameSync. Typing a custom name stops
		// automatic updates, and typing it back to match the first and last names resumes them.
		fullName.getDocument().addDocumentListener(new Updater()
				{
					protected void doUpdate()
					{
						checkSync();
					}
				});

		//
		// Set up the OK/cancel buttons.
		//
		okBtn.setText(i18n.getString("ProfileEditor.okLabel"));
		okBtn.addActionListener(new ProfileEditor_okBtn_actionAdapter(this));
		cancelBtn.setText(i18n.getString("ProfileEditor.cancelLabel"));
		cancelBtn.addActionListener(new ProfileEditor_cancelBtn_actionAdapter(this));

		//
		// Set everything in the identity tab.
		//
		photoBtn.setHorizontalTextPosition(SwingConstants.CENTER);
		photoBtn.setIcon(new ImageIcon(NOT_AVAILABLE));

		// Under the look and feel whose ID is "Aqua", the photo button gets that look's icon
		// button type through a client property.
		if (UIManager.getLookAndFeel().getID().equals("Aqua"))
		{
			photoBtn.putClientProperty("JButton.buttonType", "icon");
		}

		// Squares the button margin to the smaller of its top and left insets.
		Insets mrgn = photoBtn.getMargin();

		int val = Math.min(mrgn.top, mrgn.left);

		photoBtn.setMargin(new Insets(val, val, val, val));
		photoBtn.setText(i18n.getString("ProfileEditor.changeImageLabel"));
		photoBtn.setVerticalTextPosition(SwingConstants.BOTTOM);
		photoBtn.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						ProfileEditor.this.photoBtn_actionPerformed(e);
					}
				});

		clearBtn.setText(i18n.getString("ProfileEditor.clearImageLabel"));
		clearBtn.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						ProfileEditor.this.clearBtn_actionPerformed(e);
					}
				});

		homePhone.setText("");
		workPhone.setText("");
		cellPhone.setText("");

		homeEmail.setText("");
		workEmail.setText("");

		url.setText("");

		// Launch is enabled only while the URL field has text.
		url.getDocument().addDocumentListener(new Updater()
				{
					protected void doUpdate()
					{
						launchBtn.setEnabled(url.getDocument().getLength() > 0);
					}
				});

		firstName.setText("");
		lastName.setText("");
		fullName.setText("");
		title.setText("");
		company.setText("");

		exportBtn.setText(i18n.getString("ProfileEditor.exportLabel"));
		exportBtn.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						doExport();
					}
				});

		importBtn.setText(i18n.getString("ProfileEditor.importLabel"));
		importBtn.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						doImport();
					}
				});

		launchBtn.setText(i18n.getString("ProfileEditor.launchLabel"));
		launchBtn.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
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
		infoPanel2.add(firstName, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
		infoPanel2.add(lastName, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		infoPanel2.add(fullName, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		infoPanel2.add(title, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		infoPanel2.add(company, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		infoPanel2.add(firstNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		infoPanel2.add(lastNameLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		infoPanel2.add(fullNameLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		infoPanel2.add(titleLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		infoPanel2.add(companyLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));

		// Widens the full-name field's preferred width to at least 256 pixels.
		Dimension psize = new Dimension(fullName.getPreferredSize());

		if (psize.width < 256)
		{
			psize.width = 256;
			fullName.setPreferredSize(psize);
		}

		//
		// Set up everything on the contact tab.
		//
		jTabbedPane1.add(contactPanel, i18n.getString("ProfileEditor.contactLabel"));
		contactPanel.setLayout(contactLayout);
		contactPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contactPanel.add(contactPanel2, BorderLayout.NORTH);
		contactLayout2.setVgap(6);
		contactPanel2.setLayout(contactLayout2);
		contactPanel2.add(phonePanel, BorderLayout.NORTH);
		border2 = BorderFactory.createCompoundBorder(new TitledBorder(i18n.getString("ProfileEditor.telephoneTitle")), BorderFactory.createEmptyBorder(4, 10, 10, 10));
		phonePanel.setBorder(border2);
		phonePanel.setLayout(phoneLayout);
		phonePanel.add(homePhoneLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		phonePanel.add(homePhone, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
		phonePanel.add(workPhoneLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		phonePanel.add(workPhone, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		phonePanel.add(cellPhone, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		phonePanel.add(cellPhoneLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		border3 = BorderFactory.createCompoundBorder(new TitledBorder(i18n.getString("ProfileEditor.emailTitle")), BorderFactory.createEmptyBorder(4, 10, 10, 10));
		emailPanel.setBorder(border3);
		emailPanel.setLayout(emailLayout);
		contactPanel2.add(emailPanel, BorderLayout.CENTER);
		emailPanel.add(homeEmailLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		emailPanel.add(workEmailLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		emailPanel.add(homeEmail, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
		emailPanel.add(workEmail, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		border4 = BorderFactory.createCompoundBorder(new TitledBorder(i18n.getString("ProfileEditor.wwwTitle")), BorderFactory.createEmptyBorder(4, 10, 10, 10));
		wwwPanel.setBorder(border4);
		wwwPanel.setLayout(wwwLayout);
		contactPanel2.add(wwwPanel, BorderLayout.SOUTH);
		wwwPanel.add(urlLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		wwwPanel.add(url, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
		wwwPanel.add(launchBtn, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));

		// Under the "Aqua" look and feel, the launch button gets that look's toolbar button type.
		if (UIManager.getLookAndFeel().getID().equals("Aqua"))
		{
			launchBtn.putClientProperty("JButton.buttonType", "toolbar");
		}

		//
		// Set up the address tab.
		//
		jTabbedPane1.add(addressPanel, i18n.getString("ProfileEditor.addressesLabel"));
		addressPanel.setLayout(addressLayout);
		addressPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		addressPanel.add(addressPanel2);
		addressLayout2.setVgap(6);
		addressPanel2.setLayout(addressLayout2);
		addressPanel2.add(homeAddress, BorderLayout.NORTH);
		// Each address panel's border pairs the titled border named by newAddress with 4, 10, 10,
		// 10 pixels of padding.
		homeAddress.setBorder(BorderFactory.createCompoundBorder(titledBorder5, BorderFactory.createEmptyBorder(4, 10, 10, 10)));
		homeAddress.setLayout(gridBagLayout1);
		homeAddress.add(homeStreetLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		homeAddress.add(homeCityLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		homeAddress.add(homeRegionLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		homeAddress.add(homePostalLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		homeAddress.add(homeCountryLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		homeAddress.add(homeStreet, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
		homeAddress.add(homeCity, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		homeAddress.add(homeRegion, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		homeAddress.add(homePostal, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		homeAddress.add(homeCountry, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		addressPanel2.add(workAddress, BorderLayout.CENTER);
		workAddress.setBorder(BorderFactory.createCompoundBorder(titledBorder4, BorderFactory.createEmptyBorder(4, 10, 10, 10)));
		workAddress.setLayout(gridBagLayout2);
		workAddress.add(workStreetLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		workAddress.add(workCityLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		workAddress.add(workRegionLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		workAddress.add(workPostalLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		workAddress.add(workCountryLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		workAddress.add(workStreet, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
		workAddress.add(workCity, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		workAddress.add(workRegion, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		workAddress.add(workPostal, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		workAddress.add(workCountry, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		setContent(jTabbedPane1);
		addPassiveComponent(importBtn);
		addPassiveComponent(exportBtn);
		addCancelButton(cancelBtn);
		addActionButton(okBtn, true);
	}

	/**
	 * Document listener for the name fields. Insertions and removals call doUpdate, which either
	 * rewrites fullName from the first and last names or, when not synchronised, checks whether
	 * they match again.
	 */
	class Updater
			implements DocumentListener
	{
		protected void doUpdate()
		{
			if (fullNameSync)
			{
				// Joins with a space even when one part is empty, and the result still counts as
				// synchronised because checkSync trims. Example: first "Ann", last "" sets "Ann ",
				// which trims to "Ann" and equals the built name.
				fullName.setText(firstName.getText().trim() + " " + lastName.getText().trim());
			}
			else
			{
				checkSync();
			}
		}

		/**
		 * Builds the expected full name from the trimmed first and last names, with no space when
		 * either is empty. fullNameSync is set when the trimmed full name equals it. Example:
		 * first "", last "Lee" expects "Lee".
		 */
		protected void checkSync()
		{
			String full = fullName.getText().trim();
			String first = firstName.getText().trim();
			String last = lastName.getText().trim();
			String cat;

			if (first.length() == 0)
			{
				cat = last;
			}
			else if (last.length() == 0)
			{
				cat = first;
			}
			else
			{
				cat = first + " " + last;
			}

			fullNameSync = full.equals(cat);
		}

		public void insertUpdate(DocumentEvent e)
		{
			doUpdate();
		}

		public void removeUpdate(DocumentEvent e)
		{
			doUpdate();
		}

		/**
		 * Attribute changes don't alter the text, so there is nothing to update.
		 */
		public void changedUpdate(DocumentEvent e)
		{
		}
	}

	/**
	 * Document that caps total length at limit characters. An insertion that would exceed the cap
	 * is cut to the room left, and one into a full document is dropped without error.
	 */
	static class FixedDocument
			extends PlainDocument
	{
		private int limit;

		public FixedDocument(int limit)
		{
			this.limit = limit;
		}

		public void insertString(int off, String str, AttributeSet a)
			throws BadLocationException
		{
			// Example: limit 64, length 60, pasting 10 characters gives max 4, so only the first 4
			// are inserted at off.
			int max = limit - getLength();

			if (str.length() > max)
			{
				if (max > 0)
				{
					super.insertString(off, str.substring(0, max), a);
				}
			}
			else
			{
				super.insertString(off, str, a);
			}
		}
	}

	/**
	 * File filter driven by localized resources: base chooses the keys "ProfileEditor." + base +
	 * "Filters", a comma-separated suffix list, and "ProfileEditor." + base + "FilterDesc" for the
	 * description.
	 */
	static class Filter
			extends FileFilter
	{
		String desc;
		ArrayList suffixes;

		public Filter(String base)
		{
			suffixes = new ArrayList();

			String s = i18n.getString("ProfileEditor." + base + "Filters");
			StringTokenizer parser = new StringTokenizer(s, ",");

			desc = i18n.getString("ProfileEditor." + base + "FilterDesc");

			// Tokens are kept as given, not trimmed, so a space after a comma becomes part of the
			// suffix.
			while (parser.hasMoreTokens())
			{
				suffixes.add(parser.nextToken());
			}
		}

		public String getDescription()
		{
			return (desc);
		}

		public boolean accept(File f)
		{
			// Directories are always accepted so the user can navigate into them.
			if (f.isDirectory())
			{
				return (true);
			}

			String nm = f.getName();
			int dotx = nm.lastIndexOf('.');

			if (dotx < 0)
			{
				return (false);
			}

			// The suffix keeps its dot, so the listed suffixes must include it, and case is
			// ignored. Example: "Photo.JPG" yields ".JPG", which matches ".jpg"; a name with no
			// dot was rejected above.
			String suffix = nm.substring(dotx);

			for (int i = 0; i < suffixes.size(); i++)
			{
				if (suffix.equalsIgnoreCase((String) suffixes.get(i)))
				{
					return (true);
				}
			}

			return (false);
		}
	}

	/**
	 * One postal address made of five part Items; show and save delegate to each part in turn.
	 */
	class AddressItem
			extends Item
	{
		TitledBorder label;
		Item[] parts;
		/**
		 * A separate I18n on the Profile class resources, cached in profileClass. Inside this
		 * class it hides the outer static i18n, so the border title is looked up here.
		 */
		I18n i18n = new I18n(profileClass == null ? (profileClass = classForName("com.dormelio.groupware.profile.Profile")) : profileClass);

		public AddressItem(TitledBorder lbl, String base, JTextComponent[] fields)
		{
			// A null label skips the label step in Item's constructor, so the null ID is never
			// read. The null field makes showAll's fullName check treat this item like any other.
			super(null, null, null);

			label = lbl;

			if (label != null)
			{
				label.setTitle(i18n.getString("ProfileItemID." + base));
			}

			// Part IDs are base plus a fixed suffix, and fields must hold at least five components
			// in this order.
			parts = new Item[5];
			parts[0] = new Item(null, fields[0], ProfileItemID.get(base + ".street"));
			parts[1] = new Item(null, fields[1], ProfileItemID.get(base + ".locality"));
			parts[2] = new Item(null, fields[2], ProfileItemID.get(base + ".region"));
			parts[3] = new Item(null, fields[3], ProfileItemID.get(base + ".postal"));
			parts[4] = new Item(null, fields[4], ProfileItemID.get(base + ".country"));
		}

		public void show(Profile p)
		{
			for (int i = 0; i < parts.length; i++)
			{
				parts[i].show(p);
			}
		}

		public void save(Profile p)
		{
			for (int i = 0; i < parts.length; i++)
			{
				parts[i].save(p);
			}
		}
	}

	/**
	 * Binds one text field to one profile entry; show fills the field, and save writes back only a
	 * real change.
	 */
	class Item
	{
		JLabel label;
		JTextComponent field;
		ProfileItemID which;

		public Item(JLabel lbl, JTextComponent fld, ProfileItemID id)
		{
			label = lbl;
			field = fld;
			which = id;

			// The label text comes from the ID's own label.
			if (label != null)
			{
				label.setText(id.getLabel());
			}
		}

		public void show(Profile p)
		{
			if (p.contains(which))
			{
				field.setText(p.getString(which));
			}
			else
			{
				// An absent entry clears the field, so a value from a previously shown profile
				// doesn't remain.
				field.setText("");
			}
		}

		/**
		 * Compares the trimmed text with the stored value, or with empty when absent. Equal means
		 * nothing is written, empty text removes the entry, and anything else sets it. Example: "
		 * Bob " against a stored "Bob" changes nothing.
		 */
		public void save(Profile p)
		{
			String txt = field.getText().trim();
			String old = p.contains(which) ? p.getString(which) : "";

			if (txt.equals(old))
			{
				return;
			}
			else if (txt.equals(""))
			{
				p.remove(which);
			}
			else
			{
				p.set(which, txt);
			}
		}
	}

	/**
	 * These components are laid out by jbInit. As instance field initializers, they are built
	 * before the constructor body runs even though they are declared here.
	 */
	JButton okBtn = new JButton();
	JButton cancelBtn = new JButton();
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
	JButton importBtn = new JButton();
	/**
	 * Index of the option preselected in doExport's encoding dialog, updated to the user's last
	 * choice.
	 */
	int defaultExport = EXPORT_GENERIC;
	/**
	 * The order must match EXPORT_GENERIC (0) and EXPORT_OUTLOOK (1); the third entry is the
	 * cancel choice.
	 */
	String[] exportOptions = {i18n.getString("ProfileEditor.genericOption"), i18n.getString("ProfileEditor.outlookOption"), i18n.getString("ProfileEditor.cancelLabel")};

	/**
	 * Profile being shown; set by show and cleared by OK and cancel. Import and export build their
	 * own Profile from it.
	 */
	Profile profile = null;
	/**
	 * True while fullName should follow the first and last names.
	 */
	boolean fullNameSync = true;
	/**
	 * Result of show(); set only when OK saves.
	 */
	boolean modified = false;
	/**
	 * Item and AddressItem objects in jbInit's registration order.
	 */
	LinkedList items = new LinkedList();
	/**
	 * Each filter reads its localized suffix list when the editor is built. The first three serve
	 * the photo chooser, and the last serves import and export.
	 */
	Filter gifFilter = new Filter("gif");
	Filter jpegFilter = new Filter("jpeg");
	Filter imageFilter = new Filter("image");
	Filter vcardFilter = new Filter("vcard");
	BorderLayout addressLayout = new BorderLayout();
	BorderLayout addressLayout2 = new BorderLayout();
	JPanel homeAddress = new JPanel();
	JPanel workAddress = new JPanel();
	TitledBorder titledBorder4;
	TitledBorder titledBorder5;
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
	 * Class caches filled lazily by the I18n initializers.
	 */
	static Class profileClass;
	static Class profileEditorClass;
}

/**
 * Forwards OK button clicks to the editor.
 */
class ProfileEditor_okBtn_actionAdapter
		implements ActionListener
{
	ProfileEditor adaptee;

	ProfileEditor_okBtn_actionAdapter(ProfileEditor adaptee)
	{
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		adaptee.okBtn_actionPerformed(e);
	}
}

/**
 * Forwards cancel button clicks to the editor.
 */
class ProfileEditor_cancelBtn_actionAdapter
		implements ActionListener
{
	ProfileEditor adaptee;

	ProfileEditor_cancelBtn_actionAdapter(ProfileEditor adaptee)
	{
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		adaptee.cancelBtn_actionPerformed(e);
	}
}
