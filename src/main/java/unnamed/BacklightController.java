/*
 * Drives the backlight through DeviceControl.setLights. setKeepAlive stores a base brightness and
 * starts a timer that reapplies it every 15 seconds. setBacklight raises the light to 100 for the
 * given milliseconds and then falls back to that base. Both timer tasks read the shared brightness
 * field, so the fallback level follows the latest keep-alive value.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

/**
 * Backlight Controller
 */
public final class BacklightController extends FileStorage {
    public Timer pulseTimer;
    public TimerTask pulseTask;
    public Timer fadeTimer;
    public TimerTask fadeTask;
    /**
     * Base level that both timer tasks reapply; only setKeepAlive writes it.
     */
    public int brightness;
    
    public final void reset() {
        if (fadeTimer != null) {
            fadeTimer.cancel();
        }
        if (pulseTimer != null) {
            pulseTimer.cancel();
        }
    }
    
    public final void setBacklight(final Display display, final int duration) {
        if (fadeTimer == null) {
            fadeTimer = new Timer();
        }
        // Cancelling the pending task first means a repeated call restarts the countdown instead
        // of stacking several fallbacks.
        if (fadeTask != null) {
            fadeTask.cancel();
        }
        DeviceControl.setLights(0, 100);
        fadeTask = new TimerTask() {
            public final void run() {
                DeviceControl.setLights(0, brightness);
            }
        };
        fadeTimer.schedule(fadeTask, duration);
    }
    
    public final void setKeepAlive(final int value) throws IllegalArgumentException {
        brightness = value;
        DeviceControl.setLights(0, brightness);
        // The pulse timer is created once; later calls only change brightness, which the running
        // task reads on its next tick.
        if (pulseTimer == null) {
            pulseTimer = new Timer();
            pulseTask = new TimerTask() {
                public final void run() {
                    DeviceControl.setLights(0, brightness);
                }
            };
            pulseTimer.schedule(pulseTask, 15000, 15000);
        }
    }
}
