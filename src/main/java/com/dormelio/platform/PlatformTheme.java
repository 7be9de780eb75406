package com.dormelio.platform;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * The Metal theme of the application. A plain instance is the common theme,
 * with the standard Metal colours; subclasses such as {@link NativeTheme}
 * fill the colour ramps from the platform.
 * <p>
 * Each ramp holds four colours: index 3 is the base colour and lower indexes
 * are progressively darker. Indexes 1 to 3 are the Metal theme's primary1 to
 * primary3 (secondary1 to secondary3); index 0 is one step darker still.
 */
public class PlatformTheme
    extends DefaultMetalTheme
{
    /** The primary (selection, focus) colour ramp. */
    protected ColorUIResource[] primary = new ColorUIResource[4];

    /** The secondary (control, shadow) colour ramp. */
    protected ColorUIResource[] secondary = new ColorUIResource[4];

    /**
     * Creates the common theme, with the standard Metal colours.
     */
    public PlatformTheme()
    {
        primary[1] = super.getPrimary1();
        primary[2] = super.getPrimary2();
        primary[3] = super.getPrimary3();
        primary[0] = new ColorUIResource(primary[1].darker());

        secondary[1] = super.getSecondary1();
        secondary[2] = super.getSecondary2();
        secondary[3] = super.getSecondary3();
        secondary[0] = new ColorUIResource(secondary[1].darker());
    }

    /**
     * Tells whether this is the common theme rather than one taken from the
     * platform.
     *
     * @return <tt>true</tt> for a plain <tt>PlatformTheme</tt>.
     */
    public boolean isCommonTheme()
    {
        return getClass() == PlatformTheme.class;
    }

    public ColorUIResource getPrimary0()
    {
        return primary[0];
    }

    public ColorUIResource getPrimary1()
    {
        return primary[1];
    }

    public ColorUIResource getPrimary2()
    {
        return primary[2];
    }

    public ColorUIResource getPrimary3()
    {
        return primary[3];
    }

    public ColorUIResource getSecondary1()
    {
        return secondary[1];
    }

    public ColorUIResource getSecondary2()
    {
        return secondary[2];
    }

    public ColorUIResource getSecondary3()
    {
        return secondary[3];
    }
}
