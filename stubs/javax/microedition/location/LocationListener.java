/*
 * Stand-in for the JSR-179 location API (not the specification's code): only the members the
 * MIDlet calls. Its provider replays the GPS log (stubs.GpsLog).
 */
package javax.microedition.location;

public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
