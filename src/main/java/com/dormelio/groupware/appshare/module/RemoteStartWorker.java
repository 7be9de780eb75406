/*
 * Handles a remote start request on its own worker thread. It asks the local user through
 * remoteStartQuery; on consent it starts what msg requests, and otherwise it sends the requester a
 * refusal carrying this user's name.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.groupware.appshare.AppShareProtocol;
import com.dormelio.util.WorkerThread;

/** Ask for permission to start remote application */
class RemoteStartWorker extends WorkerThread
{
  private final AppShareBean bean;
  private final short sender;
  private final String senderName;
  /**
   * The incoming request, kept until the user answers so that an accepted query starts exactly
   * what was asked.
   */
  private final AppShareMessage.RemoteStart msg;
  private final String myName;

  RemoteStartWorker(AppShareBean bean, String name, short sender,
    String senderName, AppShareMessage.RemoteStart msg, String myName)
  {
    super(name);

    this.bean = bean;
    this.sender = sender;
    this.senderName = senderName;
    this.msg = msg;
    this.myName = myName;
  }

  /**
   * The finally block restores the state and clears rmtStartQuery even if the query or the start
   * throws.
   */
  public void run()
  {
    try {
      if (bean.remoteStartQuery("AppShareBean.remoteStartQuery", sender, senderName)) {
        bean.performRemoteStart(msg);
      } else {
        AppShareMessage reply =
          new AppShareMessage.RemoteReply(
            AppShareProtocol.REMOTE_START_CMD,
            AppShareProtocol.REMOTE_REPLY_START_REFUSED,
            bean.i18n.getMessage("AppShareBean.remoteStartRefused",
              myName));

        // The refusal is addressed to the requesting client by its sender id.
        reply.send(sender, bean);
      }
    } finally {
      bean.changeState(AppShareBean.STATE_SELECTING, AppShareBean.STATE_IDLE);
      bean.rmtStartQuery = null;
    }
  }
}
