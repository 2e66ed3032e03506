/*
 * Runs the Siemens build of the MIDlet on the emulated phone and checks that it picks the Siemens
 * platform, and that import, file deletion and the backlight go through the Siemens file and Light
 * classes. The class setup starts the phone once with that jar, copies Fahrt.txt into the inbox
 * and moves to the route list. Both tests then share that running MIDlet.
 */
package de.zentevia.wayviewer;

import static de.zentevia.wayviewer.Phone.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** J13 on the Siemens phone: files through Siemens' file API, the light through its Light. */
public class SiemensPhoneTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        // Set before start() so the started MIDlet sees it. The delete test then checks the file
        // in inbox().
        System.setProperty("com.siemens.mp.systemfolder.inbox", "c/Data inbox");
        start(true, "--appclassloader", "relaxed", "--classpath", TARGET.resolve("wayviewer-siemens.jar").toString());
        copyRoute("Fahrt.txt");
        toRouteList();
    }

    @Test
    public void importListsSizesAndDeletesThroughTheSiemensFileApi() throws Exception {
        Class<?> support = midletClass("unnamed.DeviceSupport");
        // The platform singleton must be the Siemens one, or the rest of the test would not
        // exercise the Siemens classes.
        assertEquals("SiemensPlatform", get(null, support, "instance").getClass().getSimpleName());
        assertEquals("DeleteFileForm", RouteJobsTest.importFile("Fahrt.txt"));
        // Answering Yes deletes the imported file, so the file list empties and the file is gone
        // from disk.
        press("Yes");
        waitForScreen("FileSelectList");
        waitFor(() -> rows(current()).isEmpty());
        assertFalse(new File(inbox(), "Fahrt.txt").exists());
        press("Back");
        assertTrue(rows(waitForScreen("RouteListScreen")).contains("Fahrt"));
    }

    @Test
    public void backlightSwitchesTheLightOnThenOff() throws Exception {
        Object platform = get(null, midletClass("unnamed.DeviceSupport"), "instance");
        // The light-on line is logged during the call; light-off comes later, hence the wait.
        invoke(platform, platform.getClass(), "setBacklight", javax.microedition.lcdui.Display.getDisplay(midlet()), 100);
        assertTrue(log().contains("[siemens] light on"));
        waitFor(() -> log().contains("[siemens] light off"));
    }
}
