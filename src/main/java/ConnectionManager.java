import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;

/**
 * Holds one serving connection that takes client registrations, plus a fixed array of client
 * slots, and routes incoming messages to the canvas.
 */
public final class ConnectionManager {

	
	// serving connection
	private BluConnection connection;
	private int maxConnections;
	
	// client connections
	private BluConnection[] connections;

	// DotsAndBoxes game canvas instance
	protected DotsAndBoxesCanvas listener;
	
	protected final String serviceName;
	protected final UUID serviceUuid;
	
	// single DataChunk buffer (e.g. for client registration)
	protected DataChunk pendingMessage;
	
	
	/**
	 * The slot array is sized from the device's maximum connection count. When that property can't
	 * be read the count is 0 and no slots exist. Any failure is rethrown to the caller.
	 */
	public ConnectionManager(String serviceName, UUID serviceUuid,
			DotsAndBoxesCanvas listener) throws Exception {
		this.listener = listener;
		this.serviceName = serviceName;
		this.serviceUuid = serviceUuid;
		
		try {
			// set discoverability
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
			
			// get max allowed connections
			maxConnections = BluetoothDiscovery.getMaxConnections();
			
			// start server (client registration)
			startServer();
			
			// init client connection references settings
			connections = new BluConnection[maxConnections];
		} catch (Exception e) {
			throw e;
		} 
	}

	/**
	 * Switches the listener in use.
	 * @param listener
	 */
	public final void setListener(DotsAndBoxesCanvas listener) {
		this.listener = listener;
		
	}
	
	public final int getSlotCount() {
		return connections.length;
	}
	
	/**
	 * A slot counts as connected while its connection has a name. removeClient clears the name
	 * before freeing the slot.
	 */
	public final boolean isSlotConnected(int index) {
		
		// don't use if gone off index bounds (this should never happen!)
		if (index < 0 || index >= connections.length)
			return false;
		
		// check for active connection in specified slot
		if (connections[index] == null)
			return false;
		else 
			if (connections[index].name != null)
				return true;
			else
				return false;
	}

	public final String getClientName(int index) {
		if (!isSlotConnected(index))
			return null;
		
		// return connections name
		return connections[index].name;
	}
	
	public final boolean isSlotReady(int index) {
		if (!isSlotConnected(index)) 
			return false;
		
		// A slot whose connection is already active is reported as not ready, so connect() is only
		// tried on idle ones.
		if (isSlotActive(index))
			return false;

		// establish connection
		return connections[index].connect();
	} 
	
	public final boolean startServer() {
		if (connection != null) {
			return connection.start();
		}
		// create serving connection
		connection = new BluConnection(
				this.serviceUuid, this.serviceName,
				false,
				false,
				false,
				// callback handler
				this
		);
		// start serving connection
		return connection.start();
	}
	
	public final void stopServer() {
		if (connection != null) {
			connection.stop();
		}
	}
	
	/**
	 * The listener is dropped first so nothing is forwarded while connections stop. Client
	 * connections are stopped but stay in their slots.
	 */
	public final void shutdown() {
		// stop receive callback forwarding
		setListener(null);
		
		// stop server connection
		stopServer();
		
		// stop (client) connections
		for (int i = 0; i < connections.length; i++) {
			if (connections[i] != null) {
				connections[i].markStopped();
			}
		}
	}
	
	public final boolean isSlotActive(int index) {
		
		// don't use if out of index bounds (this should never happen!)
		if (index < 0 || index > connections.length - 1)
			return false;
		
		// check for active connection in specified slot
		if (connections[index] == null)
			return false;
		else 
			return connections[index].isConnected();
	}
	
	/**
	 * Empty slots and slots whose connection isn't connected both count as free. With no free slot
	 * the result is -2, because -1 means broadcast.
	 */
	public final int findFreeSlot() {
		for (int index = 0; index < connections.length; index++) {
			if (connections[index] == null ||
					connections[index].isConnected() == false) {
				// we found an unused slot
				return index;
			}
		}
		
		// return bad index for invalid use,
		// -1 is used for broadcast
		return -2;
	}
	
	public final void broadcastCode(int code) {
		// broadcast message to all clients
		broadcastExcept(new DataChunk(code), -1);
	}
	
	public final void broadcast(DataChunk message) {
		broadcastExcept(message, -1);
	}
	
	public final void broadcastExcept(DataChunk message, int skipIndex) {
		for (int i = 0; i < connections.length; i++) {
			if (connections[i] == null) 
				continue;

			if (i != skipIndex) {
				connections[i].enqueue(message);
			}
		}
	}
	
