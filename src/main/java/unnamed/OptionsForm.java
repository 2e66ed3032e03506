/*
 * Builds a settings screen, fills it from the shared option record, applies some changes live as
 * the user edits, and writes everything back on OK. The constructor creates the items, loads
 * values with loadOptions, and only then registers itself as the item listener. The schemeIds
 * vector runs parallel to schemeGroup's entries and maps the selected index to a connection scheme
 * id. The baud-rate group is inserted just below the scheme group while a comm scheme is selected
 * and removed otherwise, with baudrateVisible tracking its presence. BACK reapplies the stored
 * lighting level, and the SCREEN command reloads every item with force set.
 */
package unnamed;

import de.zentevia.wayviewer.midlet.Wayviewer;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * Options Form
 */
public final class OptionsForm extends Form implements CommandListener, ItemStateListener {
    private final static String lightingLabel = Messages.translate("LABEL_LIGHTING_LEVEL");
    private final static String volumeLabel = Messages.translate("LABEL_VOLUME");
    /**
     * Captured when the form is built, so OK and BACK return to whichever screen was current
     * before it.
     */
    private Displayable previousDisplay = Wayviewer.getDisplay().getCurrent();
    private TextField licenseKeyField;
    private ChoiceGroup schemeGroup;
    private ChoiceGroup baudrateGroup;
    private Gauge lightingGauge;
    private ChoiceGroup voiceOutputGroup;
    private Gauge volumeGauge;
    private Gauge zeroSpeedGauge;
    private Gauge highSpeedGauge;
    private ChoiceGroup fontSizeGroup;
    private ChoiceGroup localeGroup;
    private TextField urlField;
    private TextField folderField;
    /**
     * True when option slot 13 reads as null. It decides whether the key field exists, and it
     * moves the baud-rate group's position from 1 to 2.
     */
    private boolean licenseRequired;
    /**
     * Element i is the scheme id for choice i of schemeGroup, so ids and labels must always be
     * appended together.
     */
    private Vector schemeIds;
    /**
     * Whether baudrateGroup is currently in the form; every insert is guarded by it being false
     * and every delete by it being true.
     */
    private boolean baudrateVisible;
    
    public OptionsForm() {
        super(Messages.translate("TITLE_OPTIONS"));

        // Exceptions from createItems are only printed, and construction continues into
        // loadOptions.
        try { createItems(); } catch (Exception e) { e.printStackTrace(); }
        loadOptions(false);
        setItemStateListener(this);
    }
    
