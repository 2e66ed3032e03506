/*
 * Sets only the inbox folder property and places Fahrt.txt in that folder on root e/. The MIDlet
 * must choose the inbox path provider, and the import must end on the delete prompt.
 */
package de.zentevia.wayviewer;

import static de.zentevia.wayviewer.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** J13 on the phone with only Siemens' inbox property. */
public class InboxPhoneTest {
    @Test
    public void importWorksThroughTheInboxFolder() throws Exception {
        System.setProperty("com.siemens.mp.systemfolder.inbox", "e/Data inbox");
        start(true);
        // fsRoot is only assigned by start, so the folder can be made only after it.
        new File(fsRoot, "e/Data inbox").mkdirs();
        Files.copy(Paths.get("src/test/resources/routes/Fahrt.txt"), new File(fsRoot, "e/Data inbox/Fahrt.txt").toPath());
        toRouteList();
        assertEquals("InboxPathProvider", get(null, midletClass("unnamed.DeviceSupport"), "instance").getClass().getSimpleName());
        assertEquals("DeleteFileForm", RouteJobsTest.importFile("Fahrt.txt"));
    }
}
