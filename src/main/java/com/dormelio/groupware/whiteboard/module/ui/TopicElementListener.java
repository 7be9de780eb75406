package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import java.awt.Component;

/**
 * Told when an element of the topic path is clicked.
 */
public interface TopicElementListener
{
    public void onTopicElementSelection(ScreenModel sponsor, Component from, int clickCount, int x, int y);
    public boolean isNavigable();
}
