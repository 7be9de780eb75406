/*
 * Modal dialog that edits the properties of the screens at the given tree paths through a
 * ScreenPropertiesPanel, with OK, Apply and Cancel buttons. The panel reports edits through
 * onScreenPropertiesPanel, which marks changes and enables Apply while the panel's size is valid.
 * OK and Apply write the changes with updateScreens and then ask the controller to process a scale
 * change. The dialog registers with the controller as an accessible listener and hides itself when
 * told access is lost.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.module.ui.AccessibleListener;
import com.dormelio.gui.EasyDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
public class ScreenPropertiesDialog
   extends EasyDialog
   implements AccessibleListener, ScreenPropertiesPanelListener
{
   private static I18n i18n = new I18n(new Object() {});
   private ScreenPropertiesPanel propertiesPanel;
   private JButton okButton = new JButton();
   private JButton cancelButton = new JButton();
   private JButton applyButton = new JButton();
   private TreePath[] paths;
   private boolean haveChanges = false;
   private WhiteboardContext context;

   /**
    * The accessible listener is registered even if building the content failed, since that call
    * sits outside the try.
    */
   public ScreenPropertiesDialog(WhiteboardContext context, TreePath[] paths)
   {
      super(context.getBean().getAppFrame(),
            i18n.getString("ScreenPropertiesDialog.title"), true);
      setResizable(true);
      this.context = context;
      this.paths = paths;
      try
      {
         jbInit();
         pack();
      }
      catch (Exception ex)
      {
         Debug.exception(this, "constructor", ex, true);
      }
      context.getController().addAccessibleListener(this);
   }

   private void jbInit()
      throws Exception
   {
      propertiesPanel = new ScreenPropertiesPanel(context, this);
      propertiesPanel.populateScreens(paths);
      okButton.setText(i18n.getString("ScreenPropertiesDialog.okText"));
      cancelButton.setText(i18n.getString("ScreenPropertiesDialog.cancelText"));
      applyButton.setText(i18n.getString("ScreenPropertiesDialog.applyText"));
      okButton.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e)
                                    {
                                       okButtonAction(e);
                                    }
                                 });
      applyButton.addActionListener(new ActionListener() {
                                       public void actionPerformed(ActionEvent e)
                                       {
                                          applyButtonAction(e);
                                       }
                                    });
      cancelButton.addActionListener(new ActionListener() {
                                        public void actionPerformed(ActionEvent e)
                                        {
                                           cancelButtonAction(e);
                                        }
                                     });
      // Starts with Apply disabled, since haveChanges is false at this point.
      setHaveChanges(haveChanges);
      setContent(propertiesPanel);
      addActionButton(okButton, true);
      addAlternateActionButton(applyButton);
      addCancelButton(cancelButton);
   }
   
   /**
    * The Apply state is computed later through Debug.swingInvokeLater and reads the field, not the
    * argument. When several calls queue up, each run uses the latest value and the size check at
    * that moment.
    */
   private void setHaveChanges(boolean changes)
   {
      haveChanges = changes;
      
      Debug.swingInvokeLater(new Runnable()
      {
         public void run()
         {
            applyButton.setEnabled(haveChanges && propertiesPanel.isSizeValid());
         }
      });
   }
    
   public void onScreenPropertiesPanel()
   {
      setHaveChanges(true);
   }

   /**
    * With valid changes, the dialog stays open when updateScreens returns false and hides when it
    * returns true, and the scale change is processed either way. Without changes, or with an
    * invalid size, it just hides.
    */
   private void okButtonAction(ActionEvent e)
   {
      if (haveChanges && propertiesPanel.isSizeValid())
      {
         setVisible(!propertiesPanel.updateScreens());
         updateChange();
      }
      else
      {
         setVisible(false);
      }
   }
   
   private void cancelButtonAction(ActionEvent e)
   {
      setVisible(false);
   }

   /**
    * Clears the change flag first, then writes the changes, and on success reloads the panel from
    * the same paths.
    */
   private void applyButtonAction(ActionEvent e)
   {
      setHaveChanges(false);
      if (propertiesPanel.updateScreens())
      {
         propertiesPanel.populateScreens(paths);
      }
      updateChange();
   }
   
   private void updateChange()
   {
      context.getController().processScaleChange();
   }
   
   /**
    * Only a false value has an effect: the dialog stops listening and hides.
    */
   public void onAccessible(boolean accessible)
   {
      if (!accessible)
      {
         context.getController().removeAccessibleListener(this);
         setVisible(false);
      }
   }
}
