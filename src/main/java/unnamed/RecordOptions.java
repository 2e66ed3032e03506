package unnamed;

import java.util.Enumeration;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * This class keeps and administrates the options for the application in a record
 * store.
 */
public class RecordOptions
{
    public static final String[] BAUD_RATES = new String[] { "300", "1200",
            "2400", "4800", "9600", "19200", "38400", "57600", "115200" };

    private RecordStore store;
    /**
     * Static, so all instances share the defaults passed last to any constructor.
     */
    private static String[] defaults;


    /**
     * Opens the options record store, recreates it if its version differs and
     * adds the missing default records.
     */
    public RecordOptions(final String storeName, final String version, final String[] defaults)
    {
        // getString() at the version check reads this array, so it must be assigned before the
        // store is opened.
        RecordOptions.defaults = defaults;

        // Open the store.
        try
        {
            try
            {
                store = RecordStore.openRecordStore(storeName, false);
                // Record 1 holds the version string. A mismatch deletes the whole store so old
                // records are not read against new defaults.
                final String storeVersion = getString(1, false);
                if (!version.equals(storeVersion))
                {
                    store.closeRecordStore();
                    store = null;
                    RecordStore.deleteRecordStore(storeName);
                }
            }
            catch (RecordStoreNotFoundException rsnfex)
            {
            }

            // A missing store and a version mismatch both reach here with store null, and both get
            // a fresh, empty store.
            if (store == null)
            {
                store = RecordStore.openRecordStore(storeName, true);
            }

            // Add missing records.
            final int currentRecords = store.getNumRecords();
            // Record IDs start at 1 and defaults[0] is never stored. A store with 3 records and 6
            // defaults gains defaults[4] and defaults[5] as records 4 and 5. Count and ID match
            // only while no record was deleted, since RMS never reuses record IDs.
            for (int i = currentRecords + 1; i < defaults.length; i++)
            {
                final byte[] nextData = defaults[i].getBytes();
                store.addRecord(nextData, 0, nextData.length);
            }
        }
        catch (RecordStoreException rsex)
        {
            rsex.printStackTrace();
        }
    }


    /**
     * Closes the record store permanently and release it for garbage collection.
     */
    public final void close()
    {
        try
        {
            store.closeRecordStore();
            store = null;
        }
        catch (RecordStoreException ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Returns the data of the specified option as a boolean value.
     *
     * @param index the index of the option record.
     * @param reset true to get a reset string, false to get the stored one.
     * @return true if the record contains the <tt>true</tt> string, false
     * otherwise.
     */
    public final boolean getBoolean(final int index, final boolean reset)
    {
        // Any text other than exactly "true", including "TRUE", gives false. A null string throws
        // NullPointerException.
        return getString(index, reset).equals("true");
    }


    /**
     * Returns the data of the specified option as an integer value.
     *
     * @param index the index of the option record.
     * @param reset true to get a reset string, false to get the stored one.
     * @return the value of the record as an integer.
     */
    public final int getInt(final int index, final boolean reset)
    {
        // Throws NumberFormatException on null or non-numeric text.
        return Integer.parseInt(getString(index, reset));
    }


    /**
     * Returns the data of the specified option as a long value.
     *
     * @param index the index of the option record.
     * @param reset true to get a reset string, false to get the stored one.
     * @return the value of the record as a long integer.
     */
    public final long getLong(final int index, final boolean reset)
    {
        // Throws NumberFormatException on null or non-numeric text.
        return Long.parseLong(getString(index, reset));
    }


    /**
     * Returns the data of the specified option as a string value.
     *
     * @param index the index of the option record.
     * @param reset true to get a reset string, false to get the stored one.
     * @return the data in the record as a string, null if the record contains
     * no data, or the default value if the record does not exist.
     */
    public final String getString(final int index, final boolean reset)
    {
        // The default is returned when reset is true or the record ID does not exist. An index
        // outside defaults throws ArrayIndexOutOfBoundsException first.
        String returnValue = defaults[index];
        if (!reset)
        {
            // Read the value from the record store
            try
            {
                final byte[] data = store.getRecord(index);
                // A record with no data gives null, not the default.
                returnValue = (data != null ? new String(data) : null);
            }
            catch (InvalidRecordIDException ex)
            {
            }
            catch (RecordStoreException ex)
            {
                // Other store errors also fall back to the default.
                ex.printStackTrace();
            }
        }
        return returnValue;
    }


    /**
     * Saves a new boolean value into the specified record.
     *
     * @param index the index of the option record.
     * @param value the boolean value for this record.
     */
    public final void setBoolean(final int index, final boolean value)
    {
        setString(index, String.valueOf(value));
    }


    /**
     * Saves a new integer value into the specified option record.
     *
     * @param index the index of the option record.
     * @param value the integer value for this record.
     */
    public final void setInt(final int index, final int value)
    {
        setString(index, String.valueOf(value));
    }


    /**
     * Saves a new long value into the specified option record.
     *
     * @param index the index of the option record.
     * @param value the long value for this record.
     */
    public final void setLong(final int index, final long value)
    {
        setString(index, String.valueOf(value));
    }


    /**
     * Saves an updated option value into the record store.
     *
     * @param index the index of the option record.
     * @param data the new value of the record as a string.
     */
    public final void setString(final int index, final String data)
    {
        try
        {
            final byte[] dataBytes = data.getBytes();
            // The record must already exist. Otherwise setRecord() throws
            // InvalidRecordIDException, which is only logged, and nothing is stored.
            store.setRecord(index, dataBytes, 0, dataBytes.length);
        }
        catch (RecordStoreException rsex)
        {
            rsex.printStackTrace();
        }
    }


    /**
     * Retrieves the best connection type to the GPS receiver supported by the
     * device.
     *
     * @return "loc", "btspp", "comm:" followed by the first serial port, or
     * "none".
     */
    public static String getConnectionType()
    {
        // Prefer the location API, unless the com.siemens.mp.mcc property is set.
        if (DeviceSupport.hasSystemProperty("microedition.location.version") && System.getProperty("com.siemens.mp.mcc") == null)
        {
            return "loc";
        }

        // Otherwise use Bluetooth, if available.
        if (DeviceSupport.hasBluetooth())
        {
            return "btspp";
        }
        else
        {
            // Otherwise use the first serial port, if any.
            final Enumeration ports = DeviceSupport.getCommPorts();
            if (ports.hasMoreElements())
            {
                // Only the first port is used; for example, a port named COM0 gives "comm:COM0".
                return "comm:" + ports.nextElement();
            }

            // No connection type is available.
            return "none";
        }
    }
}
