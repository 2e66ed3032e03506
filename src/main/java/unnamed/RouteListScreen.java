package unnamed;

import de.zentevia.wayviewer.midlet.Wayviewer;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The main route list. Import runs on its own thread; every other command runs inside the command
 * callback.
 */
public final class RouteListScreen extends List implements CommandListener, Runnable
{
    // Commands.
    private Command importCommand;
    private Command deleteCommand;
    private Command optionsCommand;
    private Command aboutCommand;


    /**
     * Constructs the list screen of currently available routes.
     */
    public RouteListScreen()
    {
        super(Messages.translate("TITLE_AVAILABLE_ROUTES"), List.IMPLICIT);

        try
        {
            buildCommands();
            reloadRoutes();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Builds up the <tt>Command</tt>s of the route list screen and adds each of
     * them to this <tt>List</tt>.
     *
     * @throws java.lang.Exception if the commands cannot be built.
     */
    private void buildCommands() throws Exception
    {
        setCommandListener(this);
        importCommand = new Command(Messages.translate("LABEL_IMPORT"), Command.SCREEN, 1);
        addCommand(importCommand);
        deleteCommand = new Command(Messages.translate("LABEL_DELETE"), Command.ITEM, 2);
        addCommand(deleteCommand);
        optionsCommand = new Command(Messages.translate("LABEL_OPTIONS"), Command.SCREEN, 3);
        addCommand(optionsCommand);
        aboutCommand = new Command(Messages.translate("LABEL_ABOUT"), Command.SCREEN, 4);
        addCommand(aboutCommand);
        addCommand(new Command(Messages.translate("LABEL_EXIT"), Command.EXIT, 6));
    }


    /**
     * Responds to command actions and processes the selected option as
     * requested.
     *
     * @param command the <tt>Command</tt> which has been pressed.
     * @param d displayable where the action occurred.
     */
    public final void commandAction(final Command command, final Displayable d)
    {
        try
        {
            // SELECT_COMMAND is the implicit select of an IMPLICIT list.
            if (command == List.SELECT_COMMAND)
            {
                // Expiry blocks only opening a route; import, delete, options and exit remain
                // reachable.
                if (Wayviewer.isExpired())
                {
                    // The license key has expired.
                    final Alert licenseDialog = new Alert(Messages.translate("TITLE_ERROR"));
                    licenseDialog.setString(Messages.translate("TEXT_EXPIRED"));
                    licenseDialog.setTimeout(Alert.FOREVER);
                    licenseDialog.setType(AlertType.ERROR);
                    Wayviewer.getDisplay().setCurrent(licenseDialog);
                }
                else
                {
                    // Show the route details.
                    Wayviewer.getDisplay().setCurrent(new RouteSummaryForm(getString(getSelectedIndex())));
                }
            }
            else if (command == importCommand)
            {
                // A separate thread lets the command callback return at once, because blocking
                // calls inside lcdui callbacks can stall the user interface.
                final Thread thread = new Thread(this);
                thread.start();
            }
            else if (command == deleteCommand)
            {
                // Show the deletion form.
                try
                {
                    final int selectedIndex = getSelectedIndex();
                    // getSelectedIndex() returns -1 on an empty list, so delete then does nothing.
                    if (selectedIndex >= 0)
                    {
                        // Show the deletion form for this item.
                        Wayviewer.getDisplay().setCurrent(new DeleteRouteForm(getString(selectedIndex)));
                    }
                }
                catch (final IllegalArgumentException ignored)
                {
                }
            }
            else if (command == optionsCommand)
            {
                // Show the options form.
                Wayviewer.getDisplay().setCurrent(new OptionsForm());
            }
            else if (command == aboutCommand)
            {
                // Show the program information.
                final Alert info = new Alert(Messages.translate("TITLE_ABOUT"));
                // The version and the device ID fill the two arguments of the about text.
                info.setString(Messages.format("TEXT_ABOUT_WAYVIEWER",
                        new Object[] { Wayviewer.getVersion(), LicenseChecker.getDeviceId() }));
                info.setTimeout(Alert.FOREVER);
                Wayviewer.getDisplay().setCurrent(info);
            }
            else if (command.getCommandType() == Command.EXIT)
            {
                // quitApp() runs destroyApp() and notifyDestroyed(), and afterwards the Wayviewer
                // getters throw NullPointerException.
                Wayviewer.quitApp();
            }
        }
        catch (final Exception ex)
        {
            // Command failures are only logged, and the current screen stays.
            ex.printStackTrace();
        }
    }


    /**
     * Reloads the list of available routes according to the route record store.
     *
     * @throws javax.microedition.rms.RecordStoreException if an error occurs reading the record store.
     * @throws java.io.IOException if a route record cannot be read.
     */
    public final void reloadRoutes() throws RecordStoreException, IOException
    {
        // Remove all elements of the list.
        for (int i = size() - 1; i >= 0; i--)
        {
            // Deleting from the end keeps every remaining index valid during the loop.
            delete(i);
        }

        // Load all routes from the record store into the list.
        final RecordStore routeRecordStore = Wayviewer.getRouteRecordStore();
        // No filter means every record is listed, and the RouteRecord comparator sets the list
        // order.
        final RecordEnumeration records = routeRecordStore.enumerateRecords(null, new RouteRecord(), false);
        while (records.hasNextElement())
        {
            // Retrieve the record and make it an element of the list.
            final RouteRecord nextRoute = new RouteRecord(records.nextRecord());
            append(nextRoute.name, null);
        }
        records.destroy();
    }


    /**
     * Shows the file selection screen for importing routes, or an error if
     * there is no file access or no root folder.
     */
    private static void checkAccess()
    {
        // The base device support class offers no file access.
        if (DeviceSupport.getInstance().getClass() == DeviceSupport.class)
        {
            // Reached only when the instance's class is exactly DeviceSupport, not a subclass of
            // it.
            final Alert featureDialog = new Alert(Messages.translate("TITLE_ERROR"));
            featureDialog.setString(Messages.translate("TEXT_NO_FILE_ACCESS"));
            featureDialog.setTimeout(Alert.FOREVER);
            featureDialog.setType(AlertType.ERROR);
            Wayviewer.getDisplay().setCurrent(featureDialog);
        }
        else if (DeviceSupport.getInstance().getRootPath() == null)
        {
            // No folder was found.
            final Alert featureDialog = new Alert(Messages.translate("TITLE_ERROR"));
            featureDialog.setString(Messages.translate("TEXT_NO_FOLDER_FOUND"));
            featureDialog.setTimeout(Alert.FOREVER);
            featureDialog.setType(AlertType.ERROR);
            Wayviewer.getDisplay().setCurrent(featureDialog);
        }
        else
        {
            try
            {
                Wayviewer.getDisplay().setCurrent(new FileSelectList());
            }
            catch (final IllegalArgumentException iaex)
            {
                // The file selection screen needs no direct action here.
            }
        }
    }


    /**
     * This thread prepares the import of routes.
     */
    public final void run()
    {
        // Check the file system access rights.
        checkAccess();
    }

}
