package com.dormelio.groupware.whiteboard;

import com.dormelio.groupware.whiteboard.acl.ACLManager;
import com.dormelio.groupware.whiteboard.conference.ClientIdentification;
import com.dormelio.groupware.whiteboard.conference.DataExporter;
import com.dormelio.groupware.whiteboard.conference.GroupManager;
import com.dormelio.groupware.whiteboard.conference.WhiteboardDataProcessor;
import com.dormelio.groupware.whiteboard.dataModel.DataModel;
import com.dormelio.groupware.whiteboard.dataModel.MediaCache;
import com.dormelio.groupware.whiteboard.dataModel.ObjectManager;
import com.dormelio.groupware.whiteboard.dataModel.TemplateRegistry;
import com.dormelio.groupware.whiteboard.listeners.DeleteListener;
import com.dormelio.groupware.whiteboard.module.WhiteboardBean;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.jinx.ClientList;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import com.dormelio.groupware.whiteboard.dataModel.WBNodeProxy;
import java.util.Iterator;
import java.util.List;

/**
 * The hub of one whiteboard: its data model, controller, template registry, managers and the
 * listeners that follow the whole board (online state, access, canvas, clipboard, deletions).
 * A client context (the bean's) makes the private work group; a server context (the responder's) the class group.
 */
public class WhiteboardContext
{
    public static final Dimension DEFAULT_SIZE = new Dimension(640, 480);
    public static final ArrayList EMPTY_ARRAYLIST = new ArrayList(0);

    /** Last file loaded or saved, offered again by the file choosers. */
    public File fileToLoad = null;
    public File fileToSave = null;

    private boolean client;
    private WhiteboardBean bean = null;
    private ControllerPane controller = null;
    private DataModel dataModel = null;
    private WhiteboardDataProcessor dataProcessor = null;
    private ClientList clientList = null;
    private TemplateRegistry templateRegistry;
    private ObjectManager objectManager = new ObjectManager();
    private ClientIdentification idProcessor;
    private DataExporter dataExporter = new DataExporter(this);
    /** Made after the client ids, which tell it of the chair from then on. */
    private ChairManager chairManager = null;
    private ACLManager aclManager = new ACLManager();
    private GroupManager groupManager = new GroupManager();
    private MediaCache mediaCache = new MediaCache();
    private ButtonBehaviour buttonBehaviour = new ButtonBehaviour();
    private double scaleX = 1.0;
    private double scaleY = 1.0;
    private boolean accessible = true;
    private boolean registryOnline = false;
    private long conferenceUID = 0L;
    private HashMap commStateData = new HashMap();
    private WBNodeProxy nodeProxy = new WBNodeProxy(this, null);
    private ArrayList deleteListeners = new ArrayList();
    private ArrayList onlineListeners = new ArrayList();
    private ArrayList accessibleListeners = new ArrayList();
    private ArrayList canvasListeners = new ArrayList();
    private ArrayList clipboardListeners = new ArrayList();
    /** Copies of the screens last copied or cut. */
    private Object[] screenClipboard = new Object[0];

    public WhiteboardContext(boolean client)
    {
        this.client = client;
        templateRegistry = new TemplateRegistry(this);
    }

    public boolean isClient() { return client; }
    /** Playing a recording back (holding the recorder's address). */
    public boolean isPlayback() { return idProcessor != null && idProcessor.isPlayback(); }
    /** Per-session state of the commands (e.g. a client's screen synchronisation). */
    public HashMap getCommStateData() { return commStateData; }
    /** The template that reads proxies of nodes from streams. */
    public WBNodeProxy getNodeProxy() { return nodeProxy; }

