package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Point;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
* This class represents an internal dialog used to view the properties
* of tools inside the whiteboard.
*/
public class ToolPropertiesInternalFrame
      extends JInternalFrame
      implements ToolPropertiesPanelInterface
{
   private static I18n i18n = new I18n(new Object(){});


   private ToolPropertiesPanel panel;

// ========================================================================
// ToolPropertiesInternalFrame Constructor
   /**
   * Creates an internal frame holding the tool properties panel, placed
   * at the canvas origin on the palette layer of the desktop pane.
   */
   public ToolPropertiesInternalFrame(WhiteboardContext context,
         ScreenModel screen)
   {
      // The frame is closable and iconifiable, but not resizable or maximizable.
      super(i18n.getString("ToolPropertiesDialog.dialogTitle"), false, true,
            false, true);

      panel = new ToolPropertiesPanel(context, screen, this);
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(panel, BorderLayout.NORTH);
      // Packed before placement so that the frame has its final size when added.
      pack();

      JDesktopPane desktop = Utils.getDesktopPane(context.getBean());
      Point loc;
      // The canvas origin is converted into desktop coordinates, so the frame's top-left corner
      // sits on the canvas's top-left corner.
      loc = SwingUtilities.convertPoint(
            context.getController().getCanvas(), 0, 0,
            desktop);
      setLocation(loc);
      // PALETTE_LAYER keeps this frame above frames on the default layer.
      desktop.add(this, JLayeredPane.PALETTE_LAYER);

      // Closing hides the frame instead of disposing it, so it can be shown again with the same
      // panel.
      setDefaultCloseOperation(
            WindowConstants.HIDE_ON_CLOSE);
   }


// ========================================================================
// getPanel
   public ToolPropertiesPanel getPanel()
   {
      return panel;
   }

}
