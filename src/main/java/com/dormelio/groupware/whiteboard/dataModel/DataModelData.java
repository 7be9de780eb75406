package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.util.Debug;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class that keeps an accumulated set of objects that make up the model data.  This
 * is needed so that the model can be scanned for updating once, and then the tools,
 * screens, and proxies can be later emitted as needs change.  Each object is keyed
 * by its object id and revision; the value is the node, or null when read from a stream.
 */
public class DataModelData
{
    private static final boolean DEBUG = false;

    /**
     * Mode flags are distinct bits of the single mode byte that emitDataModel writes and the
     * stream constructor reads.
     */
    private static final int PUBLIC_OBJECTS  = 1;
    private static final int PRIVATE_OBJECTS = 2;
    private static final int SCREENS = 4;
    private static final int TOOLS   = 8;
    private static final int PROXIES = 16;
    
    private WhiteboardContext context;

    private HashMap        screenMap;
    private HashMap        toolMap;
    private HashMap        proxyMap;

    private boolean publicObjects;
    private boolean privateObjects;
    private boolean screens = true;
    private boolean tools = true;
    private boolean proxies = true;
    private boolean values = false;


    /**
     * Create the model data by scanning the model objects, starting with private
     * and/or public screens.
     * 
     * @param publicObjects public objects are wanted
     * @param privateObjects private objects are wanted
     * @param filterData objects already present here are not added again, or null
     * @param targetClientID client receiving the update
     */
    public DataModelData(WhiteboardContext context, boolean publicObjects, boolean privateObjects, 
        DataModelData filterData, short targetClientID)
    {
        this.context = context;
        screenMap = new HashMap();
        toolMap = new HashMap();
        proxyMap = new HashMap();
        this.publicObjects = publicObjects;
        this.privateObjects = privateObjects;
        processModel(filterData, targetClientID);
        // Set only after scanning, so data read from a stream reports hasValues() false.
        this.values = true;
    }

