/*
 * Shows a read-only summary of one stored route (name, distance, trip time, driving time and
 * cost), read from the route record store. Continue opens the full route form, and Back returns to
 * the screen that was current at construction.
 */
package unnamed;

import de.zentevia.wayviewer.midlet.Wayviewer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RouteSummaryForm extends Form implements CommandListener {
    private Displayable previousScreen;
    private String routeName;

    public RouteSummaryForm(String routeName) {
        super(Messages.translate("TITLE_SUMMARY"));
        this.routeName = routeName;

        previousScreen = Wayviewer.getDisplay().getCurrent();

        try {
            // Commands are added before the record is read, so Back still works if reading fails.
            buildCommands();

            RecordStore store = Wayviewer.getRouteRecordStore();
            // Only the first record matching the name is read, and the enumeration is destroyed
            // even if reading throws; with no match nextRecord throws and the form keeps only its
            // commands.
            RecordEnumeration en = store.enumerateRecords(new RecordKeyFilter(routeName), null, false);
            RouteRecord route;
            try {
                route = new RouteRecord(en.nextRecord());
            } finally {
                en.destroy();
            }

            StringItem stringItem = new StringItem(null, route.name);
            // Every item but the last forces a line break after it, so the fields stack
            // vertically.
            stringItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            append(stringItem);

            stringItem = new StringItem(Messages.translate("LABEL_DISTANCE"), route.drivingDistance);
            stringItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            append(stringItem);

            stringItem = new StringItem(Messages.translate("LABEL_TRIP_TIME"), route.totalTravelTime);
            stringItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            append(stringItem);

            stringItem = new StringItem(Messages.translate("LABEL_DRIVING_TIME"), route.drivingTime);
            stringItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            append(stringItem);

            append(new StringItem(Messages.translate("LABEL_COST"), route.cost));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buildCommands() throws Exception {
        setCommandListener(this);
        addCommand(new Command(Messages.translate("LABEL_CONTINUE"), Command.OK, 1));
        addCommand(new Command(Messages.translate("LABEL_BACK"), Command.BACK, 2));
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd.getCommandType() == Command.OK) {
            Wayviewer.getDisplay().setCurrent(new RouteForm(routeName));
        } else if (cmd.getCommandType() == Command.BACK) {
            Wayviewer.getDisplay().setCurrent(previousScreen);
        }
    }

}
