/*
 * Runs the shared GPS guidance scenario with the location API version property set and expects
 * option 2 to record "loc". Leaving for the summary must stop the receiver thread. Once the log
 * property is cleared, the next Continue must report that no provider exists.
 */
package de.zentevia.wayviewer;

import static de.zentevia.wayviewer.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** J9 through the JSR-179 location API, whose provider plays the same GPS log. */
public class GpsLocationTest {
    @Test
    public void locationProviderDrivesDistanceAndAnnouncement() throws Exception {
        System.setProperty("microedition.location.version", "1.0");
        Displayable form = GpsCommTest.openTour();
        assertEquals("loc", option(2));
        GpsCommTest.distanceThenAnnouncement(form);
        Thread receiver = (Thread) get(form, form.getClass(), "gpsReceiver");
        press("Summary");
        waitForScreen("RouteSummaryForm");
        assertFalse(receiver.isAlive());

        System.clearProperty("gps.log");
        press("Continue");
        assertEquals("No location provider found.", waitForAlert());
    }
}
