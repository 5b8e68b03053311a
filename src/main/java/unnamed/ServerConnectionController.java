/*
 * Runs one XMPP session as a lazily created singleton: it picks TCP (mode 1) or BOSH over HTTP
 * (mode 2), opens that transport, and routes every incoming block by kind. A session starts
 * through startSession, which clears flags and the queue and starts the ReconnectionManager.
 * Later, connect opens the chosen transport, and processBlock negotiates digest auth, zlib
 * compression and session start before handing control back through listener.resetSession. The
 * flags connecting, disconnecting and reconnecting decide whether dispatch delivers a packet or
 * queues it and starts a new session. The listener defaults to this instance, so the
 * ConnectionListener callbacks fired from dispatch and processBlock loop back here unless
 * setListener replaces it.
 */
package unnamed;

import com.quabedor.Quabedor;
import com.quabedor.controller.datatypes.RosterItem;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * ServerConnectionController — protocol-aware manager for a single XMPP session.
 *
 * Connects over ContentScreen (TCP) or BoshConnection (BOSH over HTTP), queues
 * outgoing packets while no connection is up, and routes incoming IQ, message,
 * presence and stream blocks.
 */
public final class ServerConnectionController implements ConnectionListener {

    /**
     * Built once when the class loads, from a fixed prefix plus the result of TextWrap.generateId
     * called with 10000 and the load time, so it stays the same for the whole run.
     */
    public static final String clientId = "Messenger_MIDP"
            + TextWrap.generateId(10000, System.currentTimeMillis());
    /**
     * Only the reference is final, so callers can still overwrite the array's elements.
     */
    public static final String[] supportedFeatures = {
        "quabedor-mobile", "groupchat-v1", "quabedor-ack"
    };

    /**
     * Set on the first getInstance call and never cleared, so later calls always get this same
     * object.
     */
    private static ServerConnectionController instance = null;

    /**
     * Cancelled in resetConnection while connecting or disconnecting, and started by flushPending
     * when not connecting.
     */
    private InitialConnectionManager initialConnectionManager;
    /**
     * Replaced by a new TestConnectionManager on every startKeepAlive call.
     */
    private TestConnectionManager keepAliveTask;
    /**
     * Both transports are fetched with this controller as their event handler, so their callbacks
     * reach this instance.
     */
    private ContentScreen tcpConnection;
    private BoshConnection httpConnection;

    /**
     * Starts as this instance; every startSession and resetSession call made from dispatch,
     * onDisconnected and processBlock goes through this field.
     */
    private ConnectionListener listener;
    /**
     * Receives every state change: connected, auth results, resets, errors, mode changes and
     * readiness.
     */
    private ChatMessage engine;
    private MainScreen protocolHandler;
    /**
     * Started by startSession and cancelled in resetConnection while reconnecting or
     * disconnecting.
     */
    private ReconnectionManager reconnectionManager;

    /**
     * Used to build member JIDs as nick@domain and to spot service owners ending in "." + domain
     * in roster updates.
     */
    private String domain = "chat.example";
    /**
     * serverHost is used by both transports; boshUrl is used only when connectionMode is 2.
     */
    private String serverHost = getSetting("Quabedor-Server-Host", "o.chat.example");
    private String boshUrl = getSetting("Quabedor-BOSH-URL", "http://bosh.chat.example:80/http-bind/");

    /**
     * Optional hooks: packetListener gets IQs and stream blocks that processBlock does not handle
     * itself, and they are dropped when it is null.
     */
    private StatusListener statusListener;
    private PacketListener packetListener;

    /**
     * Any of these three being true counts as busy; in that state dispatch delivers packets
     * instead of queueing them.
     */
    private boolean connecting;
    private boolean disconnecting;
    private boolean reconnecting;
    /**
     * Once true, every stream-features block triggers resetSession and session-start blocks are no
     * longer acted on.
     */
    private boolean keepAliveStarted;
    /**
     * Set when a session-start block arrives before keep-alive; it lets a later stream-features
     * block in BOSH mode trigger resetSession.
     */
    private boolean compressionPending;

    // Connection modes: 1 = TCP, 2 = BOSH over HTTP, -1 = not chosen yet.
    private short savedMode = -1;
    /**
     * Written only by setMode and restartSession; resolveMode reads it but never stores its
     * result.
     */
    private short connectionMode = -1;

    /**
     * restartSession sets the flag for the current transport; when both are true, notifyReady
     * clears them again.
     */
    private boolean tcpSessionStarted;
    private boolean httpSessionStarted;

    /**
     * Holds packets dispatched while no phase flag is set; all access locks on the vector itself.
     */
    private Vector pendingQueue;

    /**
     * The listener is set before the transports and managers are created, so any early callback
     * already has a target; 100 is only the initial capacity and the vector grows past it.
     */
    private ServerConnectionController(MainScreen protocolHandler, ChatMessage engine) {
        this.protocolHandler = protocolHandler;
        this.engine = engine;
        listener = this;
        tcpConnection = ContentScreen.getInstance(this);
        httpConnection = BoshConnection.getInstance(this);
        initialConnectionManager = new InitialConnectionManager(this);
        reconnectionManager = new ReconnectionManager(this);
        MainScreen.register(this, tcpConnection, httpConnection);
        pendingQueue = new Vector(100);
    }

