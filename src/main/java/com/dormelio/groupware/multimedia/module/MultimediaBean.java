/*
 * Runs the multimedia part of a shared session: a library of media entries kept in step with the
 * server over a Jinx channel, with playback in an embedded browser or, failing that, the system
 * browser. Server messages arrive in onChannelData and are routed by command category to the
 * library, the ID client or handleEvent. Play and stop events then drive playMedia and stopMedia,
 * which track the requested and playing IDs. Library dialog actions are limited to the chair and
 * send play or stop commands to the server rather than acting locally, so local playback follows
 * the events the server sends. setClient must run before channel events or dialog actions, because
 * it creates the library, ID client, media server and dialog they use.
 */
package com.dormelio.groupware.multimedia.module;

import com.dormelio.browser.BrowserPane;
import com.dormelio.browser.NavigationEvent;
import com.dormelio.browser.NavigationListener;
import com.dormelio.browser.UIListener;
import com.dormelio.compatibility.CFileChooser;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.groupware.multimedia.MediaLibraryEntry;
import com.dormelio.groupware.multimedia.MultimediaProtocol;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.platform.Platform;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.URLString;
import com.dormelio.util.WorkerThread;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This class creates a media library list, renders remotely hosted media,
 * and manages the other multimedia classes.
 */
public class MultimediaBean
    extends ApplicationBean
    implements ChannelListener,
    ChannelDataListener,
    PropertyChangeListener,
    MediaIDListener
{
    /**
     * Browser initialization states compared against getInitState. INIT_UNKNOWN makes URLWorker
     * poll until the state settles or ten seconds pass.
     */
    public static final byte INIT_FAILED = -1;
    public static final byte INIT_UNKNOWN = 0;
    public static final byte INIT_OK = 1;

    /**
     * The property name used to identify the module visible property for
     * listeners.
     */
    public static final String MODULE_VISIBLE_PROP = "moduleVisible";

    /**
     * The property name used to identify the library visible property for
     * listeners.
     */
    public static final String LIBRARY_VISIBLE_PROP = "libraryVisible";

    /**
     * player representing unknown media.
     */
    public static final int UNKNOWN_PLAYER = 0;

    /**
     * player representing Windows Media Player.
     */
    public static final int WINDOWS_MEDIA_PLAYER = 1;

    /**
     * player representing RealPlayer.
     */
    public static final int REAL_PLAYER = 2;

    /**
     * player representing QuickTime.
     */
    public static final int QUICKTIME_PLAYER = 3;

    /**
     * player representing any supported Flash format.
     */
    public static final int FLASH_PLAYER = 4;

    /**
     * Characters that checkURL strips from anywhere in an address, not only from its ends.
     */
    private static final String WHITESPACE = "\n\t ";

    /**
     * checkURL adds the first protocol and this separator when the separator is absent. It accepts
     * only addresses whose protocol matches one of these, ignoring case.
     */
    private static String SEPARATOR = "://";
    private static String[] PROTOCOLS = new String[] {"http", "https"};

    private I18n i18n = new I18n(this);
    private ClientMediaLibrary lib;
    private IDClient idMgr;
    private MultimediaProtocol proto;
    /**
     * Start folder of the file chooser. open replaces it with the parent of each chosen file, so
     * the next prompt opens where the last one ended.
     */
    private String lastDir = System.getProperty("user.home");
    /**
     * Maps a media ID request number, as an Integer, to the File waiting for that ID. open fills
     * it and mediaIDAssigned drains it, both while holding the lock on the map itself.
     */
    private HashMap pending = new HashMap();
    private boolean isModVisible = false;
    /**
     * Stays null when the embedded browser could not be created. getInitState then reports
     * INIT_FAILED and URLWorker opens URLs in the system browser.
     */
    private BrowserPane browser;
    /** The last browser stop begun; the next URL opens after it. */
    private StopWorker stopWorker = null;
    private MediaServer mServer;
    /**
     * Set by dispose. From then on, channel callbacks and handleEvent return at once.
     */
    private boolean disposed = false;
    /**
     * While true, play and stop events only update requested and leave the browser alone.
     * setNonLinear(false) then plays whatever differs.
     */
    private boolean nonlinear = false;
    /**
     * ID being rendered, or -1 when nothing plays. setNonLinear compares it with requested.
     */
    private int nowPlaying = -1;
    /**
     * Last ID the server asked to play. It is recorded even off the timeline and reset to -1 by a
     * stop.
     */
    private int requested = -1;
    private LibraryDialog libraryDialog = null;
    private AbstractButton button = null;
    private MultimediaModule module = null;
    /**
     * ID this client last asked the server to play. The play action stops without confirmation
     * when the single selected item equals it.
     */
    private int playingId = -1;
    /**
     * Becomes true once the user opts out in the warning dialog, so setLibraryVisible warns only
     * until then, for the life of this bean.
     */
    private Boolean doNotWarn = Boolean.FALSE;
    private ImageIcon warnIcon = i18n.getIcon("MultimediaWarnDialog.warnIcon");

    /**
     * Creates a new multimedia module.
     */
    public MultimediaBean(MultimediaModule module)
    {
        this.module = module;

        proto = new MultimediaProtocol();

        // If BrowserPane throws InstantiationException, browser stays null and no listeners are
        // attached. The bean then works without an embedded view.
        try
        {
            browser = new BrowserPane();
            browser.addUIListener(new UIListener()
            {
                public void setCurrentURL(String url)
                {
                }

                // The page title loaded in the embedded browser becomes the module's title.
                public void setPageTitle(String title)
                {
                    MultimediaBean.this.module.setTitle(title);
                }

                public void setBackEnabled(boolean enabled)
                {
                }

                public void setFwdEnabled(boolean enabled)
                {
                }
            });
            browser.addNavigationListener(new NavigationListener() {

                public void onNavigate(NavigationEvent e) {

                }

                // Lets the dialog react to the browser stopping, including starting a deferred
                // item. For this reason stopMedia updates the dialog's playing state before it
                // starts the StopWorker.
                public void onStop()
                {
                    if(libraryDialog != null)
                        libraryDialog.onStop();
                }});
        }
        catch (InstantiationException ie)
        {
            // Embedded browser not available
            browser = null;
        }
    }

    /**
     * Sets the Jinx client.
     *
     * @param theClient the client
     */
    public void setClient(Client theClient)
    {
        // Hands the protocol and this bean to the superclass first, because getChannel is used
        // right after.
        setClient(theClient, proto, this, this, this);
        // Library dialogs fall back to this bean as their parent when no application frame exists.
        Component parent = getAppFrame();
        if (parent == null)
            parent = this;
        lib = new ClientMediaLibrary(getChannel(), parent);
        idMgr = new IDClient(getChannel());
        idMgr.addMediaIDListener(this);
        // The local media server serves library content. It gets the browser component only when
        // an embedded browser exists.
        mServer = new MediaServer(lib);
        if (browser != null)
            mServer.setComponent(browser.getComponent());
        // Creates the dialog hidden. setLibraryVisible, delete and updateLookAndFeel rely on it
        // being non-null.
        setupLibraryDialog(false);
    }

    /**
     * Handles disposal of this bean and all client threads
     */
    public void dispose()
    {
        // Set first, so channel callbacks that arrive during teardown are ignored.
        disposed = true;
        if (idMgr != null)
            idMgr.removeMediaIDListener(this);
        if (browser != null)
        {
            browser.stop();
            browser.dispose();
        }
        // mServer and lib come from setClient, so dispose expects setClient to have run.
        mServer.stop();
        lib.dispose();
    }

    public Component getComponent()
    {
        if (browser == null)
            return null;
        else
            return browser.getComponent();
    }

    /**
     * Sets whether this client is playing media nonlinearly (off the timeline)
     * or not. Also plays any outstanding media if not playing nonlinearly.
     */
    public void setNonLinear(boolean nl)
    {
        // nonlinear is assigned before the replay, so stopMedia and playMedia below take their
        // linear branches.
        nonlinear = nl;
        if (!nonlinear)
        {
            // Play last requested item in order to correct any announcements
            // missed while playing non-linear
            int req = requested;
            // Copies are needed because stopMedia resets both fields to -1 before playMedia runs.
            // Example: with requested 7 and nowPlaying 3, item 3 is stopped and 7 is played; when
            // both are 7, nothing happens.
            final int now = nowPlaying;
            if (requested != nowPlaying)
            {
                // IDs of zero or below count as no item, so a -1 on either side skips that step.
                if (now > 0)
                    stopMedia();
                if (req > 0)
                {
                    try
                    {
                        playMedia(req);
                    }
                    catch (IOException ex)
                    {
                        // Both fields are reset on failure, so a later setNonLinear(false) finds
                        // them equal and does not retry the same ID.
                        Debug.exception(this, "setNonLinear", ex, true);
                        nowPlaying = -1;
                        requested = -1;
                    }
                }
            }
        }
    }

    //
    // Interface methods
    //

    public void onChannelData(ChannelDataEvent e)
    {
        if (disposed)
            return;
        // Only messages from the server address are acted on; all others are dropped.
        if (e.getSourceAddress() != JinxAddress.SERVER_ADDRESS)
            return;
        // Masks the command down to its category bits, so each category goes to the object that
        // owns it. Unknown categories are logged and ignored.
        switch (e.getCommand() & MultimediaProtocol.CATEGORY)
        {
            case MultimediaProtocol.CAT_LIBRARY:
                // Library command - pass on to the ClientMediaLibrary
                lib.onChannelData(e);
                break;
            case MultimediaProtocol.CAT_EVENT:
                // Multimedia command - handle ourselves
                handleEvent(e);
                break;
            case MultimediaProtocol.CAT_ID:
                // Multimedia ID issuer command - pass on to the ID client
                idMgr.onChannelData(e);
                break;
            default:
                Debug.error(this, "onChannelData",
                    "Unknown multimedia message - " + e.getCommand());
                break;
        }
    }

    public void channelStateChanged(ChannelEvent e)
    {
        if (disposed)
            return;
        switch (e.getState())
        {
            case ChannelEvent.UP:
                // The server becomes a library proxy and the local media server starts. A start
                // failure is reported in a dialog that does not time out, and the channel still
                // counts as up.
                lib.addProxy(JinxAddress.SERVER_ADDRESS);
                try
                {
                    mServer.start();
                }
                catch (IOException ex)
                {
                    ModalDialog.showMessageDialogAsync(
                        ModalDialog.NEVER_TIMEOUT, this,
                        i18n.getString("MultimediaBean.mediaServermsg"),
                        i18n.getString("MultimediaBean.mediaServerTitle"),
                        JOptionPane.ERROR_MESSAGE);
                }
                break;
            // Hides the module, stops the browser and media server, and unselects button when it
            // is set and selected, so nothing appears to play without a channel.
            case ChannelEvent.DOWN:
                lib.removeProxy(JinxAddress.SERVER_ADDRESS);
                if (isModuleVisible())
                {
                    setModuleVisible(false);
                }
                if (browser != null)
                {
                    browser.stop();
                }
                mServer.stop();
                if (button != null && button.isSelected())
                {
                    button.setSelected(false);
                }
                break;
            default:
                // Do nothing
        }
    }

    /**
     * Shows/hides the Multimedia Library dialog
     */
    public void setLibraryVisible(boolean show)
    {
        // The warning shows only until the user opts out. The answer is kept in doNotWarn for this
        // bean only.
        if (show && !doNotWarn.booleanValue())
        {
            MultimediaWarnDialog warnDialog =
                new MultimediaWarnDialog(getAppFrame(), Boolean.TRUE, clients);
            warnDialog.show();
            doNotWarn = new Boolean(!warnDialog.warnAgain());
        }
        libraryDialog.setVisible(show);

    }

    /**
     * Builds the dialog once and wires its five actions to this bean. Later calls only change its
     * visibility.
     */
    private void setupLibraryDialog(boolean visible)
    {
        if (libraryDialog == null)
        {
            libraryDialog = new LibraryDialog(getAppFrame(),
                i18n.getString("MultimediaModule.windowTitle"), lib);
            libraryDialog.setBean(this);
            libraryDialog.setLoadFileAction(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    MultimediaBean.this.open(libraryDialog);
                }
            });
            libraryDialog.setLoadURLAction(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    MultimediaBean.this.load(libraryDialog);
                }
            });
            libraryDialog.setRemoveMediaAction(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Only the chair may remove items. Others get an error and nothing is removed.
                    // After a yes, each selected ID is removed from the library in turn.
                    Chair chair = ChairProtocol.getChair(clients);
                    Component c = libraryDialog;
                    // Dialogs are parented to the component that fired the action when it is one,
                    // and otherwise to the library dialog.
                    if(e.getSource() instanceof Component)
                    {
                        c = (Component)e.getSource();
                    }
                    if (!chair.isMe())
                    {
                        ModalDialog.showMessageDialogAsync(
                            ModalDialog.NEVER_TIMEOUT, c,
                            i18n.getString("MultimediaBean.notChairMsg"),
                            i18n.getString("MultimediaBean.notChairTitle"),
                            JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    int result =
                        ModalDialog.showConfirmDialog(
                            c,
                            i18n.getString("MultimediaBean.validateDelete"),
                            i18n.getString("MultimediaBean.validateDeleteTitle"),
                            JOptionPane.YES_NO_OPTION);
                    if (result == JOptionPane.YES_OPTION)
                    {
                        int[] ids = libraryDialog.getIDSelection();
                        for (int i = 0; i < ids.length; i++)
                        {
                            lib.remove(ids[i]);
                        }
                    }
                }
            });
            // Passes silent as false, so a manual stop always asks for confirmation.
            libraryDialog.setStopMediaAction(new ActionListener()
            {
                public void actionPerformed(ActionEvent e){
                    if(e.getSource() instanceof Component)
                    {
                        stopPlaying((Component)e.getSource(), false);
                    }
                    else
                    {
                        stopPlaying(libraryDialog, false);
                    }
                }
            });
            libraryDialog.setPlayMediaAction(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // requestPlay decides between playing and stopping. When it refuses, the
                    // action stops instead, silently only if the single selected item is the one
                    // this client started.
                    if (libraryDialog.requestPlay())
                    {
                        MultimediaBean.this.playSelectedMedia();
                    }
                    else
                    {
                        int[] ids = libraryDialog.getIDSelection();
                        Component c = libraryDialog;
                        if(e.getSource() instanceof Component)
                        {
                            c = (Component)e.getSource();
                        }
                        MultimediaBean.this.stopPlaying(c, ids.length == 1 && ids[0] == playingId);
                    }
                }
            });
        }

        libraryDialog.setVisible(visible);

    }


    /**
     * Asks all clients to play the single selected library entry.
     */
    void playSelectedMedia()
    {
        // Acts only when exactly one item is selected and nothing is playing. Empty or multiple
        // selections do nothing.
        int[] ids = libraryDialog.getIDSelection();
        if (ids.length == 1 && !libraryDialog.isPlaying())
        {
            // Incomplete media prompts OK or Cancel. Only a result equal to CANCEL_OPTION aborts;
            // any other result goes on to play.
            if (mediaNotComplete(ids))
            {
                int result =
                    ModalDialog.showConfirmDialog(
                        getAppFrame(),
                        i18n.getString("MultimediaBean.notComplete"),
                        i18n.getString("MultimediaBean.notCompleteTitle"),
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE, warnIcon);
                if (result == JOptionPane.CANCEL_OPTION)
                {
                    return;
                }
            }
            // Play command
            ChannelDataEvent cde = ChannelDataEvent.getInstance(this,
                JinxAddress.SERVER_ADDRESS, MultimediaProtocol.EVENT_PLAY);
            try
            {
                // The payload is the ID as a four-byte big-endian int, matching the readInt in
                // handleEvent.
                DataOutputStream ostr = cde.write();
                ostr.writeInt(ids[0]);
                ostr.close();
            }
            catch (IOException ex)
            {
                Debug.exception(this, "play", ex, true);
                // The event is disposed on failure because it will not be fired.
                cde.dispose();
                return;
            }
            fireChannelData(cde);
            // playingId is set only after the play command was fired. The play action compares a
            // single selection with it to decide whether stopping needs confirmation.
            playingId = ids[0];
        }
    }

    /**
     * Returns true when any library entry with a selected ID has a positive count in any status
     * slot except the last one of STATUS_PCT. Example: with three slots, counts 0, 2, 5 give true
     * (slot 1 is positive), while 0, 0, 5 give false because the last slot is never checked.
     */
    private boolean mediaNotComplete(int[] ids)
    {
        Iterator iter = lib.iterator();
        while (iter.hasNext())
        {
            MediaLibraryEntry entry = (MediaLibraryEntry) iter.next();
            for (int i = 0; i < ids.length; i++)
            {
                if (entry.getID() == ids[i])
                {
                    for (int j = 0; j < MultimediaProtocol.STATUS_PCT.length - 1; j++)
                    {
                        if (entry.getStatusCount(j) > 0)
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public void stopPlaying(Component c, boolean silent)
    {
        // Does nothing unless the dialog reports playing. Non-chair users get an error. silent
        // skips the yes/no confirmation.
        if (libraryDialog != null && libraryDialog.isPlaying())
        {
            Chair chair = ChairProtocol.getChair(clients);
            if (!chair.isMe())
            {
                ModalDialog.showMessageDialog(
                    c,
                    i18n.getString("MultimediaBean.notChairMsg"),
                    i18n.getString("MultimediaBean.notChairTitle"),
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            if ((silent) || ModalDialog.showConfirmDialog(
                c,
                i18n.getString("MultimediaBean.queryStop"),
                i18n.getString("MultimediaBean.queryStopTitle"),
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                // The deferred play is cleared before the stop goes out, so the stop leaves no
                // queued item to start.
                libraryDialog.clearDeferredPlay();
                // Stop command
                ChannelDataEvent cde =
                    ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS,
                        MultimediaProtocol.EVENT_STOP);
                // Local playback is not stopped here. stopMedia runs when EVENT_STOP is received
                // from the server in handleEvent.
                fireChannelData(cde);
            }
        }
    }

    /**
     * Prompts for a URL to load.
     */
    public void load(Component c)
    {
        // Only the chair may add URLs. A null input means the prompt was cancelled, and nothing
        // happens.
        Chair chair = ChairProtocol.getChair(clients);
        if (!chair.isMe())
        {
            ModalDialog.showMessageDialog(
                c,
                i18n.getString("MultimediaBean.notChairMsg"),
                i18n.getString("MultimediaBean.notChairTitle"),
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        String input = ModalDialog.showInputDialog(
            c,
            i18n.getString("MultimediaBean.enterURLMsg"),
            i18n.getString("MultimediaBean.enterURLTitle"),
            JOptionPane.INFORMATION_MESSAGE);
        if (input == null)
            return;
        else
        {
            try
            {
                // checkURL throws MalformedURLException for protocols other than http and https,
                // and so can the URL constructor. Both cases are reported with the input and the
                // message.
                URL url = new URL(checkURL(input));
                lib.add(url);
            }
            catch (MalformedURLException ex)
            {
                ModalDialog.showMessageDialog(
                    getAppFrame(),
                    i18n.getString("MultimediaBean.badURLMsg", input,
                        ex.getMessage()),
                    i18n.getString("MultimediaBean.badURLTitle"),
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Prompts for a file to load.
     */
    public void open(Component c)
    {
        Chair chair = ChairProtocol.getChair(client);
        if (!chair.isMe())
        {
            ModalDialog.showMessageDialog(
                c,
                i18n.getString("MultimediaBean.notChairMsg"),
                i18n.getString("MultimediaBean.notChairTitle"),
                JOptionPane.ERROR_MESSAGE);
            return;
        }

        CFileChooser fc = new CFileChooser(lastDir);
        // The accept-all filter is removed so only the media filters can be chosen. mediaFilter
        // starts selected and is also used to recheck each chosen file.
        fc.removeChoosableFileFilter(fc.getAcceptAllFileFilter());
        Filter swfFilter = new Filter("FilterSWF");
        Filter mpgFilter = new Filter("FilterMPG");
        Filter qtFilter = new Filter("FilterQT");
        Filter mediaFilter = new Filter("FilterMedia");
        Filter m4vFilter = new Filter("FilterM4V");
        fc.addChoosableFileFilter(mediaFilter);
        fc.addChoosableFileFilter(swfFilter);
        fc.addChoosableFileFilter(mpgFilter);
        fc.addChoosableFileFilter(qtFilter);
        fc.addChoosableFileFilter(m4vFilter);
        fc.setFileFilter(mediaFilter);
        // Multi-selection is enabled only when the running Java version passes the check.
        fc.setMultiSelectionEnabled(Platform.checkJavaVersion("1.2+"));

        int answer = fc.showOpenDialog(c);
        if (answer != JFileChooser.APPROVE_OPTION)
            return;
        // With multi-selection off, getSelectedFiles can return no files, so the else branch falls
        // back to getSelectedFile.
        File[] files = fc.getSelectedFiles();
        if (files != null && files.length > 0)
        {
            for (int i = 0; i < files.length; i++)
            {
                lastDir = files[i].getParent();
                // Rejected files are reported one at a time, and the accepted ones are still
                // queued.
                if (!mediaFilter.accept(files[i]))
                {
                    ModalDialog.showMessageDialog(
                            c,
                            i18n.getString("MultimediaBean.badFileType", files[i]),
                            i18n.getString("MultimediaBean.badFileTitle"),
                            JOptionPane.ERROR_MESSAGE);
                }
                else
                {
                    synchronized (pending)
                    {
                        // Each accepted file waits in pending under its request number until
                        // mediaIDAssigned receives the ID. The lock covers both the request and
                        // the put, so an answer on another thread waits until the entry is stored.
                        int req = idMgr.requestMediaID();
                        pending.put(new Integer(req),
                                files[i]);
                    }
                }
            }
        }
        else
        {
        File f = fc.getSelectedFile();
        lastDir = f.getParent();
        if (!mediaFilter.accept(f))
        {
            ModalDialog.showMessageDialog(
                c,
                i18n.getString("MultimediaBean.badFileType", f),
                i18n.getString("MultimediaBean.badFileTitle"),
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        synchronized (pending)
        {
            int req = idMgr.requestMediaID();
            pending.put(new Integer(req), f);
        }
        }
    }

    /**
     * @see com.dormelio.groupware.multimedia.module.MediaIDListener#mediaIDAssigned(MediaIDEvent)
     */
    public void mediaIDAssigned(MediaIDEvent e)
    {
        // The entry is removed before the add, so a repeated assignment for the same request adds
        // the file only once. A null means the request number was not queued here.
        File f;
        // Process a pending add
        synchronized (pending)
        {
            f = (File) pending.remove(new Integer(e.getRequestID()));
        }
        if (f == null)
            return; // Not for us
        try
        {
            // Any exception from the add is reported with the file and the error text, and the
            // request is not retried.
            lib.add(f, e.getMediaID(), e.getAuthCode());
        }
        catch (Exception ex)
        {
            ModalDialog.showMessageDialog(
                getAppFrame(),
                i18n.getString(
                    "MultimediaBean.addFailedMsg",
                    f.toString(),
                    ex.toString()),
                i18n.getString("MultimediaBean.addFailedTitle"),
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Prompts for a file to remove.
     */
    public void delete()
    {
        // Only the chair gets the library dialog, which is where removal happens.
        Chair chair = ChairProtocol.getChair(client);
        if (!chair.isMe())
        {
            ModalDialog.showMessageDialog(
                getAppFrame(),
                i18n.getString("MultimediaBean.notChairMsg"),
                i18n.getString("MultimediaBean.notChairTitle"),
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        libraryDialog.setVisible(true);
    }

    private void handleEvent(ChannelDataEvent e)
    {
        if (disposed)
            return;
        // Commands other than play and stop are ignored.
        switch (e.getCommand())
        {
            case MultimediaProtocol.EVENT_PLAY : // play
                try
                {
                    // Reads the ID written by playSelectedMedia. A short payload, or an unknown ID
                    // that makes buildURL throw FileNotFoundException, is logged and nothing
                    // plays.
                    DataInputStream istr = e.read();
                    int id = istr.readInt();
                    istr.close();
                    playMedia(id);
                }
                catch (IOException ex)
                {
                    Debug.exception(this, "handleEvent", ex, true);
                }
                break;
            case MultimediaProtocol.EVENT_STOP : // stop
                stopMedia();
                break;
            default :
                // We ignore everything else
                break;
        }
    }

    private void playMedia(int id) throws IOException
    {
        if (nonlinear)
        {
            // Off the timeline: remember the requested play and do nothing
            // more.
            requested = id;
        }
        else
        {
            // Actually push the content to the browser.
            String url = buildURL(id);
            // buildURL has already run, so an unknown ID throws before the library or the IDs
            // change. The library then marks the ID as playing, and requested and nowPlaying move
            // together.
            lib.startPlaying(id);
            requested = id;
            nowPlaying = id;
            // Turn off time compression for imps.
            PlaybackTimeAPI timeAPI = null;
            // Time compression stays suspended until setModuleVisible(false) resumes it.
            timeAPI = (PlaybackTimeAPI)Imps.findBest(PlaybackTimeAPI.class);
            if (timeAPI != null)
            {
                timeAPI.suspendTimeCompression(this);
            }
            // Use a worker thread this might take a while....
            new URLWorker(this, url).start();
        }
    }

    private void stopMedia()
    {
        if (nonlinear)
        {
            // Off the timeline: clear the requested ID so nothing is played
            // when linear playback resumes.
            requested = -1;
        }
        else
        {
            // Hiding the module also resumes time compression and tells its listeners.
            lib.stopPlaying(nowPlaying);
            setModuleVisible(false);
            // The dialog hears of the stop before the browser's onStop can play a deferred item.
            libraryDialog.setPlaying(false, 0);
            // Kept in stopWorker so the next URLWorker waits for this stop before it opens its
            // URL.
            stopWorker = new StopWorker(this);
            stopWorker.start();
            nowPlaying = -1;
            requested = -1;
         }
    }

    /**
     * Returns the URL for rendering media with the given ID.
     */
    private String buildURL(int id)
        throws IOException
    {
        // An unknown ID raises FileNotFoundException, which callers of playMedia log.
        MediaLibraryEntry ent = lib.get(id);
        if (ent == null)
            throw new FileNotFoundException();
        String mime = ent.getMimeType();

        int player = getPlayer(mime);

        // Known players are started through wrapper pages served by the
        // local media server; other media is served directly.

        // One platform uses the loopback address rather than "localhost".
        String host;
        if (Platform.getOS() == 201)
        {
            host = "127.0.0.1";
        }
        else
        {
            host = "localhost";
        }

        // Example: ID 12 with a Windows Media choice gives path wmp_wrapper.html?id=12 on the
        // media server's port. Unknown media gives path id12, then a dot and the suffix Platform
        // returns for the MIME type.
        switch (player)
        {
            case WINDOWS_MEDIA_PLAYER :
                return "http://" + host + ":" + mServer.getPort() + "/wmp_wrapper.html?id=" + id;
            case REAL_PLAYER :
                return "http://" + host + ":" + mServer.getPort() + "/real_wrapper.html?id=" + id;
            case QUICKTIME_PLAYER :
                return "http://" + host + ":" + mServer.getPort() + "/qt_wrapper.html?id=" + id;
            case FLASH_PLAYER :
                return "http://" + host + ":" + mServer.getPort() + "/swf_wrapper.html?id=" + id;
            case UNKNOWN_PLAYER :
                return "http://" + host + ":" + mServer.getPort() + "/id" + id + "."
                    + Platform.getSuffix(mime);
        }
        // The switch has no default, so a return is still needed after it. It builds the same
        // direct path as UNKNOWN_PLAYER.
        return "http://" + host + ":" + mServer.getPort() + "/id" + id + "."
            + Platform.getSuffix(mime);
    }

    /**
     * MIME types compare without regard to case. For MPEG and AVI the choice depends on the file
     * name of the application the platform maps the type to. Other families depend only on the
     * platform code. Example: video/x-ms-wmv gives WINDOWS_MEDIA_PLAYER unless getPlatform returns
     * 3, where it gives UNKNOWN_PLAYER.
     */
    private int getPlayer(String mime)
    {
        // Pick the player that renders the wrapped content.
        int platform = Platform.getPlatform();
        if (mime.equalsIgnoreCase("video/mpeg")
            || mime.equalsIgnoreCase("audio/mpeg")
            || mime.equalsIgnoreCase("video/x-msvideo"))
        {
            // With no registered application the media is served directly, not through a wrapper
            // page.
            File file = Platform.findAppByMIME(mime);
            if (file == null)
            {
                return UNKNOWN_PLAYER;
            }
            else
            {
                String name = file.getName();
                if (name.equalsIgnoreCase("mplayer.exe")
                    || name.equalsIgnoreCase("wmplayer.exe")
                    || name.equalsIgnoreCase("Windows Media Player.app")
                    || name.equalsIgnoreCase("Windows Media Player 7.app"))
                {
                    return WINDOWS_MEDIA_PLAYER;
                }
                else if (
                    (name.equalsIgnoreCase("realplay.exe")
                        || name.equalsIgnoreCase("realplayer")
                        || name.equalsIgnoreCase("RealOne Player.app")
                        || name.equalsIgnoreCase("RealPlayer.app")))
                {
                    // A RealPlayer application on platform code 2 matches no other branch and ends
                    // as UNKNOWN_PLAYER.
                    if (platform != 2)
                    {
                        return REAL_PLAYER;
                    }
                }
                else if (
                    name.equalsIgnoreCase("QuickTimePlayer.exe")
                        || name.equalsIgnoreCase("QuickTime Player.app"))
                {
                    return QUICKTIME_PLAYER;
                }
            }

        }
        else if (
            mime.equalsIgnoreCase("application/vnd.ms-asf")
                || mime.equalsIgnoreCase("video/x-ms-asf")
                || mime.equalsIgnoreCase("video/x-ms-asf-plugin")
                || mime.equalsIgnoreCase("video/x-ms-wma")
                || mime.equalsIgnoreCase("video/x-ms-wmv"))
        {
            if (platform != 3)
            {
                return WINDOWS_MEDIA_PLAYER;
            }
        }
        else if (
            mime.equalsIgnoreCase("audio/x-realaudio")
                || mime.equalsIgnoreCase("audio/x-pn-realaudio")
                || mime.equalsIgnoreCase("audio/x-pn-realaudio")
                || mime.equalsIgnoreCase("audio/x-pn-realaudio-plugin")
                || mime.equalsIgnoreCase("application/vnd.rn-realmedia"))
        {
            if (platform != 2)
            {
                return REAL_PLAYER;
            }
        }
        else if (mime.equalsIgnoreCase("video/quicktime") ||
                 mime.equalsIgnoreCase("video/x-m4v"))
        {
            if (platform != 3)
                return QUICKTIME_PLAYER;
        }
        else if (mime.equalsIgnoreCase("application/x-shockwave-flash"))
        {
            // Flash is only treated specially on one platform.
            if (platform == Platform.WINDOWS)
            {
                return FLASH_PLAYER;
            }
        }
        return UNKNOWN_PLAYER;
    }
    /**
     * Changes the module visibility
     */
    public void setModuleVisible(boolean state)
    {
        // Setting the current state again returns early, so suspend and resume calls stay paired
        // and no property change fires.
        if (isModVisible == state)
            return;

        boolean was = isModVisible;

        PlaybackTimeAPI timeAPI = null;
        timeAPI = (PlaybackTimeAPI)Imps.findBest(PlaybackTimeAPI.class);
        if (timeAPI != null)
        {
            if (state)
                timeAPI.suspendTimeCompression(this);
            else
                timeAPI.resumeTimeCompression(this);
        }

        isModVisible = state;

        // Fired after the field changes, so a listener that calls isModuleVisible sees the new
        // state.
        firePropertyChange(MODULE_VISIBLE_PROP, was, state);
    }

    /**
     * Reports whether the module is visible
     */
    public boolean isModuleVisible()
    {
        // Reports false whenever browser initialization failed, even if the flag is set.
        return isModVisible && getInitState() != INIT_FAILED;
    }

    public void propertyChange(PropertyChangeEvent e)
    {
    }

    /**
     * Returns a sanitized and checked URL.
     */

     public String checkURL(String address) throws MalformedURLException
     {
        // Remove whitespace.
        StringBuffer buf = new StringBuffer();
        // Example: a bare host name with a trailing newline loses the newline, gains the http
        // prefix and separator, and is returned. The same name after ftp and the separator keeps
        // its prefix and fails the protocol check.
        for (int i = 0; i < address.length(); i++)
        {
            if (WHITESPACE.indexOf(address.charAt(i)) < 0)
                buf.append(address.charAt(i));
        }
        address = buf.toString();

        // Fix up lack of protocol with HTTP.
        int sep = address.indexOf(SEPARATOR);
        if (sep < 0)
        {
            address = PROTOCOLS[0] + SEPARATOR + address;
        }

        // Only the listed protocols are accepted.
        URLString url = new URLString(address);
        // The address is returned exactly as rebuilt above. The URLString is used only to read the
        // protocol.
        String protocol = url.getProtocol();
        for (int i = 0; i < PROTOCOLS.length; i++)
        {
            if (protocol.equalsIgnoreCase(PROTOCOLS[i]))
                return address;
        }
        throw new MalformedURLException(
            i18n.getString("MultimediaBean.invalidProtocol", protocol));
     }

     /**
      * Returns the initialization state.
      */
     public byte getInitState()
     {
        // Without an embedded browser the state is INIT_FAILED; otherwise the browser's own state
        // is passed through.
        if (browser == null)
        {
            return INIT_FAILED;
        }
        else
        {
        return browser.getInitState();
        }
     }

    /**
     * Handles restoring and saving any persistent properties associated with
     * the module.
     */
    public void restorePersistentProperties(Properties prop,
                                               String id)
    {
    }

    /**
     * Nothing is saved, so doNotWarn and lastDir start over with each new bean.
     */
    public void savePersistentProperties(Properties prop,
                                               String id)
    {
    }

    /**
     * Tweaks this module for the current Look & Feel.
     */
    public void updateLookAndFeel()
    {
        // libraryDialog must already exist, which setClient ensures.
        SwingUtilities.updateComponentTreeUI(libraryDialog);
    }

    /**
     * Opens one URL off the calling thread, then marks the dialog and the module as playing.
     */
    static class URLWorker
        extends WorkerThread
    {

        String url;
        private final MultimediaBean bean;

        public URLWorker(MultimediaBean bean, String url)
        {
            super("URLWorker");
            this.bean = bean;

            this.url = url;
        }

        /**
         * Opens the browser to the URL, falling back to the system browser
         * if the embedded one fails to initialize.
         */
        public void run()
        {
            try
            {
                // A stop that reached the browser later would end this URL's load.
                if (bean.stopWorker != null)
                {
                    // Waits for the most recent StopWorker, so its browser stop lands before this
                    // load begins.
                    bean.stopWorker.join();
                }
                // The state is read once before opening. INIT_UNKNOWN still opens in the embedded
                // browser and is checked again below.
                byte initState = bean.getInitState();
                if (bean.browser != null && initState != INIT_FAILED)
                {
                    bean.browser.openURL(url);
                }
                else
                {
                    BrowserUtil.gotoURL(url);
                }

                // If the browser state is still unknown, poll it for up to
                // ten seconds.
                bean.libraryDialog.setPlaying(true, bean.nowPlaying);
                // Runs after the open call, whichever browser handled the URL.
                bean.setModuleVisible(true);
                if (initState == INIT_UNKNOWN)
                {
                    // Example: polling wakes at most once a second, so a state that settles after
                    // 2.5 seconds is seen at the third check. After ten seconds the loop ends even
                    // if the state is still unknown.
                    long limit = System.currentTimeMillis() + 10000;
                    while (true)
                    {
                        // check for timeout
                        long now = System.currentTimeMillis();
                        long delay = limit - now;
                        if (delay <= 0)
                        {
                            break;
                        }
                        // status unknown, so wait a bit more
                        try
                        {
                            // The sleep is capped by the time left, so the last wait does not pass
                            // the limit. An interrupt only cuts one wait short.
                            Thread.sleep(Math.min(1000, delay));
                        }
                        catch (InterruptedException ex)
                        {
                            // continue
                        }
                        if (bean.getInitState() != INIT_UNKNOWN)
                        {
                            break;
                        }
                    }
                    // If initialization failed during the wait, the URL is reopened in the system
                    // browser. Hiding and then showing the module around that step makes listeners
                    // see a new visible change.
                    if(bean.getInitState() == INIT_FAILED)
                    {
                        bean.setModuleVisible(false);
                        BrowserUtil.gotoURL(url);
                        bean.setModuleVisible(true);
                    }
                }
            }
            catch (Exception ex)
            {
                // Any failure is printed and then shown to the user together with the URL.
                ex.printStackTrace();
                ModalDialog.showMessageDialog(
                                              bean.getAppFrame(),
                    bean.i18n.getString(
                        "MultimediaBean.cantPushMsg",
                        url,
                        ex.getMessage()),
                    bean.i18n.getString("MultimediaBean.cantPushTitle"),
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Stops the browser on its own thread. Errors are logged rather than shown.
     */
    static class StopWorker
        extends WorkerThread
    {
        private final MultimediaBean bean;

        public StopWorker(MultimediaBean bean)
        {
            super("StopWorker");
            this.bean = bean;
        }

        /**
         * Stops the browser to end the current media
         */
        public void run()
        {
           try
            {
                // browser is null when the embedded browser was never created, and then there is
                // nothing to stop.
                if (bean.browser != null)
                {
                    bean.browser.stop();
                }
            }
            catch (Exception ex)
            {
                Debug.exception(this, "run", ex, true);
            }
        }
    }
}
