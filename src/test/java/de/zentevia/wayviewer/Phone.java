package de.zentevia.wayviewer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.cldc.file.FileSystem;

/**
 * Test helper: one phone a JVM. It starts the packaged MIDlet in the headless emulator, through
 * the emulator's own MIDlet class loader, and works its screens as a user would.
 */
public final class Phone {
    public static final Path TARGET = Paths.get(System.getProperty("target.dir", "target"));
    public static File fsRoot;
    private static final java.io.ByteArrayOutputStream LOG = new java.io.ByteArrayOutputStream();

    /** Starts the MIDlet; with files, the phone's file system is a new folder with roots c/ and e/. */
    public static void start(boolean files, String... args) throws Exception {
        java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (LOG) {
                    LOG.write(b);
                }
            }
        }, true));
        if (files) {
            fsRoot = Files.createTempDirectory("phone").toFile();
            new File(fsRoot, "c").mkdir();
            new File(fsRoot, "e").mkdir();
            Map<String, String> p = new HashMap<>();
            p.put("fsRoot", fsRoot.getPath());
            new FileSystem().registerImplementation(p);
        }
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.add(TARGET.resolve("wayviewer.jar").toString());
        Thread t = new Thread(() -> Headless.main(all.toArray(new String[0])));
        t.setDaemon(true);
        t.start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && current() != null);
    }

    /** What the phone has printed so far (the MIDlet's and the stand-ins' output). */
    public static String log() {
        synchronized (LOG) {
            return LOG.toString();
        }
    }

    /** Reads an option record as the MIDlet stored it (null for an empty record). The store is
     *  the MIDlet's own open one, so it is not closed here. */
    public static String option(int index) throws Exception {
        byte[] data = RecordStore.openRecordStore("Options", false).getRecord(index);
        return data == null ? null : new String(data);
    }

    /** Writes an option record, as the phone would hold it from an earlier run. */
    public static void setOption(int index, String value) throws Exception {
        RecordStore.openRecordStore("Options", false).setRecord(index, value.getBytes(), 0, value.length());
    }

    /** Tells the current form that the user changed the item, as the phone does. */
    public static void changed(Item item) throws Exception {
        ((ItemStateListener) get(current(), Form.class, "itemStateListener")).itemStateChanged(item);
        settle();
    }

    /** The item of the current form whose label starts so (null: the first without a label). */
    public static Item item(String label) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            String l = form.get(i).getLabel();
            if (label == null ? l == null : l != null && l.startsWith(label)) {
                return form.get(i);
            }
        }
        return null;
    }

    /** From the splash through the trial alert to the route list, as the user goes. */
    public static void toRouteList() throws Exception {
        press("Start");
        waitForAlert();
        press(null);
        waitForScreen("RouteListScreen");
    }

    /** The route file folder of the JSR-75 phone: "Data inbox" on the root c/. */
    public static File inbox() {
        File inbox = new File(fsRoot, "c/Data inbox");
        inbox.mkdirs();
        return inbox;
    }

    /** Puts a route file of src/test/resources/routes in the inbox. */
    public static void copyRoute(String name) throws Exception {
        Files.copy(Paths.get("src/test/resources/routes", name), new File(inbox(), name).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable current() {
        try {
            return Display.getDisplay(midlet()).getCurrent();
        } catch (NullPointerException notStartedOrGone) {
            return null;
        }
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; current screen: " + describe(current()));
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the current screen's class has the given simple name, and returns it. */
    public static Displayable waitForScreen(String simpleName) throws Exception {
        waitFor(() -> current() != null && current().getClass().getSimpleName().equals(simpleName));
        return current();
    }

    /** Waits for an alert and returns its text. */
    public static String waitForAlert() throws Exception {
        waitFor(() -> current() instanceof Alert);
        return ((Alert) current()).getString();
    }

    /** Presses the command with the given label on the current screen (an alert's dismiss, if null). */
    public static void press(String label) throws Exception {
        Displayable d = current();
        Command command = null;
        for (Object c : (Vector<?>) invoke(d, Displayable.class, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                command = (Command) c;
            }
        }
        CommandListener listener = (CommandListener) invoke(d, Displayable.class, "getCommandListener");
        if (d instanceof Alert && (label == null || listener == null)) {
            command = command != null ? command : Alert.DISMISS_COMMAND;
            listener = listener != null ? listener : (CommandListener) get(null, Alert.class, "defaultListener");
        }
        assertNotNull("no command " + label + " on " + describe(d), command);
        listener.commandAction(command, d);
        settle();
    }

    /** Waits until the screen changes the MIDlet has asked for so far are made. */
    public static void settle() throws Exception {
        MIDlet m = midlet();
        if (m != null) {
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(m).callSerially(done::countDown);
            done.await(5, TimeUnit.SECONDS);
        }
    }

    /** Selects a row of the current list, as the select key does. */
    public static void select(int index) throws Exception {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        list.setSelectedIndex(index, true);
        ((CommandListener) invoke(list, Displayable.class, "getCommandListener"))
                .commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
        settle();
    }

    /** The rows of a list. */
    public static List<String> rows(Displayable d) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) d;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            rows.add(list.getString(i));
        }
        return rows;
    }

    /** The texts of a form's string items, each "label|text". */
    public static List<String> texts(Displayable d) {
        Form form = (Form) d;
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                StringItem s = (StringItem) form.get(i);
                texts.add((s.getLabel() == null ? "" : s.getLabel()) + "|" + s.getText());
            }
        }
        return texts;
    }

    public static String describe(Displayable d) {
        if (d instanceof Alert) {
            return "Alert " + ((Alert) d).getString();
        }
        if (d instanceof Form) {
            return d.getClass().getSimpleName() + " " + texts(d);
        }
        return d == null ? "none" : d.getClass().getSimpleName();
    }

    /** A MIDlet class as the emulator loaded it. */
    public static Class<?> midletClass(String name) throws Exception {
        return midlet().getClass().getClassLoader().loadClass(name);
    }

    public static Object get(Object target, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    public static Object invoke(Object target, Class<?> type, String name, Object... args) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
