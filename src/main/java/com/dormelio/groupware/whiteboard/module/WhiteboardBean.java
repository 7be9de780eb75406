package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.whiteboard.InitializeWhiteboard;
import com.dormelio.groupware.whiteboard.ShutdownListener;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.whiteboard.conference.ClientSendsScreenSynch;
import com.dormelio.groupware.whiteboard.conference.WhiteboardDataProcessor;
import com.dormelio.imps.Imps;
import com.dormelio.groupware.whiteboard.dataModel.DataModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.module.ui.Canvas;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JLabel;

/**
 * The whiteboard's pane: it makes the whiteboard's context, data model and controller, acquires
 * the whiteboard's two channels for its data processor, and holds the options the module reads
 * from the command line (auto scale, scale buttons, follow the instructor, a file to preload).
 */
public class WhiteboardBean
    extends ApplicationBean
    implements ChannelListener
{
    static I18n i18n = new I18n(new Object() { });

    private WhiteboardContext context;
    private ControllerPane controller = null;
    private WhiteboardModule module = null;
    private WhiteboardDataProcessor dataProcessor = null;
    private int commandChannel = -1;
    private int dataChannel = -1;
    private boolean autoScale = false;
    private boolean scaleButtons = false;
    private boolean followDefault = true;
    private File preloadFile = null;
    private String titleScreenName = "";
    private String screenTitle = "";
    private ParticipantSelector participantSelector = null;
    private ArrayList shutdownListeners = new ArrayList(1);
    private StarOfficeInformation starOfficeInformation = null;
    private JLabel mediaCacheMonitor = new JLabel();
    private Short lastActiveClient = null;
    private boolean starOfficeExplicit = false;
    /** Takes images other modules publish (poll summary, application-sharing snapshot). */
    private ImageAcceptIMPS imageAccept = null;

    public WhiteboardBean()
    {
        setLayout(new BorderLayout());
        context = new WhiteboardContext(true);
        context.setBean(this);
        // the registry and the client ids lock the data model, so it comes first
        DataModel model = new DataModel(context);
        context.setDataModel(model);
        InitializeWhiteboard.registerIntrinsicObjects(context);
        model.initializeScreenGroups();
    }

    public WhiteboardContext getContext() { return context; }
    public ControllerPane getController() { return controller; }
    public WhiteboardModule getModule() { return module; }
    public void setModule(WhiteboardModule module) { this.module = module; }

    /** Joins the session's client: the controller is built (it reads the client's labels) and the channels acquired. */
    public void setClient(Client theClient)
    {
        changeClient(theClient);
        context.setClientList(getClientList());
        dataProcessor = new WhiteboardDataProcessor(context);
        dataProcessor.setClients(getClientList());
        context.setDataProcessor(dataProcessor);
        commandChannel = addChannel("whiteboardCommand", Channel.URGENT_DATA, this, dataProcessor);
        dataChannel = addChannel("whiteboardData", (byte)3, this, dataProcessor);
        controller = new ControllerPane(context);
        controller.setClientList(getClientList());
        controller.setFollowInstructor(followDefault);
        controller.setAutoScale(autoScale);
        controller.setScaleButtons(scaleButtons);
        add(controller, BorderLayout.CENTER);
        Imps.provideAPI(ImageAcceptAPI.class, imageAccept = new ImageAcceptIMPS(context));
    }

    /** A channel up is handed to the data processor; both up, the whiteboard is online. */
    public void channelStateChanged(ChannelEvent e)
    {
        int which = e.getChannel().equals("whiteboardCommand") ? commandChannel : dataChannel;
        if (e.getState() == ChannelEvent.UP && which >= 0)
            dataProcessor.setChannel(getChannel(which));
        boolean joined = !context.isOnline() && dataProcessor.areChannelsUp();
        context.setRegistryOnline(dataProcessor.areChannelsUp());
        identifyMe();
        if (joined)
            synchronize();
    }

    /** Online: the server learns who this client is and what it holds, and answers with the conference's screens. */
    private void synchronize()
    {
        com.dormelio.jinx.ClientInfo me = getClientList().getMyClient();
        ClientSendsScreenSynch synch = new ClientSendsScreenSynch(context);
        synch.setOnline(context.getIDProcessor().getMyId(), context.getConferenceUID(), me == null ? "" : me.getName());
        dataProcessor.sendDirective((byte)6, synch);
    }

    /**
     * Until a server tells this client its whiteboard id, it takes the first free one (the one
     * after the fixed ids) for its own address, so it has a role (and group) for its own screens.
     */
    private void identifyMe()
    {
        if (getClientList() == null || getClientList().getMyAddress() < 0)
            return;
        com.dormelio.groupware.whiteboard.conference.ClientIdentification ids = context.getIDProcessor();
        if (ids.getRole(ids.getMyId()) == null)
        {
            ids.setMyAddress(getClientList().getMyAddress());
            ids.addClient(new Short(getClientList().getMyAddress()),
                new Short((short)(com.dormelio.groupware.whiteboard.conference.ClientIdentification.RECORDER_ID_SHORT + 1)),
                com.dormelio.groupware.whiteboard.conference.ClientIdentification.MY_NAME);
        }
    }

    /** The frame is known: the controller builds its menus and dialogs. */
    public void setAppFrame(Frame top)
    {
        super.setAppFrame(top);
        if (controller != null && top != null)
            controller.onSwingInitialized(top);
    }

    public void start()
    {
        // The palette menu items go in once the module's window is there.
        if (module != null)
            module.enablePalettes();
        if (preloadFile != null)
        {
            File file = preloadFile;
            preloadFile = null;
            ScreenRoot root = context.getDataModel().getPrivateScreens();
            FileUtils.loadWhiteboardFile(file, new ScreenRoot[] {root}, context);
        }
        identifyMe();
        displayTitleText();
    }

    /** The shutdown listeners (presentation importers) finish; the data processor stops. */
    public void stop()
    {
        for (Iterator i = new ArrayList(shutdownListeners).iterator(); i.hasNext(); )
            ((ShutdownListener)i.next()).onShutdown();
        context.setRegistryOnline(false);
        if (dataProcessor != null)
            dataProcessor.dispose();
    }

    public void uninstall()
    {
        stop();
        if (imageAccept != null)
            Imps.revokeAPI(ImageAcceptAPI.class, imageAccept);
    }

    public void addShutdownListener(ShutdownListener l)
    {
        shutdownListeners.add(l);
    }

    /** Checks the file named on the command line; it is loaded when the whiteboard starts. */
    public boolean preload(String fileName)
    {
        File file = new File(fileName);
        if (!file.isFile() || !file.canRead())
            return false;
        preloadFile = file;
        return true;
    }

    public boolean isAutoScale() { return autoScale; }
    public boolean isScaleButtons() { return scaleButtons; }
    public boolean isFollowDefault() { return followDefault; }
    public File getPreloadFile() { return preloadFile; }

    public void setAutoScale(boolean autoScale)
    {
        this.autoScale = autoScale;
        if (controller != null)
            controller.setAutoScale(autoScale);
    }

    public void setScaleButtons(boolean scaleButtons)
    {
        this.scaleButtons = scaleButtons;
        if (controller != null)
            controller.setScaleButtons(scaleButtons);
    }

    public void setFollowDefault(boolean follow)
    {
        followDefault = follow;
        if (controller != null)
            controller.setFollowInstructor(follow);
    }

    public void setParticipantSelector(ParticipantSelector selector)
    {
        participantSelector = selector;
    }

    public ParticipantSelector getParticipantSelector()
    {
        return participantSelector;
    }

    /** The participants chosen in the list changed: the controller's access terms are evaluated again. */
    public void selectionNotification(ParticipantSelectionEvent e)
    {
        context.getACLManager().reEvaluate();
    }

    /** The group (root) name of the current screen. */
    public void setTitleScreenName(String name)
    {
        titleScreenName = name == null ? "" : name;
        displayTitleText();
    }

    /** Group and screen name of the current screen. */
    public void setScreenTitle(String title)
    {
        screenTitle = title == null ? "" : title;
        displayTitleText();
    }

    public String getTitleText()
    {
        return i18n.getString("WhiteboardBean.title", screenTitle.equals("") ? titleScreenName : screenTitle);
    }

    /** Shows "Whiteboard - group - screen" as the module's title. */
    public void displayTitleText()
    {
        if (module != null && module.getApp() != null)
            module.getApp().setModuleTitle(module, getTitleText());
    }

    public void noteActivity(Short clientId, WBNode node)
    {
        lastActiveClient = clientId;
    }

    /** What is drawn on the canvas goes to a recording stream where there is one (none here). */
    public void paintToStream(Canvas canvas)
    {
    }

    public JLabel getMediaCacheMonitor()
    {
        mediaCacheMonitor.setText(i18n.getString("WhiteboardBean.mediaCache",
            String.valueOf(context.getMediaCache().getCacheSize())));
        return mediaCacheMonitor;
    }

    public StarOfficeInformation getStarOfficeInformation()
    {
        if (starOfficeInformation == null)
            starOfficeInformation = new StarOfficeInformation();
        return starOfficeInformation;
    }

    public boolean getStarOfficeExplicit() { return starOfficeExplicit; }
    public void setStarOfficeExplicit(boolean explicit) { starOfficeExplicit = explicit; }

    /** Asks where the office program is (modal); OK stores it in getStarOfficeInformation. */
    public void postStarOfficeInfoDialog()
    {
        new com.dormelio.groupware.whiteboard.module.presentations.StarOfficeBrowser(this, context,
            getAppFrame(), i18n.getString("WhiteboardBean.starOfficeBrowserTitle")).setVisible(true);
    }
}
