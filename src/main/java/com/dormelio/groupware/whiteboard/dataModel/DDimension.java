package com.dormelio.groupware.whiteboard.dataModel;

import java.awt.Dimension;

/**
 * DDimension - Class providing scalable double values intended to replace java.awt.Dimension for WBTool
 * shape definition instances that must have scaleable height and width.  This class includes an embedded awt.Dimension
 * object which is kept in sync with the local double values.  This Dimension is provided for use by the tools
 * working in the AWT domain, and for use by graphing techniques that will continue to use Dimensions.
 *
 * @see java.awt.Dimension
 */
public class DDimension implements Cloneable
{

    /**
     * Current width of this dimension
     */
    private double width;

    /**
     * Current height of this dimension
     */
    private double height;

    /**
     * integerDimension - the awt version of these dimensions, with only the integer portion retained
     */
    private Dimension integerDimension;

    /**
     * DDimension - empty constructor
     */
    public DDimension()
    {
        integerDimension = new Dimension();
    }

    /**
     * DDimension - constructor for classes which may simply know height and width,
     * as well as those passing up from the other constructors<p>
     * This also sets our internal integer representation appropriately.
     *
     * @param dWidth     the starting width value for this object as a double
     * @param dHeight    the starting height value for this object as a double
     */
    public DDimension(double dWidth, double dHeight)
    {
        // The Dimension must exist before the setters run, because they write into it.
        integerDimension = new Dimension();
        setWidth(dWidth);
        setHeight(dHeight);
    }

    public DDimension(Dimension dim)
    {
        integerDimension = new Dimension();
        // A null Dimension gives a 0 by 0 size instead of throwing.
        if (dim != null)
        {
            setWidth(dim.width);
            setHeight(dim.height);
        }
        else
        {
            setWidth(0);
            setHeight(0);
        }
    }

    /**
     * clone - create a new instance with the same values as this one
     *
     * @return the new instance
     * @throws CloneNotSupportedException Should never get this.
     */
    public Object clone() throws CloneNotSupportedException
    {
        DDimension dDimension = (DDimension) super.clone();
        // super.clone would share the Dimension, so a change to the copy would change this
        // object's int size. Copying it gives each object its own.
        dDimension.integerDimension = new Dimension(integerDimension);
        return dDimension;
    }

    /**
     * getIntSize - return the integeger-only equivalent dimension object for this set of scaleable dimensions
     *
     * @return the Dimension of this DDimension
     */
    public Dimension getIntSize()
    {
        // Returns the live internal instance. Writing to it changes the int size without updating
        // the doubles.
        return integerDimension;
    }

    /**
     * getWidth - returns the width of the object
     *
     * @return the current width of this object
     */
    public double getWidth()
    {
        return width;
    }

    /**
     * getHeight - returns the height of the object
     *
     * @return the current height of this object
     */
    public double getHeight()
    {
        return height;
    }

    /**
     * setWidth - sets the width value of this object and corresponding int
     *
     * @param trueWidth the width we want this object to be set at
     */
    public void setWidth(double trueWidth)
    {
        this.width = trueWidth;
        integerDimension.width = setInt(trueWidth);
    }

    /**
     * setHeight - sets the height value of this object and corresponding int
     *
     * @param trueHeight the height we want this object to be set at
     */
    public void setHeight(double trueHeight)
    {
        this.height = trueHeight;
        integerDimension.height = setInt(trueHeight);
    }

    /**
     * scale - handles scaling of this object.
     *
     * @param scaleWidth  scalar to use on width
     * @param scaleHeight scalar to use on height
     */
    public void scale(double scaleWidth, double scaleHeight)
    {
        // Scales the stored doubles and only then truncates, so repeated scaling does not pile up
        // int error. For example, 10.6 * 0.5 = 5.3 gives int 5.
        width = width * scaleWidth;
        height = height * scaleHeight;
        integerDimension.width = setInt(width);
        integerDimension.height = setInt(height);
    }

    /**
     * setInt - handles setting of an integer from a double, while handling rollover issues
     *
     * @param doubleIn double value which should be used for conversion to int
     * @return int-converted-double-handled-for-that-conversions, or MIN/MAX where int is incapable
     */
    private int setInt(double doubleIn)
    {
        if (doubleIn > Integer.MAX_VALUE)
        {
            return Integer.MAX_VALUE;
        }
        else if (doubleIn < Integer.MIN_VALUE)
        {
            return Integer.MIN_VALUE;
        }
        else
        {
            return (int) doubleIn;
        }
    }

    /**
     * setSize -copies the contents of a DDimension into this one
     *
     * @param dDim - the DDimension to copy from
     */
    public void setSize(DDimension dDim)
    {
        // A null source resets this object to 0 by 0.
        if (dDim != null)
        {
            setWidth(dDim.getWidth());
            setHeight(dDim.getHeight());
        }
        else
        {
            setWidth(0);
            setHeight(0);
        }
    }

    /**
     * toString - on-demand user-readable representation of this object
     *
     * @return a reabable string representing the contents of this scaleable dimension
     */
    public String toString()
    {
        return "width, height: " + width + ", " + height + " int: " + integerDimension;
    }

}
