package com.dormelio.vclass.client;

import com.dormelio.compatibility.CDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;
import com.dormelio.vclass.VClassFlags;
import java.util.Iterator;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;

public class VClassAbout extends CDialog implements HyperlinkListener {
    /** Hex digits */
    private static final String HEX = "0123456789ABCDEF";

    /** Instance used for I18n string access */
    I18n i18n = new I18n(this);

    /** Instance used for branding resource access */
    private I18n branding = null;
    
    /** Contains the top of the logo */
    private ImageIcon banner = null;

    /** Contains the body image of the logo */
    private ImageIcon body = null;

    /** Used to get the product and component versions */
    private VersionManager verMgr = VersionManager.getInstance();

    /** Holds font information for the about box text areas */
    private MutableAttributeSet style = new SimpleAttributeSet();

    /** Contains the logo and about text */
    private JPanel aboutBox = new JPanel();

    /** Contains the top of the logo */
    private JLabel logoLabel = new JLabel();

    /** Contains the body image of the logo */
    private JLabel poweredByLabel = new JLabel();

    /** Holds the HTML text for the about box text area */
    private HTMLDocument doc = new HTMLDocument();

    /** Used to scroll the text in the about dialog */
    private JScrollPane aboutScroller = new JScrollPane();

    /** Displays HTML version of product & component versions */
    private JTextPane aboutText = new JTextPane();

    /**
     * Lays out aboutBox: the banner goes north, the body image west and the scrolling text in the
     * centre.
     */
    private BorderLayout borderLayout1 = new BorderLayout();

    /** Constructor creates the dialog */
    public VClassAbout(Frame parent, I18n branding) {
        super(parent, false);
        this.branding= branding;

        // Branding must be non-null, because both logo images are read from it here, before jbInit
        // puts them on their labels.
        banner = branding.getIcon("VClassAbout.aboutTop");
        body = branding.getIcon("VClassAbout.aboutLeft");

        // Window events are enabled so processWindowEvent sees WINDOW_CLOSING without any listener
        // being registered.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        // Construction failures are only reported through Debug and not thrown, so the dialog can
        // end up partly built.
        try {
            jbInit();
        } catch(Exception e) {
            Debug.exception(this, "VClassAbout", e, true);
        }
    }


