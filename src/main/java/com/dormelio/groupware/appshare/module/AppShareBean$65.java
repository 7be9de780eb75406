/*
 * Worker that asks the local user whether to accept a remote start request. If accepted, it
 * performs the start described by the message. If refused, it sends the sender a localized refusal
 * naming this user.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.util.WorkerThread;

class AppShareBean$65 extends WorkerThread {
   private final AppShareBean bean;
   private final AppShareMessage.RemoteStart msg;
   private final String myName;
   private final short sender;
   private final String senderName;

   AppShareBean$65(AppShareBean bean, String threadName, short sender, String senderName, AppShareMessage.RemoteStart msg, String myName) {
      super(threadName);
      this.bean = bean;
      this.sender = sender;
      this.senderName = senderName;
      this.msg = msg;
      this.myName = myName;
   }

   public void run() {
      try {
         if (this.bean.remoteStartQuery("AppShareBean.remoteStart", this.sender, this.senderName)) {
            this.bean.performRemoteStart(this.msg);
         } else {
            AppShareMessage reply = new AppShareMessage.RemoteReply(29, 102, this.bean.i18n.getMessage("AppShareBean.remoteStartRefused", this.myName));
            reply.send(this.sender, this.bean);
         }
      } finally {
         this.bean.changeState(4, 1);
         this.bean.rmtStartQuery = null;
      }

   }
}
