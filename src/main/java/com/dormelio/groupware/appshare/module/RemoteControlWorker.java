/*
 * Worker thread that asks the local user whether the sender may control the shared application; on
 * approval the bean performs remote control for the sender, otherwise a refusal reply carrying a
 * localized message with the local name is sent back to the sender.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.groupware.appshare.AppShareProtocol;
import com.dormelio.util.WorkerThread;

/** Ask for permission to allow the remote to control our shared app */
class RemoteControlWorker extends WorkerThread
{
  private final AppShareBean bean;
  private final short sender;
  private final String senderName;
  private final String myName;

  RemoteControlWorker(AppShareBean bean, String name, short sender,
    String senderName, String myName)
  {
    super(name);

    this.bean = bean;
    this.sender = sender;
    this.senderName = senderName;
    this.myName = myName;
  }

  public void run()
  {
    if (bean.remoteStartQuery("AppShareBean.remoteControlQuery", sender, senderName)) {
      bean.performRemoteControl(sender, true);
    } else {
      AppShareMessage reply =
        new AppShareMessage.RemoteReply(
          AppShareProtocol.REMOTE_START_CMD,
          AppShareProtocol.REMOTE_REPLY_CONTROL_REFUSED,
          bean.i18n.getMessage("AppShareBean.remoteControlRefused",
            myName));

      reply.send(sender, bean);
    }

    // The bean's rmtStartQuery field is cleared after either outcome.
    bean.rmtStartQuery = null;
  }
}