    /**
     * This is the same test dispatch makes inline to choose between delivering and queueing.
     */
    final boolean isBusy() {
        return disconnecting || connecting || reconnecting;
    }

    /**
     * Returns 1 for TCP, 2 for BOSH, or -1 while no mode has been set.
     */
    public final int getConnectionMode() {
        return connectionMode;
    }

    public final boolean isDisconnecting() {
        return disconnecting;
    }

    public final boolean isConnecting() {
        return connecting;
    }

    public final ConnectionListener getListener() {
        return listener;
    }

    public final String getDomain() {
        return domain;
    }

    /**
     * Depends only on the TCP connection object existing, not on the current mode, so it returns a
     * stream even in BOSH mode.
     */
    public final InputStream getInputStream() {
        if (tcpConnection != null) {
            return tcpConnection.getInputStream();
        }
        return null;
    }

    /**
     * Forwards the TCP connection's getTraffic result; it returns null only when no TCP
     * connection object exists.
     */
    public final int[] getTraffic() {
        if (tcpConnection != null) {
            return tcpConnection.getTraffic();
        }
        return null;
    }

    /**
     * Locks the queue so additions cannot interleave with a drain in flushQueue or a wipe in
     * clearQueue.
     */
    final void enqueuePacket(XmlElement pkt) {
        synchronized (pendingQueue) {
            pendingQueue.addElement(pkt);
        }
    }

    /**
     * The arguments matter only on the first call; later calls ignore them and return the existing
     * instance.
     */
    public static ServerConnectionController getInstance(MainScreen protocolHandler, ChatMessage engine) {
        if (instance == null) {
            instance = new ServerConnectionController(protocolHandler, engine);
        }
        return instance;
    }

