import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Runs device inquiry and service search for one listener. Also keeps a static list of up to five
 * known devices stored in a record store.
 */
public final class BluetoothDiscovery implements DiscoveryListener {
	
	private LocalDevice localDevice = null;
	private DiscoveryAgent agent = null;
	private volatile Vector devices = null;
	private boolean inquiring = false;
	private ServiceRecord[] serviceRecords = null;
	private int searchId = -1;

	/**
	 * Shared by all instances. The oldest entry comes first, and rememberDevice caps the list at
	 * five.
	 */
	private static Vector knownDevices = new Vector(5);
	
	// attribute ids requested for each found service record
	private static final int[] attributeIds = new int[] {
			256,
			257,
			258,
			11
	};
	
	private DotsAndBoxesCanvas listener;
	
	public BluetoothDiscovery(DotsAndBoxesCanvas listener) {
		this.listener = listener;
		
		try {
			localDevice = LocalDevice.getLocalDevice();
		} catch (Exception e) { }
		devices = new Vector();
		agent = localDevice.getDiscoveryAgent();
	}
	
	/**
	 * Switches the listener in use.
	 * @param listener
	 */
	public final void setListener(DotsAndBoxesCanvas listener) {
		this.listener = listener;
		
	}
	
	/**
	 * Cancels an inquiry, if one is running.
	 * The corresponding {@link DiscoveryListener}
	 * is then notified of the canceled inquiry.
	 */
	public final void cancelInquiry() {
		agent.cancelInquiry(this);
	}
	
	/**
	 * Cancels a service search, if one is running.
	 * The corresponding {@link DiscoveryListener} is then notified of
	 * the canceled search.
	 */
	public final void cancelServiceSearch() {
		// searchId is -1 whenever no search is pending.
		if (searchId >= 0) {
			agent.cancelServiceSearch(searchId);
		}
	}
	
	
	/**
	 * Starts a device inquiry.
	 * @return <code>true</code> on successful inquiry start, <code>false</code>
	 * 			otherwise.
	 */
	public final boolean startInquiry() {
		return startInquiryWithAccess(DiscoveryAgent.GIAC);
	}
	
	/**
	 * false means an inquiry is already running, the local device is unavailable, or starting
	 * threw. true only means no exception: when the agent declines, the device list is cleared and
	 * inquiring stays false.
	 */
	private boolean startInquiryWithAccess(
			int accessCode
	) {
		// don't use if already inquiring
		if (inquiring) {
			return false;
		}
		// do not inquire if localDevice has no access
		try {
			LocalDevice.getLocalDevice();
		} catch (BluetoothStateException e) {
			return false;
		}
		// start device inquiry
		try {
			if (agent.startInquiry(accessCode, this)) {
				// inquiry successfully started
				inquiring = true;
			} else {
				// clear devices list
				devices.removeAllElements();
			}
			
			return true;
		} catch (Exception e) {
			// error
			inquiring = false;
			return false;
		}
	}
	
	/**
	 * Inquiry discovered a device.
	 * (non-Javadoc)
	 * @see javax.bluetooth.DiscoveryListener#deviceDiscovered(javax.bluetooth.RemoteDevice, javax.bluetooth.DeviceClass)
	 */
	public final void deviceDiscovered(RemoteDevice btDevice,
			DeviceClass cod) {
		// filter by major device class
		if ((cod.getMajorDeviceClass() & 1536) == 0) {
			return;
		}
		
		boolean duplicate = false;
		// Devices are matched by address. The listener is refreshed even when the device was
		// already listed.
		for (int i = 0; i < devices.size(); i++) {
			RemoteDevice currentInList = (RemoteDevice)devices.elementAt(i);
			
			if (currentInList.getBluetoothAddress()
					.equals(btDevice.getBluetoothAddress())) {
				duplicate = true;
				break;
			}
		}
		
		if (!duplicate) {
			devices.addElement(btDevice);
		}
		if (listener != null) {
			listener.refreshDeviceList();
		}
		
	}
	
	/**
	 * Inquiry completed or terminated. Report that to the listener.
	 * (non-Javadoc)
	 * @see javax.bluetooth.DiscoveryListener#inquiryCompleted(int)
	 */
	public final void inquiryCompleted(int condition) {
		// Cleared for every outcome. Only a normal completion goes on to fetch device names.
		inquiring = false;
		
		switch (condition) {
		case DiscoveryListener.INQUIRY_COMPLETED:
			if (listener != null)
				listener.fetchDeviceNames();
			break;
		case DiscoveryListener.INQUIRY_ERROR:
		case DiscoveryListener.INQUIRY_TERMINATED:
			// do nothing
		}
	}
	
	/**
	 * Starts the service search on the specified remote device.
	 * After {@link #serviceSearchCompleted(int, int)} was called, the
	 * found service records can be read using {@link #getServiceRecords}.
	 * @param device
	 */
	public final void searchServices(
			RemoteDevice device,
			UUID uuid
	) {
		// empty services list
		serviceRecords = null;
		
		// one single UUID to search for
		UUID[] uuids = new UUID[] {
			uuid
		};
		
		// start service search
		try {
            // Earlier records were dropped above, so getServiceRecords gives null until this
            // search reports some. If starting fails, the search completes at once with none.
            searchId = agent.searchServices(
                    attributeIds,
                    uuids,
                    device,
                    this
            );
            // result: cf. serviceSearchCompleted()
        } catch (BluetoothStateException e) {
            serviceSearchCompleted(searchId, DiscoveryListener.SERVICE_SEARCH_ERROR);
        } 
	}
	
