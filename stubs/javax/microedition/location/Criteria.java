/*
 * Stand-in for the JSR-179 location API (not the specification's code): only the members the
 * MIDlet calls. Its provider replays the GPS log (stubs.GpsLog).
 */
package javax.microedition.location;

public class Criteria {
    public void setCostAllowed(boolean costAllowed) {
    }

    public void setSpeedAndCourseRequired(boolean speedAndCourseRequired) {
    }

    public void setAltitudeRequired(boolean altitudeRequired) {
    }
}
