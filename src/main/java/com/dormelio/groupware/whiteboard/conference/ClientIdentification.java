package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLEntry;
import com.dormelio.groupware.whiteboard.listeners.ClientIDListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * <p>The ClientIdentification class collects together information
 *    for each client in the conference, including client ID's and
 *    names.</p>
 *
 */
public class ClientIdentification implements ClientListener {
    /**
     * Internationalized string constants
     */
    static I18n i18n = new I18n(new Object() { });

    /**
     * Client ids 0 to 2 are fixed. 0 is the key for this process itself, 1 is the server's id and
     * 2 is the recorder's id.
     */
    public static final short NULL_CLIENT_SHORT = -1;
    public static final Short NULL_CLIENT = new Short(NULL_CLIENT_SHORT);

    public static final short CLIENT_LOCAL_SHORT = 0;
    public static final Short CLIENT_LOCAL = new Short(CLIENT_LOCAL_SHORT);

    public static final short SERVER_ID_SHORT = 1;
    public static final Short SERVER_ID = new Short(SERVER_ID_SHORT);

    public static final short RECORDER_ID_SHORT = 2;
    public static final Short RECORDER_ID = new Short(RECORDER_ID_SHORT);

    public static final String MY_NAME = i18n.getString("ClientIdentification.MY_NAME");
    public static final String SERVER_NAME = i18n.getString("ClientIdentification.SERVER_NAME");
    public static final String RECORDER_NAME = i18n.getString("ClientIdentification.RECORDER_NAME");

    /**
     * Fresh ids start above the fixed ones, so the first id handed out by addClient is 3.
     * updateClientIdentification recomputes this counter from received data.
     */
    short newClientSequenceNumber = RECORDER_ID_SHORT + 1;

    /**
     * This process's own conference id. The maps store the own entry under CLIENT_LOCAL instead,
     * and clientOfId translates between the two.
     */
    Short localClientId = CLIENT_LOCAL;

    /**
     * Stays null until setMyAddress runs, so getClientAddress for the own id returns null before
     * then.
     */
    Short localClientAddress = null;

    // HashMap key=clientAddress, value= clientId
    // Allows a particular address to be assigned or reassigned to
    // any unique 2-byte id.
    HashMap clientByAddressMap = new HashMap();

    // HashMap key=clientId, value= clientAddress
    // Allows a particular client id to be reached from a given
    // address, regardless of what the address is.
    HashMap addressByClientMap = new HashMap();

    // HashMap key=clientIds, value=name
    HashMap nameByClientMap = new HashMap();

    // HashMap key=clientIds, value=groupId
    HashMap groupByClientMap = new HashMap();

    // HashMap key=clientIds, value=role
    HashMap roleByClientMap = new HashMap();

    // HashMap key=address, value=a newly assigned possibly reserved clientId
    HashMap reservedAddresses = new HashMap();

    private WhiteboardContext context;

    private LinkedList /* of ClientIDListener */clientListeners = new LinkedList();

    public ClientIdentification(final WhiteboardContext context) {
        this.context = context;
        // Address 0 always gets id 1 and address 1 always gets id 2, whatever id addClient is
        // given for them. removeClient never removes these two.
        reservedAddresses.put(CLIENT_LOCAL, SERVER_ID);
        reservedAddresses.put(SERVER_ID, RECORDER_ID);
        addClient(CLIENT_LOCAL, SERVER_ID, SERVER_NAME);
        addClient(SERVER_ID, RECORDER_ID, RECORDER_NAME);
    }

