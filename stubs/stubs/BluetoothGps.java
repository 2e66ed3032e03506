/*
 * Launcher for a phone with Bluetooth (not a device's code): it starts BlueCove's emulated
 * Bluetooth in this JVM, a GPS receiver stand-in on a second emulated device that offers the
 * serial port profile (UUID 0x1101, name "GPS") and writes the GPS log (stubs.GpsLog) to each
 * client, one fix a second, and then the emulator class named by the property stubs.main
 * (default org.microemu.app.Headless) with the given arguments.
 */
package stubs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

public final class BluetoothGps {
    public static void main(String[] args) throws Exception {
        start();
        Method main = Class.forName(System.getProperty("stubs.main", "org.microemu.app.Headless"))
                .getMethod("main", String[].class);
        main.invoke(null, (Object) args);
    }

    /** Starts the emulated Bluetooth and the GPS device, and makes this thread a phone's stack. */
    public static void start() throws Exception {
        if (System.getProperty("bluecove.emulator.properties") == null) {
            File properties = File.createTempFile("bluecove", ".properties");
            properties.deleteOnExit();
            FileWriter w = new FileWriter(properties);
            w.write("deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n");
            w.close();
            System.setProperty("bluecove.emulator.properties", properties.getPath());
        }
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                    StreamConnectionNotifier server = (StreamConnectionNotifier) MicroeditionConnector
                            .open("btspp://localhost:1101;name=GPS");
                    while (true) {
                        serve(server.acceptAndOpen());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }

    /** Writes the log to one client on a thread of its own, until the log ends or the client goes. */
    static void serve(final StreamConnection client) {
        new Thread() {
            public void run() {
                try {
                    Vector fixes = GpsLog.readFixes();
                    OutputStream out = client.openOutputStream();
                    long next = System.currentTimeMillis();
                    for (int i = 0; i < fixes.size(); i++) {
                        out.write(GpsLog.text((Vector) fixes.elementAt(i)).getBytes());
                        out.flush();
                        GpsLog.waitUntil(next += GpsLog.INTERVAL);
                    }
                } catch (IOException clientGone) {
                }
            }
        }.start();
    }
}
