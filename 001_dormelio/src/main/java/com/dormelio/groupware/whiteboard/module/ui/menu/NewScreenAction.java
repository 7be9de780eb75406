/*
 * Opens the new-screen dialog using the screens selected in a navigation tree as parents, then
 * goes back to the current screen if it was one of them. The tree paths must be supplied through
 * the constructor or setPaths before the action fires. Data-exporter codecs stay blocked for the
 * whole run and are unblocked in a finally block.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.util.Debug;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

public class NewScreenAction extends WBAbstractAction
{
    TreePath[] paths;
    Component housing;

        public NewScreenAction(WhiteboardContext context, Object housing, TreePath[] paths)
        {
            super(context, housing, "NewScreenAction");
            this.housing=(Component)housing;
            setPaths(paths);
        }

        public void setPaths(TreePath[] paths)
        {
            this.paths = paths;
        }

        public void actionPerformed(ActionEvent e)
        {
            Long gotoUID=null;

            // One slot per selected path; a slot stays null when that path's last component is not
            // a DisplayNode, so the dialog may receive null entries.
            ScreenModel[] parents = new ScreenModel[paths.length];

            // Paired with unblockCodecs in the finally block, so an exception from the dialog or
            // navigation cannot leave the codecs blocked.
            context.getDataExporter().blockCodecs();
            try
            {
                for(int i=0; i<paths.length; i++)
                {
                    Object obj = paths[i].getLastPathComponent();

                    if (obj instanceof DisplayNode)
                    {
                        DisplayNode peer = (DisplayNode)obj;
                        ScreenModel screenParent = (ScreenModel)peer.whiteboardPeer();

                        // Identity comparison: the current screen is only recorded when it is the
                        // same object as a selected parent.
                        if (context.getController().getScreen() == screenParent)
                            gotoUID = screenParent.getObjectID();

                        parents[i]=screenParent;
                    }
                }

                context.getController().postNewScreenDialog(context.getBean().getAppFrame(), parents);
                if(gotoUID != null)
                    context.getController().gotoUIScreen(gotoUID, false);
            }
            catch (Exception ex)
            {
                Debug.exception(this, "actionPerformed", ex, true);
            }
            finally
            {
                context.getDataExporter().unblockCodecs();
            }
        }

}