    /**
     * Event 1 builds an IQ for the own JID, records activity and dispatches it; every other event
     * code is ignored. processBlock schedules event 1 with this controller after a phonebook sync
     * reply.
     */
    public final void handleEvent(int eventType) {
        switch (eventType) {
            case 1:
                IqElement createIq = MainScreen.createIq(ChatMessage.getOwnJid());
                ChatMessage.markActivity();
                dispatch(createIq);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the set mode if there is one; otherwise it derives one from network info without
     * storing it. Type 1 maps to TCP and type 2 to BOSH. Type 4 uses its subtype (2 gives BOSH,
     * anything else TCP), and any other type gives TCP. With no network info the result stays -1.
     */
    final int resolveMode() {
        short mode = connectionMode;
        if (mode == -1) {
            NetworkInfo networkInfo = ChatMessage.getNetworkInfo();
            if (networkInfo != null) {
                switch (networkInfo.type) {
                    case 1:
                        mode = 1;
                        break;
                    case 2:
                        mode = 2;
                        break;
                    case 4:
                        switch (networkInfo.subtype) {
                            case 1:
                                mode = 1;
                                break;
                            case 2:
                                mode = 2;
                                break;
                            default:
                                mode = 1;
                                break;
                        }
                        break;
                    default:
                        mode = 1;
                        break;
                }
            }
            // Only a type-4 network restores the mode saved by applyModeChange(true).
            // The saved mode is cleared as it is used, so the restore happens once. For example,
            // type 4 with subtype 2 gives 2, but a saved 1 overrides it, the method returns 1, and
            // savedMode goes back to -1.
            if (networkInfo != null && networkInfo.type == 4 && savedMode != -1) {
                mode = savedMode;
                savedMode = -1;
            }
        }
        return mode;
    }

    /**
     * Each packet is dispatched before it is removed, so if dispatch throws, that packet stays at
     * the head. The exception is swallowed and the remaining packets stay queued. The lock is held
     * for the whole drain, so enqueuePacket on other threads waits until it ends.
     */
    public final void flushQueue() {
        try {
            synchronized (pendingQueue) {
                while (pendingQueue.size() > 0) {
                    dispatch((XmlElement) pendingQueue.elementAt(0));
                    pendingQueue.removeElementAt(0);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * notify wakes one thread waiting on the queue's monitor, if there is one, after the queue has
     * been emptied.
     */
    final void clearQueue() {
        synchronized (pendingQueue) {
            pendingQueue.removeAllElements();
            pendingQueue.notify();
        }
    }

    public final void onIdle() {
    }

    /**
     * Reads a JAD setting; without a running MIDlet or without the property the default is kept.
     */
    private static String getSetting(String key, String defaultValue) {
        String value = ChatMessage.getSetting(key);
        return value != null ? value : defaultValue;
    }

    /**
     * The session of the TCP handler is this controller.
     */
    final ServerConnectionController getSession() {
        return this;
    }

    /**
     * The TCP writer thread reports a lost connection with false.
     */
    final void setConnected(boolean connected) {
        if (!connected) {
            onDisconnected();
        }
    }

    /**
     * The socket could not be opened or restarted: the listener goes on with the next attempt.
     */
    final void onConnectionFailed() {
        listener.startSession(false);
    }

    /**
     * Called by the TCP handler when it switches its streams to zlib.
     */
    final void onCompressionStarted() {
    }

    /**
     * With the default listener this calls startSession, which tears the connection down and
     * starts reconnection.
     */
    public final void onDisconnected() {
        listener.startSession(false);
    }

    /**
     * Null packets are ignored. When no phase flag is set, a new session is requested through the
     * listener and the packet is queued after it, as starting a session empties the queue.
     * Otherwise it goes straight to MainScreen.deliverElement. The first message sent while an ads
     * refresh is requested swaps the two AdsController flags, so the SMS request fires only once
     * per request.
     */
    private void dispatch(XmlElement pkt) {
        if (pkt != null) {
            if (!(disconnecting || connecting || reconnecting)) {
                listener.startSession(false);
                enqueuePacket(pkt);
            } else {
                if (pkt instanceof MessageElement && AdsController.refreshRequested) {
                    AdsController.refreshRequested = false;
                    AdsController.refreshStarted = true;
                    ContentScreen.requestAds(MainScreen.getInstance(), null);
                }
                MainScreen.deliverElement(pkt);
            }
        }
    }

    public final void setStatusListener(StatusListener l) {
        statusListener = l;
    }

    public final void setPacketListener(PacketListener l) {
        packetListener = l;
    }

    /**
     * Replacing the listener redirects the session callbacks made by dispatch, onDisconnected and
     * processBlock away from this controller.
     */
    public final void setListener(ConnectionListener l) {
        listener = l;
    }

    /**
     * The narrowing cast keeps only the low 16 bits, so 65537 becomes 1 and 65535 becomes -1.
     */
    public final void setMode(int mode) {
        connectionMode = (short) mode;
    }

    /**
     * The order matters: resetState and resetConnection clear the flags, close the transport and
     * empty the queue. reconnecting is set afterwards so that packets dispatched from then on are
     * delivered, not queued. Only then is the ReconnectionManager started.
     */
    public final void startSession(boolean prompt) {
        resetState();
        resetConnection();
        reconnecting = true;
        engine.onReconnect();
        reconnectionManager.start();
    }

    /**
     * With override true, the current mode is saved so that resolveMode restores it the next time
     * a type-4 network is seen.
     */
    final void applyModeChange(boolean override) {
        if (override) {
            savedMode = connectionMode;
        }
        engine.onModeChange(override);
    }

    /**
     * Affects only the TCP transport; BOSH has no compression switch here.
     */
    public final void setCompressionEnabled(boolean enabled) {
        if (tcpConnection != null) {
            tcpConnection.setEnabled(enabled);
        }
    }

    /**
     * Does nothing unless TCP is the current mode.
     */
    public final void startTcpStream() {
        if (connectionMode == 1) {
            tcpConnection.startConnection();
        }
    }

    /**
     * Does nothing unless BOSH is the current mode.
     */
    public final void startHttpStream() {
        if (connectionMode == 2) {
            httpConnection.startStream();
        }
    }

    /**
     * Alternates between transports until both have started a session. For example, from mode 1
     * with both flags false it marks TCP started, switches to mode 2 and connects over BOSH. The
     * next call, now in mode 2, marks HTTP started, and because TCP is already marked it does not
     * connect but calls notifyReady, which clears both flags. disconnecting is cleared first so
     * that connect is not blocked.
     */
    public final void restartSession() {
        disconnecting = false;
        resetState();
        switch (connectionMode) {
            case 2:
                httpSessionStarted = true;
                if (!tcpSessionStarted) {
                    connectionMode = 1;
                    connect();
                }
                break;
            default:
                tcpSessionStarted = true;
                if (!httpSessionStarted) {
                    connectionMode = 2;
                    connect();
                }
                break;
        }
        if (tcpSessionStarted && httpSessionStarted) {
            notifyReady();
        } else if (MainScreen.getConnectionHandler() != null) {
            MainScreen.getConnectionHandler().resetKeepAlive();
        }
    }

    /**
     * Does nothing while disconnecting. connecting is set before the transport is opened, so
     * packets dispatched meanwhile are delivered. With mode -1 the flag is set but nothing opens.
     * A SecurityException clears all flags through onConnectError. An OutOfMemoryError is only
     * logged and any other exception is swallowed, so in both of those cases connecting stays
     * true.
     */
    final void connect() {
        if (!disconnecting) {
            connecting = true;
            try {
                switch (connectionMode) {
                    case 1:
                        // Port 5222 is the standard XMPP client port.
                        tcpConnection.reconnect(serverHost, 5222);
                        // zlib is asked for whenever the server offers it (reconnect clears the
                        // flags after a compressed stream)
                        setCompressionEnabled(true);
                        break;
                    case 2:
                        httpConnection.connect(serverHost, boshUrl);
                        break;
                    default:
                        break;
                }
            } catch (SecurityException e) {
                onConnectError();
            } catch (OutOfMemoryError e) {
                MainScreen.logError("ServerConnectionController.connect()");
            } catch (Exception e) {
            }

        }
    }

    /**
     * Closes the stream only on the transport of the current mode; with mode -1 it does nothing.
     */
    public final void closeStream() {
        switch (connectionMode) {
            case 1:
                tcpConnection.disconnect();
                break;
            case 2:
                httpConnection.closeStream();
                break;
            default:
                break;
        }
    }

    /**
     * The flags are read to decide which managers to cancel before they are all cleared, so this
     * order must be kept. After that, both managers are reset, MainScreen.streamEstablished and
     * every flag are cleared, and the queue is emptied. Only the transport of the current mode is
     * closed, and the mode itself is kept.
     */
    public final void resetConnection() {
        if (connecting || disconnecting) {
            initialConnectionManager.stop();
        }
        if (reconnecting || disconnecting) {
            reconnectionManager.stop();
        }
        initialConnectionManager.resetDelay();
        reconnectionManager.resetDelay();
        connecting = disconnecting = keepAliveStarted = reconnecting = (MainScreen.streamEstablished = compressionPending = false);
        clearQueue();
        switch (connectionMode) {
            case 1:
                if (tcpConnection.isRunning()) {
                    tcpConnection.disconnect();
                }
                break;
            case 2:
                if (httpConnection.isOpen()) {
                    httpConnection.close();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Starts the InitialConnectionManager unless a connect is already in progress.
     */
    public final void flushPending() {
        if (!connecting) {
            initialConnectionManager.start();
        }
    }

    public final void suspendTcp() {
        if (tcpConnection != null) {
            tcpConnection.suspend();
        }
    }

    public final void resumeTcp() {
        if (tcpConnection != null) {
            tcpConnection.startKeepAlive();
        }
    }

    final void notifyConnectGaveUp() {
        engine.onConnectGaveUp();
    }

    final void notifyConnectAttempt() {
        engine.onConnectAttempt();
    }

    final void notifyProbeAttempt() {
        engine.onProbeAttempt();
    }

    /**
     * Clearing both flags makes the next restartSession begin the transport alternation from the
     * start.
     */
    public final void resetSession() {
        tcpSessionStarted = false;
        httpSessionStarted = false;
        engine.onSessionReset();
    }

    final void notifyReady() {
        tcpSessionStarted = false;
        httpSessionStarted = false;
        engine.onReady();
    }

    /**
     * Unlike resetConnection, this keeps keepAliveStarted, compressionPending, the queue and the
     * open transport.
     */
    final void resetState() {
        connecting = disconnecting = reconnecting = false;
        engine.onStateReset();
    }

    /**
     * Leaves connect as a no-op until restartSession or a reset clears disconnecting; dispatch
     * keeps delivering, because disconnecting counts as busy.
     */
    final void markDisconnecting() {
        connecting = keepAliveStarted = reconnecting = false;
        disconnecting = true;
        engine.onSessionReset();
    }

    final void onConnectError() {
        connecting = disconnecting = keepAliveStarted = reconnecting = false;
        engine.onConnectError();
    }

    /**
     * Marks the session as established: after this, stream features always lead to resetSession
     * and compression is no longer requested.
     */
    public final void startKeepAlive() {
        connecting = disconnecting = reconnecting = false;
        keepAliveStarted = true;
        keepAliveTask = new TestConnectionManager();
        keepAliveTask.startWith(this);
    }

    /**
     * Splits the items into add, modify and delete sets, but handles only the first non-null set
     * in that order. Adds from an owner with no "@" that ends in "." + domain (for example "gw." +
     * domain) create each contact not already known with status 0 and post event 5. Other adds go
     * to handleRosterChange only when a source contact is given. Modifies update names and groups,
     * and deletes set status 4.
     */
    private void processRosterUpdates(ContactRef src, String qOwner, Vector qItems) {
        ContactRef[] added = MainScreen.filterItems(qItems, "add");
        ContactRef[] changed = MainScreen.filterItems(qItems, "modify");
        ContactRef[] removed = MainScreen.filterItems(qItems, "delete");
        if (added != null) {
            if (qOwner.indexOf("@") == -1 && qOwner.endsWith("." + domain)) {
                for (int k = 0; k < added.length; k++) {
                    ContactRef ref = added[k];
                    if (ChatMessage.findContact(ref.jid) == null) {
                        MainScreen.updateContact(ref.jid, ref.name, 0, null);
                        MainScreen.postEvent(5, ref.jid, "0", 0);
                    }
                }
            } else if (src != null) {
                protocolHandler.handleRosterChange(6, src, added);
            }
        } else if (changed != null) {
            for (int k = 0; k < changed.length; k++) {
                MainScreen.updateContact(changed[k].jid, changed[k].name, 0, changed[k].groups);
                MainScreen.postEvent(5, changed[k].jid, "0", 0);
            }
        } else if (removed != null) {
            for (int k = 0; k < removed.length; k++) {
                MainScreen.updateContact(removed[k].jid, null, 4, null);
            }
        }
    }

    /**
     * Branches on the block's class. Each branch logs OutOfMemoryError and swallows every other
     * exception, so a bad block never reaches the caller. In TCP mode the transport is told the
     * block is done, whatever happened.
     */
    public final void processBlock(XmlElement pkt) {
        if (pkt instanceof IqElement) {
            IqElement iq = (IqElement) pkt;
            int iqType = iq.getType();
            try {
                // An IQ that matches a pending request and is handled by protocolHandler goes no
                // further; otherwise it is routed by its type.
                if (!(MainScreen.isPendingResponse(iq) && protocolHandler.handleResponse(iq, iqType))) {
                    switch (iqType) {
                        // Type 1 answers pings and info queries, echoing the sender and id; other
                        // type-1 IQs are ignored.
                        case 1:
                            if (MainScreen.isPing(iq)) {
                                MainScreen.sendPingResult(iq.getAttribute("from"), iq.getAttribute("id"));
                            } else if (MainScreen.isInfoQuery(iq)) {
                                MainScreen.sendInfoResult(iq.getAttribute("from"), iq.getAttribute("id"));
                            }
                            break;
                        case 2:
                            // A roster query with children replaces the whole roster and is
                            // acknowledged with a result carrying the same id; an empty one gets
                            // no reply.
                            if (MainScreen.isRosterQuery(iq)) {
                                if (iq.hasChildren()) {
                                    ContactRef[] roster = MainScreen.parseRoster(iq);
                                    ChatMessage.getRoster().setContacts(roster);
                                    dispatch(MainScreen.createResultIq(iq.getAttribute("id")));
                                }
                            } else if (MainScreen.isItemsUpdate(iq)) {
                                String qFrom = iq.getAttribute("from");
                                Vector qItems = MainScreen.getUpdatedItems(iq);
                                if (qItems != null) {
                                    // A null source means adds from owners that are not services
                                    // are dropped in processRosterUpdates.
                                    processRosterUpdates(null, qFrom, qItems);
                                }
                            } else if (packetListener != null) {
                                packetListener.onIq(iq, iqType);
                            }
                            break;
                        case 3:
                            // Type 3 is handled only when the IQ has children; group IQs take
                            // precedence over the phonebook checks.
                            if (iq.hasChildren()) {
                                if (!MainScreen.isGroupIq(iq)) {
                                    if (!MainScreen.isPhonebookSync(iq)) {
                                        if (MainScreen.isPhonebookRoster(iq)) {
                                            // Builds two lists from the phonebook roster:
                                            // discovered holds each distinct JID once, and
                                            // newItems holds only those not yet in the contacts.
                                            // Both are posted together as one array. If there is
                                            // no phonebookroster child or it has no contacts, both
                                            // lists are posted as null.
                                            Vector discovered = null;
                                            Vector newItems = null;
                                            XmlElement phonebook = iq.getChild("phonebookroster");
                                            if (phonebook != null) {
                                                Vector contacts = phonebook.getChildrenNamed("contact");
                                                if (contacts != null) {
                                                    int count = contacts.size();
                                                    Enumeration en = contacts.elements();
                                                    discovered = new Vector(count);
                                                    newItems = new Vector(count);
                                                    Vector jids = new Vector();
                                                    while (en.hasMoreElements()) {
                                                        XmlElement contactElem = (XmlElement) en.nextElement();
                                                        // A missing or non-numeric guid throws here; the
                                                        // outer catch swallows it, so nothing from this IQ
                                                        // is posted.
                                                        int guid = Integer.parseInt(contactElem.getAttribute("guid"));
                                                        XmlElement entry = contactElem.getChild("entry");
                                                        XmlElement jidEl = entry.getChild("jid");
                                                        if (jidEl != null) {
                                                            String jid = jidEl.getText();
                                                            // The display name is the part of the JID before
                                                            // "@"; a JID without "@" makes substring throw,
                                                            // which ends the handling of this IQ.
                                                            RosterItem item = new RosterItem(jid,
                                                                    jid.substring(0, jid.indexOf("@")),
                                                                    "none",
                                                                    "none",
                                                                    0, null);
                                                            // Takes the name of the first phonebook entry whose
                                                            // guid matches.
                                                            for (int i = 0; i < MainScreen.getPhonebookEntries().length; i++) {
                                                                if (MainScreen.getPhonebookEntries()[i].guid == guid) {
                                                                    item.setPhonebookName(MainScreen.getPhonebookEntries()[i].getName());
                                                                    break;
                                                                }
                                                            }
                                                            // The jids vector removes duplicates: if a JID
                                                            // appears twice, only its first entry is kept.
                                                            if (!jids.contains(jid)) {
                                                                jids.addElement(jid);
                                                                if (ChatMessage.findContact(jid) == null) {
                                                                    newItems.addElement(item);
                                                                }
                                                                discovered.addElement(item);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            TransactionManager.getInstance().enqueue(new Object[]{discovered, newItems}, 3, 3);
                                        } else if (packetListener != null) {
                                            packetListener.onIq(iq, iqType);
                                        }
                                    } else {
                                        // Each "e" child pairs a local id "l" with a server guid
                                        // "g"; a value that does not parse leaves 0. Every entry
                                        // whose hashCode equals the local id gets the guid,
                                        // because the loop does not stop at the first match.
                                        XmlElement pb = iq.getChild("pb");
                                        if (pb != null) {
                                            Enumeration en = pb.getChildrenNamed("e").elements();
                                            while (en.hasMoreElements()) {
                                                Object obj = en.nextElement();
                                                XmlElement el = obj instanceof XmlElement ? (XmlElement) obj : null;
                                                if (el != null) {
                                                    int guid = 0;
                                                    int localId = 0;
                                                    try {
                                                        localId = Integer.parseInt(el.getAttribute("l"));
                                                    } catch (NumberFormatException ignored) {
                                                    }

                                                    try {
                                                        guid = Integer.parseInt(el.getAttribute("g"));
                                                    } catch (NumberFormatException ignored) {
                                                    }

                                                    for (int i = 0;
                                                            MainScreen.getPhonebookEntries() != null && i < MainScreen.getPhonebookEntries().length; i++) {
                                                        if (MainScreen.getPhonebookEntries()[i].hashCode() == localId) {
                                                            MainScreen.getPhonebookEntries()[i].guid = guid;
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // A reply without a pb child clears the phonebook and
                                            // resets the sync state.
                                            protocolHandler.clearPhonebook();
                                            MainScreen.resetPhonebookSync();
                                        }
                                        // A positive skip count skips a save: for example, 2 skips
                                        // the next two saves and the third one is written.
                                        if (UiHelper.syncSkipCount <= 0) {
                                            ChatMessage.savePhonebook(MainScreen.getPhonebookEntries());
                                        } else {
                                            UiHelper.syncSkipCount--;
                                        }
                                        // Schedules event 1 with a delay value of 10000, passing
                                        // this controller, whose handleEvent acts on event 1.
                                        ChatMessage.getScheduler().schedule((short) 1, 10000, this);
                                    }
                                } else {
                                    MainScreen.handleGroupIq(iq, iqType);
                                }
                            }
                            break;
                        case 4:
                            // Type 4 group IQs go to the group handler; all others go to
                            // packetListener if one is set.
                            if (!MainScreen.isGroupIq(iq)) {
                                if (packetListener != null) {
                                    packetListener.onIq(iq, iqType);
                                }
                            } else {
                                MainScreen.handleGroupIq(iq, iqType);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (OutOfMemoryError e) {
                MainScreen.logError("ServerConnectionController.processIqBlock()");
            } catch (Exception e) {
            }
        } else if (pkt instanceof MessageElement) {
            MessageElement msg = (MessageElement) pkt;
            String chatBody = msg.getChildText("body");
            String sender = msg.getAttribute("from");
            String threadId = msg.getThread();
            boolean isGroup = false;
            RosterItem rosterItem = null;
            try {
                // Receipts end here: a message marked as on the sender's server, or as received,
                // only updates Dispatcher by its id.
                if (msg.getChild("on-sender-server") != null) {
                    Dispatcher.getInstance().onSentToServer(msg.getAttribute("id"));
                } else if (msg.getChild("received") != null) {
                    Dispatcher.getInstance().onDelivered(msg.getAttribute("id"));
                } else {
                    // In type-3 messages the resource after "/" is a member nick, mapped to
                    // nick@domain. For example "room@x/alice" gives "alice@" + domain. The own
                    // user is skipped, and an existing roster item is reused before a new one is
                    // made. A sender without "/" marks the message as a group notice.
                    if (msg.getMessageType() == 3) {
                        int slashPos = sender.indexOf("/");
                        if (slashPos != -1) {
                            String nick = sender.substring(slashPos + 1);
                            String memberJid = nick + "@" + domain;
                            if (memberJid.compareTo(ChatMessage.getUserJid()) != 0) {
                                if (ChatMessage.findContact(memberJid) != null) {
                                    rosterItem = ChatMessage.findContact(memberJid).rosterItem;
                                }
                                if (rosterItem == null) {
                                    rosterItem = new RosterItem(memberJid, nick, null, null, 0, null);
                                }
                            }
                        } else {
                            isGroup = true;
                        }
                    } else {
                        // For other types the sender must be a known contact. If the contact has
                        // no roster item yet, one is built from it and cached on it, and
                        // conference senders are also registered as group chats the first time
                        // they are seen.
                        ContactRef ref = ChatMessage.findContact(sender);
                        if (ref != null) {
                            rosterItem = ref.rosterItem;
                            if (rosterItem == null) {
                                if (sender.toLowerCase().indexOf("@conference") != -1) {
                                    if (ChatMessage.findGroupChat(sender) == null) {
                                        ChatMessage.addGroupChat(new RosterItem(sender, null, null, null,
                                                0, null, false));
                                    }
                                }
                                rosterItem = new RosterItem(ref);
                                ref.rosterItem = rosterItem;
                            }
                        }
                    }
                    // The special kinds are checked in order and the first match wins; only a
                    // message that is none of them and not ignored reaches the type switch.
                    if (MainScreen.isNameUpdate(msg)) {
                        if (rosterItem != null) {
                            String updatedName = MainScreen.getUpdatedName(msg);
                            if (updatedName != null) {
                                rosterItem.setPhonebookName(updatedName);
                                ChatMessage.saveContact(rosterItem.getContact());
                                MainScreen.refreshView();
                                ContactUpdater.update(rosterItem);
                            }
                        }
                    } else if (MainScreen.isAccountUpdate(msg)) {
                        MainScreen.getAccountHandler().refresh(ChatMessage.getUserJid());
                    } else if (MainScreen.isRosterMessage(msg)) {
                        ChatMessage.onRosterMessage();
                        Vector rosterItems = MainScreen.getRosterItems(msg);
                        if (rosterItems != null) {
                            // Passes the sender's contact as the source, so adds from owners that
                            // are not services are forwarded to handleRosterChange; a sender not
                            // in the list passes none, as in the IQ path.
                            processRosterUpdates(rosterItem == null ? null : rosterItem.getContact(), sender, rosterItems);
                        }
                    } else if (MainScreen.isGroupInvite(msg)) {
                        String itemJid = MainScreen.getInviteJid(msg);
                        // The invite builds a group from the extension text, owned by the own
                        // contact, and a transaction named after the local part of the invitee's
                        // JID.
                        ContactRef invitee = ChatMessage.findContact(itemJid);
                        RosterItem inviteeItem = invitee == null ? null : invitee.rosterItem;
                        if (inviteeItem != null) {
                            String groupName = MainScreen.getExtensionText(msg);
                            ContactRef owner = ChatMessage.getOwnContact();
                            MainScreen.addGroup(groupName, owner.jid, true, null);
                            String itemNickname = itemJid.substring(0, itemJid.indexOf("@"));
                            ChatMessageTransaction trans = new ChatMessageTransaction(itemNickname);
                            trans.group = groupName;
                            trans.jid = itemJid;
                            protocolHandler.showGroupInvite(trans, inviteeItem);
                        }
                    } else if (MainScreen.isSystemNotice(msg)) {
                        ChatMessage.onSystemNotice();
                        protocolHandler.showSystemNotice(msg);
                    } else if (MainScreen.isAlert(msg)) {
                        ChatMessage.onAlert();
                        protocolHandler.showAlert(msg);
                    } else if (!MainScreen.isIgnored(msg)) {
                        switch (msg.getMessageType()) {
                            // A chat state of -1 means a plain message: it is counted, and a
                            // non-empty body is stored as type 1, with status and alert only when
                            // a statusListener is set. Any other state is a chat-state change
                            // shown without a body.
                            case 1:
                                if (rosterItem != null) {
                                    int state = msg.getChatState();
                                    if (state == -1) {
                                        ChatMessage.onMessageReceived();
                                        if (chatBody != null && chatBody.length() > 0) {
                                            ChatMessage.addMessage(1, new MainScreen(0, rosterItem.getJid(), rosterItem.getName(),
                                                    threadId, false), chatBody);
                                            protocolHandler.showMessage(rosterItem, chatBody, threadId, state);
                                            if (statusListener != null) {
                                                statusListener.onStatus(1);
                                                protocolHandler.alert(3);
                                            }
                                        }
                                    } else {
                                        // This branch runs only when state is not -1, so composing
                                        // is always true here.
                                        rosterItem.composing = state != -1;
                                        protocolHandler.showMessage(rosterItem, null, null, state);
                                    }
                                }
                                break;
                            case 2:
                                // Acknowledges the message by id, updates the contact's resource
                                // from the full sender JID and sets composing from the chat state.
                                // Status 2 and alert 2 follow only for a non-empty body.
                                if (rosterItem != null) {
                                    String deliveryId = msg.getAttribute("id");
                                    if (deliveryId != null) {
                                        MainScreen.ackMessage(rosterItem, deliveryId);
                                    }
                                    String resource = RosterItem.parseResource(sender);
                                    if (resource != null) {
                                        rosterItem.setResource(resource);
                                    }
                                    int state = msg.getChatState();
                                    rosterItem.composing = state != -1;
                                    protocolHandler.showMessage(rosterItem, chatBody, threadId, state);
                                    if (chatBody != null && chatBody.length() > 0) {
                                        if (statusListener != null) {
                                            statusListener.onStatus(2);
                                        }
                                        protocolHandler.alert(2);
                                    }
                                }
                                break;
                            case 3:
                                // The chat state is parsed only when MainScreen has chat states
                                // loaded; without it nothing is shown.
                                String chatType = MainScreen.getExtensionText(msg);
                                Object cs = null;
                                if (MainScreen.getChatState() != null) {
                                    cs = ChatState.findGroupConversation(chatType);
                                }
                                if (cs != null) {
                                    if (!isGroup) {
                                        if (rosterItem != null) {
                                            sender = rosterItem.getJid();
                                            String ownJid = ChatMessage.getOwnJid();
                                            // Drops the user's own echoes: an own JID starting
                                            // with the member JID (ignoring case) is skipped. For
                                            // example, "bob@d/res" starts with "bob@d".
                                            if (!ownJid.toLowerCase().startsWith(sender.toLowerCase())) {
                                                protocolHandler.showGroupMessage(cs, rosterItem, chatBody, threadId);
                                                if (chatBody != null && chatBody.length() > 0) {
                                                    if (statusListener != null) {
                                                        statusListener.onStatus(3);
                                                    }
                                                    protocolHandler.alert(2);
                                                }
                                            }
                                        }
                                    } else {
                                        MainScreen.showGroupNotice(cs, chatBody);
                                    }
                                }
                                break;
                            case 5:
                                // Errors with a null or empty body show nothing. Service errors
                                // get their own display. Error code 406 with class 3 and condition
                                // 5 is dropped silently, and everything else goes to showError. A
                                // missing code attribute reads as 0.
                                if (chatBody != null && chatBody.compareTo("") != 0) {
                                    if (MainScreen.isServiceError(msg)) {
                                        protocolHandler.showServiceError(chatBody);
                                    } else {
                                        XmlElement errorElem = msg.getErrorElement();
                                        int errCode = 0;
                                        if (errorElem != null) {
                                            errCode = TextWrap.parseInt(errorElem.getAttribute("code"), 0);
                                        }
                                        if (errCode == 406 && MainScreen.getErrorClass(msg) == 3
                                                && MainScreen.getErrorCondition(msg) == 5) {
                                            break;
                                        }
                                        protocolHandler.showError(chatBody, true, true);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                MainScreen.logError("ServerConnectionController.processMessageBlock()");
            } catch (Exception e) {
            }
        } else if (pkt instanceof PresenceElement) {
            PresenceElement p = (PresenceElement) pkt;
            try {
                // Presence is passed whole, with its type, to ChatMessage.handlePresence.
                ChatMessage.handlePresence(p, p.getPresenceType());
            } catch (OutOfMemoryError e) {
                MainScreen.logError("ServerConnectionController.processPresenceBlock()");
            } catch (Exception e) {
            }
        } else {
            try {
                String[] availMechs;
                int i;
                boolean compressOk;
                // DIGEST-MD5 is enabled the first time it is advertised, compared
                // case-insensitively. In TCP mode with compression allowed, the transport records
                // whether zlib is offered.
                if (MainScreen.isStreamFeatures(pkt)) {
                    if (!ChatMessage.isDigestEnabled()) {
                        availMechs = MainScreen.getMechanisms(pkt);
                        if (availMechs != null) {
                            for (i = 0; i < availMechs.length; i++) {
                                if (availMechs[i].toUpperCase().equals("DIGEST-MD5")) {
                                    ChatMessage.enableDigest();
                                    break;
                                }
                            }
                        }
                    }
                    if (connectionMode == 1 && tcpConnection.isEnabled()) {
                        availMechs = MainScreen.getCompressionMethods(pkt);
                        compressOk = false;
                        if (availMechs != null) {
                            for (i = 0; i < availMechs.length; i++) {
                                if (availMechs[i].toLowerCase().compareTo("zlib") == 0) {
                                    compressOk = true;
                                    break;
                                }
                            }
                        }
                        tcpConnection.setZlibSupported(compressOk);
                    }
                    // Before keep-alive, a TCP stream that should compress but is not yet
                    // compressed sends a zlib request and waits for the acknowledgement. Otherwise
                    // resetSession runs, except in BOSH mode before keep-alive, where it waits
                    // until a session-start block has set compressionPending.
                    if (!keepAliveStarted && connectionMode == 1
                            && tcpConnection.shouldCompress() && !tcpConnection.isCompressed()) {
                        dispatch(MainScreen.createCompressRequest("zlib"));
                    } else if (keepAliveStarted || connectionMode != 2 || compressionPending) {
                        listener.resetSession();
                    }
                } else if (MainScreen.isCompressionAck(pkt)) {
                    // A compression acknowledgement is answered with a stream restart built from
                    // it.
                    dispatch(MainScreen.createStreamRestart(pkt));
                } else if (!keepAliveStarted && MainScreen.isSessionStart(pkt)) {
                    compressionPending = true;
                    listener.resetSession();
                } else if (packetListener != null) {
                    packetListener.onPacket(pkt);
                }
            } catch (OutOfMemoryError e) {
                MainScreen.logError("ServerConnectionController.processJabberDataBlock()");
            } catch (Exception e) {
            }
        }

        // Runs after every block, including ones whose handling threw, but only in TCP mode.
        if (connectionMode == 1) {
            tcpConnection.resetKeepAlive();
        }

    }
}
