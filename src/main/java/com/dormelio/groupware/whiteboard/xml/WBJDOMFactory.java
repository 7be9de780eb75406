package com.dormelio.groupware.whiteboard.xml;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.DefaultJDOMFactory;
import org.jdom.input.SAXHandler;
import org.xml.sax.Locator;

/**
 * <code>WBJDOMFactory</code> A custom factory used to return WBElements, which subclass JDOM
 * elements but add extra functionality. 
 * 
 * @see org.jdom.input.SAXBuilder
 *
 */
public class WBJDOMFactory extends DefaultJDOMFactory
	{
	private int lineCount = 0; //highest instance count of the elements created so far
	private SAXHandler saxHandler;
	private Locator loc = null;
	
	public void setSAXHandler( SAXHandler sh )
		{
		this.saxHandler = sh;
		}
	
	/**
	 * Creates a new Element object given the element's name.
	 */
	public Element element(String elementName)
		{
		return element(elementName, (Namespace)null);
		}

	/**
	 * Creates a new Element object given the element's name and namespace,
	 * tagged with the current line number of the parser.
	 */
	public Element element(String elementName, Namespace namespace)
		{
		// The locator is looked up once, at the first element, and kept for this factory's life.
		// This needs setSAXHandler to have been called before parsing begins.
		if( loc == null )
			{
			loc = saxHandler.getDocumentLocator();	
			}
		
		WBElement e = new WBElement( elementName, namespace, loc.getLineNumber() );
		// Keeps the running maximum of the instance counts seen. Creating an element with a lower
		// count never lowers it.
		lineCount = lineCount < e.getInstanceCount() ? e.getInstanceCount() : lineCount ; 
		return e;
		}
	
	/**
	 * Used to communicate global instance count state to the WhiteboardDataFile.
	 * @return int  highest instance count encountered
	 */
	public int getInstanceCount()
		{
		// This is the highest instance count from the elements this factory created. It stays 0 if
		// no element was built.
		return lineCount;
		}
	
	}
