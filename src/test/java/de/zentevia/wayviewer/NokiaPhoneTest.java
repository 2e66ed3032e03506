/*
 * Starts one phone with a relaxed class loader and an extra jar on the classpath, then checks the
 * device support and sound player chosen for it. Lights are set to the stored level, previewed
 * while the Lighting gauge moves and restored on Back. Melodies queue while one plays, and import
 * still works.
 */
package de.zentevia.wayviewer;

import static de.zentevia.wayviewer.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Gauge;

import org.junit.BeforeClass;
import org.junit.Test;

/** J13 on the Nokia phone: lights through DeviceControl, the melody through Nokia's Sound. */
public class NokiaPhoneTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        // These arguments reach the headless emulator ahead of the MIDlet jar, which start appends
        // last.
        start(true, "--appclassloader", "relaxed", "--classpath", TARGET.resolve("wayviewer-nokia.jar").toString());
        copyRoute("Fahrt.txt");
        toRouteList();
    }

    @Test
    public void lightsKeptAtTheStoredLevelPreviewedAndRestored() throws Exception {
        Class<?> support = midletClass("unnamed.DeviceSupport");
        assertEquals("BacklightController", get(null, support, "instance").getClass().getSimpleName());
        assertTrue(log().contains("[nokia] lights 0 level 50"));
        press("Options");
        waitForScreen("OptionsForm");
        Gauge lighting = (Gauge) item("Lighting");
        lighting.setValue(80);
        changed(lighting);
        assertEquals("Lighting: 80 %", lighting.getLabel());
        assertTrue(log().contains("[nokia] lights 0 level 80"));
        // Only output after this offset counts, so the level 50 logged at start cannot satisfy the
        // check for the restore.
        int before = log().length();
        press("Back");
        assertTrue(log().substring(before).contains("[nokia] lights 0 level 50"));
    }

    @Test
    public void queuedMelodiesPlayInTurn() throws Exception {
        Class<?> soundPlayer = midletClass("unnamed.SoundPlayer");
        Object player = invoke(null, soundPlayer, "getInstance");
        assertEquals("MelodyPlayer", player.getClass().getSimpleName());
        int before = log().length();
        invoke(player, player.getClass(), "playMelody");
        invoke(player, player.getClass(), "playMelody");
        // The first call plays at once, so right after the second call exactly one melody waits in
        // pending.
        assertEquals(1, ((Vector<?>) get(player, soundPlayer, "pending")).size());
        // Two occurrences of the marker split the new output into three parts, one per melody
        // played.
        waitFor(() -> log().substring(before).split("\\[nokia\\] sound plays").length == 3);
        waitFor(() -> !(Boolean) get(player, soundPlayer, "busy"));
        assertTrue(((Vector<?>) get(player, soundPlayer, "pending")).isEmpty());
    }

    @Test
    public void importWorks() throws Exception {
        assertEquals("DeleteFileForm", RouteJobsTest.importFile("Fahrt.txt"));
    }
}
