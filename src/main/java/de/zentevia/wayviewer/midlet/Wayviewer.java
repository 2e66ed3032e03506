package de.zentevia.wayviewer.midlet;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.AlertDismissTask;
import unnamed.Messages;
import unnamed.NmeaReader;
import unnamed.OptionsSettings;
import unnamed.RouteListScreen;
import unnamed.SoundPlayer;
import unnamed.SplashCanvas;
import unnamed.DeviceSupport;

/**
 * The MIDlet entry point. It keeps itself in a static field so other classes reach the display,
 * stores and options through the static getters.
 */
public class Wayviewer extends MIDlet
{
    public static final String LICENSE_VERSION = "WAYVIEWER_2_1";
    
    public static final String ROUTE_RECORD_STORE_NAME = "Routes";
    
    private static Wayviewer instance;
    private Display display;
    private RecordStore routeRecordStore;
    private OptionsSettings options;
    private boolean expired;
    private NmeaReader gpsReceiver;
    
    
    /**
     * Creates the MIDlet and remembers its display.
     */
    public Wayviewer()
    {
        // Every static getter dereferences this field, so it throws NullPointerException before
        // construction and after quitApp().
        instance = this;
        display = Display.getDisplay(this);
    }
    
    
    /**
     * Start the MIDlet after its entry or after it returns from the background.
     */
    public void startApp()
    {
        // startApp() also runs on each return from the background, so every step below but the
        // opening of the store and the options repeats then.
        try
        {
            // The second argument creates the store on first run. The store stays open until
            // destroyApp() closes it.
            if (routeRecordStore == null)
            {
                routeRecordStore = RecordStore.openRecordStore(ROUTE_RECORD_STORE_NAME, true);
            }
            if (options == null)
            {
                options = new OptionsSettings();
            }
            
            // Pass the stored option 4 to the device support.
            DeviceSupport.getInstance().setKeepAlive(options.getInt(4, false));
            
            // Stays null when option 13 is not null, and the splash canvas and dismiss task then
            // receive a null alert.
            Alert licenseDialog = null;
            if (options.getString(13, false) == null)
            {
                long time = System.currentTimeMillis();
                long expiryTime = options.getLong(11, false);
                long lastRunDate = options.getLong(12, false);
                // Expired, more than 15 days left, or the clock was set back.
                if ((time >= expiryTime) || ((expiryTime - time) > 1296000000L) || (lastRunDate > time))
                {
                    // The license key has expired.
                    licenseDialog = new Alert(Messages.translate("TITLE_ERROR"));
                    licenseDialog.setString(Messages.translate("TEXT_EXPIRED"));
                    licenseDialog.setTimeout(Alert.FOREVER);
                    licenseDialog.setType(AlertType.ERROR);
                    // Read through isExpired(); RouteListScreen then refuses to open a route but
                    // leaves the other commands available.
                    expired = true;
                }
                else
                {
                    // Update the last run date, if necessary.
                    if (time > lastRunDate)
                    {
                        // The stored date only moves forward, so a later run with an earlier clock
                        // fails the lastRunDate > time test above.
                        options.setLong(12, time);
                    }
                    
                    // The license key has not yet expired.
                    long daysLeft = (expiryTime - time) / 86400000L;
                    licenseDialog = new Alert(Messages.translate("TITLE_INFO"));
                    // Integer division rounds down: 200,000,000 ms left gives 2 days, and less
                    // than one day left gives 0, which takes the plural text.
                    licenseDialog.setString(Messages.format(daysLeft == 1 ? "TEXT_DAY_REMAINING" : "TEXT_DAYS_REMAINING", new Object[] { new Long(daysLeft) }));
                    // Milliseconds. The expired alert instead waits for the user.
                    licenseDialog.setTimeout(3000);
                    licenseDialog.setType(AlertType.INFO);
                }
            }
            RouteListScreen routeListScreen = new RouteListScreen();
            
            // One timer instance is shared by the splash canvas and the dismiss task.
            Timer alertDismissTimer = new Timer();
            display.setCurrent(new SplashCanvas(this, licenseDialog, routeListScreen, alertDismissTimer,
                    "/res/images/Road_Rage.png", Messages.translate("TEXT_INTRO_WAYVIEWER")));
            
            // Schedule the timer after setCurrent().
            alertDismissTimer.schedule(new AlertDismissTask(this, licenseDialog, routeListScreen,
                    alertDismissTimer), 5000);
            
            // Load the sound player.
            SoundPlayer.getInstance();
        }
        catch (Exception ex)
        {
            // Any failure above is logged and shown, leaving just the fields that were set up to
            // that point.
            ex.printStackTrace();
            display.setCurrent(new Alert(Messages.translate("TITLE_ERROR"), ex.toString(), null, AlertType.ERROR));
        }
    }
    
    
    /**
     * Pause the MIDlet and run it in the background.
     */
    public void pauseApp()
    {
    }
    
    
    /**
     * Destroy the MIDlet completely and take it out of memory.
     *
     * @param unconditional if true, the MIDlet <b>must</b> destroy itself.
     */
    public void destroyApp(boolean unconditional)
    {
        // Free other resources, if necessary.
        if (gpsReceiver != null)
        {
            gpsReceiver.close();
            // Fields are nulled so a repeated destroyApp() call skips resources already released.
            gpsReceiver = null;
        }
        if (options != null)
        {
            options.close();
            options = null;
        }
        if (routeRecordStore != null)
        {
            try
            {
                routeRecordStore.closeRecordStore();
            }
            catch (RecordStoreException rsex)
            {
                rsex.printStackTrace();
            }
            routeRecordStore = null;
        }
        
        // Tell the device support class to clean up.
        DeviceSupport.getInstance().reset();
    }
    
    
    /**
     * Destroys the midlet and quits the application.
     */
    public static void quitApp()
    {
        // destroyApp() must come first, because the platform does not call it after
        // notifyDestroyed().
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // From here on every static getter throws NullPointerException.
        instance = null;
    }
    
    
    /**
     * Returns the display for this application.
     *
     * @return the display.
     */
    public static Display getDisplay()
    {
        return instance.display;
    }
    
    
    /**
     * Returns the store for the routes.
     *
     * @return the route record store object.
     */
    public static RecordStore getRouteRecordStore()
    {
        return instance.routeRecordStore;
    }
    
    
    /**
     * Returns the options manager.
     *
     * @return the record options object.
     */
    public static OptionsSettings getOptions()
    {
        return instance.options;
    }
    
    
    /**
     * Provides the version number of the Wayviewer MIDlet.
     *
     * @return the version number of the Wayviewer application.
     */
    public static String getVersion()
    {
        return instance.getAppProperty("MIDlet-Version");
    }
    
    
    /**
     * Returns if the MIDlet has expired.
     *
     * @return true if the MIDlet has expired, false otherwise.
     */
    public static boolean isExpired()
    {
        return instance.expired;
    }
    
    
    /**
     * Sets the expiration status of the MIDlet.
     *
     * @param expired true if the MIDlet has expired, false otherwise.
     */
    public static void setExpired(final boolean expired)
    {
        instance.expired = expired;
    }
    
    
    /**
     * Sets the active GPS receiver object.
     *
     * @param gpsReceiver the active GPS receiver or null if there is none.
     */
    public static void setGPSReceiver(final NmeaReader gpsReceiver)
    {
        instance.gpsReceiver = gpsReceiver;
    }
    
    
    static
    {
        // Run the garbage collector once when the class is loaded.
        System.gc();
    }
}
