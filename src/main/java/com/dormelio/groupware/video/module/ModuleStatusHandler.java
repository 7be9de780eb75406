package com.dormelio.groupware.video.module;

import com.dormelio.groupware.ModuleUIStatusAdapter;
import com.dormelio.groupware.ModuleUIStatusEvent;

/**
 * This listener implementation is used to update the state of the bean as
 * seen by the containing module.
 */
class ModuleStatusHandler extends ModuleUIStatusAdapter
{
   private final VideoBean bean;

   /**
    * Creates an instance of this class for the specified bean.
    *
    * @param   bean  the bean that will be controlled by this listener.
    */
   ModuleStatusHandler(final VideoBean bean)
   {
      this.bean = bean;
   }


   /**
    * Indicates that the VideoBean's content panel has been made available or
    * unavailable within its container.  When it becomes available, the
    * content is shown in the bean; in either case the content visibility
    * follows the availability.
    *
    * @param   ev     module status event metadata.
    */
   @Override
   public void moduleContainerChanged(ModuleUIStatusEvent ev)
   {
      boolean avail = ev.isAvailable();

      // The content is moved only on a transition into the bean, so repeated available events do
      // not move it again. The auxcon flag is cleared first, so at most one parent flag is true.
      if (avail && !bean.parentIsBean)
      {
         bean.parentIsAuxcon = false;
         bean.showInBean();
         bean.parentIsBean = true;
      }
      else if (!avail && bean.parentIsBean)
      {
         bean.parentIsBean = false;
      }

      // Visibility follows availability on every event, transition or not.
      bean.setContentVisible(avail);
   }


   /**
    * Indicates a change of the module's parent.  When the new state is 1,
    * the video window is shown if it is hidden, video is available and it
    * is set to be shown automatically.
    *
    * @param   ev     module status event metadata.
    */
   @Override
   public void moduleParentChanged(ModuleUIStatusEvent ev)
   {
      // Only new state 1 can open the window. All other states are ignored.
      if (ev.getNewState() != ModuleUIStatusEvent.STATE_SHOWN)
      {
         return;
      }

      if (!bean.module.isVisible() && bean.isVideoAvailable() && bean.isShowAutomatic())
      {
         bean.module.showVideoWindow(true);
      }
   }


   /**
    * Indicates a change of the auxcon controller.  When the new state is 1,
    * the auxcon content is shown if it is not installed yet, external video
    * is available and it is set to be shown automatically.
    *
    * @param   ev     module status event metadata.
    */
   @Override
   public void moduleAuxControllerChanged(ModuleUIStatusEvent ev)
   {
      if (ev.getNewState() != ModuleUIStatusEvent.STATE_SHOWN)
      {
         return;
      }

      // Skipped when the aux content is already installed.
      if (!bean.isAuxInstalled && bean.isExternVideoAvailable() && bean.isShowAutomatic())
      {
         bean.showAuxContent(true);
      }
   }


   /**
    * Indicates a transition regarding the availability of the auxcon's
    * content panel area.  When available, the content is shown in the
    * auxcon; when no longer available, it is moved back into the bean.
    *
    * @param   ev     module status event metadata.
    */
   @Override
   public void moduleAuxContentChanged(ModuleUIStatusEvent ev)
   {
      boolean avail = ev.isAvailable();

      // Mirrors the container handler. The bean flag is cleared before the move into the auxcon,
      // and the auxcon flag is set only after it.
      if (avail && !bean.parentIsAuxcon)
      {
         bean.parentIsBean = false;
         bean.showInAuxCon();
         bean.parentIsAuxcon = true;
      }
      else if (!avail && bean.parentIsAuxcon)
      {
         bean.showInBean();
         bean.parentIsAuxcon = false;
         bean.parentIsBean = true;
         // Back in the bean, the content shows as far as the bean's window does.
         avail = bean.module.isVisible();
      }

      // As in the container handler, visibility is updated on every event.
      bean.setContentVisible(avail);
   }
}
