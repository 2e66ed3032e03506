/*
 * Imports the route files of the resources folder on one phone with file access. It checks the
 * route list, summaries, guidance and Goto screens, refused, failed and stopped imports, deletion
 * and exit. Tests run in name order and share state: each returns to the route list, later ones
 * use routes imported earlier, and Tour.txt is deleted in a_ and copied back in g_. Other test
 * classes reuse the static helpers to set the language, import a file and open a summary.
 */
package de.zentevia.wayviewer;

import static de.zentevia.wayviewer.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J4-J8 and J12 on the JSR-75 phone, with the route files of src/test/resources/routes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RouteJobsTest {
    /**
     * All four files are in the inbox before the route list opens, so every import test finds its
     * file.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        start(true);
        for (String name : new String[] { "Tour.txt", "Fahrt.txt", "Trajet.txt", "Strecke.pdb" }) {
            copyRoute(name);
        }
        toRouteList();
    }

    /** Sets the language option: 0 German, 1 English, 2 French. */
    static void language(int index) throws Exception {
        press("Options");
        waitForScreen("OptionsForm");
        ((ChoiceGroup) item("Language")).setSelectedIndex(index, true);
        press("OK");
        waitForScreen("RouteListScreen");
    }

    /** Imports a file of the inbox; returns the screen the import ends on. */
    static String importFile(String name) throws Exception {
        press("Import");
        waitForScreen("FileSelectList");
        // rows gives -1 for a name that is not listed, and selecting -1 fails instead of importing
        // some other file.
        select(rows(current()).indexOf(name));
        // The import may pass through its progress form. Waiting until neither the file list nor
        // that form is current yields the screen it ends on: the delete prompt, an alert or
        // another screen.
        waitFor(() -> !current().getClass().getSimpleName().matches("FileSelectList|RouteImportForm"));
        return current().getClass().getSimpleName();
    }

    /** Imports a file, answers No to deleting it, and goes back to the route list. */
    static void importAndKeep(String name) throws Exception {
        // No keeps the file in the inbox and returns to the file list, which Back then leaves.
        assertEquals("DeleteFileForm", importFile(name));
        press("No");
        waitForScreen("FileSelectList");
        press("Back");
        waitForScreen("RouteListScreen");
    }

    /** Opens a route's summary from the list; returns its texts. */
    static List<String> summary(String route) throws Exception {
        select(rows(current()).indexOf(route));
        return texts(waitForScreen("RouteSummaryForm"));
    }

    /** Index, instruction, distance, street, towards, time and km of the guidance screen. */
    static List<String> step() {
        return texts(current());
    }

    static List<String> step(String... texts) {
        return Arrays.asList(texts);
    }

    static void backToList() throws Exception {
        // Presses Back until the route list shows; a screen without Back makes press fail rather
        // than loop forever.
        while (!current().getClass().getSimpleName().equals("RouteListScreen")) {
            press("Back");
        }
    }

    static boolean storeExists(String name) {
        // listRecordStores returns null when no store exists, hence the null check.
        String[] stores = RecordStore.listRecordStores();
        return stores != null && Arrays.asList(stores).contains(name);
    }

    @Test
    public void a_importsEnglishTextAndDeletesTheFile() throws Exception {
        language(1);
        assertEquals("DeleteFileForm", importFile("Tour.txt"));
        // Each text starts with its label and a bar; substring(1) drops the bar of the unlabelled
        // prompt.
        assertEquals("Delete the file Tour.txt?", texts(current()).get(0).substring(1));
        press("Yes");
        waitForScreen("FileSelectList");
        // The file list is refreshed after the deletion, so the check waits instead of reading it
        // at once.
        waitFor(() -> !rows(current()).contains("Tour.txt"));
        assertFalse(new File(inbox(), "Tour.txt").exists());
        press("Back");
        assertTrue(rows(waitForScreen("RouteListScreen")).contains("Tour"));
        assertEquals(Arrays.asList("|Tour", "Distance:|1.7 km", "Trip time:|4 min", "Driving time:|4 min",
                "Cost:|0.25 EUR"), summary("Tour"));
        press("Continue");
        waitForScreen("RouteForm");
        // The distance reads null without a GPS fix. The texts follow the order given for step.
        assertEquals(step("|1", "|Main St", "|null", "|0.2 km", "|Main St", "|0:00", "|0.0 km"), step());
        press("Continue");
        assertEquals(step("|2", "|Oak Ave", "|null", "|1.5 km", "|Oak Ave", "|0:01", "|0.2 km"), step());
        backToList();
    }

    @Test
    public void b_importsGermanText() throws Exception {
        language(0);
        importAndKeep("Fahrt.txt");
        // German gives decimal commas in distance and cost.
        assertEquals(Arrays.asList("|Fahrt", "Distance:|2,2 km", "Trip time:|5 min", "Driving time:|1 h",
                "Cost:|0,30 EUR"), summary("Fahrt"));
        press("Continue");
        waitForScreen("RouteForm");
        assertEquals(step("|1", "|Hauptstraße", "|null", "|0,2 km", "|Hauptstraße", "|0:00", "|0,0 km"), step());
        press("Continue");
        assertEquals(step("|2", "|Lindenweg", "|null", "|2,0 km", "|Lindenweg", "|0:02", "|0,2 km"), step());
        backToList();
    }

    @Test
    public void c_importsFrenchText() throws Exception {
        language(2);
        importAndKeep("Trajet.txt");
        assertEquals(Arrays.asList("|Trajet", "Distance:|1,3 km", "Trip time:|3 min", "Driving time:|3 min",
                "Cost:|0,20 EUR"), summary("Trajet"));
        press("Continue");
        waitForScreen("RouteForm");
        press("Continue");
        assertEquals(step("|2", "|Rue Basse", "|null", "|1,0 km", "|Rue Basse", "|0:01", "|0,3 km"), step());
        backToList();
    }

    /** Strecke.pdb ends with two lines that are no steps: "Ende" and "0:25 Ziel". */
    @Test
    public void d_importsPdb() throws Exception {
        importAndKeep("Strecke.pdb");
        // The pdb route has no trip time and shows its cost with a euro sign, unlike the text
        // imports.
        assertEquals(Arrays.asList("|Strecke", "Distance:|12 km", "Trip time:|", "Driving time:|0:20 h",
                "Cost:|1,50 \u20ac"), summary("Strecke"));
        press("Continue");
        waitForScreen("RouteForm");
        // The first step keeps the raw distance "0,8" without a unit and has an empty towards
        // text.
        assertEquals(step("|1", "|in Hauptstraße", "|null", "|0,8", "|", "|0:00", "|0,0 km"), step());
        backToList();
    }

    @Test
    public void e_listsRoutesSortedByName() throws Exception {
        // Trajet is still listed because it is deleted only in j_.
        assertEquals(Arrays.asList("Fahrt", "Strecke", "Tour", "Trajet"), rows(current()));
    }

    @Test
    public void f_guidanceStepsThroughTheRoute() throws Exception {
        summary("Tour");
        press("Continue");
        waitForScreen("RouteForm");
        press("Continue");
        press("Continue");
        assertEquals("|3", step().get(0));
        // Tour has three steps, so Continue on step 3 goes back to step 1.
        press("Continue");
        assertEquals("wraps to the first step", "|1", step().get(0));
        press("Continue");
        // Continue went to step 2, and Back on the guidance screen steps back to 1 rather than
        // leaving it.
        press("Back");
        assertEquals("|1", step().get(0));
        press("Goto");
        Form goTo = (Form) waitForScreen("GotoForm");
        ((TextField) goTo.get(0)).setString("");
        press("OK");
        assertSame("empty field stays", goTo, current());
        // 4 lies past the last of three steps and 0 before the first, so both are refused with an
        // alert.
        for (String outOfRange : new String[] { "4", "0" }) {
            ((TextField) goTo.get(0)).setString(outOfRange);
            press("OK");
            assertEquals("Invalid input.", waitForAlert());
            press(null);
            // After the dismissal the same Goto form instance must come back.
            waitFor(() -> current() == goTo);
        }
        ((TextField) goTo.get(0)).setString("3");
        press("OK");
        waitForScreen("RouteForm");
        assertEquals("|3", step().get(0));
        assertEquals("|Work", step().get(1));
        press("Summary");
        waitForScreen("RouteSummaryForm");
        press("Back");
        waitForScreen("RouteListScreen");
    }

    @Test
    public void g_importOfAnExistingRouteWarns() throws Exception {
        // a_ deleted Tour.txt, so it is copied back. Tour already exists as a route, so selecting
        // the file warns instead of importing.
        copyRoute("Tour.txt");
        press("Import");
        waitForScreen("FileSelectList");
        select(rows(current()).indexOf("Tour.txt"));
        assertEquals("The route Tour already exists.", waitForAlert());
        press(null);
        waitForScreen("FileSelectList");
        press("Back");
        waitForScreen("RouteListScreen");
    }

    @Test
    public void h_badFileGivesErrorAndLeavesNoStore() throws Exception {
        language(1);
        // The step line holds "north" where the good lines hold a number, so parsing throws a
        // NumberFormatException.
        Files.write(new File(inbox(), "Bad.txt").toPath(),
                "x\ny\n0:00\t0.0\tDepart\t\t\tnorth\t0\n".getBytes("ISO-8859-1"));
        assertEquals("Alert", importFile("Bad.txt"));
        assertTrue(waitForAlert().startsWith("Invalid file format: java.lang.NumberFormatException"));
        assertFalse(storeExists("Bad"));
        press(null);
        waitForScreen("FileSelectList");
        press("Back");
        assertFalse(rows(waitForScreen("RouteListScreen")).contains("Bad"));
    }

    @Test
    public void i_stopCancelsAndRemovesThePartialStore() throws Exception {
        StringBuilder big = new StringBuilder("x\ny\n");
        // 20000 steps make the import long enough for Stop to arrive while the store is still
        // being filled.
        for (int i = 0; i < 20000; i++) {
            big.append("0:00\t0.0\tTurn LEFT onto Long Rd\t1 km\tLong Rd\t0\t0\n");
        }
        Files.write(new File(inbox(), "Long.txt").toPath(), big.toString().getBytes("ISO-8859-1"));
        press("Import");
        waitForScreen("FileSelectList");
        select(rows(current()).indexOf("Long.txt"));
        waitForScreen("RouteImportForm");
        // Stop is pressed only once the store exists, so the removal of a partial store is what
        // gets checked.
        waitFor(() -> storeExists("Long"));
        press("Stop");
        waitForScreen("FileSelectList");
        // The store may still exist right after the file list returns, so the removal is waited
        // for.
        waitFor(() -> !storeExists("Long"));
        press("Back");
        assertFalse(rows(waitForScreen("RouteListScreen")).contains("Long"));
    }

    @Test
    public void j_deleteRoute() throws Exception {
        // Delete acts on the list's selected row, so Trajet is selected by opening its summary and
        // going back.
        select(rows(current()).indexOf("Trajet"));
        waitForScreen("RouteSummaryForm");
        press("Back");
        waitForScreen("RouteListScreen");
        press("Delete");
        waitForScreen("DeleteRouteForm");
        press("No");
        assertTrue(rows(waitForScreen("RouteListScreen")).contains("Trajet"));
        press("Delete");
        assertEquals("|Delete the route Trajet?", texts(waitForScreen("DeleteRouteForm")).get(0));
        press("Yes");
        assertFalse(rows(waitForScreen("RouteListScreen")).contains("Trajet"));
        assertFalse(storeExists("Trajet"));
    }

    @Test
    public void k_importsAFileWithoutExtension() throws Exception {
        language(1);
        // The copy's name has no dot, and the route keeps that name as it is.
        Files.copy(new File("src/test/resources/routes/Tour.txt").toPath(), new File(inbox(), "Weg").toPath());
        importAndKeep("Weg");
        assertEquals("|Weg", summary("Weg").get(0));
        backToList();
    }

    @Test
    public void z_exitFromGuidanceQuits() throws Exception {
        summary("Fahrt");
        press("Continue");
        waitForScreen("RouteForm");
        // Exit is checked through the MIDlet's static instance and its fields, which must all be
        // null afterwards.
        Class<?> wayviewer = midletClass("de.zentevia.wayviewer.midlet.Wayviewer");
        Object midlet = get(null, wayviewer, "instance");
        press("Exit");
        assertNull(get(null, wayviewer, "instance"));
        assertNull("options closed", get(midlet, wayviewer, "options"));
        assertNull("route store closed", get(midlet, wayviewer, "routeRecordStore"));
    }
}