    /**
     * Records address, id and name for one participant and returns the key they are stored under.
     * That is CLIENT_LOCAL for this process, otherwise the given id, or a new sequence id when the
     * given id is null.
     */
    public Short addClient(final Short clientAddress, final Short clientId, final String clientName) {
        Short result = clientId;
        Short oldAddress = null;
        final boolean reservedAddress = reservedAddresses.containsKey(clientAddress);
        if (reservedAddress) {
            result = (Short) reservedAddresses.get(clientAddress);
        }

        synchronized (context.getDataModel()) {

            // On the server, address 0 is this process; on a client, its own address comes from
            // the client list. Either way the real id goes to localClientId and the maps use
            // CLIENT_LOCAL.
            if (clientAddress.shortValue() == JinxAddress.SERVER_ADDRESS && !context.isClient()) {
                localClientId = result;
                result = CLIENT_LOCAL;
            } else if (context.getClientList() != null &&
                       context.getClientList().getMyAddress() == clientAddress.shortValue()) {
                localClientId = (result != null) ? result : new Short(newClientSequenceNumber++);
                result = CLIENT_LOCAL;
            }

            // if the clientAddress is in use, remove the associated client and its name
            // from the maps
            if (!reservedAddress) {
                // For non-reserved addresses, an address and an id belong to one pairing only. Any
                // older pairing of either is dropped, together with its name.
                if (clientByAddressMap.containsKey(clientAddress)) {
                    final Short client = (Short) clientByAddressMap.get(clientAddress);
                    addressByClientMap.remove(client);
                    nameByClientMap.remove(client);
                    clientByAddressMap.remove(clientAddress);
                }

                // A known id moves to the new address. For example, if id 7 was at address 4 and
                // now arrives from address 9, address 4 loses its entry.
                if (result != null) {
                    if (addressByClientMap.containsKey(result)) {
                        oldAddress = (Short) addressByClientMap.get(result);
                        if (clientByAddressMap.remove(oldAddress) == null) {
                            Debug.message(this, "addClient", "clientAddress not removed from clientByAddress(2): " + oldAddress);
                        }
                        if (addressByClientMap.remove(result) == null) {
                            Debug.message(this, "addClient", "client not removed from addressByClient(2): " + result);
                        }
                        if (nameByClientMap.remove(result) == null) {
                            Debug.message(this, "addClient", "client not removed from nameByClient(2): " + result);
                        }
                    }
                } else {
                    // A null id takes the next sequence number, and the counter advances by one.
                    result = new Short(newClientSequenceNumber++);
                }
            }

            clientByAddressMap.put(clientAddress, result);
            addressByClientMap.put(result, clientAddress);
            nameByClientMap.remove(result);
            nameByClientMap.put(result, clientName);
            // Group and role look the address up in the maps, so they must follow the puts above.
            setGroupId(result);
            setRole(result);
            if (context.getChairManager() != null) {
                context.getChairManager().updateChair();
            }
        }
        // ACL update and listeners run after the data model lock is released. Listeners receive
        // type 0.
        context.getACLManager().addClient(clientAddress.shortValue());
        fireClientIDListeners(ClientIDListener.ADD_CLIENT_TYPE, result, clientAddress);
        return result;
    }

    public void removeClient(final Short clientAddress) {
        // An address with no known id still notifies listeners, with a null id and type 1.
        if (reservedAddresses.containsKey(clientAddress)) {
            return; // don't remove reserved clients/addresses
        }

        Short client;
        synchronized (context.getDataModel()) {
            client = clientOfId((Short) clientByAddressMap.get(clientAddress));

            if (client != null) {
                addressByClientMap.remove(client);
                nameByClientMap.remove(client);
                roleByClientMap.remove(client);
                clientByAddressMap.remove(clientAddress);
            }
        }

        fireClientIDListeners(ClientIDListener.REMOVE_CLIENT_TYPE, client, clientAddress);
    }


    /**
     * Adds a client listener to the notification list.
     *
     * @param l the listener to add
     */
    public void addClientIDListener(final ClientIDListener l) {
        // A listener already registered is not added twice, so it is notified once per event.
        if (!clientListeners.contains(l)) {
            clientListeners.add(l);
        }
    }


    /**
     * Removes a client listener from the notification list.
     *
     * @param l the listener to remove
     */
    public void removeClientIDListener(final ClientIDListener l) {
        clientListeners.remove(l);
    }


    /**
     * Fires a client ID event to all listeners.
     *
     * @param type     the type of event
     * @param clientId the client ID of the client involved in the event
     * @param address  the address of the client involved in the event
     */
    private void fireClientIDListeners(final int type, final Short clientId, final Short address) {

        // Listeners run on the calling thread in registration order.
        for (final Iterator iter = clientListeners.iterator(); iter.hasNext();) {
            final ClientIDListener listener = (ClientIDListener) iter.next();
            listener.onClientID(type, clientId, address);
        }
    }


