/*
 * The first start of the MIDlet on the JSR-75 phone: splash canvas, then the trial alert with 14
 * days left after Start, then the route list. The methods run in name order because the import
 * test relies on the phone and route list that the first test left running. The import test
 * accepts the inbox folder on either drive.
 */
package de.zentevia.wayviewer;

import static de.zentevia.wayviewer.Phone.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J1 on the JSR-75 phone: splash, trial alert, route list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void a_splashThenTrialAlertThenRouteList() throws Exception {
        start(true);
        assertTrue(current() instanceof Canvas);
        assertEquals("SplashCanvas", current().getClass().getSimpleName());
        press("Start");
        assertEquals("14 days of the trial remain.", waitForAlert());
        waitForScreen("RouteListScreen");
        assertEquals("Available routes", current().getTitle());
    }

    @Test
    public void b_importCreatesTheDataInboxFolder() throws Exception {
        press("Import");
        waitForScreen("FileSelectList");
        assertTrue(new File(fsRoot, "c/Data inbox").isDirectory() || new File(fsRoot, "e/Data inbox").isDirectory());
    }
}
