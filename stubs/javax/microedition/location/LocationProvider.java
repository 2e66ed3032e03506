/*
 * Stand-in for the JSR-179 location API (not the specification's code): only the members the
 * MIDlet calls. Its provider replays the GPS log (stubs.GpsLog).
 */
package javax.microedition.location;

import java.io.IOException;
import java.util.Vector;

import stubs.GpsLog;

/**
 * The phone's GPS receiver: there is one while the property gps.log names a log. Its listener
 * gets one fix of the log per interval; after the last fix the provider is temporarily
 * unavailable.
 */
public class LocationProvider {
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private final Vector fixes;
    private int state = AVAILABLE;
    private Thread replay;

    private LocationProvider(Vector fixes) {
        this.fixes = fixes;
    }

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        if (System.getProperty("gps.log") == null) {
            return null;
        }
        try {
            return new LocationProvider(GpsLog.readFixes());
        } catch (IOException e) {
            throw new LocationException(e.getMessage());
        }
    }

    public int getState() {
        return state;
    }

    public synchronized void setLocationListener(final LocationListener listener, int interval,
            int timeout, int maxAge) {
        reset();
        if (listener == null) {
            return;
        }
        final long period = interval > 0 ? interval * 1000L : GpsLog.INTERVAL;
        replay = new Thread() {
            public void run() {
                long next = System.currentTimeMillis();
                for (int i = 0; i < fixes.size() && replay == this; i++) {
                    listener.locationUpdated(LocationProvider.this,
                            new Location((Vector) fixes.elementAt(i)));
                    if (!GpsLog.waitUntil(next += period)) {
                        return;
                    }
                }
                if (replay == this) {
                    state = TEMPORARILY_UNAVAILABLE;
                    listener.providerStateChanged(LocationProvider.this, state);
                }
            }
        };
        replay.start();
    }

    public synchronized void reset() {
        if (replay != null) {
            replay.interrupt();
            replay = null;
        }
    }
}
