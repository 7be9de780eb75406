package com.dormelio.compatibility;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Grid bag constraints made in one call with every field given.
 */
@SuppressWarnings({"serial"})
public class GridBagConstraint extends GridBagConstraints
{
    /**
     * @see GridBagConstraints#GridBagConstraints(int, int, int, int, double, double, int, int, Insets, int, int)
     */
    public GridBagConstraint(int gridx, int gridy, int gridwidth, int gridheight,
                             double weightx, double weighty, int anchor, int fill,
                             Insets insets, int ipadx, int ipady)
    {
        super(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill,
              insets, ipadx, ipady);
    }
}
