package com.dormelio.groupware.whiteboard.xml;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.WBImage;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.MediaItem;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.dataModel.WBNodeProxy;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.ProcessingInstruction;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Reads a whiteboard XML file into a JDOM document and converts it into a WhiteboardModel. It also
 * writes whiteboard page trees back out as XML. An instance holds at most one document at a time:
 * writeData replaces it, and readDataStream refuses to run while one exists.
 */
public class WhiteboardDataFile
{
    private Document jdoc;
    private WBSAXBuilder builder;
    private WhiteboardContext context;
    private WBJDOMFactory factory = null;
    
    /** Depth in the user pages graph we will become */
    private int depth;

    /** Progress accumulator used while writing data */
    private int progressValue = 0;
    
    /**
     * Set when a proxy page or proxy tool is skipped during a write. It is reset at the start of
     * every treeToJDOM call.
     */
    private boolean proxiesEncountered = false;
    
    /** Preload operation control; true means we work, false means exit */
    private boolean continueOperation = true;

    /** Set in relation to tool image data for later packaging */
    private HashSet mediaSet = new HashSet();

    /**
     * Constructor
     * @param whiteboardContext Access to the data models and resources
     */
    public WhiteboardDataFile( WhiteboardContext whiteboardContext )
    {
        jdoc = null;
        builder = null;
        context = whiteboardContext;
    }

    /**
     * Read a raw data stream representing a sufficient subset of an XML document tree to allow
     * creating a DomDocument.
     * @param stream 
     * @throws java.lang.Exception
     * @throws com.dormelio.groupware.whiteboard.xml.WhiteboardDataFileException
     * @return boolean reflecting completion
     */
    public synchronized boolean readDataStream( BufferedInputStream stream ) 
            throws Exception, WhiteboardDataFileException
    {
        if ( stream != null )
        {
            // An instance can only be read into once, and not after writeData has built a document
            // on it.
            if ( jdoc != null )
                throw new WhiteboardDataFileException( "Existing JDOM document." );

            // Create a parser context to read the stream data, specifying the custom factory
            builder = new WBSAXBuilder( false );
            // Every read gets its own factory, which WBSAXBuilder hands the parser's handler to.
            // getMaxInstances reads its count from this factory.
            factory = new WBJDOMFactory();
            builder.setFactory( factory );

            // External DTDs and entities are not loaded; they resolve to empty content
            builder.setEntityResolver( new EntityResolver()
            {
                // Under SAX, returning null would make the parser open the system ID itself.
                // Returning an empty source keeps every external DTD and entity empty.
                public InputSource resolveEntity( String publicId, String systemId )
                {
                    return new InputSource( new StringReader( "" ) );
                }
            } );

            // This triggers the recursive JDOM tree creation in the factory
            jdoc = builder.build( stream );
        }
        else
            throw new WhiteboardDataFileException( "No stream supplied." );
        
        return true;
   }

    
    /**
     * Returns the maximum number of instances determined by factory processing.
     * Will return 0 if top element has not been created yet.
     * @return int count as integer.
     */
    public synchronized int getMaxInstances()
    {
        // Only valid after readDataStream, because the factory is null until then.
        return factory.getInstanceCount();
    }
    
    
    /**
     * Given nodes composing a mix of whiteboard pages and presentation elements that roll up to
     * a WhiteboardModel root, create a nested JDOM structure.  
     * NOTE: Any proxy pages will be excluded from final output.
     * @param file
     * @param whiteboardTreeRoots 
     */
    public boolean writeData( File file, ScreenModel[] whiteboardTreeRoots, ProgressUpdate progress ) throws Exception, WhiteboardDataFileException
    {
        if ( file != null )
        {
            if ( whiteboardTreeRoots != null )
            {
                continueOperation = true;
                // Add elements as WBNodes to the JDOM document such that it reflects the specific
                // document's data model
                jdoc = new Document( treeToJDOM( ActionUtilities.pruneRootChildren( whiteboardTreeRoots ), progress ) );
                if ( !continueOperation )
                    return false;

                progress.setFilename( " - writing data to file -" );
                
                // Write JDOM with formatting
                XMLOutputter fmt = new XMLOutputter( " ", true );
                FileOutputStream out = new FileOutputStream( file );
                try
                {
                    fmt.output( jdoc, out );
                }
                finally
                {
                    out.close();
                }
                // The maximum was estimated at 120% of the node count. Setting it to the value
                // actually reached makes the progress bar end at full.
                progress.setMaximum( progress.getValue() );
            }
            else
                throw new WhiteboardDataFileException( "Null whiteboard tree." );
        }
        else
            throw new WhiteboardDataFileException( "No file selected." );
        
        return true;
    }
    
    
    /**
     * Core Public method to hand off the WhiteboardModel JDOM constructed
     * @return Element reflecting the top of this JDOM
     */
    public WBElement getRootElement()
    {
        // The cast holds only for documents whose root was built as a WBElement, either by the
        // parser factory or by treeToJDOM.
        return jdoc==null ? null : (WBElement) jdoc.getRootElement();
    }
    
    
    /**
     * Public method to append a document processing instruction to the document
     * @param instruction
     * @param values 
     */
    public boolean addProcessingInstruction( String instruction, Map values )
    {
        if ( jdoc != null )
        {
            // On a Document, addContent appends, so the instruction follows the root element in
            // the output.
            jdoc.addContent( new ProcessingInstruction( instruction, values ) );
            return true;
        }
        else    return false;
    }
    
    
    /**
     * Public Method to get the set of children of this element correctly associated with the
     * Element's document.
     * @param node
     * @param filter
     * @return List of Element children
     */
    public List getChildren( Object node, String filter )
    {
        // Returns null, not an empty list, for anything that is not a WBElement.
        if ( node instanceof WBElement )
        {
            WBElement eNode = (WBElement) node;
            return eNode.getChildren( filter );
        }
        else    return null;
    }


