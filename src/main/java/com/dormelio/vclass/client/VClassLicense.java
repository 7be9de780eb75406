/*
 * Shows a license agreement dialog with a scrollable HTML page loaded from a class resource, a
 * product and version title, agree and disagree radio buttons, and an OK button. The constructor
 * calls jbInit to build and wire the widgets. When VClassFlags.LICENSE.show() is true, it then
 * walks the finished component tree so that focusTracker logs focus changes. OK stays disabled
 * until either radio button is selected. Pressing it disposes the dialog when agree is selected
 * and otherwise ends the process with status 1, and a window close for which wasCanceled() is true
 * also exits with status 1.
 */
package com.dormelio.vclass.client;

import com.dormelio.gui.EasyDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;
import com.dormelio.vclass.VClassFlags;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Provides a license bring-up panel.
 */
public class VClassLicense extends EasyDialog {

    // localized strings
    static I18n i18n = new I18n(VClassLicense.class);

    // main panel
    JPanel licensePanel = new JPanel();
    BorderLayout licenseLayout = new BorderLayout();
    JScrollPane licenseScroller = new JScrollPane();

    // radio button panel
    JPanel radio = new JPanel();
    /**
     * Left null until jbInit, because the concrete class chosen depends on the running Java
     * version.
     */
    JEditorPane licenseText = null;
    JLabel title = new JLabel();

    // path to the html stream for resources
    String path = null;

    // agree/disagree radio buttons
    JRadioButton agree = new JRadioButton();
    JRadioButton disagree = new JRadioButton();

    // group specifiers
    ButtonGroup group = new ButtonGroup();
    ButtonGroup buttonGroup1 = new ButtonGroup();

    // loyout managers
    GridLayout radioLayout = new GridLayout();

    // actions for radio buttons
    FocusListener focusAction = null;
    /**
     * Both radio buttons share these listeners, so an arrow key picks a fixed button whichever one
     * has focus: up always selects disagree and down always selects agree.
     */
    ActionListener upAction = null;
    ActionListener downAction = null;
    ItemListener selectItem = null;

    // window bringup
    JButton okButton = new JButton();

    /**
     * Only logs focus changes and never alters focus. instrumentFocus attaches this single
     * instance to every component in the tree.
     */
    private FocusListener focusTracker = new FocusListener()
    {
        public void focusGained(FocusEvent ev)
        {
            printMsg(ev);
        }

        public void focusLost(FocusEvent ev)
        {
            printMsg(ev);
        }

        private void printMsg(FocusEvent ev)
        {
            Component cmp = ev.getComponent();
            Debug.message(this, "printMsg", "FocusEvent: " +
                    (ev.getID() == FocusEvent.FOCUS_GAINED ? "Gained " : "Lost ") +
                    getComponentInfo(cmp));
        }
    };

    /**
     * Contruct the swing panel.
     */
    public VClassLicense(Frame frame, String title,String resource) {
        super(frame,title);
        setResizable(true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        // Must be set before jbInit, which resolves it with getClass().getResource, relative to
        // this class's package unless it starts with '/'.
        path = resource;
        try {
            // An exception from jbInit, for instance while loading the page, is only logged, and
            // the constructor returns normally with the dialog built up to the failing step.
            jbInit();
        } catch(Exception ex) {
            Debug.exception(this, "VClassLicense", ex, true);
        }

        if (VClassFlags.LICENSE.show())
        {
            // Runs after jbInit so the components it added are reached; components added later get
            // no focus logging.
            instrumentFocus(this);
        }
    }

    /**
     * Builds a debug label "className hashCode name". The name comes from button text, then frame
     * title, then getName(), each tried only while the previous one gave null. For example, the
     * anonymous editor pane yields "...VClassLicense$N (javax.swing.JEditorPane) <hash> null".
     */
    static String getComponentInfo(Component c)
    {
        if (c == null)
        {
            return "none";
        }

        String name = null;
        if (name == null && c instanceof AbstractButton)
        {
            name = ((AbstractButton) c).getText();
        }
        if (name == null && c instanceof Frame)
        {
            name = ((Frame) c).getTitle();
        }
        if (name == null)
        {
            name = c.getName();
        }
        String className = c.getClass().getName();
        // A '$' marks a nested or anonymous class, so the superclass name is appended to show what
        // it extends.
        if (className.indexOf('$') >= 0)
        {
            className += " (" + c.getClass().getSuperclass().getName() + ")";
        }
        return className + ' ' + c.hashCode() + ' ' + name;
    }

    /**
     * Depth-first walk that adds focusTracker to c and then to each child container's contents.
     */
    private void instrumentFocus(Component c)
    {
        // Flags components that report isManagingFocus, since such components handle Tab keys
        // themselves.
        if (c instanceof JComponent && ((JComponent) c).isManagingFocus())
        {
            Debug.message(this, "instrumentFocus",
                    "Warning, managing focus: " + getComponentInfo(c));
        }
        c.addFocusListener(focusTracker);
        if (c instanceof Container)
        {
            Component[] children = ((Container) c).getComponents();
            for (int ix = 0; ix < children.length; ++ix)
            {
                instrumentFocus(children[ix]);
            }
        }
    }

    /**
     * Construct with no owner frame and the default license resource.
     */
    public VClassLicense() {
        this(null,"License Agreement","License.html");
    }

    /**
     * Build the gui graphical components.
     */
    void jbInit() throws Exception {

        // get the screen size
        Toolkit toolkit= Toolkit.getDefaultToolkit();
        Dimension screen = toolkit.getScreenSize();

        VersionManager verMgr = VersionManager.getInstance();

        // get the radio focus action instance
        focusAction= new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    ((JRadioButton)e.getSource()).setSelected(true);
                }
            };

