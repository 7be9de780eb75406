package com.dormelio.groupware.whiteboard.xml;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * A JDOM Element that also carries its position number within its collection. The number is 0
 * unless a constructor or setInstanceCount supplies one.
 */
public class WBElement extends Element 
{
    /** Number of this node in the collection */
    private int instanceCount = 0;

    /** Default constructor for JDOM purposes */
    protected WBElement()
    {
        super();
    }
    
    /**
     * Constructor for an arbitrary node.
     * @param name The name (tag) for this node.
     * @param namespace The namespace for this node.
     * @param instanceCount The node number as it occurs in its collection
     */
    public WBElement( String name, Namespace namespace, int instanceCount )
    {
        super();
        setName( name );
        setNamespace( namespace );
        this.instanceCount = instanceCount;
    }
    
    /**
     * Constructor with only the name for this node.
     * @param name The tag name for this node.
     */
    public WBElement( String name )
    {
        // JDOM treats a null namespace as no namespace, so this element has no namespace and an
        // instance number of 0.
        this( name, (Namespace) null, 0 );
    }

    /**
     * Constructor with the name and a namespace URI for this node.
     * @param name The tag name for this node.
     * @param uri A URI string for the namespace.
     */
    public WBElement( String name, String uri )
    {
        // An empty prefix makes the URI the default namespace for this element.
        this( name, Namespace.getNamespace( "", uri ), 0 );
    }

    /**
     * Constructor with the name, a namespace prefix and a namespace URI for this node.
     * @param name The tag name for this node.
     * @param prefix A string by which this element is known in the context of a larger structure.
     * @param uri A URI string for the namespace.
     */
    public WBElement( String name, String prefix, String uri )
    {
        this( name, Namespace.getNamespace( prefix, uri ), 0 );
    }

    
    /**
     * JDOM does not maintain this number itself; it changes only through the constructor or the
     * setter.
     */
    public int getInstanceCount()   { return instanceCount; };
    public void setInstanceCount( int instanceCount )   
        { this.instanceCount = instanceCount; };
}
