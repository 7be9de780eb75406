/*
 * Carries the screen an event came from and the object it concerns, both fixed at construction.
 */
package com.dormelio.groupware.whiteboard.dataModel;

public class ScreenChangeEvent {
    private ScreenModel source;

    private Object object;

    public ScreenChangeEvent(ScreenModel source, Object node) {
        this.source = source;
        object = node;
    }

    public ScreenModel getSource() {
        return source;
    }

    public Object getObject() {
        return object;
    }
}
