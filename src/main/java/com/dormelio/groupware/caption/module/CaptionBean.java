package com.dormelio.groupware.caption.module;

import com.dormelio.compatibility.CFileChooser;
import java.awt.GridBagConstraints;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.caption.CaptionDebug;
import com.dormelio.groupware.caption.CaptionProtocol;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.jinx.AbstractPropertyStore;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.ShortList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.StringComparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * CaptionBean - displays received captions or creates and sends captions.
 */
public class CaptionBean extends ApplicationBean 
    implements ChannelListener, ChannelDataListener, PropertyChangeListener
{
    /** Base package name for all captioners */
    public static final String CAPTIONER_BASE =
        "com.dormelio.groupware.caption.module.captioner";

    /** List of available captioner classes (needs to be kept current) */
    public static final String[] CAPTIONERS = new String[] {
        "KeyboardCaptioner",
    };
    
    /** Property name for {@link #available} */
    public static final String AVAILABLE_PROP     = "available";

    /** Property name for the preferred size */
    public static final String SIZE_PROP          = "size";
    
    /** Property name suffix for persisting font size */
    public static final String PP_FONT_SIZE       = ".fontSize";

    /** Property name suffix for persisting window size */
    public static final String PP_SIZE            = ".size";

    /**
     * Holds only until the first setMode call, which uses it to place the window once below the
     * application frame.
     */
    static final private int MODE_UNINITIALIZED = -1;

    /** Mode for which neither text display nor editing is enabled */
    public static final int MODE_NONE     = 0;
    /** Mode for caption display */
    public static final int MODE_DISPLAY  = 1;
    /** Mode for caption source editing */
    public static final int MODE_CREATE   = 2;

    /** The interval between sends of buffered caption text */
    public static final long SEND_INTERVAL = 500L;

    /** The size of the caption buffer and of the send timer's
     *  character buffer.
     */
    public static final int BUFFER_SIZE = 1024;

    /** Localization resources */
    static I18n i18n = new I18n(CaptionBean.class);

    /** Caption sources (sets of client addresses) by group ID */
    private HashMap sources = new HashMap();
    
    /** True if sources of caption data are present */
    private boolean available = false;
    
    /** Icon used on save button */
    private ImageIcon saveIcon = i18n.getIcon("CaptionBean.saveIcon");

    private JPanel controls = new JPanel();
    private GridBagLayout controlsLayout = new GridBagLayout();
    private BorderLayout paneLayout = new BorderLayout();
    private MutableAttributeSet dftAttrs = new SimpleAttributeSet();
    private MutableAttributeSet cmdAttrs = new SimpleAttributeSet();
    private Border border1;

    private JComboBox preference = new JComboBox();

    private JScrollPane captionScroller = new JScrollPane();
    private JTextPane captions = new JTextPane();
    private JLabel srcLabel  = new JLabel();
    private JLabel fontSizeLabel = new JLabel();
    private JComboBox fontSizeSelector = new JComboBox();
    private JLabel captionerLabel = new JLabel();
    private JComboBox captionerSelector = new JComboBox();
    
    /** Working directory for captioning application */
    private String wdir = System.getProperty("user.home");

    /** Current user mode */
    private int mode = MODE_UNINITIALIZED;

    /** The current captioner */
    private Captioner captioner = null;
    
    private TreeMap captioners = new TreeMap(new StringComparator(false, true));

    /** Buffer of text available for sending */
    private CaptionBuffer buffer = new CaptionBuffer(BUFFER_SIZE);

    /** Sender timer */
    private LightweightTimer sendTimer = null;

    /**
     * Matches the 24 point font set in jbInit and the selector's default, so restoring the default
     * size changes nothing.
     */
    private int fontSize = 24;

    private boolean sourceUpdate = false;

    /** Address of the current caption source, -32767 if there is none */
    private short sourceAddress = JinxAddress.NULL_ADDRESS;

    private JLabel srcName = new JLabel();

    private JLabel prefLabel = new JLabel();

    private TreeSet prefSet = new TreeSet(new StringComparator(false, true));

    /**
     * Cleared after the first setup call in setMode.
     */
    private boolean doSetup = true;
    
    JButton saveBtn = new JButton();
    
    /**
     * Create a new caption bean.
     */
    public CaptionBean()
    {
        // Must run before jbInit, which fills captionerSelector from the captioners map and reads
        // captioner.getName(). It also throws if nothing loads, so construction fails.
        loadCaptioners();
        
        // Format the mode label attributes (italic)
        StyleConstants.setItalic(cmdAttrs, true);
        
        try {
            // Errors while building the UI are printed and construction continues.
            jbInit();
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Create the send timer
        sendTimer = new LightweightTimer(
                LightweightTimer.CONTEXT_SWING, new Runnable() {
                    char[] chars = new char[BUFFER_SIZE];
                    public void run() {
                        if (!buffer.isEmpty()) {
                            // Only the first nread chars of the reused array belong to this read.
                            // Older chars left past that point are never sent.
                            int nread = buffer.read(chars);
                            ChannelDataEvent cde =
                                ChannelDataEvent.getInstance(this,
                                        JinxAddress.BROADCAST_OTHERS_IN_GROUP,
                                        CaptionProtocol.CAPTION_TEXT);
                            DataOutputStream ostr = cde.write();
                            try {
                                String s = new String(chars, 0, nread);
                                // writeUTF accepts at most 65535 encoded bytes. One read yields at
                                // most BUFFER_SIZE (1024) chars, and each char takes at most 3
                                // bytes, so a chunk is at most 3072 bytes and always fits.
                                ostr.writeUTF(s);
                                ostr.close();
                                getChannel().onChannelData(cde);
                            } catch (IOException iox) {
                                Debug.exception(this, "run", iox, true);
                                try {
                                    ostr.close();
                                } catch (IOException cx) {}
                            }
                        }
                    }
                });
    }

    /**
     * Load all available captioners.  Note that there is specific support for
     * the dummy captioner, but no other captioners are assumed.
     */
    private void loadCaptioners()
    {
        for (int i = 0; i < CAPTIONERS.length; ++i) {
            loadCaptioner(CAPTIONERS[i]);
        }
        
        if (CaptionDebug.DUMMY.show()) {
            loadCaptioner("DummyCaptioner");
        }
        
        // Sanity check ...
        if (captioners.isEmpty()) {
            throw new RuntimeException("No Captioners available.");
        }
        
        // If there wasn't a default captioner, pick one
        if (captioner == null) {
            // With no default, the captioner whose name sorts first in the map is used.
            captioner = (Captioner)captioners.get(captioners.firstKey());
        }
    }
    
    /**
     * Attempt to load and make available the given captioner.
     * 
     * @param  name  the name of the captioner to load
     */
    private void loadCaptioner(String name)
    {
        try {
            Class cls = Class.forName(
                    CAPTIONER_BASE + '.' + name);
            // Any failure here, from a missing class or a missing no-arg constructor to a class
            // that is not a Captioner, is caught below. That captioner is then skipped without a
            // message.
            Captioner c = (Captioner)cls.newInstance();
            // A captioner whose name is already present replaces the earlier entry.
            captioners.put(c.getName(), c);
            if (c.isDefaultCaptioner()) {
                // When several captioners claim to be the default, the last one loaded wins.
                // DummyCaptioner is loaded after every name in CAPTIONERS.
                captioner = c;
            }
        } catch (Throwable t) {
            // Can't load Captioner -- no big deal ...
        }
    }
    
    /**
     * Join the given Jinx client and start listening for caption sources.
     * 
     * @param  theClient  connection to Jinx
     * @see    ApplicationBean#setClient
     */
    public void setClient(Client theClient)
    {
        setClient(theClient, new CaptionProtocol(), this, this, this);
        ((Connection)client).addClientGroupListener(new ClientGroupListener() {

                public void clientGroupCreated(ClientGroupEvent e) {}
                
                public void clientGroupDeleted(ClientGroupEvent e) {
                    // Drops the whole source set of the deleted group.
                    sources.remove(ShortList.get(e.getGroupID()));
                }
                
                public void clientGroupRenamed(ClientGroupEvent e) {}
                
                public void clientGroupChanged(ClientGroupEvent e) {
                    groupChange(e.getClient(),
                                e.getPreviousGroupID(), e.getGroupID());
                }
            });
    }

    /** ChannelListener implementation */
    public void channelStateChanged(ChannelEvent e) {}
    
    /** ChannelDataListener implementation */
    public void onChannelData(ChannelDataEvent e)
    {
        // If we're not in display mode, quick out, ignore entirely
        if (mode != MODE_DISPLAY) {
            // Outside display mode the data is discarded, not queued, so entering display mode
            // never replays earlier captions.
            return;
        }

        // Read the string
        DataInputStream istr = e.read();
        try {
            String s = istr.readUTF();

            // Update the UI on the UI thread
            class CaptionUI implements Runnable
            {
                short from;
                String txt;
                
                public CaptionUI(short frm, String msg)
                {
                    from = frm;
                    txt  = msg;
                }

                public void run()
                {
                    // If this is not source we listen to, don't display!
                    if (from != sourceAddress) {
                        // The source is checked here on the UI thread, not when the data arrives,
                        // because sourceAddress is assigned by SourceUpdate on the UI thread. Data
                        // from a source that is replaced before this runs is dropped.
                        return;
                    }
                    
                    StyledDocument doc = captions.getStyledDocument();

                    // See if we have a backspace at the beginning and
                    // remove a character for each one
                    int i = 0;
                    // Only leading backspaces act as edits. Each one deletes the last character of
                    // the document, and extra ones on an empty document are used up silently. For
                    // example, "\b\bab" applied to "xyz" gives "xab". A backspace after the first
                    // normal character is inserted literally.
                    while (i < txt.length() && txt.charAt(i) == '\b') {
                        if (doc.getLength() > 0) {
                            try {
                                doc.remove(doc.getLength() - 1, 1);
                            } catch (BadLocationException blx) {
                                Debug.exception(this, "onChannelData",
                                                blx, true);
                            }
                        }
                        ++i;
                    }

                    // Now insert any remaining text at the end
                    try {
                        if (i == 0) {
                            doc.insertString(
                                    doc.getLength(), txt, dftAttrs);
                        } else {
                            doc.insertString(
                                    doc.getLength(), txt.substring(i), dftAttrs);
                        }
                    } catch (BadLocationException blx) {
                        Debug.exception(this, "run", blx, true);
                    }

                    // Keep caret at end
                    captions.setCaretPosition(doc.getLength());
                }
            }
            Debug.swingInvokeLater(
                    new CaptionUI(e.getSourceAddress(), s));

        } catch (IOException iox) {
            Debug.exception(this, "onChannelData", iox, true);
        } finally {
            try {
                istr.close();
            } catch (IOException cx) {}
        }
    }

    /** PropertyChangeListener implementation */
    public void propertyChange(PropertyChangeEvent e)
    {
        String pName = e.getPropertyName();
        
        if (pName.equals("caption.sending")) {
            short src = clients.getPropertyOwner(e.getSource());
            ClientInfo ci = clients.get(src);
            if (ci == null) {
                return;
            }
            boolean pValue = ((AbstractPropertyStore)ci).getProperty(
                    "caption.sending", false);
            changeSourceAvail(ci.getGroupID(), ci.getAddress(), pValue);
            // The source choice is recomputed only when the sender is in this client's group.
            if (ci.getGroupID() == ((Connection)client).getGroupID()) {
                Debug.swingInvokeLater(new SourceUpdate());
            }
            
            // Add the provider name to preferred source list
            if (src == ((Connection)client).getAddress()) {
                // Don't list ourselves
                return;
            }
            // Names are only ever added to the preference list. A source that stops sending or
            // leaves stays listed.
            Boolean enabled = (Boolean)e.getNewValue();
            if (enabled == null || !enabled.booleanValue()) {
                // Only listing enabled sources
                return;
            }
            String name = ci.getDisplayName();
            class PrefAddUI implements Runnable
            {
                String nm;
                public PrefAddUI(String nm) { this.nm = nm; }
                public void run()
                {
                    // prefSet is read and changed only on the UI thread.
                    if (prefSet.contains(nm)) {
                        return;
                    }
                    prefSet.add(nm);
                    String selected = (String)preference.getSelectedItem();
                    preference.removeAllItems();
                    // The list is always rebuilt with the "none" entry first and the names in
                    // comparator order after it.
                    preference.addItem(i18n.getString("CaptionBean.none")+' ');
                    Iterator i = prefSet.iterator();
                    while (i.hasNext()) {
                        preference.addItem(i.next());
                    }
                    // Rebuilding fires item events, and each one queues a SourceUpdate through the
                    // listener on preference. The previous choice is then reselected.
                    preference.setSelectedItem(selected);
                }
            }
            Debug.swingInvokeLater(new PrefAddUI(name));
        }
    }

    /**
     * Returns true if there are caption data sources.
     * 
     * @return  true if there are caption data sources
     */
    public boolean isAvailable()
    {
        return available;
    }
    
    /**
     * Sets the operating mode for the bean.  The mode should be one of
     * {@link #MODE_NONE}, {@link #MODE_DISPLAY} or {@link #MODE_CREATE}.
     * 
     * @param  newMode  the mode to set
     */
    public void setMode(int newMode)
    {
        int oldMode = mode;
        
        // For initial window placement, let's fit on screen better
        if (mode == MODE_UNINITIALIZED) {
            // Get current window info
            Frame frm = getAppFrame();
            Rectangle rect = frm.getBounds();
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            
            // Calculate new window position and size
            Point posn = new Point(rect.x, rect.y + rect.height);
            Dimension size = getPreferredSize();
            // When the window would run off the right edge, it moves left. If it is wider than the
            // screen, it is narrowed instead and keeps its x. For example, screen width 1024, x
            // 600 and width 640 give x = 384.
            if (posn.x + size.width > screen.width) {
                if (screen.width < size.width) {
                    size.width = screen.width;
                    setPreferredSize(size);
                } else {
                    posn.x = screen.width - size.width;
                }
            }
            // A 50 pixel margin is kept at the bottom of the screen. For example, screen height
            // 768 and window height 200 put y at 518.
            if (posn.y + size.height > screen.height - 50) {
                posn.y = screen.height - size.height - 50;
            }
            
            // Reposition the window
            for (Component c = this; c != null; c = c.getParent()) {
                if (c instanceof Frame) {
                    Frame f = (Frame)c;
                    f.setLocation(posn);
                    f.pack();
                    break;
                } else if (c instanceof Dialog) {
                    Dialog d = (Dialog)c;
                    d.setLocation(posn);
                    d.pack();
                    break;
                }
            }
        }
        
        // Stop the current mode actions
        switch (mode) {
            case MODE_DISPLAY:
                break;
                
            case MODE_CREATE:
                if (captioner != null) {
                    // The captioner is stopped even when the new mode is also MODE_CREATE. The
                    // switch below then starts it again.
                    captioner.stop(captions);
                }
                break;
        }

        // Start the new mode actions
        mode = newMode;
        boolean timer = false;
        boolean showSource = false;

        switch (mode) {
            case MODE_NONE:
                break;

            case MODE_DISPLAY:
                // Clear the document
                String msg = null;
                if (sourceAddress == JinxAddress.NULL_ADDRESS) {
                    msg = i18n.getString("CaptionBean.noSrcMsg");
                } else {
                    msg = i18n.getString(
                            "CaptionBean.changeSrcMsg", srcName.getText());
                }
                clearDocument(msg);
                showSource = true;
                break;

            case MODE_CREATE:
                // Clear the document
                clearDocument(i18n.getString("CaptionBean.enterText"));

                // setup runs only on the first entry into create mode for the life of the bean.
                // Later entries only start the captioner. The selector listener calls setup itself
                // on every switch.
                if (doSetup) {
                    captioner.setup(this, captions);
                    doSetup = false;
                }
                
                // Start the captioner component ...
                captioner.start(captions, buffer);

                // Start the timer
                timer = true;
                break;
        }
        
        // The send timer runs only in create mode. Every other mode cancels it, so text written to
        // the buffer outside create mode stays there until create mode resumes.
        if (timer) {
            sendTimer.scheduleEvery(SEND_INTERVAL);
        } else {
            sendTimer.cancel();
        }

        srcLabel.setVisible(showSource);
        srcName.setVisible(showSource);
        prefLabel.setVisible(showSource);
        preference.setVisible(showSource);
        captionerLabel.setVisible(
                mode == MODE_CREATE && captioners.size() > 1);
        captionerSelector.setVisible(
                mode == MODE_CREATE && captioners.size() > 1);
    }

    /**
     * Clear the conversation display and optionally set a prefix message.
     *
     * @param  msg   optional mode message
     */
    private void clearDocument(final String msg)
    {
        // The clear runs later on the UI thread, after setMode has returned.
        class ClearUI implements Runnable
        {
            String msg = null;
            public ClearUI(String msg) { this.msg = msg; }
            public void run()
            {
                StyledDocument doc = captions.getStyledDocument();

                try {
                    doc.remove(0, doc.getLength());
                    if (msg != null) {
                        doc.insertString(0, msg + '\n', cmdAttrs);
                    }
                } catch (BadLocationException blx) {
                    Debug.exception(this, "run", blx, true);
                }
            }
        }
        Debug.swingInvokeLater(new ClearUI(msg));
    }

    /**
     * Set the font size of the caption area.  Supported sizes are 8, 9, 10,
     * 11, 12, 13, 14, 16, 18, 20, 24, and 32.
     * 
     * @param  sz  the font size to set
     */
    public void setFontSize(int sz)
    {
        // Check for existing size
        if (sz == fontSize) {
            return;
        }

        // Get original font and then a measurement
        Font oldFont = captions.getFont();
        Font newFont = new Font("Dialog", Font.PLAIN, sz);
        FontMetrics oldMetrics = captions.getFontMetrics(oldFont);
        FontMetrics newMetrics = captions.getFontMetrics(newFont);

        // Calculate a new height by scaling the existing height by the ratio
        // of the new to old font height.
        Dimension size = captionScroller.getViewport().getSize();
        // Only the height scales, and the width is kept. For example, old font height 20, new 30
        // and viewport height 100 give ratio 1.5 and delta 50, so the preferred height grows by
        // 50.
        double ratio = (double)newMetrics.getHeight()/oldMetrics.getHeight();
        int delta = (int)(size.height*ratio) - size.height;

        // Set the newly sized window
        Dimension oldSize = getSize();
        size = new Dimension(oldSize);
        // The font is changed only after both metrics are taken from the current state.
        captions.setFont(newFont);
        size.height += delta;
        setPreferredSize(size);
        
        fontSize = sz;

        // Fire a size change property
        firePropertyChange(SIZE_PROP, oldSize, size);

        // The item listener on the selector calls setFontSize again, and that call returns at once
        // only because fontSize was already updated above. Keep fontSize assigned before this
        // line, or each change will repeat the resize.
        fontSizeSelector.setSelectedItem(Integer.toString(sz));
    }

    /**
     * Set the initial size of the viewer pane so scrolling is apparent
     */
    public void setInitialSize()
    {
        // Get minimum size
        Dimension cSize = getPreferredSize();
        Dimension vSize = captions.getPreferredSize();

        FontMetrics metrics = captions.getFontMetrics(captions.getFont());
        int w = 640;
        // Three text lines plus the space taken by the controls, i.e. the bean's preferred height
        // minus the text pane's. For example, line height 29, bean height 120 and pane height 40
        // give 87 + 80 = 167. The width is fixed at 640.
        int h = metrics.getHeight()*3 + cSize.height - vSize.height;
        
        // Set the newly sized window
        Dimension nSize = new Dimension(w, h);
        setPreferredSize(nSize);

        // Fire a size change property
        firePropertyChange(SIZE_PROP, cSize, nSize);
    }

    /**
     * Changes the table of available sources by adding or removing a
     * source from the group.
     *
     * @param  grp   the group ID
     * @param  addr  the address of the source whose avail has changed
     * @param  add   true if adding, false if removing
     */
    private void changeSourceAvail(
            final short grp, final short addr, final boolean add)
    {
        // Don't list ourselves
        if (clients.getMyAddress() == addr) {
            return;
        }

        class ChangeSrcUI implements Runnable
        {
            /**
             * Keys and members are Short objects from ShortList, matching the lookups in
             * SourceUpdate and the group listener.
             */
            Short gid, uid;
            boolean adding;
            
            public ChangeSrcUI(short grp, short addr, boolean add)
            {
                gid = ShortList.get(grp);
                uid = ShortList.get(addr);
                adding = add;
            }

            public void run()
            {
                // Get the sources
                HashSet srcs = (HashSet)sources.get(gid);

                // If no capability is found ...
                if (srcs == null) {
                    // ... and we are not adding, then skip it
                    if (!adding) {
                        return;
                    }
                    // ... and we are adding, then add it.
                    srcs = new HashSet();
                    sources.put(gid, srcs);
                }
                
                // Adjust the sources
                if (adding) {
                    srcs.add(uid);
                } else {
                    srcs.remove(uid);
                    // An emptied set is removed from the map, so a null lookup means the group has
                    // no sources. SourceUpdate relies on this to set availability.
                    if (srcs.isEmpty()) {
                        sources.remove(gid);
                    }
                }
            }
        }
        Debug.swingInvokeLater(new ChangeSrcUI(grp, addr, add));
    }

    /**
     * Callback when a client changes group.
     * 
     * @param  who   the client changing
     * @param  from  the group from which moving
     * @param  to    the group to which moving
     */
    private void groupChange(ClientInfo who, short from, short to)
    {
        // Get this clients group
        short gid = ((Connection)client).getGroupID();

        // See if the mover provides caption
        if (((AbstractPropertyStore)who).getProperty(
                "caption.sending", false)) {

            // Update information from old group (assumed still off)
            short addr = who.getAddress();
            // The removal and the addition are queued in this order on the UI thread, so a move
            // within one group leaves the sender listed.
            changeSourceAvail(from, addr, false);

            // Update information to new group (assumed still on) if caption
            changeSourceAvail(to, addr, true);
        }

        // Update if the move involves our group
        if (gid == from || gid == to) {
            // SourceUpdate is queued after the ChangeSrcUI tasks, so it sees the updated sets.
            Debug.swingInvokeLater(new SourceUpdate());
        }
    }

    /**
     * Sets the availability of caption data sources, firing an
     * {@link #AVAILABLE_PROP} property change in the process.
     *
     * @param  avail  the new availability value to set
     */
    private void setAvailable(boolean avail)
    {
        if (avail != available) {
            available = avail;
            // Fired only on a real change, with the old value as the negation of the new one.
            firePropertyChange(AVAILABLE_PROP, !avail, avail);
        }
    }

    /**
     * This class is run as the UI is updated for iterating the list of
     * available sources and verifying state.
     */
    class SourceUpdate implements Runnable
    {
        public void run()
        {
            // Get the current state
            Short gid = ShortList.get(((Connection)client).getGroupID());
            String pref = (String)preference.getSelectedItem();
            HashSet srcs = (HashSet)sources.get(gid);
            boolean invalid = false;

            // No sources at all is simple
            setAvailable(srcs != null);
            if (srcs == null) {
                if (sourceAddress != JinxAddress.NULL_ADDRESS) {
                    setSource(null);
                }
                return;
            }

            // Is the current source in our domain?
            if (srcs.contains(ShortList.get(sourceAddress))) {
                // Is it the preference?  If so, then we're fine exit ...
                ClientInfo ci = clients.get(sourceAddress);
                // A current source that is still valid and matches the preferred name needs no
                // change.
                if (ci != null && pref.equals(ci.getDisplayName())) {
                    return;
                }
            } else {
                // Current source is invalid
                invalid = true;
            }

            // Lookup preference, assign if valid
            ClientInfo ci = clients.get(pref);
            if (ci != null && srcs.contains(ShortList.get(ci.getAddress()))) {
                setSource(ci);
                return;
            }

            // If the current assignement is not valid and the preference
            // isn't valid, assign some valid source from the full set.
            if (invalid) {
                Iterator i = srcs.iterator();
                while (i.hasNext()) {
                    // HashSet is filled with Short objects
                    ci = clients.get(((Short)i.next()).shortValue());
                    if (ci != null) {
                        setSource(ci);
                        return;
                    }
                }
            }
        }

        private void setSource(ClientInfo ci)
        {
            String name = i18n.getString("CaptionBean.none");
            short addr = JinxAddress.NULL_ADDRESS;
            String msg;

            if (ci != null) {
                name = ci.getDisplayName();
                addr = ci.getAddress();
                msg = i18n.getString("CaptionBean.changeSrcMsg", name);
            } else {
                msg = i18n.getString("CaptionBean.noSrcMsg");
            }
            
            sourceAddress = addr;
            srcName.setText(name);

            // If we're in create mode, just quick out
            if (mode == MODE_CREATE) {
                return;
            }

            // Otherwise append the message
            try {
                StyledDocument doc = captions.getStyledDocument();
                int len = doc.getLength();
                // The leading newline is added only when earlier text exists, so a cleared
                // document starts with the message.
                if (len != 0) {
                    msg = '\n' + msg + '\n';
                } else {
                    msg = msg + '\n';
                }
                doc.insertString(len, msg, cmdAttrs);
            } catch (BadLocationException blx) {
                Debug.exception(this, "setSource", blx, true);
            }
        }
    }

    /**
     * Setup the UI components
     * @throws Exception on initialization error
     */
    private void jbInit() throws Exception {
        setLayout(paneLayout);
        border1 = BorderFactory.createCompoundBorder(
            BorderFactory.createBevelBorder(
                BevelBorder.LOWERED, 
                Color.white, 
                Color.white,
                new Color(99, 99, 99),
                new Color(142, 142, 142)),
            BorderFactory.createEmptyBorder(2, 2, 2, 2));

        captions.setFont(new Font("Dialog", Font.BOLD, 24));
        captions.setEditable(false);
        // The caret is forced to the end of the text and any selection is collapsed, so captions
        // always append and the user cannot select text. The setCaretPosition call fires another
        // update, but then dot, mark and len are equal, so the listener stops.
        captions.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                int dot  = e.getDot();
                int mark = e.getMark();
                int len  = captions.getDocument().getLength();
                if (dot != len || dot != mark) {
                    captions.setCaretPosition(len);
                    captions.setSelectionStart(len);
                    captions.setSelectionEnd(len);
                }
            }
        });
        captionScroller.setViewportView(captions);
            captionScroller.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            captionScroller.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            captionScroller.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));

        srcLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        srcLabel.setText(i18n.getString("CaptionBean.source"));
            
        fontSizeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        fontSizeLabel.setText(i18n.getString("CaptionBean.fontSize"));
            
        fontSizeSelector.setToolTipText(i18n.getString("CaptionBean.fontTip"));
            fontSizeSelector.setEditable(false);
            fontSizeSelector.addItem("8");
            fontSizeSelector.addItem("9");
            fontSizeSelector.addItem("10");
            fontSizeSelector.addItem("11");
            fontSizeSelector.addItem("12");
            fontSizeSelector.addItem("13");
            fontSizeSelector.addItem("14");
            fontSizeSelector.addItem("16");
            fontSizeSelector.addItem("18");
            fontSizeSelector.addItem("20");
            fontSizeSelector.addItem("24");
            fontSizeSelector.addItem("32");
            // The default is selected before the listener is added, so setting up the selector
            // does not call setFontSize.
            fontSizeSelector.setSelectedItem("24");
            fontSizeSelector.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    int sz = Integer.parseInt(
                            (String)fontSizeSelector.getSelectedItem());
                    setFontSize(sz);
                }
            });

        srcName.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.gray, 1),
            BorderFactory.createEmptyBorder(2,6,2,6)));
            srcName.setText(i18n.getString("CaptionBean.none"));
            
        prefLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        prefLabel.setText(i18n.getString("CaptionBean.preference"));

        preference.setToolTipText(i18n.getString("CaptionBean.prefTip"));
            preference.addItem(i18n.getString("CaptionBean.none"));
            preference.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Any change of preference recomputes the current source on the UI thread.
                    Debug.swingInvokeLater(new SourceUpdate());
                }
            });
            
        saveBtn.setIcon(saveIcon);
            saveBtn.setMargin(new Insets(0, 0, 0, 0));
            saveBtn.setText("");
        saveBtn.addActionListener(new ActionListener()  {
            public void actionPerformed(ActionEvent e) {
                saveBtn_actionPerformed(e);
            }
        });
        RollOverBehavior.install(saveBtn);
        
        captionerLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        captionerLabel.setText(i18n.getString("CaptionBean.captionerSelect"));
            
        captionerSelector.setToolTipText(i18n.getString("CaptionBean.captionerSelTip"));
            Iterator i = captioners.keySet().iterator();
            while (i.hasNext()) {
                String cName = (String)i.next();
                captionerSelector.addItem(cName);
            }
            // The selection is made before the listener is added, so building the selector does
            // not stop and restart the captioner.
            captionerSelector.setSelectedItem(captioner.getName());
            captionerSelector.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Changing the selection fires a DESELECTED event for the old item and a
                    // SELECTED event for the new one. Only the SELECTED event is acted on.
                    if (e.getStateChange() != ItemEvent.SELECTED) {
                        return;
                    }
                    Captioner c = (Captioner)captioners.get(e.getItem());
                    // The old captioner is stopped before the field is replaced, and the new one
                    // is set up and started with the shared buffer.
                    captioner.stop(captions);
                    captioner = c;
                    captioner.setup(CaptionBean.this, captions);
                    captioner.start(captions, buffer);
                }
            });
        
        controls.setLayout(controlsLayout);
            controls.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Color.gray),
                BorderFactory.createEmptyBorder(3, 6, 3, 6)));
            controls.add(saveBtn, new GridBagConstraints(
                0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
            controls.add(fontSizeLabel, new GridBagConstraints(
                1, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 6, 0, 0), 0, 0));
            controls.add(fontSizeSelector, new GridBagConstraints(
                2, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 2, 0, 0), 0, 0));
            controls.add(srcLabel, new GridBagConstraints(
                3, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 6, 0, 0), 0, 0));
            controls.add(srcName, new GridBagConstraints(
                4, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 2, 0, 0), 0, 0));
            controls.add(prefLabel, new GridBagConstraints(
                5, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 6, 0, 0), 0, 0));
            controls.add(preference, new GridBagConstraints(
                6, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 2, 0, 0), 0, 0));
            controls.add(captionerLabel, new GridBagConstraints(
                7, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 6, 0, 0), 0, 0));
            controls.add(captionerSelector, new GridBagConstraints(
                8, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 2, 0, 0), 0, 0));
                // The glue column alone has weightx 1 and takes all extra width, keeping the
                // controls packed to the left.
                controls.add(Box.createHorizontalGlue(), new GridBagConstraints(
                    9, 0, 1, 1, 1, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));
        add(controls, BorderLayout.NORTH);
        add(captionScroller, BorderLayout.CENTER);

        // This runs after all components are added, so the preferred sizes used in the calculation
        // include the controls.
        setInitialSize();
    }

    /**
     * Save persistent properties to the given properties holder with
     * the given prefix for all property names.
     *
     * @param props   - the properties holder
     * @param prefix  - the property name prefix
     */
    public void savePersistentProperties(Properties props, String prefix)
    {
        Dimension ws = getSize();
        props.put(prefix + PP_FONT_SIZE, Integer.toString(fontSize));
        // Stored as "width,height", the form parsed in restorePersistentProperties.
        props.put(prefix + PP_SIZE, ws.width + "," + ws.height);
    }

    /**
     * Restore persistent properties from the given persistent properties
     * holder using the given prefix to identify the properties.  This
     * method will apply default values for any properties not present in
     * the holder.
     *
     * @param props   - the properties holder
     * @param prefix  - the property name prefix
     */
    public void restorePersistentProperties(Properties props, String prefix)
    {
        // Retrieve properties
        String fsStr = props.getProperty(prefix + PP_FONT_SIZE, "24");
        String wsStr = props.getProperty(prefix + PP_SIZE);
        
        // Apply each
        try {
            int fs = Integer.parseInt(fsStr);
            setFontSize(fs);
        } catch (NumberFormatException nfx) {
            Debug.error(this, "restorePersistentProperties", 
                "Invalid font size '" + fsStr + "' in " + 
                prefix + PP_FONT_SIZE);
        }
        if (wsStr != null) {
            try {
                StringTokenizer parser = new StringTokenizer(wsStr, ",");
                int w = Integer.parseInt(parser.nextToken());
                int h = Integer.parseInt(parser.nextToken());
                // Sizes of 50 or less in either dimension are ignored. A value without a comma
                // throws NoSuchElementException, which the Throwable handler reports like a bad
                // number.
                if (w > 50 && h > 50) {
                    Dimension osz = getPreferredSize();
                    Dimension nsz = new Dimension(w, h);
                    setPreferredSize(nsz);
                    // Fire a size change property
                    firePropertyChange(SIZE_PROP, osz, nsz);
                }
            } catch (Throwable t) {
                Debug.error(this, "restorePersistentProperties",
                        "Invalid window size value '" + wsStr + "' in " + 
                        prefix + PP_SIZE);
            }
        }
    }
    
    void saveBtn_actionPerformed(ActionEvent e) {
        JFileChooser dlg = new CFileChooser(wdir);
        dlg.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return i18n.getString("CaptionBean.txtFilterDesc");
            }
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                } else if (f.isFile()) {
                    String nm = f.getName();
                    int ln = nm.length();
                    // Names shorter than 5 characters cannot hold a name plus ".txt". "a.txt" is
                    // accepted, ".txt" is not.
                    if (ln < 5) {
                        // No extension and/or name
                        return false;
                    } else if (nm.substring(ln-4).equalsIgnoreCase(".txt")) {
                        return true;
                    }
                }
                return false;
            }
        });
        
        if (dlg.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = dlg.getSelectedFile();
            // The directory is remembered for the next save dialog.
            wdir = dlg.getCurrentDirectory().getAbsolutePath();

            // ".txt" is appended only while the text filter is selected. For example, "notes"
            // becomes "notes.txt", and "notes.TXT" is kept as is.
            if (dlg.getFileFilter() != dlg.getAcceptAllFileFilter()) {
                String nm = f.getName();
                int ln = nm.length();
                if (ln < 5 || !nm.substring(ln-4).equalsIgnoreCase(".txt")) {
                    f = new File(f.getAbsolutePath() + ".txt");
                }
            }

            // The check runs after the extension is added, so the prompt names the file actually
            // written.
            if (f.exists()) {
                int res = ModalDialog.showConfirmDialog(this,
                        i18n.getString("CaptionBean.existsMsg", f.toString()),
                        i18n.getString("CaptionBean.existsTitle"),
                        JOptionPane.OK_CANCEL_OPTION);
                if (res != JOptionPane.OK_OPTION) {
                    return;
                }
            }

            try {
                FileWriter fw = new FileWriter(f);
                PrintWriter print = new PrintWriter(fw);
                // Writes all of the pane's text, including the italic mode and source messages.
                print.print(captions.getText());
                print.close();
            } catch (IOException iox) {
                ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, this,
                        i18n.getString("CaptionBean.writeErrorMsg",
                                       f.toString(), iox.getMessage()),
                        i18n.getString("CaptionBean.writeErrorTitle"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }

    }
}
