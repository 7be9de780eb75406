package com.dormelio.jinx;

import java.util.EventListener;

/** A channel can fire join and leave events if participants come and
    go. Any channel can have any number of listeners. */
public interface ParticipantListener extends EventListener {
    /** Callback to notify that a pariticpant has joined the
        channel. This does not inform of the capabilities of the
        participant, which should be announced in a signaling
        channel.

        @param e The participant that has joined the channel. */
    public void joinChannel(ParticipantEvent e);

    /** Callback to notify that a pariticpant has just left the
        channel. This can be called if the participant has just
        timed out, so don't be too surprised.

        @param e The participant that has left the channel. */
    public void leaveChannel(ParticipantEvent e);
}
