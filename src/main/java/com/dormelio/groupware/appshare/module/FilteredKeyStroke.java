/*
 * Holds one key combination, a key code plus a modifier mask, as an element of an
 * IntKeyedCollection keyed by getKey. A stroke is written to text as "code|mods", and a list of
 * strokes as those texts joined by commas. parseSet reads that form back and logs entries it
 * cannot parse. makeDefaultSet builds the starting list for the current platform, and
 * showConfigureDialog edits a stroke in place.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.KeyConfigPanel;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.IntKeyedCollection;
import com.dormelio.util.log.LogSupport;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

class FilteredKeyStroke implements IntKeyedCollection.Element, Cloneable
{
   private static I18n i18n = I18n.create(FilteredKeyStroke.class);
   
   private int         keycode = 0;
   private int         keymods = 0;
   
   
   public FilteredKeyStroke()
   {
   }
   
   
   public FilteredKeyStroke(int code, int mods)
   {
      this.keycode = code;
      this.keymods = mods;
   }
   
   
   public Object clone()
   {
      FilteredKeyStroke fks = 
         new FilteredKeyStroke(this.keycode, this.keymods);
      return fks;
   }
   
   
   /**
    * Puts the modifiers in the upper 16 bits and the code in the lower ones: code 65 with mods 2
    * gives (2 << 16) | 65 = 131137. Keys stay distinct only while the code fits in 16 bits.
    */
   public int getKey()
   {
      return (keymods << 16) | keycode;
   }
   
   
   public String getKeystroke()
   {
      return GuiUtils.getKeystrokeText(keycode, keymods);
   }
   
   
   public String toString()
   {
      return GuiUtils.getKeystrokeText(keycode, keymods);
   }
   
   
   public boolean isValid()
   {
      return (keycode != 0);
   }
   
   
   public String encodeProperty()
   {
      return keycode+"|"+keymods;
   }
   
   
   /**
    * Both fields are reset first, so input with no "|", or with "|" at position 0, leaves key code
    * 0, which isValid rejects. A non-numeric part throws NumberFormatException.
    */
   public void decodeProperty(String prop)
   {
      keycode = 0;
      keymods = 0;
      
      int pos = prop.indexOf("|");
      if (pos > 0)
      {
         keycode = Integer.parseInt(prop.substring(0, pos));
         keymods = Integer.parseInt(prop.substring(pos+1));
      }
   }
   
   
   /**
    * On OK, takes the panel's code and modifiers and returns true; any other answer returns false
    * and leaves the stroke unchanged.
    */
   public boolean showConfigureDialog(Component parent)
   {
      KeyConfigPanel content = new KeyConfigPanel(keycode, keymods);
      
      int which = ModalDialog.showOptionDialog(
            parent, content, i18n.getString(StringsProperties.APPSHAREBEAN_FILTERKEY_CONFIGTITLE),
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE,
            null, null, null, content.getPrimaryComponent());
      
      if (which != JOptionPane.OK_OPTION)
      {
         return false;
      }

      keycode = content.getKeyCode();
      keymods = content.getKeyModifiers();
      return true;
   }
   
   
   /**
    * Every element must be a FilteredKeyStroke, or the cast throws. An empty list gives "", and
    * two strokes give, for example, "65|2,66|2".
    */
   public static String formatSet(ArrayList keys)
   {
      StringBuffer b = new StringBuffer(256);
      
      Iterator it = keys.iterator();
      while (it.hasNext())
      {
         FilteredKeyStroke key = (FilteredKeyStroke)it.next();
         if (b.length() > 0)
         {
            b.append(",");
         }
         b.append(key.encodeProperty());
      }
      
      return b.toString();
   }
   
   
   /**
    * Entries whose decoding throws are logged and skipped. An entry without "|" does not throw, so
    * it is added as an invalid stroke.
    */
   public static ArrayList parseSet(String data)
   {
      ArrayList keys = new ArrayList();
      
      StringTokenizer parser = new StringTokenizer(data, ",");
      while (parser.hasMoreTokens())
      {
         String encoded = parser.nextToken();
         
         try
         {
            FilteredKeyStroke key = new FilteredKeyStroke();
            key.decodeProperty(encoded);
            keys.add(key);
         }
         catch (Throwable t)
         {
            LogSupport.exception(
                  FilteredKeyStroke.class, "parseSet", t, true,
                  "KeyStroke="+encoded);
         }
      }
      return keys;
   }
   
   
   /**
    * Masks are added, which equals OR-ing them because each is a separate bit. Platform codes with
    * no case get an empty list.
    */
   public static ArrayList makeDefaultSet()
   {
      ArrayList keys = new ArrayList();
      
      switch (Platform.getPlatform())
      {
         case Platform.WINDOWS:
            keys.add(new FilteredKeyStroke(KeyEvent.VK_DELETE,    
                  InputEvent.CTRL_MASK+InputEvent.ALT_MASK));
            break;
         
         case 2:
            keys.add(new FilteredKeyStroke(KeyEvent.VK_ESCAPE,    
                  InputEvent.META_MASK+InputEvent.ALT_MASK));
            keys.add(new FilteredKeyStroke(KeyEvent.VK_Q,         
                  InputEvent.SHIFT_MASK+InputEvent.META_MASK));
            keys.add(new FilteredKeyStroke(KeyEvent.VK_Q,         
                  InputEvent.SHIFT_MASK+InputEvent.META_MASK+InputEvent.ALT_MASK));
            break;

         case 3:
            keys.add(new FilteredKeyStroke(KeyEvent.VK_DELETE,    
                  InputEvent.CTRL_MASK+InputEvent.ALT_MASK));
            keys.add(new FilteredKeyStroke(KeyEvent.VK_BACK_SPACE,    
                  InputEvent.CTRL_MASK+InputEvent.ALT_MASK));
            break;
      }
      
      return keys;
   }
}
