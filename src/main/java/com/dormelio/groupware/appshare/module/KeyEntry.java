package com.dormelio.groupware.appshare.module;

/**
 * Used for visual key-stroke mapping list components. This provides a suitable
 * {@code toString()} method, which is also useful for internationalization.
 *
 */
class KeyEntry {
    /**
     * The simulated key stroke descriptor which this entry represents.
     */
    SimulatedKeyStroke key;

    /**
     * Creates an initialized instance.
     */
    KeyEntry (SimulatedKeyStroke key) {
        this.key = key;
    }

    /**
     * Constructs a user-friendly string which may disambiguate between key mappings
     * applying for all hosts and those restricted to a particular host environment.
     */
    public String toString() {
        // A null name means all hosts, so the row shows just the simulated keystroke. The trigger
        // key is never shown in the row.
        String hostName = key.getHostLocalName();
        return new StringBuffer()
                .append(key.getKeystroke())
                .append((hostName == null) ? "" : //NOI18N
                (new StringBuffer().append(' ').append(
                SimulatedKeyStroke.i18n.getString("SimulatedKeyStroke.listItemHostText", //NOI18N
                hostName)).toString())).toString();
    }
}
