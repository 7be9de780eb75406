package com.dormelio.groupware.audio.module;

import java.util.EventListener;

/**
 * The sole listener of the {@link AudioEngine}'s microphone input.
 */
public interface InputListener extends EventListener
{
    /**
     * Microphone samples arrived, or the input began or ended.
     *
     * @param ie the input event
     */
    void onInput(InputEvent ie);
}