    /** The addresses of every client but the one given. */
    public short[] participantsExcept(short address)
    {
        if (clientList == null)
            return new short[0];
        ArrayList list = new ArrayList();
        for (Iterator i = clientList.iterator(); i.hasNext(); )
        {
            short a = ((com.dormelio.jinx.ClientInfo)i.next()).getAddress();
            if (a != address)
                list.add(new Short(a));
        }
        short[] result = new short[list.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = ((Short)list.get(i)).shortValue();
        return result;
    }
    public WhiteboardBean getBean() { return bean; }
    public void setBean(WhiteboardBean bean) { this.bean = bean; }
    public ControllerPane getController() { return controller; }
    public void setController(ControllerPane controller) { this.controller = controller; }
    public DataModel getDataModel() { return dataModel; }
    /** The client ids are kept under the data model's lock, so they start with it. */
    public void setDataModel(DataModel dataModel)
    {
        this.dataModel = dataModel;
        if (idProcessor == null)
        {
            idProcessor = new ClientIdentification(this);
            chairManager = new ChairManager(this);
        }
    }
    public WhiteboardDataProcessor getDataProcessor() { return dataProcessor; }
    public void setDataProcessor(WhiteboardDataProcessor p) { dataProcessor = p; }
    public ClientList getClientList() { return clientList; }
    public void setClientList(ClientList clientList) { this.clientList = clientList; }
    public TemplateRegistry getTemplateRegistry() { return templateRegistry; }
    public ObjectManager getObjectManager() { return objectManager; }
    public ClientIdentification getIDProcessor() { return idProcessor; }
    public DataExporter getDataExporter() { return dataExporter; }
    public ChairManager getChairManager() { return chairManager; }
    public ACLManager getACLManager() { return aclManager; }
    public GroupManager getGroupManager() { return groupManager; }
    public MediaCache getMediaCache() { return mediaCache; }
    public ButtonBehaviour getButtonBehaviour() { return buttonBehaviour; }
    public double getScaleX() { return scaleX; }
    public double getScaleY() { return scaleY; }
    public void setScaleX(double x) { scaleX = x; }
    public void setScaleY(double y) { scaleY = y; }
    public long getConferenceUID() { return conferenceUID; }
    public void setConferenceUID(long uid) { conferenceUID = uid; }

    public boolean isScaleButtons()
    {
        return bean != null && bean.isScaleButtons();
    }

    /** The chair (or anyone, when there is no session to ask) runs the board. */
    public boolean isChair()
    {
        if (clientList == null || clientList.getConnection() == null)
            return true;
        return new com.dormelio.groupware.Chair(clientList.getConnection(),
            clientList.getProperty("chair")).isMe();
    }

    /** Online while the registry is, i.e. joined to a session whose whiteboard channels are up. */
    public boolean isOnline()
    {
        return registryOnline;
    }

    /** Going on- or offline tells the online listeners. */
    public void setRegistryOnline(boolean online)
    {
        if (registryOnline == online)
            return;
        registryOnline = online;
        aclManager.reEvaluate();
        for (Iterator i = new ArrayList(onlineListeners).iterator(); i.hasNext(); )
            ((OnlineListener)i.next()).onOnline(online);
    }

    public boolean isAccessible() { return accessible; }

    public void setAccessible(boolean accessible)
    {
        if (this.accessible == accessible)
            return;
        this.accessible = accessible;
        aclManager.reEvaluate();
        for (Iterator i = new ArrayList(accessibleListeners).iterator(); i.hasNext(); )
            ((AccessibleChangeListener)i.next()).onAccessibleChange(accessible);
    }

    public void addOnlineListener(OnlineListener l) { onlineListeners.add(l); }
    public void addAccessibleChangeListener(AccessibleChangeListener l) { accessibleListeners.add(l); }
    public void addCanvasChangeListener(CanvasChangeListener l) { canvasListeners.add(l); }
    public void addScreenClipboardListener(ScreenClipboardListener l) { clipboardListeners.add(l); }
    public Object[] getScreenClipboard() { return screenClipboard; }
    public void addDeleteListener(DeleteListener l) { deleteListeners.add(l); }

    public void fireCanvasChangeListeners()
    {
        for (Iterator i = new ArrayList(canvasListeners).iterator(); i.hasNext(); )
            ((CanvasChangeListener)i.next()).onCanvasChange();
    }

    /** The screen clipboard holds new contents: listeners re-enable their paste items. */
    public void fireScreenClipboard(Object[] contents)
    {
        screenClipboard = contents;
        for (Iterator i = new ArrayList(clipboardListeners).iterator(); i.hasNext(); )
            ((ScreenClipboardListener)i.next()).onScreenClipboard(contents);
    }

    public void fireDeletion(Long id)
    {
        for (Iterator i = new ArrayList(deleteListeners).iterator(); i.hasNext(); )
            ((DeleteListener)i.next()).onDelete(id);
    }

    /** A tool's selection changed: its screen tells its tool-selection listeners. */
    public void fireSelection(AbstractToolModel tool, boolean selected)
    {
        com.dormelio.groupware.whiteboard.dataModel.ScreenModel screen = tool.findScreenParent();
        if (screen != null)
            screen.notifySelectionChange(tool, selected);
    }
}
