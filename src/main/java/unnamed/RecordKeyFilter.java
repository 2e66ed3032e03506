/*
 * Selects RMS records whose decoded RouteRecord name equals the given key; a record that fails to
 * parse is printed and then rejected.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordFilter;

/**
 * Record Key Filter
 */
public final class RecordKeyFilter implements RecordFilter {
    private String key;
    
    public RecordKeyFilter(final String key) {
        this.key = key;
    }
    
    public final boolean matches(final byte[] data) {
        try {
            return new RouteRecord(data).name.equals(key);
        } catch (IOException e) { e.printStackTrace(); }
        return false;
    }
}
