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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.ProcessingInstruction;
import org.jdom.output.XMLOutputter;

public class WhiteboardDataFile
	{
	private Document        jdoc;
	private WBSAXBuilder    builder;
	private WBJDOMFactory   factory = null; 
	private WhiteboardContext context;
	private int depth;   // data-file-wide descent limit
	private int progressValue=0;
	private boolean proxiesEncountered=false;  // set when proxy nodes were skipped
	private boolean continueOperation = true;
	private HashSet mediaSet = new HashSet(); 
	
	/**
	 * <code>Whiteboard</code> Constructor for the WhiteboardDataFile class
	 * @param context    whiteboard context giving access to the media cache and template registry
	 * 
	 */
	public WhiteboardDataFile(WhiteboardContext context)
		{
		this.jdoc = null;
		this.builder = null;
		this.context = context;
		}

	/**
	 * try to read a new document from an InputStream.
	 */
	public synchronized boolean readDataStream(BufferedInputStream stream) 
	throws Exception, WhiteboardDataFileException
		{
		if (stream == null) throw new WhiteboardDataFileException("No stream supplied.");
		// Only one document can be read per instance; a second read throws instead of replacing
		// the first.
		if (jdoc != null) throw new WhiteboardDataFileException("Existing JDOM document.");
		builder = new WBSAXBuilder(false);
		// do not resolve external entities from the data file
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// A new factory is made for each read, so its locator and instance count start fresh.
		factory = new WBJDOMFactory();
		builder.setFactory(factory);
		jdoc = builder.build(stream);
		return true;
		}

	/**
	 * Call this only after readDataStream. Until then the factory is null.
	 */
	public synchronized int getMaxInstances()
		{
		return( factory.getInstanceCount() );
		}
	
	/**
	 * <code>Whiteboard</code> entry method to write XML file from data model tree
	 * @param file                data file target
	 * @param writeRoots          roots of data model tree to be written to file
	 * @param progress            progress monitor
	 */
	public boolean writeData(File file, ScreenModel[] writeRoots, ProgressUpdate progress) 
		throws Exception, WhiteboardDataFileException
		{
		if (file == null) throw new WhiteboardDataFileException("No file selected.");
		if (writeRoots == null) throw new WhiteboardDataFileException("Null whiteboard tree.");
		this.continueOperation = true;
		
		// The roots are pruned before conversion, and the new document replaces any one held
		// before.
		jdoc = new Document(treeToJDOM(ActionUtilities.pruneRootChildren(writeRoots), progress));
		if (!this.continueOperation) return false;
		progress.setFilename(" - writing data to file -");
		// The output is indented by one space per level, with a newline after each element.
		XMLOutputter fmt = new XMLOutputter(" ", true);
		FileOutputStream out = new FileOutputStream(file);
		try
			{
			fmt.output(jdoc, out);
			}
		finally
			{
			out.close();
			}
		// The maximum is reset to the value actually reached, so the bar ends full even though the
		// estimate of 1.2 times the node count was only approximate.
		progress.setMaximum(progress.getValue());
		return true;
		}

	/**
	 * get access to this WhiteboardDataFile's root element
	 */
	public WBElement getRootElement()
		{
		return (jdoc == null) ? null : (WBElement)jdoc.getRootElement();
		}
	
	/**
	 * add a processing instruction
	 */
	public boolean addProcessingInstruction(String instruction, Map valueMap)
		{
		if (jdoc == null) return false;
		jdoc.addContent(new ProcessingInstruction(instruction, valueMap));
		return true;
		}
	
	

	/**
	 * get a list of element Children from a node
	 */
	public List getChildren(Object node, String elementName)
		{
		// Returns null, not an empty list, when the node is not a WBElement.
		if (!(node instanceof WBElement)) return null;
		WBElement eNode = (WBElement)node;
		return eNode.getChildren(elementName);
		}
	
	public void treeOutputter(DefaultMutableTreeNode root)
		{
		if (jdoc!=null)
			{
			processElement((WBElement)jdoc.getRootElement(), root);
			}
		}

	protected void processElement(WBElement el, DefaultMutableTreeNode dmtn)
		{
		// Each element becomes a node holding its normalized text, if that text is not empty.
		// Under it come "@name" nodes, each with its value as a child, and then the child elements
		// in document order.
		DefaultMutableTreeNode dmtnLocal = new DefaultMutableTreeNode(el.getName());
		String elText = el.getTextNormalize();
		if (elText!=null && !elText.equals(""))
			{
			dmtnLocal.add(new DefaultMutableTreeNode(elText));
			}
		processAttributes(el, dmtnLocal);
		Iterator iter = el.getChildren().iterator();
		// After endOperation the walk stops, and the partial subtree is still attached.
		while (iter.hasNext() && this.continueOperation)
			{
			WBElement nextEl = (WBElement)iter.next();
			processElement(nextEl, dmtnLocal);
			}
		dmtn.add(dmtnLocal);
		}
	
	protected void processAttributes(WBElement el, DefaultMutableTreeNode dmtn)
		{
		Iterator atts = el.getAttributes().iterator();
		while (atts.hasNext() && this.continueOperation)
			{
			Attribute att = (Attribute)atts.next();
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(new StringBuffer().
					append("@").append(att.getName()).toString());
			node.add(new DefaultMutableTreeNode(att.getValue()));
			dmtn.add(node);
			}
		}

	/**
	 * <code>Whiteboard</code> converts the model trees under the passed roots into a
	 * "Whiteboard" element, followed by the media cache entries they reference.
	 * @param treeRoots           roots of the model tree which is to be written
	 * @param progress            progress monitor
	 */
	private WBElement treeToJDOM(WBNode[] treeRoots, ProgressUpdate progress) throws Exception
		{
		proxiesEncountered=false;
		mediaSet.clear();
		int children = 0;
		for( int i=0; i<treeRoots.length; i++ )
			{
			children += this.countChildren(treeRoots[i]);
			}
		// Leaves 20% headroom over the node count; for example, 50 nodes gives a maximum of 60.
		progress.setMaximum( (int)((float)children*1.2) );
		progressValue=0;
		progress.setValue( progressValue );
		WBElement whiteboardModel = new WBElement("Whiteboard");

		// Once endOperation is called, continueOperation stays false until the next write
		// begins.
		for( int i=0; i<treeRoots.length && this.continueOperation; i++ )
			{
			if( treeRoots[i] instanceof ScreenRoot )
				{
				Iterator iter = treeRoots[i].iterateScreens();
				while( iter.hasNext() && this.continueOperation )
					{
					Object obj = iter.next();
					if (obj instanceof RegisteredTemplate)
						{
						if (!(obj instanceof WBNodeProxy))
							{
							RegisteredTemplate treeNode = (RegisteredTemplate)obj;
							depth = Integer.MAX_VALUE;	// save whole tree
							// A null root makes the template's own element the result, which is
							// then appended here.
							WBElement element = processChildren((WBNode)treeNode, (WBElement)null, 1, progress);
							if (element != null) whiteboardModel.addContent(element);
							}
						else proxiesEncountered=true; // proxy node skipped
						}
					}
				}
			else if( treeRoots[i] instanceof ScreenModel )
				{
				depth = 1;	// save only the root screenModel
				// Here the root is not null, so the screen's element is added inside
				// whiteboardModel, and the same element comes back.
				whiteboardModel = processChildren(treeRoots[i], whiteboardModel, 1, progress);
				}
			}
		// process the media cache:
		context.getMediaCache().emitMediaCache(whiteboardModel, mediaSet, progress);
		if (this.proxiesEncountered)
			{
			}
		return( whiteboardModel );
		}
	
	/**
	 * Return how many nodes exist at and below 'root', counting tools
	 * @param root  node to count from
	 * @return (int) root plus its tools plus the counts of its contained nodes
	 */
	private int countChildren(WBNode root)
		{
		// The +1 counts the node itself. A node with 3 tools holding one node with 2 tools counts
		// (3+1)+(2+1) = 7.
		int children = (root.getToolCount()+1);
		if( root.isContainer() )
			{
			Iterator iter = root.iterateContainer();
			while( iter.hasNext())
				{
				children += this.countChildren((WBNode)iter.next());
				}
			}
		return( children );
		}
	
	/**
	 * <code>Whiteboard</code> processChildren calls itself recursively to convert each model tree node to an element.
	 * @param treeRoot  (WBNode) model tree node being processed
	 * @param root  (WBElement) root element of tree being built by this method
	 * @param descent   depth of recursive calls -- for limits on depth of save depth
	 * @param progress   progress monitor
	 */
	private WBElement processChildren(WBNode treeRoot, WBElement root, int descent, ProgressUpdate progress) throws Exception
		 
		{
		// This is a work list of tool iterators, so nested groups are walked without recursion.
		LinkedList oldIterators = new LinkedList();

		if( treeRoot instanceof ScreenModel )
			{
			// If this ScreenModel cannot save, or is below the depth limit, skip it
			if (!((ScreenModel)treeRoot).canSave() || descent > depth) return(root);
			}
		// Progress moves forward by the node's tool count plus one, the same weight per node that
		// countChildren uses.
		progressValue += treeRoot.getToolCount();
		progress.setValue(++progressValue);
		if (treeRoot instanceof ScreenModel)
			{
			progress.setFilename(((ScreenModel) treeRoot).getScreenName());
			oldIterators.add(((ScreenModel)treeRoot).iterateTools());
		
			// walk the tools, descending into groups, to collect media references
			do
				{
				Iterator iter = (Iterator)oldIterators.removeFirst();
				while (iter.hasNext())
					{
					WBNode node = (WBNode)iter.next();
					if (!(node instanceof WBNodeProxy))
						{
						if (node instanceof GroupToolModel)
							{
							// The unfinished outer iterator is queued and taken up again later.
							// Visiting order doesn't matter, since media items only go into a set.
							oldIterators.add(iter);
							iter = ((GroupToolModel)node).iterateTools();
							}
						else
							{
							if (node instanceof ImageToolModel)
								{
								WBImage wbImage = ((ImageToolModel)node).getImage();
								MediaItem mediaItem = context.getMediaCache()
										.getMediaItem(wbImage.getMediaData().getMediaID());
								// The set keeps an image that is used many times from being
								// emitted more than once. It is cleared at the start of each
								// write.
								this.mediaSet.add(mediaItem);
								}
							}
						}
					else this.proxiesEncountered = true; // proxy node skipped
					}
				}
			while (!oldIterators.isEmpty());
			}
		
		
		
		// process this node
		WBElement thisElement = treeRoot.objectToElement(root, progress);
        
        // On the first call the node's own element becomes the tree root.
        if (root == null) root = thisElement;
        else
          {
          if (thisElement==null)
            {
            // A node without an element is logged and left out, and its children are still walked.
            WBUtils.timedLog("WhiteboardDataFile", "processChildren, objectToElement returns null");
            }

          else root.addContent(thisElement);
          }
		// now process the children
		Iterator iter = treeRoot.iterateScreens();
		while (iter.hasNext() && this.continueOperation)
			{
			Object obj = iter.next();
			if (obj instanceof RegisteredTemplate)
				{
				if (!(obj instanceof WBNodeProxy))
					{
					RegisteredTemplate treeNode = (RegisteredTemplate)obj;
					// Children are added under this node's element, and descent+1 is checked
					// against depth. With depth 1, only the starting screen is saved.
					processChildren((WBNode)treeNode, (WBElement)thisElement, (descent + 1), progress);
					}
				}
			}
		return( root );
		}
	
	
	
	/**
	 * This converts the root of the data file passed in, not this instance's, and uses the context
	 * passed in rather than the field.
	 */
	public synchronized WhiteboardModel processJDOM(WhiteboardDataFile jdom, 
													WhiteboardContext context,
													ProgressUpdate progress) throws Exception
		{
		WBElement rootElement = jdom.getRootElement();
		// the rootElement must be a Whiteboard which will be converted to a WhiteboardModel
		String elementName = rootElement.getName();
		// The name check ignores case.
		if (elementName.equalsIgnoreCase("Whiteboard"))
			{
			RegisteredTemplate obj = 
					context.getTemplateRegistry().templateFactory(elementName, rootElement, progress);
			if (obj instanceof WhiteboardModel)
				{
				WhiteboardModel newRoot = (WhiteboardModel)obj;
				return (newRoot);
				}
			// The registry built something that is not a WhiteboardModel.
			throw new Exception(new StringBuffer()
									.append("Top of JDOM is not a Whiteboard: ")
									.append(WBUtils.objectName(obj)).toString());
			}
		throw new Exception("File is not a WhiteboardDataFile.");
		}

	/**
	 * Stops any running tree traversal.
	 */
	public void endOperation()
		{
		this.continueOperation = false;
		}

	
	}
