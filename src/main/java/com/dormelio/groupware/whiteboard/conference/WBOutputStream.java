/*
 * A DataOutputStream that also carries the whiteboard context and the jinx address it writes to.
 * Both are fixed at construction and read back through the getters.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * Writes whiteboard data for a context, to the given jinx address.
 */
public class WBOutputStream
    extends DataOutputStream
{
    private WhiteboardContext context;
    private Short target;

    public WBOutputStream(OutputStream out, WhiteboardContext context, Short target)
    {
        super(out);
        this.context = context;
        this.target = target;
    }

    public WhiteboardContext getContext() { return context; }
    public Short getTarget() { return target; }
}