	protected final void handleMessage(DataChunk message) {
		// Flags below -1 are service messages: -2 is a ping, and -3 is a registration answered
		// with -4. Everything from -1 up is game data for the listener.
		if (message.getFlags() < -1) {
			// extended service messages are available from -2
			switch (message.getFlags()) {
			case -2:
				// ping from one of the clients
				if (listener != null) {
					listener.receiveMessage(message);
				}
				break;
			case -3:
				// user registration
				// store pending registration data
				pendingMessage = message;

				// The reply is the free index as a single byte, or -2 when no slot is free. The
				// slot isn't reserved here; registerClient searches again.
				int slotIndex = -2;
				try {
					slotIndex = findFreeSlot();
				} catch (Exception e) {
				}
				
				// send next free slot index as reply
				connection.enqueue(new DataChunk(new byte[] {
						(byte)slotIndex
					}
					, -4
				));
				break;
			}
		} else if (listener != null) {
		// not a service message, so it's game specific
		// forward it always
			listener.receiveMessage(message);
		}
	}
	
	public final void onConnectionLost(BluConnection connection) {
		// build connections index
		int connLostIndex = -2;
		for (int i = 0; i < connections.length; i++) {
			if (connections[i] == null) 
				continue;

			// find connection in array
			if (connections[i] == connection) {
				connLostIndex = i;
				break;
			}
		}

		// check if the lost connection is still registered
		BluConnection connection2 = null;
		// Only connections still held in a slot are reported. The serving connection and slots
		// freed by removeClient are ignored.
		if (connLostIndex >= 0 && connLostIndex < connections.length
				&& connections[connLostIndex] != null) {
			connection2 = connections[connLostIndex];
		}

		if (listener != null && connection2 != null)
		{
			// report the lost slot to the listener
			listener.reconnectSlot(connLostIndex);
		}
	}
	
	public final boolean isServing() {
		if (connection == null) {
			return false;
		}
		
		// return runner's state;
		return connection.running;
	}
	
	
	public final void onSent(DataChunk message) {
		// Only status for game messages (flags 0 and up) reaches the listener.
		if (message.getFlags() > -1) {
			if (listener != null) {
				listener.onMessageSent(message);
			}
		}
	}
	
	protected final void registerClient() {
		if (pendingMessage == null) {
			return;
		}
		
		int clientCount = 0;
		for (int i = 0; i < connections.length; i++) {
			if (isSlotActive(i)) {
				clientCount++;
			}
		}
		// Registration stops once this client fills the last slot. With maxConnections 3 and two
		// active clients, the server stops.
		if (connections.length == 1 
				|| clientCount + 1 == maxConnections) {
			// stop server
			stopServer();
		}
		
		// setup internal client object
		String name = null;
		String serviceStr = null;
		try {
			// The handshake payload is the client's service URL, then its name, both as UTF
			// strings. The device remembered below is the serving connection's peer, the one that
			// sent it.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(pendingMessage.data));
			serviceStr = dis.readUTF();
			name = dis.readUTF();
			dis.close();
		
			// remember client
			BluetoothDiscovery.rememberDevice(connection.remoteAddress, connection.remoteName);
	
		} catch (Exception e) {
			// a handshake that can't be read registers no one
			pendingMessage = null;
			return;
		}
		
		// find slot to register client to
		final int index = findFreeSlot();
		// -2: every slot is taken, so the client is not registered
		if (index < 0) {
			pendingMessage = null;
			return;
		}
			
		// create connection from client
		serviceStr += ";ReceiveMTU=48;TransmitMTU=48";
		
		// The URL asks for 48-byte receive and transmit MTUs.
		final BluConnection newConnection = new BluConnection(
				name, serviceStr, this, index
		);
		
		// register new connection at the specified index
		connections[index] = newConnection;
		
		// throw away pending message
		pendingMessage = null;
		
		// open connection to (new) client
		// Connecting runs on its own thread so registration returns at once. It makes up to 10
		// attempts one second apart, and only total failure is reported to the listener.
		new Thread() {
			private final BluConnection connection;
			private final int clientIndex;
			public final void run() {
				// try to connect to client several times
				boolean connected = false;
				for (int i = 0; i < 10; i++) {
					connected = connection.connect();

					if (connected) {
						break;
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				if (!connected) {
					if (listener != null) {
						// notify listener of disconnected player
						listener.onPlayerDisconnected(clientIndex);
					}
				}
			}
			
			
			{
				this.connection = newConnection;
				this.clientIndex = index;
			}
		}.start();
		
	}
	
	/**
	 * Clearing the name and the slot makes isSlotConnected false and keeps onConnectionLost from
	 * reporting this client.
	 */
	public final void removeClient(int index) {
		// close reference to that connection
		if (connections[index] != null) {
			connections[index].registered = true;
			connections[index].name = null;
			connections[index].markStopped();
			connections[index] = null;
		}
	}
}