    /**
     * Given a new, empty tree root that will represent a WhiteboardDataModel, process the JDOM
     * construction view into a tree representation using DefaultMutableTreeNodes
     * @param root DefaultMutableTreeNode to be built into a full tree
     */
    public void treeOutputter( DefaultMutableTreeNode root )
    {
        // Does nothing when no document has been read or built.
        if ( jdoc != null ) 
            processElement( (WBElement) jdoc.getRootElement(), root );
    }

    
    /**
     * Do both attributes and child elements, recursing into the children
     * @param el 
     * @param dmtn 
     */
    protected void processElement( WBElement el, DefaultMutableTreeNode dmtn )
    {
        // Set up local pointers
        DefaultMutableTreeNode dmtnLocal = new DefaultMutableTreeNode( el.getName() );
        Iterator iter;  // for subelements
        
        // Set text content, if any
        String elText = el.getTextNormalize();
        // Normalised text has its whitespace trimmed, so an element with only whitespace gets no
        // text node.
        if ( elText != null && !elText.equals( "" ) )
            dmtnLocal.add( new DefaultMutableTreeNode( elText ) );
        
        // Expand element's attributes as subnodes
        processAttributes( el, dmtnLocal );
        
        // Process child elements
        iter = el.getChildren().iterator();
        // After endOperation, remaining children are skipped, but the partly built node is still
        // added to its parent.
        while ( iter.hasNext() && continueOperation )
        {
            // Every child element is assumed to be a WBElement; any other Element would fail this
            // cast.
            WBElement nextEl = (WBElement) iter.next();
            processElement( nextEl, dmtnLocal );
        }
        
        // Now the local element is ready for plugging in to its parent
        dmtn.add( dmtnLocal );
    }
    
    
    /**
     * Given a treenode representing a JDOM element and a mutable tree node,
     * make subnodes for the each of the element's attributes.
     * @param el
     * @param dmtn
     */
    protected void processAttributes( WBElement el, DefaultMutableTreeNode dmtn )
    {
        DefaultMutableTreeNode node;
        
        Iterator atts = el.getAttributes().iterator();
        while ( atts.hasNext() && continueOperation )
        {
            Attribute att = (Attribute) atts.next();
            
            // The "@" prefix separates attribute nodes from element-name nodes. The attribute's
            // value becomes the single child.
            node = new DefaultMutableTreeNode( "@" + att.getName() );
            node.add( new DefaultMutableTreeNode( att.getValue() ) );
            dmtn.add( node );
        }
    }

    
    
