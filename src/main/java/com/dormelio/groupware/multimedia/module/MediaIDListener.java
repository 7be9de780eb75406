package com.dormelio.groupware.multimedia.module;

import java.util.EventListener;

/**
 * Receives the media IDs the server assigns to the requests of an {@link IDClient}.
 */
public interface MediaIDListener extends EventListener
{
    public void mediaIDAssigned(MediaIDEvent e);
}