    /** Builds the contents of the "About" dialog */
    private void jbInit() throws Exception {
        // Null asks for the product's own version string; the loops below pass component and
        // library names instead.
        String pName = verMgr.getProductName();
        String pVer = verMgr.getVersionString(null);
        // The branding integers are read as 0xRRGGBB values; new Color(int) ignores any alpha
        // bits.
        int bgRGB = branding.getInt("VClassAbout.background");
        int fgRGB = branding.getInt("VClassAbout.foreground");
        Color bg = new Color(bgRGB);
        Color fg = new Color(fgRGB);
        Color divColor = bg.brighter();

        divColor = bg.darker();
        StyleConstants.setFontFamily(style, "SansSerif");
        StyleConstants.setBold(style, true);
        StyleConstants.setFontSize(style, 12);

        setTitle(branding.getString("VClassAbout.title"));
        setResizable(false);

        aboutBox.setLayout(borderLayout1);
        logoLabel.setIcon(banner);
        logoLabel.setIconTextGap(0);
        poweredByLabel.setIcon(body);
        poweredByLabel.setIconTextGap(0);
        aboutScroller.getViewport().setBackground(Color.white);
        aboutText.setStyledDocument(doc);
        aboutBox.setBackground(bg);

        getContentPane().add(aboutBox, null);
        aboutBox.add(logoLabel, BorderLayout.NORTH);
        aboutBox.add(poweredByLabel,  BorderLayout.WEST);
        aboutBox.add(aboutScroller, BorderLayout.CENTER);

        aboutScroller.setBorder(BorderFactory.createEmptyBorder());
        // The dialog is packed before the text pane is added to the viewport, so its size comes
        // from the logo labels and the empty scroller, not from the HTML text.
        pack();

        aboutText.setBackground(bg);
        aboutText.setForeground(fg);
        aboutScroller.getViewport().add(aboutText, null);

        StringBuffer buf = new StringBuffer();
        String fontTag = "";

        buf.append("<html>\n");
        buf.append("  <head>\n");

        // On JRE 1.4 or later the text styling comes from a CSS BODY rule and fontTag stays empty.
        // Otherwise fontTag holds a font element that is repeated in front of each text run.
        if (Platform.checkJREVersion("1.4+")) {
            buf.append("    <style type=\"text/css\">\n");
            buf.append("      <!--\n");
            buf.append("        BODY { color: "+htmlColor(fg)+";\n");
            buf.append("               font-family: sans-serif;\n");
            buf.append("               font-size: 12pt;\n");
            buf.append("               font-weight: bold; }\n");
            buf.append("      -->\n");
            buf.append("    </style>\n");
        } else {
            fontTag = "<font color="+htmlColor(fg)+" size=2 face=\"Helvetica, sans-serif\">"; 
        }

        buf.append("  </head>\n");
        buf.append("  <body bgcolor="+htmlColor(bg)+" text="+htmlColor(fg)+">\n");

        buf.append("<b>" + fontTag);
        buf.append(pName + " " + pVer + "\n");
        buf.append("<p>" + fold(verMgr.getCopyrights()) + "</p>\n");

        buf.append("<p>" + i18n.getString("VClassAbout.componentHdr") + "</p>\n");
        buf.append("<table width=100% columns=3 cellspacing=0 cellpadding=0>\n");

        // Each component gets one row: a 5-pixel spacer, a 70-pixel version cell and the component
        // name.
        for (Iterator compIter = verMgr.componentIterator(); compIter.hasNext(); ) {
            String comp = (String)compIter.next();
            String ver = verMgr.getVersionString(comp);

            buf.append("  <tr><td width=5></td>");
            buf.append("<td width=70>" + fontTag + ver + "</td>");
                buf.append("<td>" + fontTag + comp + "</td>\n");
            buf.append("</tr>\n");
        }

        buf.append("</table>\n");

        // The library header and the opening of the outer table are written only when the first
        // library appears. The same flag closes that table below, so with no libraries there is no
        // library section at all.
        boolean hasLibs = false;
        for (Iterator libIter = verMgr.libraryIterator(); libIter.hasNext(); ) {
            if (!hasLibs) {
                hasLibs = true;
                buf.append("<p><b>" + fontTag + i18n.getString("VClassAbout.libraryHdr") + "</p>\n");
                buf.append("<table width=100% columns=2 cellspacing=0 cellpadding=4>\n");
            }

            String lib = (String)libIter.next();
            String ver = verMgr.getVersionString(lib);

            // Each library takes one outer row. The row holds a nested table with the name, the
            // version and a link cell, which is empty when the library has no info URL.
            buf.append("<tr>\n");
            buf.append("<td width=5></td>\n");
            buf.append("<td>\n");
            buf.append("<table width=100% columns=3 cellspacing=0 cellpadding=0>\n");
            buf.append("<tr>\n");
            buf.append("<td width=100>" + fontTag + lib + "</td>\n");
            buf.append("<td width=70>" + fontTag + ver + "</td>\n");

            if (verMgr.hasInfoURL(lib)) {
                String url = verMgr.getInfoURL(lib);
                // Clicking this link reaches hyperlinkUpdate, which opens the href in the browser.
                buf.append("<td><a style=\"color: " + htmlColor(fg) + "; font-style: bold" + "\" href=\"" + url + "\">" + fontTag + i18n.getString("VClassAbout.infoText") + "</a></td>\n");
            } else {
                buf.append("<td></td>\n");
            }

            buf.append("</tr>\n");
            buf.append("</table>\n");

            if (verMgr.hasCopyright(lib)) {
                String copyright = verMgr.getCopyright(lib);

                buf.append("<table width=100% columns=2 cellspacing=0 cellpadding=0>\n");
                buf.append("<tr>\n");
                buf.append("<td width=7></td>\n");
                buf.append("<td>" + fontTag + verMgr.getCopyright(lib) + "</td>\n");
                buf.append("</tr>\n");
                buf.append("</table>\n");
            }

            buf.append("</td>\n");
            buf.append("</tr>\n");
        }

        if (hasLibs) {
            buf.append("<tr><td></td></tr>\n");
            buf.append("</table>\n");
        }

        buf.append("<b>");
        buf.append("<p>" + fontTag + Platform.getInfo() + "</p>\n");
        buf.append("<p>" + fontTag + Platform.getJavaInfo() + "</p>\n");

        buf.append("  </body>\n");
        buf.append("</html>\n");

        // With the ABOUT flag on, the generated HTML is logged so the page can be inspected.
        if (VClassFlags.ABOUT.show())
            Debug.message(this, "jbInit", "About box HTML:\n" + buf);

        // The content type is set first so that setText parses the buffer as HTML and not as plain
        // text.
        aboutText.setContentType("text/html");
        aboutText.setEditable(false);
        aboutText.setText(buf.toString());
        // Moving the caret to offset 0 makes the scroller open at the top of the page.
        aboutText.getCaret().setDot(0);
        // JEditorPane sends link events only while it is not editable, which the
        // setEditable(false) call above ensures.
        aboutText.addHyperlinkListener(this);
    }


