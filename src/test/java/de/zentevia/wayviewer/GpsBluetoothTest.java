/*
 * Starts a Bluetooth GPS service by reflection, then opens the tour with GpsCommTest's helpers. It
 * checks that discovery stores a btspp URL in option 3 and that reopening guidance reuses that
 * URL. It also checks that the About alert shows the phone's own address and that the Options form
 * shows the URL in an editable field.
 */
package de.zentevia.wayviewer;

import static de.zentevia.wayviewer.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * J9 and J11 on a phone with Bluetooth: the MIDlet discovers the GPS device stand-in's serial
 * port service, remembers its URL and reads the GPS log from it.
 */
public class GpsBluetoothTest {
    @Test
    public void discoveryConnectsRemembersTheUrlAndDrivesTheGuidance() throws Exception {
        // The class is loaded by name and started before the phone starts, so the service exists
        // by the time discovery runs.
        Class.forName("stubs.BluetoothGps").getMethod("start").invoke(null);
        Displayable form = GpsCommTest.openTour();
        assertEquals("btspp", option(2));
        GpsCommTest.distanceThenAnnouncement(form);
        String url = option(3);
        assertTrue(url, url.startsWith("btspp://"));
        press("Summary");
        waitForScreen("RouteSummaryForm");

        press("Continue");
        Displayable again = waitForScreen("RouteForm");
        waitFor(() -> texts(again).get(2).matches("\\|\\d+ m"));
        assertEquals("connected straight to the remembered URL", url, option(3));
        press("Summary");
        press("Back");
        waitForScreen("RouteListScreen");

        press("About");
        String address = url.substring("btspp://".length(), url.indexOf(':', 8));
        assertTrue(waitForAlert().startsWith("Wayviewer version 3.2.0\nDevice ID: "));
        assertFalse("the phone's own address, not the GPS device's", waitForAlert().endsWith(address));
        press(null);
        press("Options");
        waitForScreen("OptionsForm");
        assertEquals(0, ((TextField) item("URL")).getConstraints() & TextField.UNEDITABLE);
        assertEquals(url, ((TextField) item("URL")).getString());
    }
}
