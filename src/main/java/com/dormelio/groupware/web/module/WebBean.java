/*
 * Shares web browsing among the members of a channel. One member, the tour guide, navigates an
 * embedded browser pane; moves made while that member also holds the chair are sent to the server
 * as numbered commands, and other members follow the moves they receive unless they are in
 * nonlinear mode. Commands 1 to 5 carry a pushed URL for the external browser, a whole-page move,
 * a tour close, a frame move and a guide change, and onChannelData decodes the same numbers. Two
 * BrowserState records hold what this browser shows and what the guide last requested. Page loads
 * run on TourThread or PushThread workers, and the bean state and page title are published as
 * property changes.
 */
package com.dormelio.groupware.web.module;

import com.dormelio.browser.BrowserPane;
import com.dormelio.browser.NavigationEvent;
import com.dormelio.browser.NavigationListener;
import java.awt.GridBagConstraints;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.web.BrowserState;
import com.dormelio.groupware.web.BrowserStateListener;
import com.dormelio.groupware.web.WebProtocol;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.URLString;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.MalformedURLException;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;

public class WebBean
    extends ApplicationBean
    implements ChannelListener, ChannelDataListener, NavigationListener,
        PropertyChangeListener, ActionListener
{
    // Browser InitState

    public static final byte INIT_FAILED = -1;
    /**
     * The browser is still initializing; TourThread waits up to ten seconds for this value to
     * change.
     */
    public static final byte INIT_UNKNOWN = 0;
    public static final byte INIT_OK = 1;

    public static final String TITLE_PROP = "title";

    public static final String STATE_PROP = "state";
    /**
     * STATE_* values are published by setState as the "state" property; GET_URL covers the time a
     * URL prompt is open, and EXTERN a tour shown in the external browser.
     */
    public static final int STATE_CLOSED = 0;
    public static final int STATE_GET_URL = 1;
    public static final int STATE_OPEN = 2;
    public static final int STATE_EXTERN = 3;

    I18n i18n = new I18n(this);

    /**
     * Null when BrowserPane creation failed in the constructor; getInitState then reports
     * INIT_FAILED.
     */
    BrowserPane pane = null;

    private java.awt.Component browser = null;
    private javax.swing.JPanel panel = null;
    private javax.swing.JPanel controls = null;
    private javax.swing.JButton back = null;
    private javax.swing.JButton forward = null;
    private javax.swing.JTextField urlField = null;
    /**
     * Shown only to the chair; its selection mirrors amTourGuide and is set from code rather than
     * by the user's click (see actionPerformed).
     */
    JCheckBox guide = new JCheckBox();

    private int state = STATE_CLOSED;
    private String title = "";

    // When true, this client does not automatically follow the tour guide's
    // navigation; requests are only recorded until nonlinear mode is left.
    private volatile boolean nonlinear = false;

    volatile boolean amTourGuide = false;       // Is this client leading the tour?
    private volatile boolean inSync = true;     // Are we in sync with the chair's browser?

    /**
     * The pages this client's browser shows, updated by local navigation in onNavigate and by
     * doOpen when it saves.
     */
    private BrowserState tourNow = new BrowserState();
    /**
     * The moves the guide has announced over the channel, recorded even in nonlinear mode so
     * setNonLinear(false) can catch up from them.
     */
    private BrowserState tourReq = new BrowserState();

    private String pushNow = null;  // The URL which the guide wants currently
    private String pushReq = null;  // The URL which the guide wants next

    //********************************************************************************
    // INNER CLASSES
    //********************************************************************************

    class EnableTask implements Runnable
    {
        //--Instance Variables-------------------------

        Component component;
        boolean enabled;

        //--Constructors-------------------------------

        public EnableTask (Component comp, boolean enabledState)
        {
            component = comp;
            enabled = enabledState;
        }

        //--Runnable Interface-------------------------

        public void run()
        {
            component.setEnabled(enabled);
        }
    }

    //********************************************************************************
    // CONSTUCTORS
    //********************************************************************************

    public WebBean() {
            // An InstantiationException leaves pane and panel null, so the bean reports
            // INIT_FAILED, getComponent returns null, and tours fall back to the external browser.
            try {
                    pane = new BrowserPane();
                    java.awt.Component browser = pane.getComponent();

                    panel = new javax.swing.JPanel();
                    panel.setLayout(new BorderLayout());
                    panel.add(browser, BorderLayout.CENTER);

                    controls = new javax.swing.JPanel();
                    controls.setLayout(new GridBagLayout());

                    back = new javax.swing.JButton(i18n.getIcon("WebBean.backIcon"));
                    back.addActionListener(this);
                    back.setPreferredSize(new Dimension(20, 20));
                    back.setEnabled(false);
                    RollOverBehavior.install(back);

                    forward = new javax.swing.JButton(i18n.getIcon("WebBean.fwdIcon"));
                    forward.addActionListener(this);
                    forward.setPreferredSize(new Dimension(20, 20));
                    forward.setEnabled(false);
                    RollOverBehavior.install(forward);

                    urlField = new javax.swing.JTextField();
                    urlField.addActionListener(this);

                    guide.setText(i18n.getString("WebBean.tourGuide"));
                    guide.addActionListener(this);

                    controls.setBorder(
                        BorderFactory.createCompoundBorder(
                            BorderFactory.createMatteBorder(0, 0, 1, 0, java.awt.Color.gray),
                            BorderFactory.createEmptyBorder(6, 6, 6, 6)
                        )
                    );

                    // Row layout: back and forward at a fixed 20-pixel size, the URL field taking
                    // all spare width (weight 1.0), and the guide checkbox last.
                    controls.add(back, new GridBagConstraints(
                            0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 0, 0), 0, 0));
                    controls.add(forward, new GridBagConstraints(
                            1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 0, 0), 0, 0));
                    controls.add(urlField, new GridBagConstraints(
                            2, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                            new Insets(0, 6, 0, 0), 0, 0));
                    controls.add(guide, new GridBagConstraints(
                            3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                            new Insets(0, 6, 0, 0), 0, 0));

                    panel.add(controls, BorderLayout.NORTH);
                    panel.setVisible(true);
                    // The controls stay hidden until propertyChange finds that this client has
                    // become the chair.
                    controls.setVisible(false);

                    // Page navigations reach onNavigate, which turns the guide's moves into
                    // channel commands.
                    pane.addNavigationListener(this);
                    pane.addUIListener(new com.dormelio.browser.UIListener() {

                            public void setPageTitle(String pageTitle) {
                                    WebBean.this.setTitle(pageTitle);
                            }

                            public void setCurrentURL(final String url) {
                                    class TextUpdate implements Runnable {
                                        String content;
                                        public TextUpdate(String value) {
                                                content = value;
                                        }

                                        public void run() {
                                                urlField.setText(content);
                                        }
                                    }

                                    // The URL text is copied into a Runnable and applied through
                                    // Debug.swingInvokeLater rather than set from inside the
                                    // browser callback.
                                    Debug.swingInvokeLater(new TextUpdate(url));
                            }

                            public void setFwdEnabled(boolean enabled) {
                                    // Forward and back availability is applied the same way,
                                    // through EnableTask and Debug.swingInvokeLater.
                                    Debug.swingInvokeLater(new EnableTask(forward, enabled));
                            }

                            public void setBackEnabled(boolean enabled) {
                                    Debug.swingInvokeLater(new EnableTask(back, enabled));
                            }
                     });
            } catch(java.lang.InstantiationException ex) {
                pane = null;
                panel = null;
            }
    }

        public void dispose() {
            try {
                // Removes the "chair" listener added in setClient; any Throwable is caught and
                // logged, so dispose never throws.
                if (clients != null) {
                    clients.removePropertyChangeListener("chair", this);
                }
                if (pane != null) {
                    pane.dispose();
                }

            } catch (Throwable t) {
                Debug.exception(this, "dispose", t, true);
            }
        }

    //********************************************************************************
    // NavigationListener
    //********************************************************************************

    public void onNavigate(NavigationEvent e) {
            Chair chair = ChairProtocol.getChair(clients);
            String tourNxt = e.getURL();
            String frm = e.getFrame();
            // Internal "about:" pages are neither broadcast nor recorded.
            if (tourNxt.startsWith("about:")) {
                return;
            }

            // A null frame is treated as "", which means the whole page.
            if (frm == null) {
                frm = "";
            }

            if (frm.equals("")) {
                // Only a URL that differs from tourNow counts as a new move, so a load that doOpen
                // already recorded with save=true is not sent out again.
                if (!tourNxt.equals(tourNow.get())) {
                        // Only a client that is both chair and guide broadcasts the move; any
                        // other client has left the tour's path and is marked out of sync, so that
                        // taking the guide role later re-sends this position (see command 5).
                        if (chair.isMe() && amTourGuide) {
                            tourMove(tourNxt);
                        } else {
                            inSync = false;
                        }

                        tourNow.navigate(tourNxt);
                }
            } else {
                // Frame moves are sent or flagged without comparing them against tourNow.
                if (chair.isMe() && amTourGuide) {
                    pushFrame(frm, tourNxt);
                } else {
                    inSync = false;
                }

                tourNow.navigate(frm, tourNxt);
            }
    }

    public void onStop() {
    }

    //********************************************************************************
    // Public Instance API
    //********************************************************************************

    public void setTitle(String newTitle) {
            String oldTitle = title;
            title = newTitle;
            firePropertyChange(TITLE_PROP, oldTitle, newTitle);
    }

    public String getTitle() {
            return title;
    }

    public void setNonLinear(boolean nl)
    {
        nonlinear = nl;

        if (!nonlinear) {
            // tourReq.update is given tourNow and a listener whose callbacks open pages through
            // doOpen, recording them, or close the tour through doClose.
            tourReq.update(tourNow, new BrowserStateListener() {
                public void onNavigate(String url)
                {
                    doOpen(null, url, true);
                }

                public void onFrameNavigate(String frm, String url)
                {
                    doOpen(frm, url, true);
                }

                public void onStop()
                {
                    doClose();

                }
            });

            // A push that arrived during nonlinear mode is delivered now; a guide move received in
            // the meantime (command 2) would have cleared it.
            if(pushReq != null) doPush(pushReq);
        }
    }

    public void setState(int newState)
    {
        int oldState = state;
        state = newState;
        firePropertyChange(STATE_PROP, oldState, newState);
    }

    public int getState()
    {
        return state;
    }

    public void setClient(Client theClient)
    {
        super.setClient(theClient,
            new WebProtocol(),
            this,
            this,
            null
        );
        // This listener drives propertyChange, which shows the controls only to the chair; dispose
        // removes it.
        clients.addPropertyChangeListener("chair", this);
    }

    public java.awt.Component getComponent()
    {
            return panel;
    }

    public byte getInitState() {
            if (pane == null) {
                return INIT_FAILED;
            }

            return pane.getInitState();
    }

    //********************************************************************************
    // ChannelListener Interface
    //********************************************************************************

    public void channelStateChanged(ChannelEvent e) {
            switch(e.getState()) {
            case ChannelEvent.DOWN:
                // The channel has been left: reset the tour
                {

                        // Leaving the channel clears both tour records, the current and any
                        // pending push, and the guide role, and it also deselects the checkbox;
                        // other channel states are ignored.
                        setState(STATE_CLOSED);
                        tourNow.stop();
                        tourReq.stop();
                        pushNow = null;
                        pushReq = null;
                        amTourGuide = false;
                        guide.setSelected(false);
                }
                break;
            }
    }

    //********************************************************************************
    // ChannelDataListener Interface
    //********************************************************************************

    public void onChannelData(ChannelDataEvent e) {
            // Only messages from the server address are handled; anything else is logged and
            // dropped.
            if(e.getSourceAddress() != JinxAddress.SERVER_ADDRESS) {
                Debug.error(this,"onChannelData","Web message from source other than server:" + e.getSourceAddress());
                return;
            }

            switch(e.getCommand()) {

            case 1:
                // A URL has been pushed.  Store it and push it out to the user,
                // unless the user has been taken over by the tourGuide already.
                {
                    try {
                        DataInputStream in = e.read();
                        pushReq = in.readUTF();
                        in.close();

                        // A push ends guided touring: the guide role is dropped and tourReq is
                        // stopped, while pushReq stays set during nonlinear mode so
                        // setNonLinear(false) can deliver it.
                        tourReq.stop();
                        amTourGuide = false;
                        guide.setSelected(false);

                        if(!nonlinear) {
                            doPush(pushReq);
                        }
                    } catch(java.io.IOException ex) {
                        Debug.exception(this,"onChannelData",ex,true);
                    }
                }
                break;
            case 2:
                // The tourGuide has moved to a new place.  Go there if not in
                // nonlinear mode.
                {
                    try {
                        DataInputStream in = e.read();
                        String url = in.readUTF();
                        // A guide move replaces any push still waiting for nonlinear mode to end.
                        pushReq = null;
                        in.close();

                        // Recorded even in nonlinear mode, so the catch-up in setNonLinear(false)
                        // knows where the guide went.
                        tourReq.navigate(url);

                        // The guide is where her own moves took her: their echo, coming after a
                        // later move, would take her back.
                        if(!nonlinear && !amTourGuide) {
                            doOpen(null, url, true);
                        }
                    } catch(java.io.IOException ex) {
                        Debug.exception(this,"onChannelData",ex,true);
                    }
                }
                break;
            case 3:
                // The tour has been closed
                {
                    tourReq.stop();
                    amTourGuide = false;
                    guide.setSelected(false);

                    // In nonlinear mode the page stays open; only tourReq is stopped, and that
                    // record is what the catch-up later compares against.
                    if(!nonlinear) {
                        doClose();
                    }
                }
                break;
            case 4:
                // The tourGuide has navigated within a frame
                {
                        try {
                            DataInputStream in = e.read();
                            String frm = in.readUTF();
                            String url = in.readUTF();
                            in.close();

                            tourReq.navigate(frm, url);

                            // As for a guide move, the guide does not follow her own echo.
                            if(!nonlinear && !amTourGuide) {
                                doOpen(frm, url, true);
                            }
                        } catch(Exception ex) {
                            Debug.exception(this,"onChannelData",ex,true);
                        }
                }
                break;
            case 5:
                // The tourGuide has changed
                {
                        try {
                            DataInputStream in = e.read();
                            // The payload is one short: the new guide's connection address, or
                            // JinxAddress.NULL_ADDRESS when the guide gives up the role.
                            short addr = in.readShort();
                            in.close();

                            // Each client decides for itself by comparing the payload with its own
                            // connection address.
                            amTourGuide = (addr == ((Connection)client).getAddress());
                            guide.setSelected(amTourGuide);

                            // A new guide whose browser left the tour path re-broadcasts tourNow
                            // as moves, so the others follow the guide's current pages.
                            if(amTourGuide && !inSync) {
                                tourNow.update(null, new BrowserStateListener() {
                                        public void onStop() {}
                                        public void onFrameNavigate(String frm, String url) {
                                            pushFrame(frm, url);
                                        }
                                        public void onNavigate(String url) {
                                            tourMove(url);
                                        }
                                    });
                            }
                        } catch(Exception ex) {
                            Debug.exception(this,"onChannelData",ex,true);
                        }
                }
                break;
            }
    }

    //********************************************************************************
    // Private API
     //********************************************************************************

    private void doPush(String url) {
            // Closing an active tour also clears pushReq and pushNow, which is why the URL arrives
            // as a parameter and pushNow is set only afterwards.
            if (!tourNow.isStopped()) {
                doClose();
            }

            pushNow = url;
            pushReq = null;
            (new PushThread(this, pushNow)).start();
    }


    private void doOpen(String frm, String url, boolean save)
    {
        // Skips a URL already shown in that frame (a null frame means the whole page), so a
        // repeated command does not start a second load; inSync becomes true because this client
        // is back on the tour path.
        if(!(url.equals(tourNow.get(frm)))) {
            inSync = true;

            // save=true records the move before loading, so onNavigate finds no difference and
            // does not rebroadcast it. openURL passes false, so when the pane reports the load,
            // onNavigate sends it as a new move.
            if(save) {
                tourNow.navigate(frm, url);
            }

            (new TourThread(this, frm, url)).start();
        }
    }

    private void doClose()
    {
        // The pane is stopped only while it shows the tour (STATE_OPEN); in other states only the
        // records and the guide role are reset.
        if(state == STATE_OPEN && pane != null) {
            pane.stop();
        }

        amTourGuide = false;
        tourReq.stop();
        tourNow.stop();
        pushReq = null;
        pushNow = null;

        setState(STATE_CLOSED);
    }

    //********************************************************************************
    // Public API
     //********************************************************************************

    /**
     * Ask the chair for a URL and push it to all participants
     */
    public void pushURL() {
            // An open tour is closed for everyone before the prompt appears, because a push
            // replaces guided touring.
            if (state == STATE_OPEN || state == STATE_EXTERN) {
                tourClose();
            }

            // GET_URL lasts only while the dialog is open; the state returns to closed whatever
            // the answer is.
            setState(STATE_GET_URL);

            String url = ModalDialog.showInputDialog(
                getAppFrame(),
                i18n.getString("WebBean.EnterURLPlease"),
                i18n.getString("WebBean.EnterURLTitle"),
                ModalDialog.QUESTION_MESSAGE);

            setState(STATE_CLOSED);

            // A cancelled prompt (null) or blank input sends nothing.
            if (url == null || url.trim().equals("")) {
                return;
            }

            try {
                pushURL(checkURL(url));
            } catch (MalformedURLException ex) {
                ModalDialog.showMessageDialog(
                    getAppFrame(),
                    i18n.getString("WebBean.badURLMsg", url, ex.getMessage()),
                    i18n.getString("WebBean.badURLTitle"),
                    ModalDialog.ERROR_MESSAGE);
                return;
            }
    }

    /**
     * Ask the user for a URL and open it
     */
    public void openURL() {
            // Without a working embedded browser this falls back to the push prompt, which asks
            // for the URL itself.
            if (getInitState() == INIT_FAILED) {
                pushURL();
                return;
            }

            setState(STATE_GET_URL);

            String url = ModalDialog.showInputDialog(
                getAppFrame(),
                i18n.getString("WebBean.EnterURLPlease"),
                i18n.getString("WebBean.EnterURLTitle"),
                ModalDialog.QUESTION_MESSAGE);

            if (url == null || url.trim().equals("")) {
                setState(STATE_CLOSED);
                return;
            }

            try {
                // In these branches the URL goes to pushURL(String) unchecked; each receiver's
                // PushThread runs checkURL before launching.
                if(pane == null) {
                    setState(STATE_CLOSED);
                    pushURL(url);
                } else {
                    if(pane.getInitState() == INIT_FAILED) {
                        setState(STATE_CLOSED);
                        pushURL(url);
                    } else {
                        // The opener takes the guide role locally and loads without recording, so
                        // onNavigate broadcasts the resulting page as a move, provided this client
                        // is also the chair.
                        amTourGuide = true;
                        guide.setSelected(true);

                        doOpen(null, checkURL(url), false);
                    }
                }
            } catch(MalformedURLException ex) {
                ModalDialog.showMessageDialog(
                    getAppFrame(),
                    i18n.getString("WebBean.badURLMsg", url, ex.getMessage()),
                    i18n.getString("WebBean.badURLTitle"),
                    ModalDialog.ERROR_MESSAGE);

                setState(STATE_CLOSED);
            }
    }

    /**
     * Push a URL to all participants
     * @param url URL to send
     */
    final void pushURL(String url) {
            // Command 1: each receiver stores the URL and, unless it is in nonlinear mode, opens
            // it externally through doPush.
            push(url, (byte) 1);
    }

    //********************************************************************************
    // Private API
     //********************************************************************************

    /**
     * Tell everyone to switch to the URL
     * @param url the new URL
     */
    private void tourMove(String url) {
            // Command 2: receivers that are not the guide follow it with doOpen.
            push(url, (byte) 2);
    }

    /**
     * Push out a move-type URL
     * @param url URL for protocol
     * @param cmd move protocol command
     */
    private void push(String url, byte cmd) {
            // The event is addressed to the server and carries the command byte and one UTF
            // string; it is fired only if writing and closing the stream succeed, otherwise the
            // failure is logged.
            ChannelDataEvent event = ChannelDataEvent.getInstance(
                this,
                JinxAddress.SERVER_ADDRESS,
                cmd);

            DataOutputStream out = event.write();

            try {
                out.writeUTF(url);
                out.close();
                fireChannelData(event);
            } catch (Exception ex) {
                Debug.exception(this,"push",ex,true);
            }

    }

    /**
     * Move a Frameset
     */
    private void pushFrame(String frm, String url) {
            // Command 4 payload: the frame name first, then the URL, in the order onChannelData
            // case 4 reads them.
            ChannelDataEvent event = ChannelDataEvent.getInstance(
                this,
                JinxAddress.SERVER_ADDRESS,
                (byte) 4);

            DataOutputStream out = event.write();
            try {
                out.writeUTF(frm);
                out.writeUTF(url);
                out.close();
            } catch (Exception ex) {
                Debug.exception(this,"pushFrame",ex,true);
            }

            fireChannelData(event);
    }

    /**
     * Close all browsers
     */
    public void tourClose() {
            // Command 3 has no payload and does not close the local browser here; that happens in
            // onChannelData case 3 when the command is received.
            ChannelDataEvent event = ChannelDataEvent.getInstance(
                this,
                JinxAddress.SERVER_ADDRESS,
                (byte) 3);

            fireChannelData(event);
    }

    public String checkURL(String url) throws MalformedURLException {
            int sep = url.indexOf(SEPARATOR);

            if (sep < 0) {
                url = PROTOCOLS[0] + SEPARATOR + url;
            }

            URLString u = new URLString(url);
            String protocol = u.getProtocol();

            for (int i = 0; i < PROTOCOLS.length; i++) {
                    if (protocol.equalsIgnoreCase(PROTOCOLS[i])) {
                        return url;
                    }
            }

            throw new MalformedURLException(i18n.getString("WebBean.invalidProtocol", protocol));
    }

    private static String SEPARATOR = "://";
    /**
     * PROTOCOLS[0] is the default prefix used by checkURL, so the order of this array matters.
     */
    private static String[] PROTOCOLS = {"http", "https"};

    //********************************************************************************
    // PropertyChangeListener Interface
    //********************************************************************************


    /**
     * Show the browser controls only while this client is the chair
     * @param e a property change event from the property change notifier
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        // No panel means the browser could not be built, so there are no controls to show.
        if(panel == null) {
                return;
        }

        // Chair pairs each raw property value with this client, so isMe can be asked of the old
        // and the new chair.
        Chair oldChair = new Chair(client, e.getOldValue());
        Chair newChair = new Chair(client, e.getNewValue());

        // Only a change in whether this client holds the chair toggles the controls.
        if (oldChair.isMe() == newChair.isMe()) {
                return;
        }

        controls.setVisible(newChair.isMe());
    }

    //********************************************************************************
    // ActionListener Interface
    //********************************************************************************

    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();

        // The URL field loads straight into the pane after checkURL, and onNavigate broadcasts the
        // page if this client is chair and guide; bad input raises a non-blocking error dialog
        // that never times out.
        if (src == urlField) {
            String url = urlField.getText();

            try {
                pane.openURL(checkURL(url));
            } catch (MalformedURLException ex) {
                ModalDialog.showMessageDialogAsync(
                    ModalDialog.NEVER_TIMEOUT,
                    getAppFrame(),
                    i18n.getString("WebBean.badURLMsg", url, ex.getMessage()),
                    i18n.getString("WebBean.badURLTitle"),
                    ModalDialog.ERROR_MESSAGE);
            }
        } else if (src == back) {
            pane.goBack();
        } else if (src == forward) {
            pane.goForward();
        } else if (src == guide) {
            // The click's own toggle is undone at once; the box changes only when a command 5
            // message is received and onChannelData sets it from amTourGuide.
            guide.setSelected(amTourGuide);

            ChannelDataEvent cde = ChannelDataEvent.getInstance(
                this,
                JinxAddress.SERVER_ADDRESS,
                (byte) 5);

            try {
                DataOutputStream ostr = cde.write();

                if(amTourGuide) {
                    // Give up the tour guide role
                    ostr.writeShort(JinxAddress.NULL_ADDRESS);
                } else {
                    // Claims the role by sending this connection's address, which every receiver
                    // compares with its own.
                    ostr.writeShort(((Connection)client).getAddress());
                }

                ostr.close();
            } catch(java.io.IOException iox) {
                Debug.exception(this,"actionPerformed",iox,true);
                // Nothing is sent if the payload could not be written.
                return;
            }

            fireChannelData(cde);
        }
    }
}
