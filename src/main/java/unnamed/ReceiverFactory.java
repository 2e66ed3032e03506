package unnamed;

/**
 * A factory that provides the implementation of GPS receivers to the NMEA
 * input.
 */
public class ReceiverFactory
{
    /**
     * A static reference to the singleton instance.
     */
    private static ReceiverFactory instance;


    /**
     * Returns a reference to the singleton instance of the factory.
     *
     * @return the factory object.
     */
    public static ReceiverFactory getInstance()
    {
        // Created on the first call and reused, so the choice below is fixed for the rest of the
        // run.
        if (instance == null)
        {
            if (DeviceSupport.hasBluetooth())
            {
                try
                {
                    // The Bluetooth factory class is loaded by name.
                    final Class clazz = Class.forName("unnamed.BluetoothAddress");
                    // newInstance() needs a public no-argument constructor, and the cast fails
                    // unless the loaded class extends ReceiverFactory. Either failure falls back
                    // below.
                    instance = (ReceiverFactory) clazz.newInstance();
                }
                catch (final Exception ex)
                {
                    // Fall back to the base factory.
                    ex.printStackTrace();

                    instance = new ReceiverFactory();
                }
            }
            else
            {
                // Without Bluetooth, use the base factory.
                instance = new ReceiverFactory();
            }
        }
        return instance;
    }


    /**
     * Returns the name of the Bluetooth device if the actual GPS receiver is
     * implemented by Bluetooth.
     *
     * @return null in this base implementation.
     */
    public String getDeviceName()
    {
        // Callers must handle null, which this class always returns.
        return null;
    }
}