    /**
     * Convert a dependency tree of nodes derived from WBNode to nested JDOM format.
     * @param treeRoots WBNodes representing the roots of trees of models to be saved
     * @param progress 
     * @return
     * @throws java.lang.Exception
     */
    private WBElement treeToJDOM( WBNode[] treeRoots, ProgressUpdate progress ) throws Exception
    {
        WBElement whiteboardModel;
        int nodeCount = 0;
        String whiteboardString = "Whiteboard";
        proxiesEncountered = false;
        mediaSet.clear();
        
        // Allow for a 20% increase in nodecount resulting from media items.
        for( int i=0 ; i < treeRoots.length ; i++ )
            nodeCount += countChildren( treeRoots[ i ] );
        // Example: treeRoots that count 50 nodes give a maximum of 60. The extra 10 covers media
        // items written after the pages.
        progress.setMaximum( (int) ((float) nodeCount * 1.2) );
        progressValue = 0;
        progress.setValue( progressValue );
        
        // Now output data to JDOM file
        whiteboardModel = new WBElement( whiteboardString );
        for( int i=0 ; i < treeRoots.length && continueOperation ; i++ )
        {
            // Handle ScreenRoot objects differently; here we only process pages, saving in order
            // into the WhiteboardModel root
            if ( treeRoots[ i ] instanceof ScreenRoot )
            {
                // Process all WhiteboardPages underneath this ScreenRoot
                Object obj;
                // Only RegisteredTemplate screens are written, in iteration order. Proxy screens
                // are skipped and flagged.
                for ( Iterator iter = treeRoots[ i ].iterateScreens() ; iter.hasNext() && continueOperation ; )
                {
                    obj = iter.next();
                    if ( obj instanceof RegisteredTemplate )
                    {
                        if ( !(obj instanceof WBNodeProxy) )
                        {
                            RegisteredTemplate treeNode = (RegisteredTemplate) obj;
                            // Pages under a ScreenRoot are written with no depth limit on nested
                            // screens.
                            depth = Integer.MAX_VALUE;
                            // With no parent passed in, the page comes back as its own element,
                            // which is then added under the Whiteboard root.
                            WBElement element = processChildren( (WBNode) treeNode, null, 1, progress );
                            if ( element != null )
                                whiteboardModel.addContent( element );
                        }
                        else proxiesEncountered = true;
                    }
                }
            }
            // In the event the user packaged a single page as a DataModelTree, we will process
            // that.  No WhiteboardModel will be scanned for.
            else if ( treeRoots[ i ] instanceof ScreenModel )
            {
                // We operate on ScreenModels to 2 levels only
                depth = 1;     
                // With depth 1, child ScreenModels reach descent 2 and are skipped. If the model
                // cannot be saved, the Whiteboard root is returned unchanged.
                whiteboardModel = processChildren( treeRoots[ i ], whiteboardModel, 1, progress );
            }
        }
        // Media is written after all pages, once processChildren has filled mediaSet from every
        // image tool it saw.
        context.getMediaCache().emitMediaCache( whiteboardModel, mediaSet, progress );
        if ( proxiesEncountered )
        {
        }
        
        return whiteboardModel;
    }
    
    
    /**
     * Measure the size of the presentation tree (a WhiteboardModel) or a given page
     * @param root This object provides the WBNode perspective at the present time.
     * @return nodeCount  Number of WBNodes in the entire collection
     */
    private int countChildren( WBNode root )
    {
            // The node itself plus its tools. Example: a page with 3 tools and no containers
            // counts 4.
            int children = root.getToolCount() + 1;
            
            // See if this node is a container
            if ( root.isContainer() )
            {
                Iterator iter;
                WBNode node;
                
                // Process the non-action children of "this" node.
                for ( iter = root.iterateContainer() ; iter.hasNext() ; )
                {
                    node = (WBNode) iter.next();
                    children += countChildren( node );
                }
            }
            
            return children;
    }
    
    
    /**
     * Recursively process children of a given parent node in a WhiteboardModel tree.
     * @param treeRoot This node will spawn a WBElement and recurse to process all of its children
     * @param root WBElement representing the parent of treeRoot
     * @param descent Current graph depth from the "top" of the user tree 
     * @param progress 
     * @throws java.lang.Exception
     * @return WBElement reflecting the Element corresponding to treeRoot
     */
    private WBElement processChildren( WBNode treeRoot, WBElement root, int descent, ProgressUpdate progress ) 
            throws Exception
    {
        WBElement thisElement;      // This the NODE the recursive function is processing
        WBNode treeNode;
        // A queue of suspended tool iterators. It lets nested groups be walked without recursion.
        LinkedList oldIterators = new LinkedList();
        Iterator iter;
        
        // We will not support exporting sub-templates to depth > 1 from either ScreenModels or
        // ScreenRoots (which amount to the same thing, but are explicitly flagged here)
        //
        if ( (treeRoot instanceof ScreenModel) && (!((ScreenModel) treeRoot).canSave() || descent > depth) ) 
            return root;
        
        // Do progress accumulator
        progressValue += treeRoot.getToolCount();
        // Adds the tool count plus one for the node, which matches the per-node count used by
        // countChildren.
        progress.setValue( ++progressValue );
        
        // For a ScreenModel, collect the media items of its image tools, descending into groups.
        // 
        if ( treeRoot instanceof ScreenModel )
        {
            // Set the message pops
            progress.setFilename( ((ScreenModel) treeRoot).getScreenName() );

            // Load up the tool iterator
            oldIterators.add( ((ScreenModel) treeRoot).iterateTools() );
            
            // Determine key Tools in the ScreenModel
            do
            {
                iter = (Iterator) oldIterators.removeFirst();

                while ( iter.hasNext() )
                {
                    WBNode node = (WBNode) iter.next();
                    if ( !(node instanceof WBNodeProxy) )
                    {
                        if ( node instanceof GroupToolModel )
                        {
                            // The current iterator is queued to resume later, and the group's
                            // tools are walked now. Images inside groups at any depth are
                            // therefore collected.
                            oldIterators.add( iter );
                            iter = ((GroupToolModel) node).iterateTools();
                        }
                        
                        // An image tool adds its media item to our "collection".
                        else if ( node instanceof ImageToolModel )
                        {
                            WBImage wbImage = ((ImageToolModel) node).getImage();
                            MediaItem mediaItem = context.getMediaCache().
                                    getMediaItem( wbImage.getMediaData().getMediaID() );
                            // mediaSet is a set, so an image used by several tools is collected
                            // once.
                            mediaSet.add( mediaItem );
                        }
                    }
                    else proxiesEncountered = true;
                }
                // Repeat if there are more iterators
            } while ( !oldIterators.isEmpty() );
        }

        // Add the present object to the tree
        thisElement = treeRoot.objectToElement( root, progress );
        // When no parent was given, this node's element becomes the root that is returned. A null
        // element is only logged.
        if ( root == null )
            root = thisElement;
        else if ( thisElement == null )
            WBUtils.timedLog( "WhiteboardDataFile", "processChildren, objectToElement returns null" );
        else
            root.addContent( thisElement );
        
        iter = treeRoot.iterateScreens();
        while ( iter.hasNext() && continueOperation )
        {
            Object obj = iter.next();
            if ( obj instanceof RegisteredTemplate && !( obj instanceof WBNodeProxy))
            {
                treeNode = (WBNode) obj;
                // The return value is not needed, because each child attaches itself to
                // thisElement.
                processChildren( treeNode, thisElement, descent + 1, progress );
            }
        }
        
        // Returns the caller's root, or this node's own element when no root was passed in.
        return root;
    }


