/*
 * Listens for changes in auxiliary controller availability and passes the new value, read from the
 * event at once, to Debug.swingInvokeLater wrapped in an AuxUIUpdate.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.ModuleUIStatusAdapter;
import com.dormelio.groupware.ModuleUIStatusEvent;
import com.dormelio.util.Debug;

/** Listener for property change of auxiliary content availability */
class AuxControllerListener extends ModuleUIStatusAdapter
{
  final AppShareBean bean;

  AuxControllerListener(AppShareBean bean)
  {
    this.bean = bean;
  }

  public void moduleAuxControllerChanged(ModuleUIStatusEvent ev)
  {
    boolean auxAvail = ev.isAvailable();

    Debug.swingInvokeLater(new AuxUIUpdate(this, auxAvail));
  }
}
