/*
 * Implements the device operations with the vendor File and Light APIs. The root path comes from a
 * system property. Files are listed, sized or deleted through File. setBacklight switches the
 * light on and schedules a task that switches it off after the given milliseconds.
 */
package unnamed;

import com.siemens.mp.game.Light;
import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

/**
 * Siemens Platform
 */
public final class SiemensPlatform extends DeviceSupport {
    public Timer timer;
    public TimerTask offTask;
    
    public final String getRootPath() {
        return System.getProperty("com.siemens.mp.systemfolder.inbox");
    }
    
    public final void deleteFile(String url) throws IOException  {
        File.delete(url);
    }
    
    public final long getFileSize(String path) throws IOException  {
        File file;
        // Returns -1 when open gives a negative handle; otherwise the length is read and the
        // handle is closed again.
        long size = -1;
        final int handle;
        if ((handle = (file = new File()).open(path)) >= 0) {
            size = file.length(handle);
            file.close(handle);
        }
        return size;
    }
    
    public final String[] listFiles(String path) throws IOException  {
        return File.list(path);
    }
    
    public final void setBacklight(final Display display, final int duration) {
        if (timer == null) {
            timer = new Timer();
        }
        // Cancelling the previous off-task means each call restarts the countdown, and only the
        // latest one turns the light off.
        if (offTask != null) {
            offTask.cancel();
        }
        Light.setLightOn();
        offTask = new TimerTask() {
            public final void run() {
                Light.setLightOff();
            }
        };
        timer.schedule(offTask, duration);
    }
}
