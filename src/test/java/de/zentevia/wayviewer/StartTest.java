package de.zentevia.wayviewer;

import static de.zentevia.wayviewer.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** J1 on the JSR-75 phone: splash, trial alert, route list. */
public class StartTest {
    @Test
    public void splashThenTrialAlertThenRouteList() throws Exception {
        start(true);
        assertTrue(current() instanceof Canvas);
        assertEquals("SplashCanvas", current().getClass().getSimpleName());
        press("Start");
        assertEquals("14 days of the trial remain.", waitForAlert());
        waitForScreen("RouteListScreen");
        assertEquals("Available routes", current().getTitle());
    }
}
