package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

/**
 * The action that will cause a screen properties dialog to be displayed to the
 * user
 */
@SuppressWarnings("serial")
public class ScreenPropertiesAction
   extends WBAbstractAction
{
   TreePath[] paths;
   Component housing;

   /**
    * Constructs a <CODE>ScreenPropertiesAction</CODE> instance.
    */
   public ScreenPropertiesAction(WhiteboardContext context, Object housing,
                                 TreePath[] paths)
   {
      super(context, housing, "ScreenPropertiesAction");
      // housing must be a Component, otherwise this cast throws ClassCastException.
      this.housing = (Component) housing;
      setPaths(paths);
   }

   public void setPaths(TreePath[] paths)
   {
      this.paths = paths;
      // The action is disabled when paths is null or empty.
      setEnabled(paths != null && paths.length > 0);
   }

   /**
    * Implementation of Action interface. Creates and shows the screen
    * properties dialog.
    */
   public void actionPerformed(ActionEvent e)
   {
      ScreenPropertiesDialog spd;
      
      // Each invocation creates a new modal dialog, centred on the application frame.
      spd = new ScreenPropertiesDialog(context, paths);
      spd.setLocationRelativeTo(context.getBean().getAppFrame());
      spd.setVisible(true);
   }
}