    private void createItems() throws Exception {
        // A null key in slot 13 makes the license field appear; commandAction writes the entered
        // key back to the same slot.
        licenseRequired = Wayviewer.getOptions().getString(13, false) == null;
        if (licenseRequired) {
            licenseKeyField = new TextField(Messages.translate("LABEL_LICENSE_KEY"), null, 32, TextField.SENSITIVE | TextField.NON_PREDICTIVE);
        }
        schemeIds = new Vector();
        schemeGroup = new ChoiceGroup(Messages.translate("LABEL_SCHEME"), Choice.POPUP);
        schemeIds.addElement("none");
        schemeGroup.append(Messages.translate("ELEMENT_SCHEME_NONE"), null);
        // Each optional scheme is offered only when the device reports the capability, keeping
        // schemeIds and the choice labels in step.
        if (DeviceSupport.hasSystemProperty("microedition.location.version")) {
            schemeIds.addElement("loc");
            schemeGroup.append(Messages.translate("ELEMENT_SCHEME_LOCATION"), null);
        }
        if (DeviceSupport.hasBluetooth()) {
            schemeIds.addElement("btspp");
            schemeGroup.append(Messages.translate("ELEMENT_SCHEME_BTSPP"), null);
        }
        // Each comm port becomes an id of "comm:" followed by the port name, which later gains a
        // ";baudrate=" suffix on save.
        Enumeration enumeration = DeviceSupport.getCommPorts();
        while (enumeration.hasMoreElements()) {
            String port = (String)enumeration.nextElement();
            schemeIds.addElement("comm:" + port);
            schemeGroup.append(Messages.format("ELEMENT_SCHEME_COMM", new Object[] { port }), null);
        }
        // Built here but not appended; itemStateChanged and loadOptions insert it only while a
        // comm scheme is selected.
        baudrateGroup = new ChoiceGroup(Messages.translate("LABEL_BAUDRATE"), Choice.POPUP, RecordOptions.BAUD_RATES, null);
        lightingGauge = new Gauge(lightingLabel, true, 100, 0);
        voiceOutputGroup = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { Messages.translate("ELEMENT_VOICE_OUTPUT") }, null);
        volumeGauge = new Gauge(volumeLabel, true, 100, 0);
        // Gauge steps count tens of metres: gauge value 5 is shown and stored as 50 m.
        zeroSpeedGauge = new Gauge("\u0394 (0 km/h): ", true, 100, 0);
        highSpeedGauge = new Gauge("\u0394 (100 km/h): ", true, 100, 0);
        fontSizeGroup = new ChoiceGroup(Messages.translate("LABEL_FONT_SIZE"), Choice.POPUP, new String[] {
            Messages.translate("ELEMENT_SIZE_LARGE"),
            Messages.translate("ELEMENT_SIZE_MEDIUM"),
            Messages.translate("ELEMENT_SIZE_SMALL")
        }, null);
        localeGroup = new ChoiceGroup(Messages.translate("LABEL_LOCALE"), Choice.POPUP, new String[] {
            Messages.translate("ELEMENT_LOCALE_GERMAN"),
            Messages.translate("ELEMENT_LOCALE_ENGLISH"),
            Messages.translate("ELEMENT_LOCALE_FRENCH")
        }, null);
        // Starts uneditable; the UNEDITABLE flag is cleared only when a btspp scheme is selected.
        urlField = new TextField(Messages.translate("LABEL_URL"), null, 80, TextField.URL | TextField.UNEDITABLE);
        folderField = new TextField(Messages.translate("LABEL_FOLDER"), DeviceSupport.getInstance().getRootPath(), 80, TextField.UNEDITABLE);
        setCommandListener(this);
        addCommand(new Command(Messages.translate("LABEL_OK"), Command.OK, 1));
        addCommand(new Command(Messages.translate("LABEL_BACK"), Command.BACK, 2));
        addCommand(new Command(Messages.translate("LABEL_DEFAULT"), Command.SCREEN, 3));
        if (licenseRequired) {
            append(licenseKeyField);
        }
        append(schemeGroup);
        DeviceSupport.getInstance();
        // The lighting gauge is offered only when the DeviceControl class is present.
        if (DeviceSupport.classExists("com.nokia.mid.ui.DeviceControl")) {
            append(lightingGauge);
        }
        append(voiceOutputGroup);
        append(volumeGauge);
        append(zeroSpeedGauge);
        append(highSpeedGauge);
        append(fontSizeGroup);
        append(localeGroup);
        append(urlField);
        append(folderField);
    }
    
    /**
     * OK first validates any entered license key and then writes each item to its option slot.
     * BACK reapplies the stored lighting level, undoing the preview. SCREEN reloads every item
     * with force true while the item listener is detached.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            RecordOptions options = Wayviewer.getOptions();
            if (licenseRequired) {
                String key = licenseKeyField.getString();
                // An empty key skips validation but is still stored in slot 13.
                if (key.length() > 0) {
                    if (LicenseChecker.checkLicense("WAYVIEWER_2_1", key)) {
                        Wayviewer.setExpired(false);
                    } else {
                        // On an invalid key nothing is saved; after the alert is dismissed, MIDP
                        // shows this form again so the key can be corrected.
                        Alert alert = new Alert(Messages.translate("TITLE_ERROR"));
                        alert.setString(Messages.translate("TEXT_LICENSE_INVALID"));
                        alert.setTimeout(Alert.FOREVER);
                        alert.setType(AlertType.ERROR);
                        Wayviewer.getDisplay().setCurrent(alert);
                        return; // Abort saving!
                    }
                }
                options.setString(13, key);
            }
            // The chosen index is mapped through schemeIds. Comm ids get the baud-rate text
            // appended after ";baudrate=", and loadOptions later splits the stored value at the
            // ';'.
            String scheme = (String)schemeIds.elementAt(schemeGroup.getSelectedIndex());
            if (scheme.startsWith("comm")) {
                scheme += ";baudrate=" + baudrateGroup.getString(baudrateGroup.getSelectedIndex());
            }
            options.setString(2, scheme);
            options.setInt(4, lightingGauge.getValue());
            options.setBoolean(5, voiceOutputGroup.isSelected(0));
            options.setInt(6, volumeGauge.getValue());
            // Gauge values are stored times ten, e.g. gauge 5 is saved as 50, and loadOptions
            // divides by ten again.
            options.setInt(7, zeroSpeedGauge.getValue() * 10);
            options.setInt(8, highSpeedGauge.getValue() * 10);
            int size;
            // Choice order large, medium, small maps to the Font size constants; any other index
            // falls back to medium.
            switch (fontSizeGroup.getSelectedIndex()) {
                case 0:
                    size = Font.SIZE_LARGE;
                    break;
                case 2:
                    size = Font.SIZE_SMALL;
                    break;
                default:
                    size = Font.SIZE_MEDIUM;
                    break;
            }
            options.setInt(9, size);
            String locale;
            // Choice order is German, English, French; any index other than 0 or 2 saves "en".
            switch (localeGroup.getSelectedIndex()) {
                case 0:
                    locale = "de";
                    break;
                case 2:
                    locale = "fr";
                    break;
                default:
                    locale = "en";
                    break;
            }
            options.setString(10, locale);
            options.setString(3, urlField.getString());
            Wayviewer.getDisplay().setCurrent(previousDisplay);
        } else if (command.getCommandType() == Command.BACK) {
            // The lighting gauge sets the backlight live, so leaving without saving must restore
            // the stored level.
            DeviceSupport.getInstance().setKeepAlive(Wayviewer.getOptions().getInt(4, false));
            Wayviewer.getDisplay().setCurrent(previousDisplay);
        } else if (command.getCommandType() == Command.SCREEN) {
            // The listener is detached while loadOptions rewrites the items and is registered
            // again afterwards.
            setItemStateListener(null);
            loadOptions(true);
            setItemStateListener(this);
        }
    }
    
    /**
     * Handles each user edit. A scheme change shows or hides the baud-rate group and clears the
     * URL. The lighting gauge is applied to the backlight at once as a preview. The speed gauges
     * are held at 1 or more, so a distance never shows as 0 m.
     */
    public final void itemStateChanged(Item item) {
        if (item == schemeGroup) {
            String scheme = (String)schemeIds.elementAt(schemeGroup.getSelectedIndex());
            if (scheme.startsWith("comm")) {
                if (!baudrateVisible) {
                    // A newly shown baud-rate group starts at index 3, the same fallback that
                    // loadOptions uses for an unknown rate.
                    baudrateGroup.setSelectedIndex(3, true);
                    // Position 1 is right after schemeGroup, or 2 when the license field comes
                    // first.
                    insert(licenseRequired ? 2 : 1, baudrateGroup);
                    baudrateVisible = true;
                }
            } else {
                if (baudrateVisible) {
                    delete(licenseRequired ? 2 : 1);
                    baudrateVisible = false;
                }
            }
            // Any scheme change clears the URL, and the field stays editable only for a btspp
            // scheme.
            urlField.setString("");
            if (((String)schemeIds.elementAt(schemeGroup.getSelectedIndex())).startsWith("btspp")) {
                urlField.setConstraints(urlField.getConstraints() & ~TextField.UNEDITABLE);
            } else {
                urlField.setConstraints(urlField.getConstraints() | TextField.UNEDITABLE);
            }
        } else if (item == baudrateGroup) {
            urlField.setString("");
        } else if (item == lightingGauge) {
            lightingGauge.setLabel(lightingLabel + lightingGauge.getValue() + " %");
            DeviceSupport.getInstance().setKeepAlive(lightingGauge.getValue());
        } else if (item == volumeGauge) {
            volumeGauge.setLabel(volumeLabel + volumeGauge.getValue() + " %");
        } else if (item == zeroSpeedGauge) {
            // A gauge dragged to 0 is pushed back to 1, so the label reads 10 m.
            if (zeroSpeedGauge.getValue() < 1) {
                zeroSpeedGauge.setValue(1);
            }
            zeroSpeedGauge.setLabel("\u0394 (0 km/h): " + (zeroSpeedGauge.getValue() * 10) + " m");
        } else if (item == highSpeedGauge) {
            if (highSpeedGauge.getValue() < 1) {
                highSpeedGauge.setValue(1);
            }
            highSpeedGauge.setLabel("\u0394 (100 km/h): " + (highSpeedGauge.getValue() * 10) + " m");
        }
    }
    
    /**
     * Copies each stored option into its item; force is passed unchanged to every options getter.
     */
    private void loadOptions(boolean force) {
        RecordOptions options = Wayviewer.getOptions();
        if (licenseRequired) {
            // An empty record reads as null; the emulator's TextField takes no null, so "" stands
            // for it (the same per MIDP).
            String key = options.getString(13, force);
            licenseKeyField.setString(key == null ? "" : key);
        }
        String schemeId = options.getString(2, force);
        String scheme = schemeId;
        int delimiterIndex;
        // Only the part before ';' matches a schemeIds entry, e.g. "comm:X;baudrate=<rate>" gives
        // "comm:X".
        if ((delimiterIndex = schemeId.indexOf(';')) >= 0) {
            scheme = scheme.substring(0, delimiterIndex);
        }
        schemeGroup.setSelectedIndex(schemeIds.indexOf(scheme), true);
        if (schemeId.startsWith("comm")) {
            // Skipping the ';' position plus the 10 characters of ";baudrate=" leaves just the
            // rate text.
            String baudrate = schemeId.substring(delimiterIndex + 10, schemeId.length());
            // Index 3 is kept when the stored rate matches no entry in BAUD_RATES.
            int baudrateIndex = 3;
            for (int i = 0; i < RecordOptions.BAUD_RATES.length; ++i) {
                if (baudrate.equals(RecordOptions.BAUD_RATES[i])) {
                    baudrateIndex = i;
                    break;
                }
            }
            baudrateGroup.setSelectedIndex(baudrateIndex, true);
            // Default reloads while the group may already be shown.
            if (!baudrateVisible) {
                insert(licenseRequired ? 2 : 1, baudrateGroup);
            }
            baudrateVisible = true;
        } else if (baudrateVisible) {
            delete(licenseRequired ? 2 : 1);
            baudrateVisible = false;
        }
        int lighting = options.getInt(4, force);
        lightingGauge.setLabel(lightingLabel + lighting + " %");
        lightingGauge.setValue(lighting);
        voiceOutputGroup.setSelectedIndex(0, options.getBoolean(5, force));
        int volume = options.getInt(6, force);
        volumeGauge.setLabel(volumeLabel + volume + " %");
        volumeGauge.setValue(volume);
        int delta = options.getInt(7, force);
        zeroSpeedGauge.setLabel("\u0394 (0 km/h): " + delta + " m");
        // Stored metres are divided by ten for the gauge, so 50 m gives value 5 and any remainder
        // is dropped.
        zeroSpeedGauge.setValue(delta / 10);
        delta = options.getInt(8, force);
        highSpeedGauge.setLabel("\u0394 (100 km/h): " + delta + " m");
        highSpeedGauge.setValue(delta / 10);
        int size = options.getInt(9, force); 
        // A size matching none of the three Font constants leaves the current selection unchanged,
        // and the same holds for an unknown locale below.
        if (size == Font.SIZE_LARGE) {
            fontSizeGroup.setSelectedIndex(0, true);
        } else if (size == Font.SIZE_MEDIUM) {
            fontSizeGroup.setSelectedIndex(1, true);
        } else if (size == Font.SIZE_SMALL) {
            fontSizeGroup.setSelectedIndex(2, true);
        }
        String locale = options.getString(10, force);
        if (locale.equals("de")) {
            localeGroup.setSelectedIndex(0, true);
        } else if (locale.equals("en")) {
            localeGroup.setSelectedIndex(1, true);
        } else if (locale.equals("fr")) {
            localeGroup.setSelectedIndex(2, true);
        }
        String url = options.getString(3, force);
        // A null URL becomes the empty string, as with the license key above.
        urlField.setString(url == null ? "" : url);
        if (schemeId.startsWith("btspp")) {
            urlField.setConstraints(urlField.getConstraints() & ~TextField.UNEDITABLE);
        } else {
            urlField.setConstraints(urlField.getConstraints() | TextField.UNEDITABLE);
        }
    }
}
