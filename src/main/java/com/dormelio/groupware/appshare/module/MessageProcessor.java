/*
 * Queued processor that hands each data object to the bean's processMessage; the context argument
 * is not used.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.util.QueuedProcessorAdapter;

/** Asynchronous processor for AppShare messages */
class MessageProcessor extends QueuedProcessorAdapter
{
  private final AppShareBean bean;

  MessageProcessor(AppShareBean bean)
  {
    this.bean = bean;
  }

  public void process(Object data, Object context)
  {
    bean.processMessage(data);
  }
}
