package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class RecordStoreJob extends Thread
{
    public volatile boolean cancelled;
    public String fileName;
    public String storeName;
    public RouteImportForm progress;
    public int bytesRead;

    public RecordStoreJob(final String fileName)
    {
	this.fileName = fileName;
	// Store name is the file name minus its last extension, if any, cut to 32 characters. Files
	// sharing the first 32 characters share one store.
	final int dot = fileName.lastIndexOf('.');
	storeName = dot < 0 ? fileName : fileName.substring(0, dot);
	if(storeName.length() > 32)
	    storeName = storeName.substring(0, 32);
    }


    /**
     * Perform the storing job
     */
    public abstract void execute() throws IOException, RecordStoreException;


    /**
     * Get a list of all files in the root path
     *
     * @return the list
     */
    public static String[] listFiles() throws IOException
    {
	return(DeviceSupport.getInstance().listFiles(DeviceSupport.getInstance().getRootPath()));
    }

    /**
     * Get the size of the input file in bytes
     *
     * @return the size
     */
    public final int getSize() throws IOException
    {
	// Cast to int, so sizes beyond Integer.MAX_VALUE wrap.
	return((int)DeviceSupport.getInstance().getFileSize(DeviceSupport.getInstance().getRootPath() + "/" + fileName));
    }

    /**
     * Test if the store exists
     *
     * @return <code>true</code> if so, else <code>false</code>
     */
    public final boolean exists() throws RecordStoreException
    {
	try {
	    RecordStore.openRecordStore(storeName, false).closeRecordStore();
	    return(true);
	} catch (RecordStoreNotFoundException e) {}
	return(false);
    }

    /**
     * Delete a file in the root path
     *
     * @param fileName the file name
     */
    public static void deleteFile(final String fileName) throws IOException
    {
	DeviceSupport.getInstance().deleteFile(DeviceSupport.getInstance().getRootPath() + "/" + fileName);
    }


    /**
     * Try to extract a named token from a string
     *
     * @param source   the input string array
     * @param stamp    the token name
     * @return the extracted token; if it is not found, an empty
     * string is returned and the argument string is unaltered
     */
    public static String extractToken(final String[] source,
				      final String stamp)
    {
	String result = "";
	int pos = -1;
	// source is a one-element in/out array. Only the first occurrence is removed, and the returned
	// value equals stamp. E.g. "foo BAR baz" with "BAR" returns "BAR" and leaves "foo baz".
	if((pos = source[0].indexOf(stamp)) >= 0)
	{
	    int offset = pos + stamp.length();
	    final String prefix = source[0].substring(0, pos).trim();
	    result = source[0].substring(pos, offset);
	    final String suffix = source[0].substring(offset, source[0].length()).trim();
	    // A single space joins both trimmed sides only when both are non-empty.
	    String sep = (prefix.length() > 0 && suffix.length() > 0 ? " " : "");
	    source[0] = prefix + sep + suffix;
	}
	return(result);
    }


    /**
     * Try to extract a range of an input string to create a new
     * string and compose a new string without the given range
     *
     * @param source   the input string array
     * @param start   the offset from which the new string will be extracted
     * @param end    the endpoint of the substring
     * @return the extracted substring; if start or end is negative, an
     * empty string is returned and the argument string is unaltered
     */
    public static String extractRange(final String[] source,
				      final int start,
				      final int end)
    {
	String result = "";
	// Requires start <= end <= length; otherwise substring throws. E.g. "ab 12 cd" with 3 and 5
	// returns "12" and leaves "ab cd".
	if(start >= 0 && end >= 0)
	{
	    final String prefix = source[0].substring(0, start).trim();
	    result = source[0].substring(start, end);
	    final String suffix = source[0].substring(end, source[0].length()).trim();
	    String sep = (prefix.length() > 0 && suffix.length() > 0 ? " " : "");
	    source[0] = prefix + sep + suffix;
	}
	return(result);
    }

    /**
     * Main job iterator
     */
    public final void run()
    {
	// Any exception from execute is only printed, and the thread then ends.
	try {
	    execute();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Cancel this job
     */
    public final void cancel()
    {
	// Only sets a flag. execute must poll cancelled to stop.
	cancelled = true;
    }
};
