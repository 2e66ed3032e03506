package unnamed;

import de.zentevia.wayviewer.midlet.Wayviewer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Confirmation screen for deleting one route. It always returns to the screen that was current
 * when it was built.
 */
public final class DeleteRouteForm extends Form implements CommandListener
{
    private String routeName;
    private Displayable previousDisplayable;


    /**
     * Builds the form to delete a route.
     *
     * @param route the route to delete from the record store.
     */
    public DeleteRouteForm(final String route)
    {
        super(Messages.translate("TITLE_DELETE_ROUTE"));

        this.routeName = route;
        // Captured at construction, so the form must be built while the route list is showing;
        // commandAction() casts it to RouteListScreen.
        previousDisplayable = Wayviewer.getDisplay().getCurrent();

        // Build the user interface.
        try
        {
            buildForm();
        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Builds the user interface of the deletion form and fills it with the
     * requested route info.
     *
     * @throws Exception if the form cannot be built.
     */
    private void buildForm() throws Exception
    {
        setCommandListener(this);
        addCommand(new Command(Messages.translate("LABEL_NO"), Command.CANCEL, 1));
        addCommand(new Command(Messages.translate("LABEL_YES"), Command.OK, 2));

        append(Messages.format("TEXT_DELETE_ROUTE", new Object[] { routeName }));
    }


    /**
     * Deletes the route if confirmed and returns to the previous screen.
     *
     * @param command the <tt>Command</tt> which has been pressed.
     * @param d displayable where the action occurred.
     */
    public final void commandAction(final Command command, final Displayable d)
    {
        // Only OK deletes. Every other command just goes back.
        if (command.getCommandType() == Command.OK)
        {
            try
            {
                // A missing route store is only logged, and the summary record is still removed.
                try
                {
                    // Delete the record store of the route.
                    RecordStore.deleteRecordStore(routeName);
                }
                catch (final RecordStoreNotFoundException rsnfex)
                {
                    rsnfex.printStackTrace();
                }

                // Delete the summary record of this route.
                final RecordStore routeRecordStore = Wayviewer.getRouteRecordStore();
                // Only the first summary record matching the name is deleted.
                final RecordEnumeration records = routeRecordStore.enumerateRecords(new RecordKeyFilter(routeName), null, false);
                if (records.hasNextElement())
                {
                    routeRecordStore.deleteRecord(records.nextRecordId());
                }
                records.destroy();

                // Reload all routes.
                final RouteListScreen routeListScreen = (RouteListScreen) previousDisplayable;
                // Runs before the screen switch below, so the list is current when shown again. A
                // failed cast lands in the catch.
                routeListScreen.reloadRoutes();
            }
            catch (final Exception ex)
            {
                // Even after a failure the form still returns to the previous screen.
                ex.printStackTrace();
            }
        }

        // Reset the display and go back.
        Wayviewer.getDisplay().setCurrent(previousDisplayable);
    }
}