    // Begin of ClientListener Interface methods
    public void onAddClient(final ClientEvent e) {

    }


    /**
     * <p>
     * Notifies the client ID listeners that the client at the
     * event's address has left the conference.
     * </p>
     *
     * @param e a ClientEvent indicating which client has left the conference
     */
    public void onRemoveClient(final ClientEvent e) {
        final Short clientAddress = new Short(e.getAddress());
        // Only notifies listeners, with type 2. The maps keep the entry until removeClient runs.
        fireClientIDListeners(ClientIDListener.DISCONNECT_CLIENT_TYPE, getClientId(clientAddress), clientAddress);
    }


    // End of ClientListener Interface methods

    public int getClientCount() {
        synchronized (context.getDataModel()) {
            return clientByAddressMap.size();
        }
    }

    /**
     * Keys are addresses and values are ids. The iterator walks the live map, and the lock is held
     * only while it is created.
     */
    public Iterator getClientIdEntryIterator() {
        synchronized (context.getDataModel()) {
            return clientByAddressMap.entrySet().iterator();
        }
    }

    /**
     * Translate a local client id to a conference client id.
     *
     * @param localClientId in local format (0 for local vs non-zero to name)
     * @return corresponding 2-byte client id used for conference messages
     */
    public short localToConference(short localClientId) {
        synchronized (context.getDataModel()) {
            // For example, with localClientId 7, id 0 becomes 7 and id 5 stays 5.
            if (localClientId == CLIENT_LOCAL_SHORT) {
                return this.localClientId.shortValue();
            } else {
                return localClientId;
            }
        }
    }


    /**
     * Translate a conference client id to a local client id.
     *
     * @param clientId      to be converted
     * @param clientAddress in local format (0 for local vs non-zero to name)
     * @return corresponding 2-byte client id for local clients
     */
    public short conferenceToLocal(short clientId, final short clientAddress) {
        synchronized (context.getDataModel()) {
            final Short result;

            // A sender's id 0 means the sender itself, so its id is found by address. An address
            // with no entry throws.
            if (clientId == CLIENT_LOCAL_SHORT) {
                result = (Short) clientByAddressMap.get(new Short(clientAddress));
                if (result == null) {
                    throw new RuntimeException("ClientIdentification.conferenceToLocal: unknown address: " + clientAddress);
                }
                return result.shortValue();
            } else {
                // The inverse of localToConference: the own conference id comes back as 0.
                if (clientId == localClientId.shortValue()) {
                    return CLIENT_LOCAL_SHORT;
                } else {
                    return clientId;
                }
            }
        }
    }

    // Detects any ID's not present in the given client list.
    public short[] getDisconnectedclientsArray(final ClientList clientList) {
        final ArrayList clients;
        final short[] result;

        synchronized (context.getDataModel()) {
            clients = new ArrayList(clientList.size());

            // The keys of this map are client addresses. Each is passed to clientList.get as it is,
            // and those with no entry are returned sorted ascending. No match gives a zero-length
            // array, never null.
            for (final Iterator iter = clientByAddressMap.keySet().iterator(); iter.hasNext();) {
                final Short address = (Short) iter.next();

                if (clientList.get(address.shortValue()) == null) {
                    clients.add(address);
                }
            }

            result = new short[clients.size()];

            if (!clients.isEmpty()) {
                Collections.sort(clients);

                for (int i = 0; i < result.length; i++) {
                    result[i] = ((Short) clients.get(i)).shortValue();
                }
            }
        }

        return result;
    }


    /**
     * Returns my conference clientId.
     *
     * @return my client ID
     */
    public Short getMyId() {
        return localClientId;
    }


    /**
     * Is a particular clientId local to this client?
     */
    public boolean isLocalClient(final Short clientId) {
        if (clientId == null) {
            return false;
        } else {
            // Both the own conference id and CLIENT_LOCAL count as this process.
            return (clientId.equals(localClientId) || clientId.equals(CLIENT_LOCAL));
        }
    }


