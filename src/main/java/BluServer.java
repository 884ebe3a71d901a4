/*
 * Runs this device's side of a Bluetooth game link. It makes the device discoverable and runs a
 * CLIENT_SERVICE BluConnection for the other side to connect to. It also uses a short-lived
 * TO_HANDSHAKE connection to send that service's URL and name to a handshake service. start() must
 * come before connect(), because starting the service builds the handshakeMessage that connect()
 * queues. The handshake reply carries a slot index, which then becomes the source of every
 * outgoing chunk, and messages and link events are passed to the listener.
 */
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class BluServer {

    private String serviceName;

    /**
     * Stays -2 until the handshake service assigns a slot.
     */
    protected int slot = -2;

    protected BluConnection handshakeConnection;

    private ServiceRecord serviceRecord = null;

    private final UUID uuid;

    protected DotsAndBoxesCanvas listener;

    private BluConnection serviceConnection;

    protected DataChunk handshakeMessage;

    /**
     * Creates the server's listener end service
     *
     * @param record
     * @param title
     * @param uuid
     * @param listener
     * @throws BluetoothStateException
     */
    public BluServer(ServiceRecord record, String title, UUID uuid, DotsAndBoxesCanvas listener) throws BluetoothStateException {

        LocalDevice localDevice = LocalDevice.getLocalDevice();

        localDevice.setDiscoverable(DiscoveryAgent.GIAC);

        log("maxConnections: " + BluetoothDiscovery.getMaxConnections());

        this.serviceName = title;

        this.uuid = uuid;

        this.listener = listener;

        serviceRecord = record;

    }

    public final void setListener(DotsAndBoxesCanvas listener) {
        this.listener = listener;
    }

    public final boolean start() {

        if (serviceConnection == null) {

            serviceConnection = new BluConnection(uuid, serviceName, false, false, false, this);

            return serviceConnection.start();

        } else {

            return serviceConnection.start();

        }

    }

    public final void stop() {

        if (serviceConnection != null) {

            serviceConnection.stop();

            serviceConnection = null;

        }

    }

    public final void close() {

        setListener(null);

        stop();
        
        closeClient();
		
    }
	
	private void closeClient() {
		
		if(handshakeConnection != null) {
			
			handshakeConnection.markStopped(); // NOTE thread will be null
			handshakeConnection = null;
			
		}
		
	}

    public final int getSlot() {
        return slot;
    }

    public final void sendCode(int code) {
        queueMessage(new DataChunk(code));
    }

    public final void sendBytes(byte[] data, int code) {

        DataChunk message = new DataChunk(data, code, slot);

        queueMessage(message);

    }

    /**
     * Overwrites the chunk's source with the current slot. start() must have run first, because
     * serviceConnection is used directly.
     */
    public final void queueMessage(DataChunk chunk) {

        chunk.source = slot;

        serviceConnection.enqueue(chunk);

        log("message queued: " + chunk.toString());

    }

    /**
     * Only chunks with flags of -1 or more reach the listener; chunks with lower flags are not
     * reported.
     */
    protected final void onSent(DataChunk sentChunk) {
        
        int status = sentChunk.getFlags();
        
        if(status > -1) {

        log("message sent: " + sentChunk.toString());

        if (listener != null) {
            listener.onMessageSent(sentChunk);
        }
        
        }

    }

    /**
     * Flags below -1 are control messages: -2 is a keep-alive, and -4 carries the slot in its
     * first data byte. Other values in that range are dropped.
     */
    protected final void onReceived(DataChunk received) {

        int flags = received.getFlags();

        if (flags < -1) {

            // keep-alive
            if (flags == -2) {
                return;
            }

            // slot assignment from the handshake service
            if (flags == -4) {

                slot = received.data[0];
                
                BluetoothDiscovery.rememberDevice(handshakeConnection.remoteAddress, handshakeConnection.remoteName);
                
                log("handshake service assigned slot index: " + slot);

                // Runs on the handshake worker's own thread. Clearing connected there ends its
                // pump loop, so the worker closes the link and exits.
                handshakeConnection.markStopped();

            }

        } else {

            log(received.toString());

            if (listener != null) {
                listener.receiveMessage(received);
            }

        }

    }

    public final boolean connect() {

        if (handshakeConnection == null) {

            handshakeConnection = new BluConnection(serviceRecord, this);

        }

        handshakeConnection.enqueue(handshakeMessage);

        return handshakeConnection.connect();

    }

    protected final void notifyConnected() {

        if (listener != null) {

            listener.onPlayerConnected(-1);

        }

    }

    private static final void log(String message) {
        // log output is discarded
    }

}
