package com.dormelio.groupware.caption.module;

import javax.swing.JTextPane;

/**
 * A source of caption text. CaptionBean loads each captioner by name from
 * {@link CaptionBean#CAPTIONER_BASE} and, in create mode, lets the chosen one
 * write into the caption pane and into the buffer that the send timer empties.
 */
public interface Captioner
{
    /** @return the name shown in the captioner selector */
    String getName();

    /** @return true if this captioner is chosen when the bean starts */
    boolean isDefaultCaptioner();

    /**
     * Prepare for captioning into the given pane.
     *
     * @param  bean  the hosting caption bean
     * @param  pane  the caption pane
     */
    void setup(CaptionBean bean, JTextPane pane);

    /**
     * Start writing captions to the pane and the buffer.
     *
     * @param  pane    the caption pane
     * @param  buffer  the buffer of text to send
     */
    void start(JTextPane pane, CaptionBuffer buffer);

    /**
     * Stop writing captions to the pane.
     *
     * @param  pane  the caption pane
     */
    void stop(JTextPane pane);
}