    /**
     * Returns my groupId, as provided by the ClientList class,
     * which pulled it from the ClientInfo record from the server.
     *
     * @return my groupId, or ACLEntry.NULL_GROUP if there is no groupId on this client yet
     */
    public Short getMyGroupId() {
        synchronized (context.getDataModel()) {
            // NULL_GROUP is returned while there is no client list or no record for this process.
            if (context.getClientList() != null) {
                final ClientInfo ci = context.getClientList().getMyClient();
                if (ci == null) {
                    return ACLEntry.NULL_GROUP;
                } else {
                    return new Short(ci.getGroupID());
                }
            } else {
                return ACLEntry.NULL_GROUP;
            }
        }
    }

    /**
     * Returns my clientAddress, as assigned through setMyAddress.
     * Effectively, this is the server's assigned id for the client.
     *
     * @return my clientAddress
     */
    public Short getMyAddress() {
        return localClientAddress;
    }


    /**
     * Returns my name, as given by the localized resources.
     *
     * @return my name
     */
    public String getMyName() {
        return MY_NAME;
    }


    /**
     * Assigns my clientAddress.
     *
     * @param clientAddress my 2-byte client address in this conference
     */
    public void setMyAddress(final short clientAddress) {
        synchronized (context.getDataModel()) {
            localClientAddress = new Short(clientAddress);
        }
    }


    public Short getClientId(final Short clientAddress) {
        synchronized (context.getDataModel()) {
            if (clientAddress == null) {
                return null;
            }

            // clientOfId turns the own conference id into CLIENT_LOCAL, the key the maps use for
            // this process.
            return clientOfId((Short) clientByAddressMap.get(clientAddress));
        }
    }


    public Short getGroupId(final Short clientId) {
        synchronized (context.getDataModel()) {
            if (clientId == null) {
                Debug.error(this, "getGroupId", "Null clientId to setGroup");
                return null;
            }
            return (Short) groupByClientMap.get(clientOfId(clientId));
        }
    }

    public void setGroupId(final Short clientId) {
        synchronized (context.getDataModel()) {
            if (clientId == null) {
                return;
            }
            final Short client = clientOfId(clientId);
            // getClientAddress answers the own address for the local id. So nothing is stored for
            // this process before setMyAddress.
            final Short clientAddress = getClientAddress(client);
            if (clientAddress == null) {
                return;
            }
            short groupId;

            // Address 0 and a missing client list both give NULL_GROUP. A list with no record for
            // the address gives group 0 instead.
            if (clientAddress.shortValue() == JinxAddress.SERVER_ADDRESS) {
                groupId = ACLEntry.NULL_GROUP;
            } else {
                if (context.getClientList() == null) {
                    groupId = ACLEntry.NULL_GROUP;
                } else {
                    final ClientInfo clientInfo = context.getClientList().get(clientAddress.shortValue());
                    if (clientInfo == null) {
                        groupId = 0;
                    } else {
                        groupId = clientInfo.getGroupID();
                    }
                }
            }
            groupByClientMap.remove(client);
            groupByClientMap.put(client, new Short(groupId));
        }
    }

    public void setRole(final Short clientId) {
        synchronized (context.getDataModel()) {
            if (clientId == null) {
                Thread.dumpStack();
                return;
            }
            final Short client = clientOfId(clientId);
            // Unlike setGroupId, the address here is read straight from the map.
            final Short clientAddress = (Short) addressByClientMap.get(client);
            if (clientAddress == null) {
                return;
            }
            // An existing Role is redefined in place, so references already handed out by getRole
            // see the new values.
            Role role = (Role) roleByClientMap.get(client);
            if (role == null) {
                role = new Role(clientAddress.shortValue(), context);
                roleByClientMap.put(client, role);
            } else {
                (role).defineRole(clientAddress.shortValue(), context);
            }
        }
    }

    /**
     * Conveniently translates a conference clientId into its local
     * associated value. This method understands how to distinguish
     * between the special local versions of clientId's (primarily
     * the 0 id that refers to "yourself") versus a conference usage.
     *
     * @param clientId conference ClientId
     * @return clientAddress in conference
     */
    public Short getClientAddress(final Short clientId) {
        synchronized (context.getDataModel()) {
            if (clientId == null) {
                return null;
            }

            // The own id is answered from localClientAddress rather than from the map.
            if (clientId.equals(CLIENT_LOCAL) || clientId.equals(localClientId)) {
                return getMyAddress();
            }

            return (Short) addressByClientMap.get(clientOfId(clientId));
        }
    }


