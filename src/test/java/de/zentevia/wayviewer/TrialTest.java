/*
 * Stores the trial expiry and last-run times as options 11 and 12, restarts the MIDlet through
 * startApp and returns the alert shown after the splash. The methods run in name order: c_ relies
 * on b_'s last start having left the trial expired. The class setup adds a "Tour" summary record,
 * so the route list has a row to select.
 */
package de.zentevia.wayviewer;

import static de.zentevia.wayviewer.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J2: the stored expiry and last-run dates decide the trial alert when the MIDlet starts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {
    /**
     * One day in milliseconds, the unit of the stored dates.
     */
    static final long DAY = 86400000L;

    @BeforeClass
    public static void startPhone() throws Exception {
        start(true);
        toRouteList();
        // A route's summary, as an import leaves it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The five fields are written with writeUTF in the order an import stores them. "Tour" is
        // the name c_ looks for.
        for (String field : new String[] { "Tour", "1 km", "2 min", "2 min", "0" }) {
            out.writeUTF(field);
        }
        RecordStore.openRecordStore("Routes", false).addRecord(bytes.toByteArray(), 0, bytes.size());
    }

    /** Stores the dates and starts the MIDlet again; returns the alert shown after the splash. */
    static String startWith(long expiry, long lastRun) throws Exception {
        setOption(11, Long.toString(expiry));
        setOption(12, Long.toString(lastRun));
        // startApp is called reflectively on the running MIDlet, so the stored options and the
        // record stay in place.
        invoke(midlet(), midlet().getClass(), "startApp");
        waitForScreen("SplashCanvas");
        press("Start");
        String text = waitForAlert();
        press(null);
        waitForScreen("RouteListScreen");
        return text;
    }

    @Test
    public void a_daysLeftAndTheLastRunMovesForward() throws Exception {
        long now = System.currentTimeMillis();
        // An expiry 1.5 days ahead shows 1 day and 0.5 days shows 0, so only whole days count. A
        // last run of 0 is also accepted.
        assertEquals("1 day of the trial remains.", startWith(now + DAY + DAY / 2, now - DAY));
        // Each start moves the stored last run up to the current time.
        assertTrue(Long.parseLong(option(12)) >= now);
        assertEquals("0 days of the trial remain.", startWith(now + DAY / 2, 0));
    }

    @Test
    public void b_expiredPassedTooFarAheadOrClockSetBack() throws Exception {
        long now = System.currentTimeMillis();
        // In turn: an expiry already past, an expiry 16 days ahead (more than the 14-day trial),
        // and a last run a day in the future as after a clock set back.
        assertEquals("The trial period has expired.", startWith(now - 1000, now - DAY));
        assertEquals("The trial period has expired.", startWith(now + 16 * DAY, now - DAY));
        assertEquals("The trial period has expired.", startWith(now + 5 * DAY, now + DAY));
    }

    @Test
    public void c_expiredRefusesTheRouteOnly() throws Exception {
        // With the trial expired, opening a route gives the alert, but Options and About still
        // work.
        select(rows(current()).indexOf("Tour"));
        assertEquals("The trial period has expired.", waitForAlert());
        press(null);
        waitForScreen("RouteListScreen");
        press("Options");
        waitForScreen("OptionsForm");
        press("Back");
        press("About");
        assertTrue(waitForAlert().startsWith("Wayviewer version 3.2.0"));
    }
}
