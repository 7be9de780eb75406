/*
 * Keeps the shared-application view scaled to fit its scroll pane whenever the component resizes,
 * and reports the scale change to listeners as a "scale" property change.
 */
package com.dormelio.groupware.appshare.module;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class AppShareBean$16 extends ComponentAdapter {
   private final AppShareBean bean;

   AppShareBean$16(AppShareBean bean) {
      this.bean = bean;
   }

   public void componentResized(ComponentEvent event) {
      // The old percentage is read before rescaling so that the event carries both the old and the
      // new value.
      int prevScale = this.bean.appView.getScalePercent();
      this.bean.appView.setScaleSize(this.bean.appViewScroller.getWidth(), this.bean.appViewScroller.getHeight());
      this.bean.firePropertyChange("scale", prevScale, this.bean.appView.getScalePercent());
   }
}
