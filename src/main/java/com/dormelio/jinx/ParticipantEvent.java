package com.dormelio.jinx;

import java.util.EventObject;

/** ParticipantEvents are sent to a {@link ParticipantListener} when a participant
    enters or leaves a channel. A ParticipantEvent contains the address of the
    participant and the channel. */
public class ParticipantEvent extends EventObject {
    Channel channel;
    short address;

    /** Creates a new ParticipantEvent object. This is used internally by
        Jinx and should not be called from user code.
        @param src The source that caused the event to occurr.
        @param chnl The channel that the participant is entering or leaving.
        @param addr The address of the participant. */
    public ParticipantEvent(Object src, Channel chnl, short addr) {
        // EventObject rejects a null source. The channel and address are stored as given, in
        // package-visible fields that other Jinx classes can read directly.
        super(src);
        channel = chnl;
        address = addr;
    }

    /** Returns the address of the particiapnt that is entering or leaving the channel.
        @return The participant's address. */
    public short getAddress() {
        return address;
    }

    /** Returns the Channel that produced the event. */
    public Channel getChannel() {
        return channel;
    }
}
