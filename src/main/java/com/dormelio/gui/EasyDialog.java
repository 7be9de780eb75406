package com.dormelio.gui;

import com.dormelio.compatibility.CDialog;
import com.dormelio.util.I18n;
import java.util.ArrayList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Extends <I>JDialog</I> to make it easier to construct dialogs with buttons.
 * This class supports the conventional button arrangements between various
 * platforms.
 * 
 * <P>
 * Subcomponents are added like this: first any passive accessory buttons (which
 * should be plain instances of <I>JButton</I> or <I>JCheckBox</I> objects)
 * should be added with the <I>addPassiveComponent()</I> method, then an optional
 * "cancel"(non-committal) or "no" (negative response) button should be added if
 * needed with the <I>addCancelButton()</I> method, then there should be at least
 * one button added to indicate acceptance using the <I>addActionButton()</I> or
 * <I>addAlternateActionButton()</I> methods. Lastly, the primary content
 * component should be added using the <I>setContent()</I> method.<BR>
 * 
 * <P>
 * <B>Note: </B>Layout of this class is dependent on the look-and-feel being
 * active when the dialog is constructed. The ordering of the bottom buttons
 * follows the look-and-feel active when they are laid out.<BR>
 * 
 * @see javax.swing.JCheckBox
 * @see javax.swing.JDialog
 * @see javax.swing.LookAndFeel
 * @see javax.swing.UIManager
 */
public class EasyDialog extends CDialog {

	/**
	 * An abstract button use to cancel an operation performed by a dialog.
	 * 
	 */
	public static final int CANCEL = 0;

	/**
	 * An abstract button used to accept a displayed choice. As an example, in a
	 * error message dialog, this might be labeled "I Understand".
	 * 
	 */
	public static final int OK = 1;

	/**
	 * Typically used with a dialog to present a question to the user which he can
	 * answer "yes" to.
	 * 
	 */
	public static final int YES = 2;

	/**
	 * Typically used with a dialog to present a question to teh user which he can
	 * answer "no" to.
	 * 
	 */
	public static final int NO = 3;

	private static final String LAF_ID_METAL = "Metal"; // MetalLookAndFeel
	private static final String LAF_ID_WINDOWS = "Windows"; // WindowsLookAndFeel
	private static final String LAF_ID_AQUA = "Aqua"; // AquaLookAndFeel

	private static final int MIN_BUTTON_WIDTH = 65;

	private I18n i18n = new I18n(this);

	private JPanel contentPanel;

	private JPanel passivePanel;

	private JPanel dismissPanel;

	private Component owner;

	private JButton actionButton;

	JButton cancelButton;

	private ArrayList alternateActionButtons = new ArrayList();

	private ArrayList passiveComponents = new ArrayList();

	private JButton defaultButton;

	Component initialFocusComponent;

	/**
	 * Was this dialog canceled?<BR>
	 * True by default.
	 * 
	 */
	boolean canceled = true;