    public String getClientName(final Short clientId) {
        synchronized (context.getDataModel()) {
            if (clientId == null) {
                return null;
            }

            return (String) nameByClientMap.get(clientOfId(clientId));
        }
    }


    public boolean isPlayback() {
        synchronized (context.getDataModel()) {
            if (getMyAddress() == null) {
                return false;
            } else {
                // Holding address 1, the address reserved for the recorder, is what counts as
                // playback.
                return getMyAddress().shortValue() == JinxAddress.RECORDER_ADDRESS;
            }
        }
    }

    public boolean isOnline(final Short clientId) {
        try {
            // A null id, an unknown address or a missing client list throws here and reports
            // offline. Only state 2 counts as online.
            final short clientAddress = getClientAddress(clientId).shortValue();
            final ClientInfo info = context.getClientList().get(clientAddress);
            return (info != null) && (info.getState() == 2);
        } catch (final Exception ex) {
            return false;
        }
    }


    public void sendParticipantData(final short[] addresses) {

        synchronized (context.getDataModel()) {
            final UpdateClientIdentification partId;
            synchronized (context.getDataModel()) {
                partId = new UpdateClientIdentification(context, addressByClientMap, nameByClientMap);
            }
            // Directive 5 is sent while the data model lock is still held.
            context.getDataProcessor().sendDirective((byte) 5, partId, addresses);
        }
    }

    /**
     * Replaces the id tables with received data, which requires a client list. The given name map
     * is adopted as it is and gains an entry under CLIENT_LOCAL.
     */
    public void updateClientIdentification(final HashMap addressByClientMap, final HashMap nameByClientMap) {
        synchronized (context.getDataModel()) {
            // The counter ends one above the largest id stored. For example, ids 1, 2 and 5 leave
            // it at 6.
            newClientSequenceNumber = 0;

            // Rebuild roles from this data
            HashMap clientBy = new HashMap(addressByClientMap.size());
            HashMap addressBy = new HashMap(addressByClientMap.size());
            // Roles are rebuilt from the received addresses; groups are left as they were.
            roleByClientMap.clear();

            for (Iterator iter = addressByClientMap.entrySet().iterator(); iter.hasNext();) {
                final Map.Entry entry = (Map.Entry) iter.next();
                Short clientId = (Short) entry.getKey();
                final Short clientAddress = (Short) entry.getValue();

                // The own entry is stored under CLIENT_LOCAL. Its real id also keeps its address,
                // so lookups by either id find it.
                if (clientAddress.shortValue() == context.getClientList().getMyAddress()) {
                    localClientId = (Short) entry.getKey();
                    clientId = CLIENT_LOCAL;
                    nameByClientMap.put(clientId, nameByClientMap.get(localClientId));
                    addressBy.put(localClientId, clientAddress);
                }

                clientBy.put(clientAddress, clientId);
                addressBy.put(clientId, clientAddress);
                roleByClientMap.put(clientId, new Role(clientAddress.shortValue(), context));
                if (((Short) entry.getKey()).shortValue() >= newClientSequenceNumber) {
                    newClientSequenceNumber = (short) (((Short) entry.getKey()).shortValue() + 1);
                }
            }

            // The server and the recorder keep their reserved ids whatever the data holds.
            for (Iterator iter = reservedAddresses.entrySet().iterator(); iter.hasNext();) {
                final Map.Entry entry = (Map.Entry) iter.next();
                if (!clientBy.containsKey(entry.getKey())) {
                    clientBy.put(entry.getKey(), entry.getValue());
                    addressBy.put(entry.getValue(), entry.getKey());
                }
            }

            // The old map objects are emptied before being replaced, so anything still holding
            // them sees them empty.
            this.clientByAddressMap.clear();
            this.clientByAddressMap = clientBy;
            this.addressByClientMap.clear();
            this.addressByClientMap = addressBy;
            this.nameByClientMap = nameByClientMap;
        }
    }

