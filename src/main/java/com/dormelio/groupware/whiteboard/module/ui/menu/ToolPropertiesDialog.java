package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.compatibility.CDialog;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;

/**
* This class represents a dialog used to view the properties of tools
* inside the whiteboard.
*/
public class ToolPropertiesDialog
      extends CDialog
      implements ToolPropertiesPanelInterface
{
   private static I18n i18n = new I18n(new Object(){});


   private ToolPropertiesPanel panel;

// ========================================================================
// ToolPropertiesDialog Constructor
   /**
   * Creates a non-modal dialog holding the tool properties panel,
   * centered on the app frame.
   */
   public ToolPropertiesDialog(WhiteboardContext context, ScreenModel screen)
   {
      // The final false makes the dialog non-modal.
      super(context.getBean().getAppFrame(), i18n.getString("ToolPropertiesDialog.dialogTitle"), false);
      setResizable(false);

      panel = new ToolPropertiesPanel(context, screen, this);
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(panel, BorderLayout.NORTH);
      // Packed before centering, since the centering uses the packed size.
      pack();

      // center window on app frame.
      Rectangle parent = context.getBean().getAppFrame().getBounds();
      // Centers the dialog on the frame. For example, with the frame at x=100 and 800 wide and the
      // dialog 300 wide, x = 100 + 250 = 350. The offset goes negative if the dialog is larger
      // than the frame.
      Point loc = new Point(
         parent.x + (parent.width - getBounds().width) / 2,
         parent.y + (parent.height - getBounds().height) / 2);
      setLocation(loc);
   }


// ========================================================================
// getPanel
   public ToolPropertiesPanel getPanel()
   {
      return panel;
   }

}
