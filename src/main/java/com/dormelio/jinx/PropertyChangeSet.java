/*
 * Batches property changes for one destination into a single ProtocolBuffer. The first
 * encodeProperty call opens an ObjectOutputStream on the buffer, and each change is then written
 * to it by the Connection. Commit sends the batch once and detaches the set.
 */
package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
  * PropertyChangeSet collects property changes so that they are sent
  * together when committed.
  *
  */
public class PropertyChangeSet {
    private Connection connection = null;
    private short destination = JinxAddress.NULL_ADDRESS;
    private ProtocolBuffer buffer = null;
    private ObjectOutputStream stream = null;

    protected PropertyChangeSet(Connection con, short dest) {
        connection = con;
        destination = dest;
    }

    /** encode property change into local stream */
    protected void encodeProperty(byte scope, short owner, short id, Serializable value)  {
        // A null connection marks a set that has been committed or whose stream failed to open.
        if (connection == null) {
            throw new IllegalStateException("A PropertyChangeSet cannot be re-used once it has been committed.");
        }
        if (stream == null) {          // first request

            try {
                buffer = ProtocolBuffer.getInstance();
                stream = new ObjectOutputStream(buffer.addPayload());
            } catch (IOException ex) {
              Debug.exception(this, "EncodeProperty", ex, true);
              buffer = null;
              stream = null;
              // Clearing the connection here makes any later encode throw rather than write to a
              // stream that was never built.
              connection = null;
              return;
            }
        }

        connection.encodeProperty(stream, scope, owner, id, value);
    }

    /** Send the local properties out as a ProtocolBuffer */
    public void commit() {
        // If nothing was encoded, nothing is sent. A second commit finds everything cleared and
        // does nothing.
        if (stream != null) connection.sendProperty(stream, buffer, destination);
        connection = null;
        buffer = null;
        stream = null;
    }

}