	/**
	 * Service search completed, servicesDiscovered()
	 * for every matching service was already invoked.
	 * (non-Javadoc)
	 * @see javax.bluetooth.DiscoveryListener#serviceSearchCompleted(int, int)
	 */
	public final void serviceSearchCompleted(int transID, int respCode) {
		// Reached for every response code, including errors and no records found.
		searchId = -1;
		if (listener != null) {
			listener.onServiceSearchCompleted();
		}
	}
	
	/**
	 * Service discovered on remote device.
	 * (non-Javadoc)
	 * @see javax.bluetooth.DiscoveryListener#servicesDiscovered(int, javax.bluetooth.ServiceRecord[])
	 */
	public final void servicesDiscovered(int transID, ServiceRecord[] records) {
		// Each batch replaces the previous one, so only the last batch of a search is kept.
		serviceRecords = records;
	}
	
	public final boolean isInquiring() {
		return inquiring;
	}
	
	/**
	 * Returns a {@link Vector} object of {@link RemoteDevice}s.
	 * @return
	 */
	public final Vector getDevices() {
		// This is the live list, still changed by inquiry callbacks.
		return devices;
	}
	
	/**
	 * Returns a {@link ServiceRecord}[] object.
	 * @return
	 */
	public final ServiceRecord[] getServiceRecords() {
		return serviceRecords;
	}
	
	
	/**
	 * Adds the specified bluetooth address and associated
	 * bluetooth name to the list of known devices.
	 * @param btAddr
	 * @param name
	 */
	public static final void rememberDevice(String btAddr, String name) {
		if (btAddr == null || name == null) {
			return;
		}

		boolean duplicate = false;
		for (int i = 0; i < knownDevices.size(); i++) {
			BluetoothDeviceInfo currentInList = (BluetoothDeviceInfo)knownDevices.elementAt(i);
			
			// A known address only gets its name updated and keeps its place in the list.
			if (currentInList.getAddress()
					.compareTo(btAddr) == 0) {
				currentInList.setName(name);
				
				duplicate = true;
				break;
			}
		}
		
		if (!duplicate) {
			knownDevices.addElement(
					new BluetoothDeviceInfo(btAddr, name)
			);

			// remove oldest element when exceeding maximum
			if (knownDevices.size() > 5) {
				knownDevices.removeElementAt(0);
			}
		}
	}
	
	/**
	 * 
	 * @param recordStoreName
	 * @see javax.microedition.rms.RecordStore
	 */
	public static final void loadDevices(String recordStoreName) {
		RecordStore rs = null;
		byte[] temp = null;
		try {
			rs = RecordStore.openRecordStore(recordStoreName, false);

			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			temp = re.nextRecord();
			
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(temp));
			
			// Record layout: one byte count, then address and name as UTF pairs. Only the first
			// enumerated record is read. A missing store leaves the list unchanged; a read error
			// part way leaves a partial list.
			byte length = dis.readByte();
			knownDevices = new Vector(length);
			for (int i = 0; i < length; i++) {
				// add temp device to list
				BluetoothDeviceInfo btDeviceInfo = new BluetoothDeviceInfo(
						dis.readUTF(),
						dis.readUTF()
				);
				knownDevices.addElement(btDeviceInfo);
			}
			dis.close();
			
		} catch (Exception e) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) { }
			}
		}
	}
	
	/**
	 * 
	 * @param recordStoreName
	 * @see javax.microedition.rms.RecordStore
	 */
	public static final void saveDevices(String recordStoreName) {
		RecordStore rs = null;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// write amount of known devices
			dos.writeByte(knownDevices.size());
			// write address and name of each known device
			for (int i = 0; i < knownDevices.size(); i++) {
				BluetoothDeviceInfo btDeviceInfo = (BluetoothDeviceInfo)knownDevices.elementAt(i);
				dos.writeUTF(btDeviceInfo.getAddress());
				dos.writeUTF(btDeviceInfo.getName());
			}
			byte[] temp = baos.toByteArray();
			dos.close();
			
			rs = RecordStore.openRecordStore(recordStoreName, true);
			
			// check for available space
			if (rs.getSizeAvailable() < temp.length * 2) {
				return;
			}
			
			// A single record holds the whole list and is overwritten once it exists.
			if (rs.getNumRecords() < 1) {
				rs.addRecord(temp, 0, temp.length);
			} else {
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				rs.setRecord(re.nextRecordId(), temp, 0, temp.length);
			}
		} catch (Exception e) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) { }
			}
		}
	}
	
	
	/**
	 * 
	 * @return
	 */
	public static final Vector getKnownDevices() {
		return knownDevices;
	}
	
	/**
	 * Returns how many bluetooth connections are allowed at a time.
	 * @return
	 */
	public static final int getMaxConnections() {
		try {
			// A missing or non-numeric property gives 0.
			return Integer.parseInt(LocalDevice.getProperty("bluetooth.connected.devices.max"));
		} catch(Exception e) {
		}
		
		// property not available
		return 0;
	}
	
}