        // action for up arrow: select disagree
        upAction = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    disagree.requestFocus();
                    disagree.setSelected(true);
                }
            };

        // action for down arrow: select agree
        downAction = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    agree.requestFocus();
                    agree.setSelected(true);
                }
            };

        // if agree/disagree is selected enable okButton
        selectItem = new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Only SELECTED events enable OK. Nothing disables it again, and the
                    // ButtonGroup keeps one button selected from then on.
                    if (e.getStateChange() == ItemEvent.SELECTED)
                        okButton.setEnabled(true);
                }
            };

        // load editor pane with the license page
        licenseText = Platform.checkJavaVersion("1.4+")
                ? new JEditorPane(getClass().getResource(path))
                : new JEditorPane(getClass().getResource(path)) {
                    @Override
                    public boolean isManagingFocus()
                    {
                        return false;
                    }
                };

        // main panel configuration
        licensePanel.setLayout(licenseLayout);
        licenseLayout.setVgap(6);

        // table scroller configuration
        licenseScroller.setBorder(BorderFactory.createEtchedBorder());

        // radio button configuration
        agree.setText(i18n.getString("VClassLicense.agree"));
        agree.addItemListener(selectItem);
        disagree.setText(i18n.getString("VClassLicense.disagree"));
        disagree.addItemListener(selectItem);

        radio.setLayout(radioLayout);
        radioLayout.setColumns(1);
        radioLayout.setRows(2);
        radioLayout.setVgap(0);
        radioLayout.setHgap(0);

        // configure the license text pane
        licenseText.setPreferredSize(new Dimension(480, 23));
        licenseText.setMinimumSize(new Dimension(480, 23));
        licenseText.setEditable(false);
        licenseText.setMargin(new Insets(0, 3, 0, 3));

        // set the default panel dimensions
        licensePanel.setPreferredSize(new Dimension(495, 315));

        title.setFont(new Font("Serif", Font.BOLD, 18));
        title.setForeground(Color.black);
        title.setHorizontalAlignment(SwingConstants.CENTER);
        title.setText(verMgr.getProductName() + " - " +
          verMgr.getVersionString(null));

        // instantiate the okButton
        okButton.setText(i18n.getString("VClassLicense.ok"));
        // Disabled until selectItem sees either radio button become selected.
        okButton.setEnabled(false);
        okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    okButton_actionPerformed(e);
                }
            });

        // assemble the main panel
        licensePanel.add(title, BorderLayout.NORTH);
        licensePanel.add(licenseScroller, BorderLayout.CENTER);
        licenseScroller.setViewportView(licenseText);

        radio.add(agree);
        radio.add(disagree);

        // enable only one of the radio buttons at a time
        group.add(agree);
        group.add(disagree);

        // bind the actions to certain occurances on the gui
        agree.addFocusListener(focusAction);
        disagree.addFocusListener(focusAction);

        // WHEN_FOCUSED bindings fire only while this radio button owns focus.
        agree.
            registerKeyboardAction(upAction,
                                   KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
                                   JComponent.WHEN_FOCUSED);
        agree.
            registerKeyboardAction(downAction,
                                   KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
                                   JComponent.WHEN_FOCUSED);

        disagree.
            registerKeyboardAction(upAction,
                                   KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
                                   JComponent.WHEN_FOCUSED);
        disagree.
            registerKeyboardAction(downAction,
                                   KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
                                   JComponent.WHEN_FOCUSED);

        // assemble the licensePanel
        setContent(licensePanel);
        addActionButton(okButton, true);
        addPassiveComponent(radio);

        // Initial focus goes to the license text rather than a radio button, which focusAction
        // would otherwise select as soon as it gained focus.
        setInitialFocus(licenseText);
    }

    protected void processWindowEvent(WindowEvent e)
    {
        // WINDOW_CLOSED arrives after dispose, both from the close box (DISPOSE_ON_CLOSE) and from
        // OK with agree selected. Whether the process exits depends only on wasCanceled().
        if(e.getID() == WindowEvent.WINDOW_CLOSED)
        {
            // if the window is canceled (by whatever means) exit the app
            if(wasCanceled())
            {
                System.exit(1);
            }
        }
        // Events other than a canceled close still reach the base window handling.
        super.processWindowEvent(e);
    }

    /**
     * If agree is selected then callback closes the window, if disagree is
     * selected then the callback exits the applicaiton.
     */
    void okButton_actionPerformed(ActionEvent e) {
        // OK is enabled only after a selection exists, so the else branch is reached with disagree
        // selected.
        if(agree.isSelected())
        {
            dispose();
        }
        else
        {
            System.exit(1);
        }
    }

}
