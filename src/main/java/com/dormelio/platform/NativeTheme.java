/*
 * Builds a color theme from the system look and feel's defaults. The constructor creates and
 * initializes that look and feel, reads button, menu item, menu and text area colors, and stores
 * them in the primary and secondary ramps and five fields that the getters return. With theme
 * debugging on, it also logs every default key and value in sorted order. Any failure while
 * loading the look and feel is rethrown as a RuntimeException with no message.
 */
package com.dormelio.platform;

import com.dormelio.util.Debug;
import com.dormelio.util.StringComparator;
import java.util.Iterator;
import java.util.TreeMap;

import java.util.Enumeration;

import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

public
class NativeTheme
    extends PlatformTheme
{
    /**
     * Each getter returns one of these fields: txt backs both system and control text, and hiTxt
     * backs both the menu selected foreground and highlighted text.
     */
    ColorUIResource txt;
    ColorUIResource hiTxt;
    ColorUIResource menuFG;
    ColorUIResource winBG;
    ColorUIResource winFG;

    public NativeTheme()
    {
        UIDefaults defaults = null;
        try
        {
            UIManager.getLookAndFeel();

            String sysName = UIManager.getSystemLookAndFeelClassName();
            Class sysClass = Class.forName(sysName);
            // A fresh instance of the system look and feel is created and initialized only to read
            // its defaults; it is not installed through UIManager.
            LookAndFeel system = (LookAndFeel) sysClass.newInstance();
            system.initialize();
            defaults = system.getDefaults();

            if ( PlatformDebug.THEMES.show() )
            {
                // Collecting entries in a TreeMap makes the log order follow the comparator
                // instead of the hash order of the defaults table.
                TreeMap sorted = new TreeMap(new StringComparator(false));
                String key;
                boolean done = false;
                Enumeration e = defaults.keys();
                // A key or value that throws is recorded with a null value, and the enumeration
                // continues with the next entry. done is set only after the enumeration completes.
                while ( !done )
                {
                    key = null;
                    try
                    {
                        Object val;
                        for (
                            ;
                            e.hasMoreElements();
                        )
                        {
                            key = (String) e.nextElement();
                            val = defaults.get(key);
                            sorted.put(key, val);
                        }
                        done = true;
                    }
                    catch ( Throwable t )
                    {
                        sorted.put(key, null);
                    }
                }

                Debug.message("Look and feel defaults:");
                Iterator i = sorted.keySet().iterator();
                for ( ; i.hasNext(); )
                {
                    key = (String) i.next();
                    Object val = sorted.get(key);
                    if ( val == null )
                        Debug.message("  " + key + " = null");
                    else
                        Debug.message("  " + key + " = " + val);
                }
                Debug.message("");
            }
        }
        catch ( Throwable t )
        {
            if ( PlatformDebug.THEMES.show() )
                Debug.exception(this, "<init>", t, true);
            throw new RuntimeException();
        }

        // The secondary ramp comes from the button background and its two shadow shades, with slot
        // 0 one darker() step below darkShadow. The primary ramp starts from the menu selection
        // background in slot 3, and each lower slot is darker() applied to the one above, so slot
        // 0 is three steps darker than slot 3.
        secondary[3] = new ColorUIResource(defaults.getColor("Button.background"));
        secondary[2] = new ColorUIResource(defaults.getColor("Button.shadow"));
        secondary[1] = new ColorUIResource(defaults.getColor("Button.darkShadow"));
        secondary[0] = new ColorUIResource(secondary[1].darker());

        primary[3] = new ColorUIResource(defaults.getColor("MenuItem.selectionBackground"));
        primary[2] = new ColorUIResource(primary[3].darker());
        primary[1] = new ColorUIResource(primary[2].darker());
        primary[0] = new ColorUIResource(primary[1].darker());

        txt = new ColorUIResource(defaults.getColor("Button.foreground"));
        hiTxt = new ColorUIResource(defaults.getColor("MenuItem.selectionForeground"));
        menuFG = new ColorUIResource(defaults.getColor("Menu.foreground"));
        winBG = new ColorUIResource(defaults.getColor("TextArea.background"));
        winFG = new ColorUIResource(defaults.getColor("TextArea.foreground"));

        // Construction fails with a RuntimeException if any of the five text and background
        // colors, or any ramp slot from 0 to 3, is null.
        if ( txt == null || hiTxt == null || menuFG == null || winBG == null ||
             winFG == null ) {
            throw new RuntimeException();
        }

        for ( int i = 0; i < 4; i++ ) {
            if ( primary[i] == null || secondary[i] == null )
                throw new RuntimeException();
        }
    }

    public ColorUIResource getMenuSelectedForeground() {
        return hiTxt;
    }

    public ColorUIResource getMenuForeground() {
        return menuFG;
    }

    public ColorUIResource getSystemTextColor() {
        return txt;
    }

    public ColorUIResource getControlTextColor() {
        return txt;
    }

    public ColorUIResource getWindowBackground() {
        return winBG;
    }

    public ColorUIResource getUserTextColor() {
        return winFG;
    }

    public ColorUIResource getHighlightedTextColor() {
        return hiTxt;
    }
}
