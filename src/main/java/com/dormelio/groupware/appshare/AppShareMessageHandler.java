package com.dormelio.groupware.appshare;

import com.dormelio.jinx.ChannelDataEvent;

/**
 * Receives the application sharing messages, one method a message type, as
 * {@link AppShareMessage#dispatch()} hands them on, and sends the messages built for it.
 */
public interface AppShareMessageHandler
{
    /**
     * Posts an outgoing message on the application sharing channel.
     *
     * @param msg the message; the handler takes it over
     */
    void sendMessage(ChannelDataEvent msg);

    void handleStart(AppShareMessage.Start msg);
    void handleStartAck(AppShareMessage.StartAck msg);
    void handleStop(AppShareMessage.Stop msg);
    void handleFront(AppShareMessage.Front msg);
    void handleFlush(AppShareMessage.Flush msg);
    void handleFlushAck(AppShareMessage.FlushAck msg);
    void handleRefresh(AppShareMessage.Refresh msg);
    void handleAOIMove(AppShareMessage.AOIMove msg);
    void handleAOIRemove(AppShareMessage.AOIRemove msg);
    void handleAOIAdd(AppShareMessage.AOIAdd msg);
    void handleScreenData(AppShareMessage.ScreenData msg);
    void handleScreenDataAck(AppShareMessage.ScreenDataAck msg);
    void handleCursor(AppShareMessage.Cursor msg);
    void handleControl(AppShareMessage.Control msg);
    void handleRelease(AppShareMessage.Release msg);
    void handleRevoke(AppShareMessage.Revoke msg);
    void handleMouseMove(AppShareMessage.MouseMove msg);
    void handleMouseDown(AppShareMessage.Mouse msg);
    void handleMouseUp(AppShareMessage.Mouse msg);
    void handleMouseClick(AppShareMessage.Mouse msg);
    void handleMouseDrag(AppShareMessage.Mouse msg);
    void handleKey(AppShareMessage.Key msg);
    void handleSubscribe(AppShareMessage.Subscribe msg);
    void handleStatus(AppShareMessage.Status msg);
    void handleWindowChange(AppShareMessage.WindowChange msg);
    void handleCacheChange(AppShareMessage.CacheChange msg);
    void handleChangeAck(AppShareMessage.ChangeAck msg);
    void handleRemoteStart(AppShareMessage.RemoteStart msg);
    void handleRemoteReply(AppShareMessage.RemoteReply msg);
    void handleScrollWheel(AppShareMessage.ScrollWheel msg);
    void handleResolutionChange(AppShareMessage.ResolutionChange msg);
}
