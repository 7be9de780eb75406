/*
 * Worker that asks the local user whether a sender may take remote control. If accepted, it starts
 * remote control for that sender. If refused, it replies with a localized refusal naming this
 * user. After either outcome it clears rmtStartQuery.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.util.WorkerThread;

class AppShareBean$64 extends WorkerThread {
   private final AppShareBean bean;
   private final String myName;
   private final short sender;
   private final String senderName;

   AppShareBean$64(AppShareBean bean, String threadName, short sender, String senderName, String myName) {
      super(threadName);
      this.bean = bean;
      this.sender = sender;
      this.senderName = senderName;
      this.myName = myName;
   }

   public void run() {
      if (this.bean.remoteStartQuery("AppShareBean.remoteControl", this.sender, this.senderName)) {
         this.bean.performRemoteControl(this.sender, true);
      } else {
         AppShareMessage reply = new AppShareMessage.RemoteReply(29, 104, this.bean.i18n.getMessage("AppShareBean.remoteControlRefused", this.myName));
         reply.send(this.sender, this.bean);
      }

      // This is not in a finally block, so an exception above leaves rmtStartQuery set.
      this.bean.rmtStartQuery = null;
   }
}