    public Role getRole(final Short clientId) {
        synchronized (context.getDataModel()) {
            if (clientId == null) {
                Debug.error(this, "getRole", "ClientIdentification.getRole, null clientId");
                Thread.dumpStack();
                return null;
            }
            return (Role) roleByClientMap.get(clientOfId(clientId));
        }
    }

    /**
     * Maps the own conference id to CLIENT_LOCAL. Every other id, null included, passes through
     * unchanged.
     */
    public Short clientOfId(final Short clientId) {
        synchronized (context.getDataModel()) {
            if (clientId == null) {
                return null;
            }
            if (clientId.equals(localClientId)) {
                return CLIENT_LOCAL;
            } else {
                return clientId;
            }
        }
    }

    public void setChair(final Chair chair) {
        synchronized (context.getDataModel()) {
            // Every role takes its chair flag from the given chair set; a null chair throws.
            for (final Iterator iter = roleByClientMap.values().iterator(); iter.hasNext();) {
                final Role role = (Role) iter.next();
                role.setChair(chair.contains(role.getClientAddress().shortValue()));
            }
        }
    }

    public String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append("ClientIdentification has entries= " + addressByClientMap.size() + "\n");
        Iterator iter;
        Map.Entry entry;

        for (iter = addressByClientMap.entrySet().iterator(); iter.hasNext();) {
            entry = (Map.Entry) iter.next();
            buf.append("  client: " + entry.getKey() + ", mapped to address: " + entry.getValue() + "\n");
        }

        for (iter = clientByAddressMap.entrySet().iterator(); iter.hasNext();) {
            entry = (Map.Entry) iter.next();
            buf.append("  address: " + entry.getKey() + ", mapped to client: " + entry.getValue() + "\n");
        }

        for (iter = nameByClientMap.entrySet().iterator(); iter.hasNext();) {
            entry = (Map.Entry) iter.next();
            buf.append("  client: " + entry.getKey() + ", has name: " + entry.getValue() + "\n");
        }

        for (iter = roleByClientMap.entrySet().iterator(); iter.hasNext();) {
            entry = (Map.Entry) iter.next();
            buf.append("  client: " + entry.getKey() + ", has role: " + entry.getValue() + "\n");
        }

        for (iter = groupByClientMap.entrySet().iterator(); iter.hasNext();) {
            entry = (Map.Entry) iter.next();
            buf.append(" client: " + entry.getKey() + " has groupId: " + entry.getValue() + "\n");
        }
        return buf.toString();
    }

    /**
     * Flags derived from one address. Address 0 is the server and always chair, and address 1 is
     * the recorder.
     */
    public class Role {

        boolean chair = false;

        boolean chairOfRecord = false;

        boolean server;

        boolean recorder;

        Short clientAddress;

        public Role(final short clientAddress, final WhiteboardContext context) {
            defineRole(clientAddress, context);
        }

        /**
         * Without a context or client list, the chair flags keep their prior values, which are
         * false for a new Role.
         */
        public void defineRole(final short clientAddress, final WhiteboardContext context) {
            this.clientAddress = new Short(clientAddress);
            server = (clientAddress == JinxAddress.SERVER_ADDRESS);
            recorder = (clientAddress == JinxAddress.RECORDER_ADDRESS);

            if (server) {
                this.chair = true;
            } else {
                if (context != null) {
                    if (context.getClientList() != null) {
                        Chair chair = ChairProtocol.getChairOfRecord(context.getClientList());
                        this.chairOfRecord = chair.contains(clientAddress);
                        chair = ChairProtocol.getChair(context.getClientList());
                        this.chair = chair.contains(clientAddress);
                    }
                }
            }
        }

        public boolean isChair() {
            return chair;
        }

        public boolean isChairOfRecord() {
            return chairOfRecord;
        }

        public void setChair(final boolean chair) {
            this.chair = chair;
        }

        public boolean isServer() {
            return server;
        }

        public boolean isRecorder() {
            return recorder;
        }

        public Short getClientAddress() {
            return clientAddress;
        }

        public String toString() {
            return "Role: chair=" + chair + ", server=" + server + ", recorder=" + recorder + ", for address: " + clientAddress + "\n";
        }
    }
}