    /**
     * Returns a hexadecimal representation of the given color.  This method is
     * used to generate HTML color specifications.
     * @param c The color to be represented.
     */
    protected String htmlColor(Color c) {
        // The capacity of 7 fits the '#' plus six hex digits.
        StringBuffer buf = new StringBuffer(7);
        int rgb = c.getRGB();

        buf.append("#");

        // Six nibbles are taken from bit 20 down to bit 0, which drops the alpha byte. For
        // example, Color(0x1A2B3C) has getRGB 0xFF1A2B3C, and the loop yields 1, A, 2, B, 3, C,
        // giving "#1A2B3C".
        for (int i = 20; i >= 0; i -= 4) {
            int h = (rgb >> i) & 0x0F;
            buf.append(HEX.charAt(h));
        }

        return buf.toString();
    }


    /**
     * Invoked when the user clicks on an about box link.  This opens the
     * link in the system browser.
     */
    public void hyperlinkUpdate(HyperlinkEvent e) {
        HyperlinkEvent.EventType type = e.getEventType();

        // Only a click, the ACTIVATED event, acts; ENTERED and EXITED hover events are ignored.
        if (type.equals(HyperlinkEvent.EventType.ACTIVATED)) {
            String url = e.getURL().toString();

            try {
                // Any Throwable from the launch is caught and shown as an error dialog over the
                // text pane instead of being passed on.
                BrowserUtil.gotoURL(url);
            } catch (Throwable t) {
                ModalDialog.showMessageDialog(aboutText,
                                              i18n.getString("VClassAbout.cantLaunchBrowser", url),
                                              i18n.getString("VClassAbout.cantLaunchTitle"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }


    /** The "About" dialog uses this to listen for its window closing. */
    protected void processWindowEvent(WindowEvent e) {
        // The dialog is hidden first, and then the event still goes to the superclass for normal
        // processing.
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
            cancel();

        super.processWindowEvent(e);
    }


    /**
     * The default action when the user closes the "About" dialog is to hide
     * it.
     */
    void cancel() {
        // The dialog is hidden, not disposed, so it can be shown again with its contents
        // unchanged.
        setVisible(false);
    }


    /**
     * Folds a string at the commas and adds indentation after each comma.
     * @param str the string to be folded.
     * @return the folded string.
     */
    private String fold(String str) {
        StringBuffer b = new StringBuffer();
        int off = 0;
        int comma = 0;

        // Each comma is kept and followed by a newline and four spaces. For example, "A, B,C"
        // becomes "A,\n     B,\n    C". A string with no comma, or an empty one, comes back
        // unchanged.
        while ((comma = str.indexOf(',', off)) >= 0) {
            b.append(str.substring(off, comma+1));
            b.append("\n    ");
            off = comma+1;
        }

        b.append(str.substring(off));
        return b.toString();
    }
}
