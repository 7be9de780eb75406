package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.I18n;

/**
 * A value held by a node (screen name, screen size, pointer image, colour...). A change marks the
 * attribute changed and tells its node (notifyAttributeChange), the screen showing it
 * (notifyVisibleChange) and, for sizes, the controller (notifySizingChange); while notifications
 * are suppressed (merging a received value), nothing is told until the suppression is cleared.
 */
public abstract class AbstractAttribute
    extends RegisteredTemplate
{
    protected static I18n i18n = new I18n(new Object() { });
    protected WBNode parent = null;
    /** Class name of the attribute's editor in the tool properties panel, where it has one. */
    protected String editorUIName = null;
    private boolean optional = false;
    private boolean changed = false;
    private int suppression = 0;

    protected AbstractAttribute(WhiteboardContext context, String name)
    {
        super(context, name);
    }

    public WBNode getParent() { return parent; }
    public void setParent(WBNode parent) { this.parent = parent; }
    public boolean isOptional() { return optional; }
    public void setOptional(boolean optional) { this.optional = optional; }
    public boolean isVisible() { return true; }
    public boolean usesHeader() { return false; }
    public void delete() { parent = null; }

    /** Takes the value of another attribute of the same kind. */
    public void merge(AbstractAttribute newAttribute) { }

    public void setAttributeChanged() { changed = true; }
    public void clearAttributeChanged() { changed = false; }
    public boolean isAttributeChanged() { return changed; }
    public void setAttributeNotificationSuppression() { suppression++; }

    /** Ends one suppression; with notify, a change made meanwhile is told now. */
    public void clearAttributeNotificationSuppression(boolean notify)
    {
        if (suppression > 0)
            suppression--;
        if (suppression == 0 && changed)
        {
            if (notify)
            {
                notifyVisibleChange();
                notifyAttributeChange();
            }
            else
                clearAttributeChanged();
        }
    }

    /** The node hears of the change. */
    public void notifyAttributeChange()
    {
        if (suppression > 0)
            return;
        changed = false;
        if (parent != null)
            parent.onAttributeChange(this);
    }

    /** The screen showing the node repaints. */
    public void notifyVisibleChange()
    {
        if (suppression > 0 || parent == null)
            return;
        ScreenModel screen = parent instanceof ScreenModel ? (ScreenModel)parent : parent.getScreenParent();
        if (screen != null)
            screen.fireScreenChange(parent);
    }

    /** The controller showing the node's screen fits its view to the new size. */
    public void notifySizingChange()
    {
        if (suppression > 0 || parent == null || context == null || context.getController() == null)
            return;
        if (context.getController().getScreen() == parent)
            context.getController().setSize();
    }

    public RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress) throws Exception
    {
        return null;
    }

    public WBElement objectToElement(WBElement parent, ProgressUpdate progress)
    {
        return null;
    }
}