    /**
     * Process this DataFile JDOM, representing the results of a parsed data file, into a 
     * WhiteboardDataModel ready for prime time! Throws on error...
     * @param jdom
     * @param context 
     * @param progress
     * @return WhiteboardModel
     */
    public synchronized WhiteboardModel processJDOM( 
            WhiteboardDataFile jdom, WhiteboardContext context, 
            ProgressUpdate progress ) 
            throws Exception
    {
        // This will have been created in the factory when the parse completed
        WBElement rootElement = jdom.getRootElement();
        // Reads the document held by the jdom argument, not this instance's. That argument must
        // have completed readDataStream, or rootElement is null.
        String elementName = rootElement.getName();
        
        // Sanity check top of file
        if ( elementName.equalsIgnoreCase( "Whiteboard" ) )
        {
            // All templates/tools must be registered in the system, otherwise won't construct
            RegisteredTemplate obj = context.getTemplateRegistry().
                    templateFactory( elementName, rootElement, progress );
            // Any other result from the registry, including null, is rejected with an exception.
            if ( obj instanceof WhiteboardModel )
            {
                return (WhiteboardModel) obj;
            }
            else throw new Exception( 
                    "Top of JDOM is not a Whiteboard: " + WBUtils.objectName( obj ) );
        }
        else throw new Exception( "File is not a WhiteboardDataFile." );
    }
    

    /** End the operation initiated */
    public void endOperation()
    {
        // Tree walks check this flag only between elements. The next writeData sets it back to
        // true.
        continueOperation = false;
    }

    
}
