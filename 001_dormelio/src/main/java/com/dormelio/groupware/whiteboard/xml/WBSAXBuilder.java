package com.dormelio.groupware.whiteboard.xml;

import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;

/**
 * <code>WBSAXBuilder</code> Extends the SAXBuilder to hand the content handler to the
 * WBJDOMFactory, so the factory can read the parser's locator.
 * @see org.jdom.input.SAXBuilder
 */
public class WBSAXBuilder extends SAXBuilder
	{
	private SAXHandler saxHandler = null;
	
	public WBSAXBuilder()
		{
		// The no-argument form builds a non-validating parser.
		super(false);
		}
	
	public WBSAXBuilder(boolean validate)
		{
		super(validate);
		}
	
	public WBSAXBuilder(String saxDriverClass)
		{
		super(saxDriverClass, false);
		}
	
	public WBSAXBuilder(String saxDriverClass, boolean validate)
		{
		super(saxDriverClass, validate);
		}
	
	protected void configureContentHandler( SAXHandler contentHandler ) throws Exception 
		{
		// The superclass configures the handler first, then the handler is passed on to the
		// factory. This cast requires a WBJDOMFactory to be set with setFactory before build.
		super.configureContentHandler( contentHandler );
		((WBJDOMFactory)this.factory).setSAXHandler( contentHandler );
		// Each build replaces this reference, so it always holds the handler from the latest
		// build.
		this.saxHandler = contentHandler;
		}

	/**
	 * @return SAXHandler  the content handler configured for the last build
	 */
	public SAXHandler getSAXHandler()
		{
		return saxHandler;
		}
	
	}
