/*
 * Unit tests of the MIDlet's helper classes that need no emulated phone. They cover NMEA checksum,
 * GGA, RMC and VTG parsing, coordinate strings and great-circle distance, decimal-string
 * arithmetic, byte round trips and ordering of route steps and records, the importers' text
 * helpers, and MD5. Each test builds its own input and calls the classes directly, using
 * reflection for the private checksum method. Tests share no state beyond the GGA constant.
 */
package de.zentevia.wayviewer;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordComparator;

import org.junit.Test;

import unnamed.DecimalStrings;
import unnamed.GeoMath;
import unnamed.MD5;
import unnamed.NmeaReader;
import unnamed.NumberUtils;
import unnamed.RecordStoreJob;
import unnamed.RouteRecord;
import unnamed.RouteStep;
import unnamed.RouteTextParser;

/** The rules the jobs rest on, in the MIDlet's classes that need no phone. */
public class RulesTest {
    /**
     * The checksum test expects the *66 ending to be accepted. The GGA test reads fix quality 1,
     * altitude 500.0 and geoid separation 48.0 from it.
     */
    static final String GGA = "$GPGGA,120000.00,4759.7000,N,01000.0000,E,1,08,1.0,500.0,M,48.0,M,,*66";

    /**
     * The GGA test shows what decimalMode does: with 1, altitude 500.0 plus the separation "48.0"
     * given here reads 548.0. The true argument gives km/h, while the knots reader built with
     * false gives kn.
     */
    static NmeaReader reader(int decimalMode) {
        return NmeaReader.create(null, "", true, decimalMode, "48.0");
    }

    @Test
    public void nmeaChecksum() throws Exception {
        // verifyChecksum is private and static, so it is fetched by reflection and invoked with a
        // null receiver on a buffer, start and length.
        Method verify = NmeaReader.class.getDeclaredMethod("verifyChecksum", byte[].class, int.class, int.class);
        verify.setAccessible(true);
        byte[] good = (GGA + "\r\n").getBytes();
        assertTrue((Boolean) verify.invoke(null, good, 0, good.length));
        // Only the checksum digits change, so a failure here comes from the checksum comparison
        // alone.
        byte[] bad = (GGA.replace("*66", "*67") + "\r\n").getBytes();
        assertFalse((Boolean) verify.invoke(null, bad, 0, bad.length));
    }

    @Test
    public void ggaGivesPositionFixAndAltitudeWithTheGeoidMode() {
        NmeaReader r = reader(0);
        NmeaReader.feedGga(r, GGA);
        // 4759.7000 is 47 degrees and 59.7000 minutes, printed with a degree sign and a minute
        // mark.
        assertEquals("47\u00b059.7000' N", r.latitude);
        assertEquals("10\u00b00.0000' E", r.longitude);
        assertTrue(r.isFixed());
        assertEquals("500.0 m", r.altitude);
        NmeaReader geoid = reader(1);
        NmeaReader.feedGga(geoid, GGA);
        assertEquals("geoid separation added", "548.0 m", geoid.altitude);
        // Fix quality 0 on the same reader must clear the fixed state set by the first sentence.
        NmeaReader.feedGga(r, GGA.replace(",E,1,", ",E,0,"));
        assertFalse(r.isFixed());
    }

    @Test
    public void rmcAndVtgGiveSpeed() {
        NmeaReader r = reader(0);
        NmeaReader.feedRmc(r, "$GPRMC,120000.00,A,4800.0000,S,00130.0000,W,19.4,90.0,171226,,,A*00");
        assertEquals("48\u00b00.0000' S", r.latitude);
        assertEquals("1\u00b030.0000' W", r.longitude);
        // 19.4 knots × 1.852 = 35.93 km/h, shown as 35.9.
        assertEquals("35.9 km/h", r.speed);
        assertTrue(r.isFixed());
        // Status V marks the fix as lost even though the reader was fixed before.
        NmeaReader.feedRmc(r, "$GPRMC,120000.00,V,,,,,,,171226,,,N*00");
        assertFalse(r.isFixed());
        NmeaReader.feedVtg(r, "$GPVTG,0.0,T,,M,19.4,N,36.04,K,A*00");
        // The result 36.0 comes from the K field 36.04, not from 19.4 kn converted (35.9).
        assertEquals("36.0 km/h", r.speed);
        NmeaReader knots = NmeaReader.create(null, "", false, 0, "0");
        NmeaReader.feedVtg(knots, "$GPVTG,0.0,T,,M,19.43,N,36.0,K,A*00");
        // The knots reader uses the N field: 19.43 shows as 19.4 kn.
        assertEquals("19.4 kn", knots.speed);
    }

