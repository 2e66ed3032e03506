/*
 * Stand-in for the JSR-179 location API (not the specification's code): only the members the
 * MIDlet calls. Its provider replays the GPS log (stubs.GpsLog).
 */
package javax.microedition.location;

import java.util.Vector;

/** One fix of the GPS log, read from its GGA, RMC and VTG sentences. */
public class Location {
    private final String nmea;
    /**
     * The timestamp is when this object is built during replay, not the time in the log's
     * sentences. JSR-179 gives the time the fix was measured.
     */
    private final long timestamp = System.currentTimeMillis();
    private QualifiedCoordinates coordinates;
    private boolean valid;
    private float speed = Float.NaN;
    private float course = Float.NaN;

    Location(Vector sentences) {
        StringBuffer text = new StringBuffer();
        double latitude = Double.NaN;
        double longitude = Double.NaN;
        float altitude = Float.NaN;
        for (int i = 0; i < sentences.size(); i++) {
            String sentence = (String) sentences.elementAt(i);
            text.append(sentence).append("\r\n");
            String[] f = fields(sentence);
            String type = f[0].substring(3);
            if (type.equals("GGA")) {
                latitude = degrees(f[2], 2, f[3]);
                longitude = degrees(f[4], 3, f[5]);
                valid = f[6].length() > 0 && Integer.parseInt(f[6]) > 0;
                altitude = f[9].length() > 0 ? Float.parseFloat(f[9]) : Float.NaN;
            } else if (type.equals("RMC")) {
                valid = f[2].equals("A");
                latitude = degrees(f[3], 2, f[4]);
                longitude = degrees(f[5], 3, f[6]);
                speed = f[7].length() > 0 ? Float.parseFloat(f[7]) * 1852f / 3600f : Float.NaN;
                course = f[8].length() > 0 ? Float.parseFloat(f[8]) : Float.NaN;
            } else if (type.equals("VTG")) {
                course = f[1].length() > 0 ? Float.parseFloat(f[1]) : Float.NaN;
                speed = f[7].length() > 0 ? Float.parseFloat(f[7]) / 3.6f : Float.NaN;
            }
        }
        nmea = text.toString();
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            coordinates = new QualifiedCoordinates(latitude, longitude, altitude);
        }
    }

    /** Splits a sentence at its commas, without the checksum. */
    private static String[] fields(String sentence) {
        int star = sentence.indexOf('*');
        String body = star < 0 ? sentence : sentence.substring(0, star);
        Vector v = new Vector();
        int from = 0;
        for (int comma; (comma = body.indexOf(',', from)) >= 0; from = comma + 1) {
            v.addElement(body.substring(from, comma));
        }
        v.addElement(body.substring(from));
        while (v.size() < 12) {
            v.addElement("");
        }
        String[] f = new String[v.size()];
        v.copyInto(f);
        return f;
    }

    /** "4830.1234" with 2 degree digits and "N" gives 48.50205... */
    private static double degrees(String value, int degreeDigits, String hemisphere) {
        if (value.length() <= degreeDigits) {
            return Double.NaN;
        }
        double d = Integer.parseInt(value.substring(0, degreeDigits))
                + Double.parseDouble(value.substring(degreeDigits)) / 60;
        return hemisphere.equals("S") || hemisphere.equals("W") ? -d : d;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public boolean isValid() {
        return valid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }

    public String getExtraInfo(String mimetype) {
        return "application/X-jsr179-location-nmea".equals(mimetype) ? nmea : null;
    }
}
