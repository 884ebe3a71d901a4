/*
 * Extends RemoteDevice to keep the address given to the constructor and a name that getName
 * returns as stored and that setName, reachable from within the package, can replace.
 */
import javax.bluetooth.RemoteDevice;

public final class BluetoothDeviceInfo extends RemoteDevice
{
    private final String address;
    private String name;
    
    public BluetoothDeviceInfo(String address, String name)
    {
        super(address);
        this.address = address;
        this.name = name;
    }

    public final String getAddress()
    {
    	return address;
    }

    public final String getName()
    {
    	return name;
    }

    protected final void setName(String newName)
    {
        name = newName;
    }
    
}
