/*
 * Part of the GPS receiver stand-ins (not a device's code): reads the GPS log, a text file of
 * NMEA sentences named by the system property gps.log, and splits it into fixes. A fix ends
 * where a sentence type repeats, so "GGA VTG GGA VTG" gives two fixes. The stand-ins hand out one
 * fix every INTERVAL milliseconds, like a receiver.
 */
package stubs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public final class GpsLog {
    public static final long INTERVAL = 1000;

    /** Returns the fixes of the log, each a Vector of sentences without line ends. */
    public static Vector readFixes() throws IOException {
        String path = System.getProperty("gps.log");
        if (path == null) {
            throw new IOException("no GPS receiver: the property gps.log names no log");
        }
        Vector fixes = new Vector();
        Vector fix = new Vector();
        Vector types = new Vector();
        BufferedReader in = new BufferedReader(new FileReader(path));
        try {
            for (String line; (line = in.readLine()) != null;) {
                line = line.trim();
                if (!line.startsWith("$") || line.length() < 6) {
                    continue;
                }
                String type = line.substring(3, 6);
                if (types.contains(type)) {
                    fixes.addElement(fix);
                    fix = new Vector();
                    types.removeAllElements();
                }
                types.addElement(type);
                fix.addElement(line);
            }
        } finally {
            in.close();
        }
        if (!fix.isEmpty()) {
            fixes.addElement(fix);
        }
        return fixes;
    }

    /** Returns the sentences of one fix as the receiver sends them, each ended by CR LF. */
    public static String text(Vector fix) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < fix.size(); i++) {
            b.append(fix.elementAt(i)).append("\r\n");
        }
        return b.toString();
    }

    /** Sleeps until the given time; false if interrupted. */
    public static boolean waitUntil(long time) {
        try {
            long wait = time - System.currentTimeMillis();
            if (wait > 0) {
                Thread.sleep(wait);
            }
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }
}
