package de.zentevia.wayviewer;

import static de.zentevia.wayviewer.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** J13 on a plain MIDP phone: no FileConnection, so Import has no file access. */
public class PlainPhoneTest {
    @Test
    public void importShowsNoFileAccess() throws Exception {
        start(false);
        toRouteList();
        press("Import");
        assertEquals("This phone gives no access to files.", waitForAlert());
    }
}
