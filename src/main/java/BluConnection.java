/*
 * Runs one end of an L2CAP link on its own thread, in one of four roles: accepting handshake
 * callers, connecting to a handshake service, accepting callers to a BluServer's own service, or
 * connecting out to a registered client. Service roles call start(), which opens a notifier so
 * that run() can accept callers one after another. Outgoing roles call connect(), which opens the
 * link before run() starts. run() then drives pump(), which reads at most one incoming message,
 * sends the head of the queue or a keep-alive, and hands each received or sent chunk to the owning
 * BluServer or ConnectionManager. Each message travels as a one-byte packet count followed by that
 * many MTU-sized packets.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluConnection implements Runnable {

    /**
     * Indexed by role and used only in log text, so its order must match the four role constants
     * below.
     */
    private static final String[] roleNames = {"HANDSHAKE_SERVICE", "TO_HANDSHAKE", "CLIENT_SERVICE", "TO_CLIENT"};
    private static final int HANDSHAKE_SERVICE = 0;

    private static final int TO_HANDSHAKE = 1;

    private static final int CLIENT_SERVICE = 2;
    private static final int TO_CLIENT = 3;

    private final int role;

    /**
     * Client slot index, used only in the TO_CLIENT role for listener callbacks and logging.
     */
    private int slot;

    /**
     * Set for HANDSHAKE_SERVICE and TO_CLIENT; it receives incoming messages, sent notices and
     * connection loss.
     */
    private ConnectionManager slotOwner;

    /**
     * Set for CLIENT_SERVICE and TO_HANDSHAKE; it takes the callbacks that slotOwner gets in the
     * other roles.
     */
    private BluServer owner;

    /**
     * Outgoing chunks in order: enqueue appends, and pump sends and removes the head, one chunk
     * per pass.
     */
    private Vector queue;

    /**
     * Handshake service URL for the TO_HANDSHAKE role, taken from the discovered record with no
     * authentication or encryption.
     */
    private String serviceUrl;
    private String clientUrl;

    protected L2CAPConnectionNotifier notifier;
    private L2CAPConnection connection;

    public String name;
    private Thread thread;

    /**
     * running keeps run() accepting or looping; connected keeps the inner pump loop going. stop()
     * and markStopped clear these from outside the pump logic.
     */
    protected boolean running = false;
    private boolean connected = false;
    /**
     * True only while blocked in acceptAndOpen, which tells stop() that it must close the notifier
     * to release the worker.
     */
    protected boolean waitingForAccept = false;

    /**
     * Read only by the CLIENT_SERVICE role: if the link drops while this is still false, the
     * listener is asked to quit.
     */
    protected boolean registered = false;

    private String url;

    protected String remoteAddress;
    protected String remoteName;

    /**
     * Starts at zero, so the first idle pass sends a keep-alive at once.
     */
    private long lastSendTime;

    private static final void log(Object obj) {
        // log output is discarded
    }

    // creates the client service owned by a BluServer
    protected BluConnection(UUID uuid, String serviceName, boolean isEncrypted, boolean isAuthorized, boolean isAuthenticated, BluServer owner) {

        this(CLIENT_SERVICE);

        this.owner = owner;

        // Requests 48-byte MTUs; sendMessage and receivePacket work with whatever MTUs the opened
        // connection reports.
        url = "btl2cap://localhost:" + uuid.toString() + ";name=" + serviceName + ";ReceiveMTU=" + 48 + ";TransmitMTU=" + 48 + ";authenticate=" + isAuthenticated + ";authorize=" + isAuthorized + ";encrypt=" + isEncrypted;

    }

    // creates the handshake service
    protected BluConnection(UUID uuid, String serviceName, boolean isEncrypted, boolean isAuthorized, boolean isAuthenticated, ConnectionManager connectionManager) {

        this(HANDSHAKE_SERVICE);

        url = "btl2cap://localhost:" + uuid + ";name=" + serviceName + ";ReceiveMTU=" + 48 + ";TransmitMTU=" + 48 + ";authenticate=" + isAuthenticated + ";authorize=" + isAuthorized + ";encrypt=" + isEncrypted;

        slotOwner = connectionManager;

    }

    // creates connection to client
    protected BluConnection(String clientName, String clientUrl, ConnectionManager manager, int clientSlot) {

        this(TO_CLIENT);

        slotOwner = manager;
        this.clientUrl = clientUrl;
        name = clientName;
        slot = clientSlot;

    }

    // creates connection to the handshake service
    protected BluConnection(ServiceRecord serviceRecord, BluServer owner) {

        this(TO_HANDSHAKE);

        serviceUrl = serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        this.owner = owner;

    }

    /**
     * Base for the four constructors: it fixes the role and creates the empty send queue.
     */
    private BluConnection(int role) {

        this.role = role;

        queue = new Vector();

    }

    /**
     * For service roles: opens the notifier from url and starts the worker, which then accepts
     * callers. Returns false if the worker is still running or if the notifier cannot be opened.
     */
    protected final boolean start() {

        if (thread != null && running) {
            log("starting thread failed: worker thread is still running (" + roleNames[role] + ")");
            return false;
        }

        try {

            notifier = (L2CAPConnectionNotifier) Connector.open(url);

        } catch (Exception e) {

            log("failed to create connectionNotifier: " + e);
            return false;
        }

        // The client service publishes its own connection URL and the device's friendly name, both
        // written with writeUTF. This must follow the notifier opening, because the URL is read
        // from that notifier's service record.
        if (role == CLIENT_SERVICE) {

            try {

                String clientServiceUrl = getServiceUrl();
                String friendlyName = LocalDevice.getLocalDevice().getFriendlyName();

                log("clientServiceUrl: " + clientServiceUrl);
                log("friendlyName: " + friendlyName);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos;

                dos = new DataOutputStream(baos);

                dos.writeUTF(clientServiceUrl);
                dos.writeUTF(friendlyName);

                // Stored on the owner rather than queued here, because BluServer.connect sends it
                // over the separate handshake connection.
                owner.handshakeMessage = new DataChunk(baos.toByteArray(), -3, -2);

                dos.close();
                baos.close();

            } catch (Exception e) {
                log("failed to create registration message: " + e);
                return false;
            }
            
        }

        thread = new Thread(this);
        thread.start();

        return true;

    }

    /**
     * For outgoing roles: opens the link on the calling thread, reports it through onConnected,
     * then starts the worker to pump it. On failure the listener receives onPlayerDisconnected,
     * with -1 when a BluServer owns this connection and with the client slot otherwise, and false
     * is returned.
     */
    protected final boolean connect() {

        if (thread != null && running) {
            log("starting thread failed: worker thread is still running (" + roleNames[role] + ")");
            return false;
        }

        // This local url hides the field: TO_CLIENT dials the registered client URL, and
        // TO_HANDSHAKE dials serviceUrl.
        String url = role == TO_CLIENT ? clientUrl : serviceUrl;
        log(roleNames[role] + " connecting to: " + url);
        try {

            connection = (L2CAPConnection) Connector.open(url);
            connected = true;
            onConnected();

            thread = new Thread(this);
            thread.start();
            
            return true;

        } catch (Exception e) {

            log("connect failed: " + e);
            connected = false;
            running = false;

            if (owner != null) {
                if (owner.listener != null) {
                    owner.listener.onPlayerDisconnected(-1);
                }
            } else if (slotOwner != null) {
                log("couldnt connect client slot " + slot);
                if (slotOwner.listener != null) {
                    slotOwner.listener.onPlayerDisconnected(slot);
                }
            }

            return false;

        }

    }

    /**
     * Reads back the service record that the stack built for the open notifier; the returned URL
     * requests no authentication or encryption.
     */
    private String getServiceUrl() throws BluetoothStateException {

        LocalDevice ld = LocalDevice.getLocalDevice();
        ServiceRecord rec = ld.getRecord(notifier);
        return rec.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);

    }

    /**
     * Ends the current link without closing anything itself. Clearing connected makes the pump
     * loop exit, and run() then closes the connection. running is left untouched, so a service
     * role goes back to accepting.
     */
    protected final void markStopped() {
        connected = false;
        thread = null;
        log("stopped (" + roleNames[role] + ") " + (role == TO_CLIENT ? slot + "" : ""));
    }

    /**
     * the main loop - receives and sends messages
     */
    public final void run() {

        running = true;

        while (running) {

            // Service roles block here for the next caller on every loop pass; outgoing roles
            // arrive already connected by connect().
            if (role == CLIENT_SERVICE || role == HANDSHAKE_SERVICE) {

                try {

                    waitingForAccept = true;
                    log(roleNames[role] + " waiting for the service consumer to connect ... \\\\");
                    connection = notifier.acceptAndOpen();
                    waitingForAccept = false;

                    connected = true;

                    onConnected();

                } catch (IOException ex) {
                    log(roleNames[role] + " accept and open failed: " + ex);

                    // With connected false the pump loop is skipped, but the role handling below
                    // still runs once; for example, HANDSHAKE_SERVICE still calls registerClient.
                    running = false;
                    connected = false;

                }

            }

            while (connected) {

                boolean pumpResult = pump();

                // connected is read again after pump returns, so a stop() or markStopped made
                // during the pass, even by a handler inside pump, ends the loop even when pump
                // succeeded.
                connected = connected && pumpResult;

            }

            closeConnection();

            // Outgoing roles end the thread after one link. Service roles leave running set and
            // loop back to accept another caller.
            if (role == TO_HANDSHAKE) {

                running = false;

            } else if (role == TO_CLIENT) {

                slotOwner.onConnectionLost(this);
                running = false;

            } else if (role == CLIENT_SERVICE) {

                if (owner.listener != null && !registered) {

                    owner.listener.requestQuit();

                }

            } else if (role == HANDSHAKE_SERVICE) {

                // Called each time a handshake caller's link ends, and also after a failed accept.
                slotOwner.registerClient();

            }

            log(roleNames[role] + " END OF SERVICE LOOP - mIsRunning: " + running);

        }

        // Reached only once running is false; for outgoing roles notifier is null, so this does
        // nothing.
        closeNotifier();
        log(roleNames[role] + " THREAD ENDED");

    }

    /**
     * notifier is set to null only when close succeeds, so any later call after a successful close
     * does nothing.
     */
    private void closeNotifier() {

        if (notifier != null) {

            try {

                log(roleNames[role] + " closing connectionNotifier...");

                notifier.close();

                notifier = null;
                log(roleNames[role] + " connectionNotifier closed");

                log(roleNames[role] + " service stopped");

            } catch (IOException ex) {
                log(roleNames[role] + " stopping service failed: " + ex);

            }

        }
    }

    /**
     * One pass over the link. It reads at most one incoming message, then sends at most one queued
     * chunk; when the queue is empty and more than 5000 ms have passed since the last send, it
     * sends a keep-alive instead. Any failure returns false, which ends the link, and a null
     * connection counts as a failure.
     */
    private boolean pump() {

        boolean ready;

        try {

            ready = connection.ready();

        } catch (IOException ex) {
            log(roleNames[role] + " error on connection.ready: " + ex);

            return false;

        } catch (NullPointerException e) {

            log(roleNames[role] + " mConnection is null (at ready())");
            return false;

        }

        // Receiving only when ready() reports data keeps the worker from blocking in receive, so
        // it can still send.
        if (ready) {

            DataChunk received = null;
            try {
                received = receiveMessage(connection);
            } catch (Exception e) {
                log(roleNames[role] + " error receiving message: " + e);
                return false;
            }

            if (received != null) {

                handleReceived(received);

            }
        }

        // The head is removed only after a successful send, inside finishSend, so a failed send
        // leaves it queued.
        if (!queue.isEmpty()) {

            DataChunk chunk = (DataChunk) queue.firstElement();

            try {
                sendMessage(chunk, connection);
                finishSend(chunk);
                lastSendTime = System.currentTimeMillis();
            } catch (Exception e) {
                log(roleNames[role] + " send failed");
                return false;
            }

        } else {

            try {

                if (System.currentTimeMillis() - lastSendTime > 5000) {

                    // keep-alive ping
                    int source = -2;

                    // Keep-alive source by role: -3 for the handshake service, the assigned slot
                    // for the client service, -1 toward a client, and the default -2 for
                    // TO_HANDSHAKE.
                    switch (role) {
                        case HANDSHAKE_SERVICE:
                            source = -3;
                            break;
                        case CLIENT_SERVICE:
                            source = owner.getSlot();
                            break;
                        case TO_CLIENT:
                            source = -1;
                            break;
                    }

                    sendControl(source, connection);

                    lastSendTime = System.currentTimeMillis();

                }

            } catch (Exception e) {
                log(roleNames[role] + " ping failed");
                return false;
            }

        }

        // This loop polls rather than blocks, so yielding lets other threads run between passes.
        Thread.yield();

        return true;

    }

    /**
     * Tells the owning side about the new link, then caches the peer's address and name. BluServer
     * reads these from its handshake link when it stores the device after slot assignment. If
     * reading them fails, the failure is only logged and the earlier values stay.
     */
    private void onConnected() {

        if (owner != null) {

            switch (role) {
                case CLIENT_SERVICE:
                    owner.notifyConnected();
                    break;
                case TO_HANDSHAKE:
                    break;
            }

        } else if (slotOwner != null) {
            switch (role) {
                case HANDSHAKE_SERVICE:
                    break;
                case TO_CLIENT:
                    if (slotOwner.listener != null) {
                        slotOwner.listener.onPlayerConnected(slot);
                    }
                    break;
            }

        }

        log("connection established " + roleNames[role]);

        try {

            RemoteDevice remote = RemoteDevice.getRemoteDevice(connection);

            remoteAddress = remote.getBluetoothAddress();

            // Passing false lets the stack answer with a known name instead of querying the remote
            // device again.
            remoteName = remote.getFriendlyName(false);

        } catch (IOException ex) {
            log("failed to get remote device bluetooth adress: " + ex);
        }

    }

    /**
     * Reports the chunk to the owning side before removing it. removeElement drops the first
     * element equal to it, which is the head just sent.
     */
    private void finishSend(DataChunk chunk) {

        switch (role) {
            case HANDSHAKE_SERVICE:
            case TO_CLIENT:
                slotOwner.onSent(chunk);
                break;
            case CLIENT_SERVICE:
            case TO_HANDSHAKE:
                owner.onSent(chunk);
                break;
        }

        queue.removeElement(chunk);

    }

    /**
     * Handler exceptions are caught and logged, so a failing handler does not end the link.
     */
    private void handleReceived(DataChunk received) {

        log("message received: " + received);

        try {

            switch (role) {
                case HANDSHAKE_SERVICE:
                case TO_CLIENT:
                    slotOwner.handleMessage(received);
                    break;
                case CLIENT_SERVICE:
                case TO_HANDSHAKE:
                    owner.onReceived(received);
                    break;
            }

        } catch (Exception e) {
            log(" error at BluListener.messageReceived(): " + e);
        }

    }

    private void closeConnection() {

        if (connection != null) {

            try {

                connection.close();
                connection = null;

            } catch (IOException ex) {
                log(roleNames[role] + " failed to close connection");
            }

        }

    }

    /**
     * Vector methods are synchronized, so other threads can append while the worker sends.
     */
    protected final void enqueue(DataChunk chunk) {
        log("message queued: " + chunk);
        queue.addElement(chunk);
    }

    /**
     * Asks the worker to finish. It does not close an open connection; run() does that once pump
     * returns. If the worker is blocked accepting, closing the notifier is what lets it leave
     * acceptAndOpen.
     */
    protected final void stop() {

        log(roleNames[role] + " stopping service ... " + this);
        running = false;
        connected = false;

        thread = null;

        if (waitingForAccept) {
            closeNotifier();
        }

    }

    // <editor-fold defaultstate="collapsed" desc="send/receive message">
    private static DataChunk keepAliveMessage;

    /**
     * A single chunk, with one zero data byte and both values -2, is shared by every connection;
     * sendControl overwrites its source before each send.
     */
    private static DataChunk getKeepAliveMessage() {

        if (keepAliveMessage == null) {
            keepAliveMessage = new DataChunk(new byte[]{0}, -2, -2);
        }

        return keepAliveMessage;

    }

    private void sendControl(final int source, final L2CAPConnection conn) throws Exception {

        DataChunk ping = getKeepAliveMessage();

        ping.source = source;

        sendMessage(ping, conn);

    }

    /**
     * Receives one packet into a buffer the size of the receive MTU and returns a copy trimmed to
     * the received length; for example, 10 bytes with an MTU of 48 give a 10-byte array. Returns
     * null if the MTU is not positive.
     */
    private byte[] receivePacket(L2CAPConnection connection) throws IOException {

        byte[] data = null;

        final int maxInboundMTU = connection.getReceiveMTU();

        if (maxInboundMTU > 0) {

            byte[] incomingData = new byte[maxInboundMTU];

            int length = connection.receive(incomingData);
            data = new byte[length];
            System.arraycopy(incomingData, 0, data, 0, length);

        }

        return data;
    }

    /**
     * Reads a header packet whose first byte is the number of packets to follow, then reads that
     * many packets and rebuilds a DataChunk from their joined bytes. Each packet is placed at a
     * multiple of the first packet's length. This matches sendMessage, where every packet is a
     * full MTU long, so the last packet's zero padding stays in the buffer after the encoded
     * chunk.
     */
    private DataChunk receiveMessage(L2CAPConnection connection) throws Exception {

        DataInputStream dis = null;

        DataChunk incoming = null;

        int packetCount = 0;

        try {

            byte[] data;
            data = receivePacket(connection);

            if (data == null || data.length < 1) {
                throw new IOException("empty packet header");
            }

            // The count is read as a signed byte, so a value that reads as zero or negative is
            // rejected below.
            packetCount = data[0];

            if (packetCount < 1) {
                throw new IOException("invalid packet count: " + packetCount);
            }

            log("receiveMessage needs to fetch " + packetCount + " packets");

        } catch (Exception e) {
            throw e;
        }

        // Now gather the rest of the packets
        Vector packets = new Vector(packetCount);

        int i = 0;

        try {

            for (i = 0; i < packetCount; i++) {

                packets.addElement(receivePacket(connection));

            }

        } catch (Exception e) {
            log("failed to get packet number " + i);

            throw e;
        }

        log("received " + packets.size() + " packets");

        int bufpos = 0;

        // For example, three 48-byte packets give a 144-byte buffer filled at offsets 0, 48 and
        // 96; Math.min keeps a longer packet from overrunning its slot.
        final int packetSize = ((byte[]) packets.elementAt(0)).length;

        byte[] data = new byte[packetSize * packets.size()];

        for (int j = 0; j < packets.size(); j++) {

            byte[] d = (byte[]) packets.elementAt(j);

            System.arraycopy(d, 0, data, bufpos, Math.min(d.length, packetSize));

            bufpos += packetSize;

        }

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        dis = new DataInputStream(bais);

        incoming = new DataChunk(dis);

        dis.close();
        bais.close();

        return incoming;

    }

    /**
     * Encodes the source and flags as one byte each, then the data length as a 4-byte int, then
     * the data bytes. These are sent as a one-byte packet count followed by MTU-sized packets,
     * each allocated at full MTU and so zero-padded at the end. For example, 6 header bytes plus
     * 100 data bytes at MTU 48 give 106 bytes, sent as three 48-byte packets that hold 48, 48 and
     * 10 bytes.
     */
    private void sendMessage(DataChunk message, L2CAPConnection connection) throws Exception {

        int mtu = connection.getTransmitMTU();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos;

        dos = new DataOutputStream(baos);

        dos.writeByte(message.source);

        dos.writeByte(message.flags);

        // write the data to the stream, if exists
        if (message.data != null) {
            dos.writeInt(message.data.length);
            dos.write(message.data, 0, message.data.length);
        } else {
            dos.writeInt(0);
        }

        dos.flush();

        byte[] data = baos.toByteArray();

        dos.close();

        // send the outgoing message in multiple packets
        Vector packets = new Vector();

        int i = 0;

        while (i < data.length) {

            byte[] packet = new byte[mtu];

            int fromSource = i;
            int toDest = 0;

            // A final packet that is filled exactly also takes this branch, and then toDest equals
            // mtu.
            if (i + mtu >= data.length) {

                // the last packet is the reminder
                toDest = data.length - i;

            } else {

                toDest = mtu;

            }

            System.arraycopy(data, fromSource, packet, 0, toDest);

            packets.addElement(packet);

            i += toDest;

        }

        // first the # of packets, then the packets themselves
        connection.send(new byte[]{(byte) packets.size()});

        for (int j = 0; j < packets.size(); j++) {

            connection.send((byte[]) packets.elementAt(j));

        }

    }
    // </editor-fold>

    public final boolean isConnected() {
        return connected;
    }
}
