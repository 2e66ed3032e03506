/*
 * Stand-in for the JSR-179 location API (not the specification's code): only the members the
 * MIDlet calls. Its provider replays the GPS log (stubs.GpsLog).
 */
package javax.microedition.location;

public class LocationException extends Exception {
    public LocationException(String message) {
        super(message);
    }
}
