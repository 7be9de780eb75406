package com.dormelio.jinx;

import java.io.Serializable;

/**
 * Property information for a protocol.
 **/
public class JinxProtocolProp
{
    //-------------------------------------------------------------------------
    //|    Variables                                                          |
    //-------------------------------------------------------------------------

    /** The name of this property. */
    private String name;

    /** The scope of this property. */
    private byte scope;

    /** The default value for this property. */
    private Serializable dftValue;

    //-------------------------------------------------------------------------
    //|    Initialization                                                     |
    //-------------------------------------------------------------------------

    /**
     * The constructor for properties.
     *
     * @param nm the property name. Should not be <code>null</code> and should
     *           not be empty.
     * @param scp the property scope.
     * @param value the default property value. May not be <code>null</code>.
     */
    public JinxProtocolProp(String nm, byte scp, Serializable value) {
        // A null default is rejected because getValueClass() derives the property type from it.
        // The name is not checked.
        if (value == null) {
            throw new IllegalArgumentException(
                "JinxProtocol properties may not have null default values.");
        }

        // The default is stored as given, so later changes to a mutable default show through
        // getDefaultValue().
        name     = nm;
        scope    = scp;
        dftValue = value;
    }

    //-------------------------------------------------------------------------
    //|    Public Methods                                                     |
    //-------------------------------------------------------------------------

    /**
     * Return the name of this property.
     *
     * @return the name.
     */
    public String getName() {
        return (name);
    }

    /**
     * Return the scope of this property.
     *
     * @return the scope.
     */
    public byte getScope() {
        return (scope);
    }

    /**
     * Return the default value of this property.
     *
     * @return the default value.
     */
    public Serializable getDefaultValue() {
        return (dftValue);
    }

    /**
     * Return the primary class of values for this property. This method
     * should be used to choose the properish reader string for obtaining
     * values from the property list.
     *
     * @return the class indicating the property type.
     */
    public Class getValueClass() {
        // Reports the runtime class of the default. An Integer default gives Integer.class, and a
        // subclass instance reports the subclass rather than a declared type.
        return (dftValue.getClass());
    }

}
