/*
 * On each resize, fits the app view's scale to the scroller's current size and fires a "scale"
 * property change carrying the old and new percentages.
 */
package com.dormelio.groupware.appshare.module;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Component listener that recomputes AppView scaling when size changes.
 */
class ScaleResizeListener extends ComponentAdapter
{
  private final AppShareBean bean;

  ScaleResizeListener(AppShareBean bean)
  {
    this.bean = bean;
  }

  public void componentResized(ComponentEvent e)
  {
    // Read before rescaling so the event can report the previous value.
    int prevScale = bean.appView.getScalePercent();
    bean.appView.setScaleSize(bean.appViewScroller.getWidth(),
      bean.appViewScroller.getHeight());

    bean.firePropertyChange("scale", prevScale, bean.appView.getScalePercent());
  }
}
