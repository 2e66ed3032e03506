package de.zentevia.wayviewer;

import static de.zentevia.wayviewer.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** J13 and J11 on a plain MIDP phone: no FileConnection, no IMEI, no Bluetooth. */
public class PlainPhoneTest {
    @Test
    public void importShowsNoFileAccess() throws Exception {
        start(false);
        toRouteList();
        press("Import");
        assertEquals("This phone gives no access to files.", waitForAlert());
        press(null);
        waitForScreen("RouteListScreen");
        press("About");
        assertEquals("no IMEI and no Bluetooth", "Wayviewer version 3.2.0\nDevice ID: ???", waitForAlert());
    }
}
