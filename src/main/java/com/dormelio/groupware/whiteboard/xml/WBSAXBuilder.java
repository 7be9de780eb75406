package com.dormelio.groupware.whiteboard.xml;

import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;

/**
 * This subclass provides access to the SAXHandler needed to interface the parser to the
 * WBJDOMFactory.
 *
 */
public class WBSAXBuilder extends SAXBuilder
{
    private SAXHandler saxHandler = null;
    
    /**
     * Constructor.
     */
    public WBSAXBuilder()
    {
        // Non-validating by default, so documents are parsed without DTD validation.
        super( false );
    }
    
    /**
     * Constructor
     * @param validate
     */
    public WBSAXBuilder( boolean validate )
    {
        super( validate );
    }

    
    /**
     * Like the parent, adopting class name for parser
     * @param saxDriverClass
     */
    public WBSAXBuilder( String saxDriverClass )
    {
        super( saxDriverClass, false );
    }
    
    /**
     * Like the parent, given SAXDriver class name and validation preference
     * @param saxDriverClass
     * @param validation
     */
    public WBSAXBuilder( String saxDriverClass, boolean validation )
    {
        super( saxDriverClass, validation );
    }

    
    /**
     * Use the request for hook to override the base class handler and save it.
     * @param contentHandler
     */
    protected void configureContentHandler( SAXHandler contentHandler ) throws Exception
    {
        // The base class configures the handler first, so the factory receives a handler that is
        // fully set up.
        super.configureContentHandler( contentHandler );
        
        // Tell the custom factory and the builder about the handler
        ((WBJDOMFactory) factory).setSAXHandler( contentHandler );
        saxHandler = contentHandler;
    }
    
    /**
     * This is null until a build has configured a handler. After that it holds the handler from
     * the most recent build.
     */
    public SAXHandler getSAXHandler()
    {
        return saxHandler;
    }
}
