/*
 * Works the Options form of one phone started with a serial port and an IMEI property. Tests run
 * in name order and build on each other, since each reads option records saved by earlier ones.
 * Edits reach the MIDlet through the form's item listener via choose and gauge. OK saves into the
 * Options record store, Back discards and Default refills the form with defaults.
 */
package de.zentevia.wayviewer;

import static de.zentevia.wayviewer.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J3, J10 and J11 on a JSR-75 phone with a serial port and an IMEI. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        // With COM0 present, the GPS receiver choice offers the serial scheme and option 2 becomes
        // a comm URL.
        System.setProperty("microedition.commports", "COM0");
        System.setProperty("com.nokia.IMEI", "IMEI-35-209900-176148-1");
        start(true);
        toRouteList();
    }

    static Form options() throws Exception {
        press("Options");
        return (Form) waitForScreen("OptionsForm");
    }

    /**
     * Setting the selection alone does not notify the MIDlet; changed calls the form's listener as
     * the phone would, so items that depend on it, such as Baud rate, appear or vanish.
     */
    static void choose(String label, int index) throws Exception {
        ChoiceGroup group = (ChoiceGroup) item(label);
        group.setSelectedIndex(index, true);
        changed(group);
    }

    static void gauge(String label, int value) throws Exception {
        Gauge gauge = (Gauge) item(label);
        gauge.setValue(value);
        changed(gauge);
    }

    @Test
    public void a_wrongLicenceKeyIsRefusedAndNothingSaved() throws Exception {
        options();
        // The volume is changed before the refused OK to show that a refusal saves no option, not
        // even this one.
        gauge("Volume", 40);
        ((TextField) item("Licence key")).setString("0123456789abcdef0123456789abcdef");
        press("OK");
        assertEquals("The licence key is invalid.", waitForAlert());
        assertEquals("100", option(6));
        press(null);
        waitForScreen("OptionsForm");
        ((TextField) item("Licence key")).setString("");
        press("OK");
        waitForScreen("RouteListScreen");
        // option returns null for an empty record, so an empty key is stored as an empty record.
        assertEquals("the empty key is saved", null, option(13));
        assertEquals("40", option(6));
        options();
        assertNotNull("the key field stays while no key is stored", item("Licence key"));
        press("Back");
    }

    @Test
    public void b_okSavesEveryOptionAndTheFormLoadsThem() throws Exception {
        Form form = options();
        assertNull("no lighting without Nokia's API", item("Lighting"));
        choose("GPS receiver", 0);
        assertNull("no baud rate for none", item("Baud rate"));
        choose("GPS receiver", 1);
        // With the serial receiver chosen, the baud rate item becomes the form's third item.
        assertSame("baud rate follows the scheme", item("Baud rate"), form.get(2));
        choose("Baud rate", 4);
        ((ChoiceGroup) item(null)).setSelectedIndex(0, false);
        gauge("Volume", 70);
        // Gauge value 0 is saved as 10 in option 7, and value 30 on the next gauge as 300 in
        // option 8.
        gauge("\u0394 (0 km/h)", 0);
        assertEquals("\u0394 (0 km/h): 10 m", item("\u0394 (0 km/h)").getLabel());
        gauge("\u0394 (100 km/h)", 30);
        choose("Font size", 2);
        choose("Language", 2);
        assertTrue("URL not editable for a serial port",
                (((TextField) item("URL")).getConstraints() & TextField.UNEDITABLE) != 0);
        assertTrue(((TextField) item("Folder")).getString().endsWith("/Data inbox"));
        press("OK");
        waitForScreen("RouteListScreen");
        // Baud rate index 4 gives 9600 here, while the default index 3 gives 4800 in c_.
        assertEquals("comm:COM0;baudrate=9600", option(2));
        assertEquals("false", option(5));
        assertEquals("70", option(6));
        assertEquals("10", option(7));
        assertEquals("300", option(8));
        assertEquals(String.valueOf(Font.SIZE_SMALL), option(9));
        assertEquals("fr", option(10));

        options();
        assertEquals(1, ((ChoiceGroup) item("GPS receiver")).getSelectedIndex());
        assertEquals(4, ((ChoiceGroup) item("Baud rate")).getSelectedIndex());
        assertEquals(70, ((Gauge) item("Volume")).getValue());
        assertEquals(2, ((ChoiceGroup) item("Font size")).getSelectedIndex());
        assertEquals(2, ((ChoiceGroup) item("Language")).getSelectedIndex());
        press("Back");
    }

    @Test
    public void c_backDiscardsAndDefaultReloadsTheDefaults() throws Exception {
        options();
        gauge("Volume", 10);
        press("Back");
        waitForScreen("RouteListScreen");
        // Back discarded the volume of 10, so option 6 still holds the 70 saved by b_.
        assertEquals("70", option(6));

        options();
        press("Default");
        // Default only refills the form; nothing is stored until OK.
        assertEquals(100, ((Gauge) item("Volume")).getValue());
        assertEquals(0, ((ChoiceGroup) item("Language")).getSelectedIndex());
        assertEquals(1, ((ChoiceGroup) item("Font size")).getSelectedIndex());
        assertEquals(3, ((ChoiceGroup) item("Baud rate")).getSelectedIndex());
        press("OK");
        waitForScreen("RouteListScreen");
        assertEquals("de", option(10));
        assertEquals("comm:COM0;baudrate=4800", option(2));
    }

    @Test
    public void d_aboutShowsVersionAndImei() throws Exception {
        press("About");
        // The device ID is the digits of the IMEI property in order, with the prefix and dashes
        // dropped.
        assertEquals("Wayviewer version 3.2.0\nDevice ID: 352099001761481", waitForAlert());
        press(null);
        waitForScreen("RouteListScreen");
    }

    @Test
    public void e_messagesFormatFromTheBundle() throws Exception {
        Class<?> messages = midletClass("unnamed.Messages");
        assertEquals("Service search on GPS failed: 3",
                invoke(null, messages, "format", "TEXT_SERVICE_SEARCH_ERROR", new Object[] { "GPS", 3 }));
        // With a null argument array the placeholder is shown as ???, and an unknown key
        // translates to ??? as a whole.
        assertEquals("Invalid file format: ???", invoke(null, messages, "format", "TEXT_INVALID_FILE_FORMAT", null));
        assertEquals("???", invoke(null, messages, "translate", "NO_SUCH_KEY"));
    }

    @Test
    public void f_optionsOfAnotherVersionAreReset() throws Exception {
        Class<?> recordOptions = midletClass("unnamed.RecordOptions");
        // The MIDlet's open option store is closed first, so its records can be rewritten and a
        // new settings object reads them back from the store.
        invoke(invoke(null, midletClass("de.zentevia.wayviewer.midlet.Wayviewer"), "getOptions"), recordOptions, "close");
        RecordStore store = RecordStore.openRecordStore("Options", false);
        // Record 1 holds the version. An older one makes the new settings object reset the records
        // to defaults, which is why record 6, set to 5, reads 100.
        store.setRecord(1, "3.1.0".getBytes(), 0, 5);
        store.setRecord(6, "5".getBytes(), 0, 1);
        store.closeRecordStore();
        Object options = midletClass("unnamed.OptionsSettings").newInstance();
        assertEquals("3.2.0", invoke(options, recordOptions, "getString", 1, false));
        assertEquals("100", invoke(options, recordOptions, "getString", 6, false));
        assertEquals("de", invoke(options, recordOptions, "getString", 10, false));
    }
}
