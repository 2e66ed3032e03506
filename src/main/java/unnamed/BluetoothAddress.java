/*
 * Reports the local Bluetooth address as the device name, or prints the stack trace and returns
 * null if it cannot be read.
 */
package unnamed;

import javax.bluetooth.LocalDevice;

public final class BluetoothAddress extends ReceiverFactory
{
    public final String getDeviceName()
    {
	/* Get the LocalDevice local address */
	try {
	    return(LocalDevice.getLocalDevice().getBluetoothAddress());
	} catch (Exception e) {
	    e.printStackTrace();
	    return(null);
	}
    }
}
