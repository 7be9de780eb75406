package com.dormelio.gui;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;

/**
 * Label implemented as a {@link JTextArea} component in order to provide
 * multi line text display.  This class is useful when a complete multiline
 * label (e.g. an entire paragraph) is needed as a label for form fields or
 * other similar components.  By default this component operates as if the
 * mouse and keyboard functions for traversing focus are not used.
 */
public class MultilineLabel extends JTextArea
{
    /**
     * Shared empty label.
     */
    private static final JLabel EMPTY_LABEL = new JLabel("");

    /**
     * The client property name for the label to which a component is paired.
     */
    static private final String LABELLED_BY_PROP = "labeledBy";
    
    /**
     * The component for which this label applies. 
     */
    private Component labelTarget = null;
    
    /**
     * Construct a blank multiline label.
     */
    public MultilineLabel()
    {
        // A blank label is backed by an empty string, not null.
        this("");
    }

    /**
     * Construct a multiline label initialized to specified text.
     *
     * @param   text    initial label text to display
     */
    public MultilineLabel(String text)
    {
        super(text);

        setEditable(false);
        // Background and font are copied from a plain JLabel created once at class load, so the
        // area looks like an ordinary label.
        setBackground(EMPTY_LABEL.getBackground());
        setFont(EMPTY_LABEL.getFont());
    }

    /**
     * Check to see whether or not focus traversal is enabled for this
     * component.  This implementation overrides the parent 
     * {@link Component#isFocusTraversable()} definition to return
     * <code>false</code> as a multiline label does not receive focus and
     * should not block anything that has focus traversal.
     *
     * @return  <code>false</code>  this multiline label does not focus
     *                              traverse
     */
    public boolean isFocusTraversable()
    {
        // Returning false keeps keyboard traversal from stopping on the label.
        return false;
    }
    
    ///////////////////////////
    // AccessibleContext API //
    ///////////////////////////

    /**
     * Gets the component that is labelled by this label.
     *
     * @return the accessible component labeled by this label
     * @see #setLabelFor
     */
    public Component getLabelFor()
    {
        return labelTarget;
    }

    /**
     * Sets the component this {@link MultilineLabel} describes.
     * A JLabel's Accessible context's AccessibleName
     * property should contain a short (one to three word) description
     * of the component.
     * <p/>
     * These descriptions will normally be the same as that JLabel's
     * AccessibleName property.
     * <p/>
     * To get the same effect, call this method with the component that this
     * <code>MultilineLabel</code> describes.
     * It is the responsibility of that component to actually add
     * this <code>MultilineLabel</code> to their collection of description
     * providers.
     *
     * @param c the accessible component labeled by this label
     * @see #getLabelFor
     */
    public void setLabelFor(Component c)
    {
        Component prev = labelTarget;

        labelTarget = c;
        // Listeners hear of the change before the client properties are updated.
        firePropertyChange("labelFor", prev, c);

        // The old target is cleared before the new one is set. Passing the same component again
        // therefore ends with the property still set.
        if (prev instanceof JComponent)
            ((JComponent)prev).putClientProperty(LABELLED_BY_PROP, null);

        if (c instanceof JComponent)
            ((JComponent)c).putClientProperty(LABELLED_BY_PROP, this);
    }

}