    @Test
    public void coordinatesAndGreatCircleDistance() {
        // 47 + 59.7 / 60 = 47.995; a W or S hemisphere makes the value negative, so 1 + 30/60
        // gives -1.5.
        assertEquals(47.995, NumberUtils.parseCoordinate("47\u00b059.7000' N"), 1e-9);
        assertEquals(-1.5, NumberUtils.parseCoordinate("1\u00b030.0000' W"), 1e-9);
        assertFalse(NumberUtils.isNumber(""));
        // 0.001° of latitude is about 111.2 m, so the distance is in metres. The same step in
        // longitude at 48° shrinks by cos 48° ≈ 0.669, to 74.4 m.
        assertEquals(111.2, GeoMath.greatCircleDistance(48.0, 48.001, 10.0, 10.0), 0.5);
        assertEquals(74.4, GeoMath.greatCircleDistance(48.0, 48.0, 10.0, 10.001), 0.5);
        try {
            // A plain decimal without the degree-and-minute form is rejected with
            // NumberFormatException.
            NumberUtils.parseCoordinate("47.995");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void decimalStrings() {
        // 19.4 × 1852 = 35928.8, which with scale 3 reads 35.9288 and comes back as 35.9.
        assertEquals("35.9", DecimalStrings.multiply("19.4", 1852L, 3));
        // The integer is in units of the last of the two decimals: 1.00 + 0.25. A negative sum
        // keeps its sign and leading zero.
        assertEquals("1.25", DecimalStrings.add("1.00", 25, 2));
        assertEquals("-0.12", DecimalStrings.add("0.00", -12, 2));
    }

    @Test
    public void routeStepAndRecordBytesAndOrder() throws Exception {
        // Both the round trip of a step and that of a record must keep everything toString shows.
        // The euro sign in the cost also checks that non-ASCII text survives.
        RouteStep step = new RouteStep("0:01", "0.2", "R", "Oak Ave", "North", "1.5 km", "Oak Ave", 28801200, -6000000);
        RouteStep back = new RouteStep(step.toBytes());
        assertEquals(step.toString(), back.toString());
        RouteRecord a = new RouteRecord();
        a.name = "Fahrt";
        a.cost = "1 \u20ac";
        RouteRecord b = new RouteRecord();
        b.name = "Tour";
        assertEquals(a.toString(), new RouteRecord(a.toBytes()).toString());
        // Fahrt comes before Tour, and identical bytes compare as equivalent.
        assertEquals(RecordComparator.PRECEDES, a.compare(a.toBytes(), b.toBytes()));
        assertEquals(RecordComparator.FOLLOWS, a.compare(b.toBytes(), a.toBytes()));
        assertEquals(RecordComparator.EQUIVALENT, a.compare(a.toBytes(), a.toBytes()));
    }

    @Test
    public void textHelpersOfTheImporters() throws Exception {
        String[] s = { "Turn LEFT onto Main St" };
        // The found token is returned and cut out of s[0] together with one space. A token that is
        // absent gives "" and leaves the text alone.
        assertEquals("LEFT", RecordStoreJob.extractToken(s, "LEFT"));
        assertEquals("Turn onto Main St", s[0]);
        assertEquals("", RecordStoreJob.extractToken(s, "RIGHT"));
        // Characters 5 to 8 of "Turn onto Main St" are "onto"; cutting them drops one of the two
        // spaces around them.
        assertEquals("onto", RecordStoreJob.extractRange(s, 5, 9));
        assertEquals("Turn Main St", s[0]);
        // splitTabs always returns seven slots and fills the missing fields with null. An eighth
        // field overruns the array.
        assertArrayEquals(new String[] { "a", "b", null, null, null, null, null }, RouteTextParser.splitTabs("a\tb"));
        try {
            RouteTextParser.splitTabs("1\t2\t3\t4\t5\t6\t7\t8");
            fail("an eighth field fails the line");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        assertEquals("2 h 5 min", RouteTextParser.replaceFirst("2 h 5 minutes", "minutes", "min"));
    }

    @Test
    public void md5OfTheLicenceCheck() {
        // The known MD5 digests of "abc" and of the empty string. The second one checks the
        // no-argument constructor with updateString.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new MD5("abc").hexDigest());
        MD5 empty = new MD5();
        empty.updateString("");
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", empty.hexDigest());
    }
}
