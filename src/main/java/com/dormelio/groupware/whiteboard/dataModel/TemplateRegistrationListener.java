/*
 * A listener that gets a TemplateRegistrationEvent through its single method,
 * onTemplateRegistration.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import java.util.EventListener;

public interface TemplateRegistrationListener extends EventListener {
    public void onTemplateRegistration(TemplateRegistrationEvent evt);
}
