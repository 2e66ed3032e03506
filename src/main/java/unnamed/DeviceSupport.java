package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Device specific services. Platform specific subclasses are
 * selected by {@link #getInstance()}.
 */
public class DeviceSupport {

    private static final String[] imeiKeys = new String[] {
        "com.siemens.mp.imei",
        "com.sonyericsson.imei",
        "com.sonyericsson.IMEI",
        "phone.imei",
        "IMEI",
        "com.nokia.IMEI",
        "device.imei",
    };

    // Guards creation of the instance.
    public static Object lock = new Object();
    private static DeviceSupport instance;

    /**
     * Searches for and returns a list of comm interfaces.
     */
    public static Enumeration getCommPorts() {
        Vector v = new Vector();
        String ports = System.getProperty("microedition.commports");
        if (ports != null) {
            int fromIdx = 0, nextComma;
            do {
                // Search for comma:
                nextComma = ports.indexOf(',', fromIdx);
                String name;
                if (nextComma != -1) {
                    name = ports.substring(fromIdx, nextComma);
                } else {
                    name = ports.substring(fromIdx);
                }
                fromIdx = nextComma + 1;
                v.addElement(name);
            } while (nextComma != -1);
        }
        return v.elements();
    }


    /**
     * Returns true if Bluetooth is supported.
     */
    public static boolean hasBluetooth() {
        return classExists("javax.bluetooth.LocalDevice");
    }

    /**
     * Returns the IMEI number of this device, or null if not available.
     */
    public static String getImei() {
        String imei = null;
        int i = 0;
        while (imei == null && i < imeiKeys.length) {
            imei = System.getProperty(imeiKeys[i++]);
        }
        if (imei != null) {
            StringBuffer b = new StringBuffer(imei);
            if (imei.startsWith("IMEI")) {
                b.delete(0, 4);
            }
            i = 0;
            while (i < b.length()) {
                if (b.charAt(i) == '-') b.deleteCharAt(i);
                else ++i;
            }
            imei = b.toString().trim();
        }
        return imei;
    }

    /**
     * Determines whether the specified class exists.
     */
    public static boolean classExists(String className) {
        boolean exists;
        try {
            Class.forName(className);
            exists = true;
        } catch (ClassNotFoundException e) {
            exists = false;
        }
        return exists;
    }

    /**
     * Determines if the specified system property is defined.
     */
    public static boolean hasSystemProperty(String propertyName) {
        if (System.getProperty(propertyName) == null) return false;
        return true;
    }

    /**
     * Returns true if the given system property has the given value.
     */
    public static boolean systemPropertyEquals(
        String propertyName, String value) {

        boolean equals = false;
        String propertyValue = System.getProperty(propertyName);
        if (propertyValue != null) {
            equals = propertyValue.equals(value);
        }
        return equals;
    }

    /**
     * Returns the single instance to be used for the entire (MIDlet) application.
     */
    public static DeviceSupport getInstance() {
        if (instance == null) {
            synchronized(lock) {
                if (instance == null) {
                    try {
                        if (classExists("com.siemens.mp.io.File")) {
                            instance = (DeviceSupport) Class.forName("unnamed.SiemensPlatform").newInstance();
                        } else if (hasSystemProperty("com.siemens.mp.systemfolder.inbox")) {
                            instance = (DeviceSupport) Class.forName("unnamed.InboxPathProvider").newInstance();
                        } else if (DeviceSupport.classExists("com.nokia.mid.ui.DeviceControl")) {
                            instance = (DeviceSupport) Class.forName("unnamed.BacklightController").newInstance();
                        } else if (DeviceSupport.systemPropertyEquals(
                                "microedition.io.file.FileConnection.version", "1.0")) {

                            instance = (DeviceSupport) Class.forName("unnamed.FileStorage").newInstance();
                        } else {
                            instance = new DeviceSupport();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        instance = new DeviceSupport();
                    }
                }
            }
        }
        return instance;
    }

    public void reset() {
    }
    
    /**
     * Returns the root path.
     */
    public String getRootPath() {
        return null;
    }

    public void deleteFile(String filePath) throws IOException {
        throw new IOException("Not supported");
    }
    
    public long getFileSize(String filePath) throws IOException {
        throw new IOException("Not supported");
    }

    public String[] listFiles(String dirPath) throws IOException {
        throw new IOException("Not supported");
    }

    /**
     * Flashes the backlight for the given duration.
     */
    public void setBacklight(Display display, int duration) {
        display.flashBacklight(duration);
    }

    /**
     * Keeps the device backlight alive; does nothing by default.
     */
    public void setKeepAlive(int seconds) throws IllegalArgumentException {
    }
}