	/**
	 * Attached only to the action and alternate action buttons, never to the cancel button, so
	 * clicking one of them is the only way wasCanceled() turns false.
	 */
	private ActionListener acceptationListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			canceled = false;
		}
	};

	/**
	 * When a dialog button is relabelled, its width is recomputed so it follows the new text and
	 * still keeps the minimum width.
	 */
	private PropertyChangeListener buttonTextListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals("text")) {
				Object src = e.getSource();
				if (src instanceof JButton) {
					normalizeButtonWidth((JButton) src);
				}
			}
		}
	};

	/**
	 * Set by the first show(). The one-time layout, pack and positioning run only while this is
	 * false, and setBounds records manual placement or sizing only until then.
	 */
	private boolean initialShowDone = false;

	boolean initialFocusSet = false;

	private boolean placedManually = false;

	private boolean sizedManually = false;

	/**
	 * Construct a new border for the content panel of an <I>EasyDialog</I>. The
	 * border is requested based on the currently active look-and-feel.
	 * 
	 * @return a new border for content panels of <I>EasyDialog</I>s.
	 */
	public static Border createContentBorder() {
		// Reads the look-and-feel active at call time. A border made earlier does not follow a
		// later look-and-feel change.
		return createContentBorder(UIManager.getLookAndFeel().getID());
	}

	/**
	 * Construct a new border for the content panel of an <I>EasyDialog</I>. The
	 * border corresponds to the specified look-and-feel identifier.
	 * 
	 * @param lafID akook-and-feel identifier for which a border is being request.
	 * 
	 * @return a new border for content panels of <I>EasyDialog</I>s.
	 */
	protected static Border createContentBorder(String lafID) {
		Border result = null;
		// The bottom inset is 0 because the space between content and buttons comes from the
		// vertical gap of the content pane's layout.
		if (lafID.equals(LAF_ID_AQUA)) {
			result = BorderFactory.createEmptyBorder(14, 20, 0, 20);
		} else if (lafID.equals(LAF_ID_WINDOWS)) {
			result = BorderFactory.createEmptyBorder(14, 14, 0, 14);
		} else {
			result = BorderFactory.createEmptyBorder(12, 12, 0, 12);
		}
		return result;
	}

	/**
	 * Construct a new BorderLayout with the correct inter-component gaps for an
	 * <I>EasyDialog</I>. The layout is based on the currently active look-and-
	 * feel.
	 * 
	 * @return a new layout for content panels of EasyDialogs.
	 */
	public static BorderLayout createContentLayoutManager() {
		return createContentLayoutManager(UIManager.getLookAndFeel().getID());
	}

	/**
	 * Construct a new BorderLayout with the correct inter-component gaps for a
	 * particular look-and-feel, for use with an <I>EasyDialog</I>.
	 * 
	 * @param lafID the look-and-feel identifier for which a layout is to be
	 *            constructed.
	 * 
	 * @return a new layout for content panels of <I>EasyDialog</I>s.
	 */
	protected static BorderLayout createContentLayoutManager(String lafID) {
		// A null constraint is mapped to CENTER, so a plain add(comp) on the content pane fills
		// the middle instead of being ignored by BorderLayout.
		BorderLayout bl = new BorderLayout(0, 0) {
			public void addLayoutComponent(Component comp, Object constraints) {
				if (constraints == null) {
					constraints = BorderLayout.CENTER;
				}
				super.addLayoutComponent(comp, constraints);
			}
		};

		// NOTE: non-modifiable spacing between content panel and bottom button
		// panel is intentional and considered part of the LAF design
		if (lafID.equals(LAF_ID_AQUA)) {
			bl.setVgap(10);
		} else if (lafID.equals(LAF_ID_WINDOWS)) {
			bl.setVgap(14);
		} else {
			bl.setVgap(17);
		}
		return bl;
	}

	/**
	 * Constructs a new dialog. The dialog is made modal and relative to the
	 * specified component.
	 * 
	 * @param owner the parent component used for positioning and ancestry.
	 * @param title the title text for the dialog. If the style does not use a
	 *            frame, then this is ignored.
	 */
	public EasyDialog(Component owner, String title) {
		this(owner, title, true);
	}

	/**
	 * Constructs a new dialog with the given modality, related to the
	 * specified component.
	 * 
	 * @param owner the parent component used for positioning and ancestry.
	 * @param title the title text for the dialog. If the style does not use a
	 *            frame, then this is ignored.
	 * @param modal <code>true</code> if the dialog should be modal,
	 *            <code>false</code> otherwise.
	 */
	public EasyDialog(Component owner, String title, boolean modal) {
		// The owner frame must be resolved in the super call, which is why a static helper is used
		// here.
		super(getParentFrame(owner), title, modal);
		this.owner = owner;
		setResizable(false);

		// The look-and-feel is read once, so borders and gaps are fixed at construction. Button
		// order is decided again in layoutBottomPanel from the look-and-feel active at that
		// moment.
		String lafID = UIManager.getLookAndFeel().getID();

		// The cast relies on the content pane being a JPanel, which is what JRootPane creates by
		// default.
		JPanel c = (JPanel) getContentPane();
		c.setLayout(createContentLayoutManager(lafID));

		contentPanel = new JPanel(new BorderLayout(0, 0));
		contentPanel.setBorder(createContentBorder(lafID));
		c.add(contentPanel, BorderLayout.CENTER);

		// NOTE: non-modifiable spacing between content panel and bottom button
		// panel is intentional and considered part of the LAF design
		JPanel p = new JPanel(new BorderLayout(0, 0));
		// Each side inset plus the dismiss panel's FlowLayout gap of 6 equals the content border's
		// side inset: Aqua 14+6=20, Windows 8+6=14, others 6+6=12. Buttons therefore line up with
		// the content edges.
		if (lafID.equals(LAF_ID_AQUA)) {
			p.setBorder(BorderFactory.createEmptyBorder(0, 14, 20, 14));
		} else if (lafID.equals(LAF_ID_WINDOWS)) {
			p.setBorder(BorderFactory.createEmptyBorder(0, 8, 14, 8));
		} else {
			p.setBorder(BorderFactory.createEmptyBorder(0, 6, 12, 6));
		}
		c.add(p, BorderLayout.SOUTH);

		passivePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		p.add(passivePanel, BorderLayout.WEST);

		// Right alignment inside the CENTER area keeps the dismiss buttons against the right edge,
		// while the passive panel sits at WEST.
		dismissPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		p.add(dismissPanel, BorderLayout.CENTER);

		addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				// Focus is given at most once per show. show() clears initialFocusSet, so every
				// showing applies the initial focus again on activation.
				if (!initialFocusSet && (initialFocusComponent != null)) {
					initialFocusSet = true;
					initialFocusComponent.requestFocus();
				}
			}
		});

		// Escape always marks the dialog canceled. It then either clicks the cancel button,
		// running that button's own listeners, or applies the default close operation. With
		// DO_NOTHING_ON_CLOSE the dialog stays open.
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				canceled = true;
				if (cancelButton != null) {
					cancelButton.doClick();
				} else {
					switch (getDefaultCloseOperation()) {
					case JDialog.HIDE_ON_CLOSE:
						setVisible(false);
						break;
					case JDialog.DISPOSE_ON_CLOSE:
						setVisible(false);
						dispose();
						break;
					}
				}
			}
		};

		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component inside the dialog has
		// focus.
		getRootPane().registerKeyboardAction(l, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Move and resize the dialog. The <code>setBounds</code> method overrides the
	 * default implementation provided by <code>Window</code> such that the
	 * dialog's current position and size can be remembered before initial
	 * display. Through this interposition a <code>setBounds</code> call
	 * made by the caller before display can supercede any later smart
	 * positioning performed by the dialog or default packing by the dialog's
	 * content pane.
	 * 
	 * @param x the new x-coordinate of the window.
	 * @param y the new y-coordinate of the window.
	 * @param width the new width of the window.
	 * @param height the new height of the window.
	 */
	public void setBounds(int x, int y, int width, int height) {
		// Only changes made before the first show count. A change from the current position or
		// size marks it manual, so show() will not re-centre or pack over it.
		if (!initialShowDone) {
			Point pt = getLocation();
			if (x != pt.x || y != pt.y) {
				placedManually = true;
			}
			Dimension s = getSize();
			if (width != s.width || height != s.height) {
				sizedManually = true;
			}
		}
		super.setBounds(x, y, width, height);
	}

	/**
	 * Set the content component. Using this method to set/update content does not
	 * cause the layout to be regarded as user sized.
	 * 
	 * @param component The component to put in the dialog.
	 */
	public void setContent(Component component) {
		// This does not touch sizedManually, so a dialog not sized by the caller is still packed
		// on first show.
		contentPanel.add(component, BorderLayout.CENTER);
	}

	/**
	 * Add a component which does nothing more than displays information. This is
	 * usually reserved for things like check-boxes for preference attributes or
	 * something.
	 * 
	 * @param component The component to add.
	 */
	public void addPassiveComponent(Component component) {
		// Only recorded here. The component is placed into the passive panel by layoutBottomPanel.
		passiveComponents.add(component);
	}

	/**
	 * Add a component for the "cancel" button. This is assumed to be an object
	 * that does <U>not</U> assume acceptance of a dialog in normal usage.
	 * 
	 * @param button The button to add.
	 */
	public void addCancelButton(JButton button) {
		addCancelButton(button, false);
	}

	/**
	 * Add a component for the "cancel" button. This is assumed to be an object
	 * that does <U>not</U> assume acceptance of a dialog in normal usage. For
	 * example, a non-destructive abort such as a "No" button in a
	 * "Do you want to overwrite this file?" dialog.
	 * 
	 * @param button The button to add.
	 */
	public void addCancelButton(JButton button, boolean isDefault) {
		// Replacing the cancel button detaches the text listener from the previous one. Passing
		// false does not clear a default button set earlier.
		if (cancelButton != null) {
			cancelButton.removePropertyChangeListener(buttonTextListener);
		}
		cancelButton = button;
		if (cancelButton != null) {
			cancelButton.addPropertyChangeListener(buttonTextListener);
		}
		if (isDefault) {
			defaultButton = button;
		}
	}

	/**
	 * Add a component for the "action" button. This is assumed to be an object
	 * that does assume acceptance of a dialog. For example, a dialog with a
	 * "Leave" or "Cancel" button whose mere presence indicates that the user has
	 * accepted the dialog.
	 * 
	 * @param button The button to add.
	 */
	public void addActionButton(JButton button) {
		addActionButton(button, false);
	}

	/**
	 * Add a component for the "action" button. This is assumed to be an object
	 * that does assume acceptance of a dialog.
	 * 
	 * @param button The button to add.
	 * @param isDefault <code>true</code> if this button should be the default
	 *            action button, <code>false</code> otherwise.
	 */
	public void addActionButton(JButton button, boolean isDefault) {
		// Only one action button is kept. Replacing it detaches both listeners from the old one,
		// and null clears it.
		if (actionButton != null) {
			actionButton.removeActionListener(acceptationListener);
			actionButton.removePropertyChangeListener(buttonTextListener);
		}
		actionButton = button;
		if (actionButton != null) {
			actionButton.addActionListener(acceptationListener);
			actionButton.addPropertyChangeListener(buttonTextListener);
		}
		if (isDefault) {
			defaultButton = button;
		}
	}

	/**
	 * Add a component for an alternate "action" button. This is assumed to be an
	 * object that does assume acceptance of a dialog. For example, a dialog with
	 * a "Save" and "Discard Changes" button would have two alternate action
	 * buttons.
	 * 
	 * @param button The button to add.
	 */
	public void addAlternateActionButton(JButton button) {
		addAlternateActionButton(button, false);
	}

	/**
	 * Add a component for an alternate "action" button. This is assumed to be an
	 * object that does assume acceptance of a dialog.
	 * 
	 * @param button The button to add.
	 * @param isDefault <code>true</code> if this button should be the default
	 *            action button, <code>false</code> otherwise.
	 */
	public void addAlternateActionButton(JButton button, boolean isDefault) {
		// Alternate buttons accumulate and must not be null, since listeners are attached right
		// away.
		alternateActionButtons.add(button);
		button.addActionListener(acceptationListener);
		button.addPropertyChangeListener(buttonTextListener);
		if (isDefault) {
			defaultButton = button;
		}
	}

	/**
	 * Get the minimum size of the dialog.
	 * 
	 * @return Back the mimimum dialog size
	 */
	public Dimension getMinimumSize() {
		// Size queries lay out the bottom panel first, so pack() and callers measure the dialog
		// with its buttons in place. Re-adding a component that is already in a container moves
		// it, so repeated calls do not duplicate buttons.
		layoutBottomPanel();
		return super.getMinimumSize();
	}

	/**
	 * Get the preferred size of the dialog.
	 * 
	 * @return Back the preferred dialog size
	 */
	public Dimension getPreferredSize() {
		layoutBottomPanel();
		return super.getPreferredSize();
	}

	/**
	 * Get the maximum size of the dialog.
	 * 
	 * @return Back the maximum dialog size
	 */
	public Dimension getMaximumSize() {
		layoutBottomPanel();
		return super.getMaximumSize();
	}

	/**
	 * 
	 * Set the component to set the initial focus to. If this method is never
	 * called, the default focus owner is whichever component comes first in the
	 * dialog's tab ring, i.e. the one on far upper left with the default
	 * arrangement of components in this dialog. You should set the initial focus
	 * to the component that you think the user will most likely interact with
	 * first.
	 * 
	 * @param component The component to give initial focus to.
	 */
	public void setInitialFocus(Component component) {
		initialFocusComponent = component;
	}

	/**
	 * Show the dialog. The first time it is shown, the dialog is packed to its
	 * smallest size, which takes into account its content component, the options
	 * panel, and the button panel.
	 * 
	 * <P>
	 * Any specialized layout for separating message text from option components
	 * based on size, etc does not occur here. It is up to the caller to perform
	 * that kind of layout either once before showing or dynamically when the
	 * dialog is showing.
	 */
	public void show() {
		if (!initialShowDone) {
			initialShowDone = true;
			// The bottom panel is laid out before pack() so the packed size includes the buttons.
			layoutBottomPanel();

			if (!sizedManually) {
				pack();
			}
			if (!placedManually) {
				setLocationRelativeTo(owner);
			}
		}
		initialFocusSet = false;
		canceled = true;
		super.show();
	}

	/**
	 * Release all of the native screen resources used by this dialog.
	 */
	public void dispose() {
		// Detaches this dialog's listeners so the buttons no longer call back into a disposed
		// dialog. The cancel button only ever received the text listener.
		if (actionButton != null) {
			actionButton.removeActionListener(acceptationListener);
			actionButton.removePropertyChangeListener(buttonTextListener);
		}
		if (cancelButton != null) {
			cancelButton.removePropertyChangeListener(buttonTextListener);
		}
		int n = alternateActionButtons.size();
		for (int i = 0; i < n; i++) {
			JButton b = (JButton) alternateActionButtons.get(i);
			b.removeActionListener(acceptationListener);
			b.removePropertyChangeListener(buttonTextListener);
		}
		super.dispose();
	}

	/**
	 * Get whether or not the dialog was canceled.
	 * 
	 * @return Back <code>true</code> if the dialog was canceled,
	 *         <code>false</code> otherwise.
	 */
	public boolean wasCanceled() {
		return canceled;
	}

	private void layoutBottomPanel() {
		int n = alternateActionButtons.size();
		for (int i = 0; i < n; i++) {
			JButton b = (JButton) alternateActionButtons.get(i);
			normalizeButtonWidth(b);
		}
		if (cancelButton != null) {
			normalizeButtonWidth(cancelButton);
		}
		if (actionButton != null) {
			normalizeButtonWidth(actionButton);
		}

		// NOTE: button ordering and spacing are subtly different on different
		// platforms
		n = passiveComponents.size();
		for (int i = 0; i < n; i++) {
			Component comp = (Component) passiveComponents.get(i);
			passivePanel.add(comp);
		}
		// An empty panel is hidden so it takes no space. Nothing here shows it again once hidden.
		if (passivePanel.getComponentCount() == 0) {
			passivePanel.setVisible(false);
		}
		// The look-and-feel is read now, at layout time, not the one captured when the dialog was
		// constructed.
		if (UIManager.getLookAndFeel().getID().equals(LAF_ID_AQUA)) {
			// final left-to-right ordering would be: alternate, cancel, action
			n = alternateActionButtons.size();
			for (int i = 0; i < n; i++) {
				JButton b = (JButton) alternateActionButtons.get(i);
				dismissPanel.add(b);
			}
			if (cancelButton != null) {
				dismissPanel.add(cancelButton);
			}
			if (actionButton != null) {
				dismissPanel.add(actionButton);
			}
		} else {
			// final left-to-right ordering would be: action, alternate, cancel
			if (actionButton != null) {
				dismissPanel.add(actionButton);
			}
			n = alternateActionButtons.size();
			for (int i = 0; i < n; i++) {
				JButton b = (JButton) alternateActionButtons.get(i);
				dismissPanel.add(b);
			}
			if (cancelButton != null) {
				dismissPanel.add(cancelButton);
			}
		}
		if (dismissPanel.getComponentCount() == 0) {
			dismissPanel.setVisible(false);
		}

		// With no default button chosen, the root pane's existing default is left as it was.
		if (defaultButton != null) {
			getRootPane().setDefaultButton(defaultButton);
		}
	}

	private static Frame getParentFrame(Component component) {
		return JOptionPane.getFrameForComponent(component);
	}

	static void normalizeButtonWidth(JButton button) {
		// The forced size is cleared first, so the natural width reflects the current text and
		// font. For example, a natural width of 40 becomes 65, while 90 is kept.
		button.setPreferredSize(null);
		Dimension s = button.getPreferredSize();
		if (s.width < MIN_BUTTON_WIDTH) {
			button.setPreferredSize(new Dimension(MIN_BUTTON_WIDTH, s.height));
		}
	}

	/**
	 * Create a button using a preset string.
	 * 
	 * @param type One of the preset button types
	 * @return Back the <I>JButton</I>
	 */
	public JButton makeButton(int type) {
		String text = null;
		switch (type) {
		case CANCEL:
			text = i18n.getString("EasyDialog.cancelBtn");
			break;
		case OK:
			text = i18n.getString("EasyDialog.okBtn");
			break;
		case YES:
			text = i18n.getString("EasyDialog.yesBtn");
			break;
		case NO:
			text = i18n.getString("EasyDialog.noBtn");
			break;
		default:
			// An unknown type yields null rather than a button.
			return null;
		}
		JButton b = new JButton(text);
		// Buttons made here hide and dispose the dialog. They mark acceptance only if they are
		// also passed to addActionButton or addAlternateActionButton.
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		});
		return b;
	}
}
