package de.zentevia.wayviewer;

import static de.zentevia.wayviewer.Phone.*;
import static org.junit.Assert.*;


import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * J9 with a GPS receiver on the serial port COM0 playing src/test/resources/gps/track.nmea, a
 * track that starts with noise longer than the reader's buffer and a truncated sentence, then
 * without a fix, and comes within the threshold of step 2 of Tour.txt at its
 * third position.
 */
public class GpsCommTest {
    static final String LOG = "src/test/resources/gps/track.nmea";

    /** Starts the phone, imports Tour.txt and opens its guidance screen. */
    static Displayable openTour(String... args) throws Exception {
        System.setProperty("gps.log", LOG);
        start(true, args);
        copyRoute("Tour.txt");
        toRouteList();
        RouteJobsTest.language(1);
        RouteJobsTest.importAndKeep("Tour.txt");
        RouteJobsTest.summary("Tour");
        press("Continue");
        return waitForScreen("RouteForm");
    }

    static Object status(Displayable form) throws Exception {
        return get(form, form.getClass(), "lastStatus");
    }

    /** Distance shown, then the turn announced once within the speed-dependent threshold. */
    static void distanceThenAnnouncement(Displayable form) throws Exception {
        waitFor(() -> "invalid".equals(status(form)));
        assertEquals("no distance without a fix", "|null", texts(form).get(2));
        waitFor(() -> texts(form).get(2).matches("\\|\\d+ m"));
        int metres = Integer.parseInt(texts(form).get(2).replaceAll("\\D", ""));
        assertTrue("the first fixes are 780 and 450 m before step 2: " + metres, metres > 400 && metres < 800);
        waitFor(() -> "valid".equals(status(form)));
        assertEquals("|1", texts(form).get(0));
        waitFor(() -> texts(form).get(1).equals("|Oak Ave"));
        assertEquals("|2", texts(form).get(0));
        Thread.sleep(2500);
        assertEquals("announced once", "|2", texts(form).get(0));
    }

    @Test
    public void serialPortDrivesStatusDistanceAnnouncementAndLostReception() throws Exception {
        System.setProperty("microedition.commports", "COM0");
        Displayable form = openTour();
        distanceThenAnnouncement(form);
        waitFor(() -> "noconnect".equals(status(form)));
        assertEquals("|null", texts(form).get(2));
        Thread receiver = (Thread) get(form, form.getClass(), "gpsReceiver");
        press("Summary");
        waitForScreen("RouteSummaryForm");
        assertFalse(receiver.isAlive());
        assertFalse(((Thread) get(receiver, receiver.getClass().getSuperclass(), "parserThread")).isAlive());

        System.clearProperty("gps.log");
        press("Continue");
        assertEquals("no GPS receiver: the property gps.log names no log", waitForAlert());
    }
}