    /**
     * Read the model data from a stream.  Only object ids are read; the
     * values are left null.
     */
    public DataModelData(WhiteboardContext context, WBInputStream istr)
    {
        this.context = context;
        try
        {
            screenMap = new HashMap();
            toolMap = new HashMap();
            proxyMap = new HashMap();
            
            // The flags decide which sections follow. Sections come in the fixed order screens,
            // tools, proxies, matching emitDataModel.
            int mode = istr.readByte();
            publicObjects = (mode & PUBLIC_OBJECTS) != 0;
            privateObjects = (mode & PRIVATE_OBJECTS) != 0;
            screens = (mode & SCREENS) != 0;
            tools = (mode & TOOLS) != 0;
            proxies = (mode & PROXIES) != 0;
            
            if (screens)
            {
                read(screenMap, istr);
            }
            if (tools)
            {
                read(toolMap, istr);
            }
            if (proxies)
            {
                read(proxyMap, istr);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new RuntimeException("DataModelData could not be read from stream", ex);
        }
    }

    private void read(HashMap map, WBInputStream istr)
        throws Exception
    {
        // The count is the short written by emit.
        int count = istr.readShort();
        for (int i = 0; i < count; i++)
        {
            Long uid = ObjectUID.objectUIDFromStream(istr);
            // The revision is read even when the uid is null, so the stream stays aligned for the
            // next entry. That entry is then dropped.
            short revision = WBUtils.readShort(istr, "ScreenUtilities read revision");
            if (uid != null)
            {
                ObjectIDs objectIDs = new ObjectIDs(uid, revision);
                map.put(objectIDs, null);
            }
            else
            {
               Debug.error("DataModelData", "read", "DataModelData.read: Null uid read from stream");
               Thread.dumpStack();
            }
        }
        
    }
        

   /**
    * Emit a model for a distribution operation.  Screens, tools and proxies
    * are written only if the matching flag is true.
    *
    * @param screens     emit screens
    * @param tools       emit tools
    * @param proxies     emit proxies
    */
    public void emitDataModel(WBOutputStream ostr, boolean screens, boolean tools, boolean proxies)
        throws Exception
    {
        // The flags are distinct powers of two, so adding them equals OR-ing them. For example,
        // public objects with screens and tools gives 1 + 4 + 8 = 13.
        int mode = 0;
        if (publicObjects)
        {
            mode = PUBLIC_OBJECTS;
        }
        if (privateObjects)
        {
            mode += PRIVATE_OBJECTS;
        }
        // These are the parameters, not the fields of the same names. The mode byte and the
        // sections describe what the caller asked for.
        if (screens)
        {
            mode += SCREENS;
        }
        if (tools)
        {
            mode += TOOLS;
        }
        if (proxies)
        {
            mode += PROXIES;
        }
        ostr.writeByte(mode);
        if (screens)
        {
            emit(screenMap, ostr);
        }
        if (tools)
        {
            emit(toolMap, ostr);
        }
        if (proxies)
        {
            emit(proxyMap, ostr);
        }
    }

    private void emit(HashMap map, WBOutputStream ostr)
        throws Exception
    {
        // The format for each entry is a short count followed by a uid and a short revision, as
        // read() expects.
        ostr.writeShort(map.size());
        for (Iterator iter = map.values().iterator(); iter.hasNext(); )
        {
            WBNode node = (WBNode)iter.next();
            ObjectUID.objectUIDToStream(node.getObjectID(), ostr);
            ostr.writeShort(node.getRevision());
        }
    }

    /**
     * Compile the objects that fall within the public / private constraints.
     * Private screens are included only if they can be distributed to the
     * target client.
     * 
     * @param filterData old mapping to possibly be duplicated.
     * @param targetClientID client receiving the update
     */
    private void processModel(DataModelData filterData, short targetClientID)
    {
        ObjectIDs objectIDs = null;

        Iterator iter = context.getDataModel().getRoot().iterateScreens();
        while (iter.hasNext())
        {
            WBNode node = (WBNode)iter.next();
            boolean accept = false;
            // A node under the private root is taken only if private objects are wanted and it can
            // be distributed to the target client. Every other node, including private ones when
            // privateObjects is false, follows publicObjects.
            if (node.getRoot() == context.getDataModel().getPrivateScreens() && privateObjects)
            {
                accept = ((ScreenModel)node).canDistributeTo(targetClientID);
            }
            else
            {
                accept |= publicObjects;
            }
            if (accept)
            {
                objectIDs = new ObjectIDs(node.getObjectID(), node.getRevision());
                // Proxies are never filtered against filterData and are not descended into.
                if (node instanceof WBNodeProxy)
                {
                    proxyMap.put(objectIDs, node);
                }
                else
                {
                    // The key includes the revision, so a screen whose revision changed counts as
                    // new. A screen already in filterData is still descended into, so its new
                    // tools and sub-screens are picked up.
                    if (filterData == null || !filterData.screenMap.containsKey(objectIDs))
                    {
                        screenMap.put(objectIDs, node);
                    }
                    screenSet(node, filterData, targetClientID);
                }
            }
        }
    }

    private void screenSet(WBNode node, DataModelData filterData, short targetClientID)
    {
        ObjectIDs objectIDs = null;
        Iterator toolIterator = node.iterateTools();
        while (toolIterator.hasNext())
        {
            WBNode toolNode = (WBNode)toolIterator.next();
            toolSet(toolNode, filterData);
        }

        // Recurse in case some sub-screens are private.
        Iterator iter = node.iterateScreens();
        while (iter.hasNext())
        {
            WBNode nextNode = (WBNode)iter.next();
            boolean accept = false;
            if (nextNode.getRoot() == context.getDataModel().getPrivateScreens() && privateObjects)
            {
                accept = ((ScreenModel)nextNode).canDistributeTo(targetClientID);
            }
            else
            {
                accept |= publicObjects;
            }
            if (accept)
            {
                objectIDs = new ObjectIDs(nextNode.getObjectID(), nextNode.getRevision());
                if (nextNode instanceof WBNodeProxy)
                {
                    proxyMap.put(objectIDs, nextNode);
                }
                else
                {
                    if (filterData == null || !filterData.screenMap.containsKey(objectIDs))
                    {
                        screenMap.put(objectIDs, nextNode);
                    }
                    screenSet(nextNode, filterData, targetClientID);
                }
            }
        }
    }

    private void toolSet(WBNode node, DataModelData filterData)
    {
        boolean accept = false;
        // Private tools need only privateObjects; unlike screens, they get no canDistributeTo
        // check.
        if (node.getRoot() == context.getDataModel().getPrivateScreens() && privateObjects)
        {
            accept = true;
        }
        else
        {
            accept |= publicObjects;
        }
        // A tool without an object id is skipped, together with every tool nested in it.
        if (accept && node.getObjectID() != null)
        {
            ObjectIDs objectIDs = new ObjectIDs(node.getObjectID(), node.getRevision());
            if (node instanceof WBNodeProxy)
            {
                proxyMap.put(objectIDs, node);
            }
            else
            {
                if (filterData == null || !filterData.toolMap.containsKey(objectIDs))
                {
                    toolMap.put(objectIDs, node);
                }
                // Tools may contain other tools.
                Iterator toolIterator = node.iterateTools();
                while (toolIterator.hasNext())
                {
                    WBNode toolNode = (WBNode)toolIterator.next();
                    toolSet(toolNode, filterData);
                }
            }
        }
    }

    /**
     * Make an iterator on the accumulated entry set (object ids to node).
     * 
     * @return the iterator
     */
    public Iterator screenEntryIterator()
    {
        return screenMap.entrySet().iterator();
    }

    /**
     * Make an iterator on the accumulated entry set (object ids to node).
     * 
     * @return the iterator
     */
    public Iterator toolEntryIterator()
    {
        return toolMap.entrySet().iterator();
    }
    
    /**
     * Make an iterator on the accumulated entry set (object ids to node).
     * 
     * @return the iterator
     */
    public Iterator proxyEntryIterator()
    {
        return proxyMap.entrySet().iterator();
    }

    /**
     * @return Returns the publicObjects.
     */
    public boolean hasPublicObjects()
    {
        return publicObjects;
    }
    /**
     * @return Returns the privateObjects.
     */
    public boolean hasPrivateObjects()
    {
        return privateObjects;
    }

    /**
     * @return Returns the proxies.
     */
    public boolean hasProxies()
    {
        return proxies;
    }
    /**
     * @return Returns the screens.
     */
    public boolean hasScreens()
    {
        return screens;
    }
    /**
     * @return Returns the tools.
     */
    public boolean hasTools()
    {
        return tools;
    }

    /**
     * @return true if the values of this modelData have been created
     */
    public boolean hasValues()
    {
        return values;
    }

    /**
     * Determine which nodes of the actual model are missing from this data and
     * should be deleted, limited to the public and/or private nodes as specified.
     */
    public List getDeleteList(boolean publicObjects, boolean privateObjects)
    {
        LinkedList deleteList = new LinkedList();
        for (Iterator iter = context.getDataModel().screenGroups.iterateScreens(); iter.hasNext(); )
        {
            WBNode screenNode = (WBNode)iter.next();
            testNodeDelete(deleteList, screenNode, publicObjects, privateObjects);
        }
        return deleteList;
    }

    /**
     * A node whose id and revision appear in none of the maps is listed and its children are not
     * visited, since deleting it covers them. Because the key includes the revision, a node at a
     * different revision also counts as missing. addFirst leaves the list in reverse order of
     * discovery.
     */
    private void testNodeDelete(LinkedList deleteList, WBNode node, boolean publicObjects, boolean privateObjects)
    {
        boolean processNode;
        if (node.getRoot() == context.getDataModel().privateRoot)
        {
            processNode = privateObjects;
        }
        else
        {
            processNode = publicObjects;
        }
        if (processNode)
        {
            ObjectIDs objectID = new ObjectIDs(node.getObjectID(), node.getRevision());
            if (!screenMap.containsKey(objectID) && !toolMap.containsKey(objectID))
            {
                if (!proxyMap.containsKey(objectID))
                {
                    deleteList.addFirst(node);
                }
            }
            else
            {
                for (Iterator iter = node.iterateScreens(); iter.hasNext(); )
                {
                    WBNode childScreen = (WBNode)iter.next();
                    testNodeDelete(deleteList, childScreen, publicObjects, privateObjects);
                }
                for (Iterator iter = node.iterateTools(); iter.hasNext(); )
                {
                    WBNode childTool = (WBNode)iter.next();
                    testNodeDelete(deleteList, childTool, publicObjects, privateObjects);
                }
            }
        }
        
    }
        
    /**
     * @return collection of screen values in this model data
     */
    public Collection getScreenCollection()
    {
        return screenMap.values();
    }

    /**
     * @return collection of tool values in this model data
     */
    public Collection getToolCollection()
    {
        return toolMap.values();
    }

    /**
     * @return collection of proxy values in this model data
     */
    public Collection getProxyCollection()
    {
        return proxyMap.values();
    }

    /**
     * Clear this DataModelData.
     */
    public void clear()
    {
        screenMap.clear();
        toolMap.clear();
        proxyMap.clear();
        // The public and private flags are kept; only the content flags and the values marker
        // reset.
        screens = false;
        tools   = false;
        proxies = false;
        values  = false;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("publicObjects: "  + this.publicObjects + 
            ", privateObjects: " + this.privateObjects + "\n");
        buf.append("Screens: (" + screenMap.size() + "):" + "\n");
        for (Iterator iter = screenMap.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            // Data read from a stream has null values, so the key is printed instead.
            if (entry.getValue() != null)
            {
                buf.append("  " + entry.getValue());
            }
            else
            {
                buf.append("  " + entry.getKey() + "\n");
            }
        }
        buf.append("Tools: (" + toolMap.size() + "):\n");
        for (Iterator iter = toolMap.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            if (entry.getValue() != null)
            {
                buf.append("  " + entry.getValue());
            }
            else
            {
                buf.append("  " + entry.getKey() + "\n");
            }
        }
        buf.append("Proxies: (" + proxyMap.size() + "):\n");
        for (Iterator iter = proxyMap.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            if (entry.getValue() != null)
            {
                buf.append("  " + entry.getValue());
            }
            else
            {
                buf.append("  " + entry.getKey() + "\n");
            }
        }
        return buf.toString();
    }
}
