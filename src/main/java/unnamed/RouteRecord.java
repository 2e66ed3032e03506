package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

/**
 * Route summary stored as one record store entry. It also sorts serialized records by name when
 * used as a RecordComparator.
 */
public final class RouteRecord implements RecordComparator
{
    /**
     * Fields start as empty strings so toBytes works on a fresh record; writeUTF throws on null.
     */
    public String name = "";
    public String drivingDistance = "";
    public String totalTravelTime = "";
    public String drivingTime = "";
    public String cost = "";

    public RouteRecord()
    {
    }

    /**
     * Contruct a new record by unserializing it from a byte array
     *
     * @param bytes the byte array
     */
    public RouteRecord(final byte[] bytes) throws IOException
    {
	/* Unpack record data */
	final ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
	final DataInputStream dataIn = new DataInputStream(inStream);
	try {
	    // Read order must match toBytes. Each field is a length-prefixed UTF string, so reordering
	    // or adding fields makes stored records unreadable.
	    this.name = dataIn.readUTF();
	    this.drivingDistance = dataIn.readUTF();
	    this.totalTravelTime = dataIn.readUTF();
	    this.drivingTime = dataIn.readUTF();
	    this.cost = dataIn.readUTF();
	} finally {
	    dataIn.close();
	    inStream.close();
	}
    }

    /**
     * Serialize this record to a byte array.
     *
     * @throws IOException on IO error
     */
    public final byte[] toBytes() throws IOException
    {
	final ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
	final DataOutputStream dataOut = new DataOutputStream(arrayOut);
	try {
	    // A field whose encoded form exceeds 65535 bytes makes writeUTF throw
	    // UTFDataFormatException.
	    dataOut.writeUTF(name);
	    dataOut.writeUTF(drivingDistance);
	    dataOut.writeUTF(totalTravelTime);
	    dataOut.writeUTF(drivingTime);
	    dataOut.writeUTF(cost);
	    return(arrayOut.toByteArray());
	} finally {
	    dataOut.close();
	    arrayOut.close();
	}
    }

    /**
     * Compare two route records by name.
     *
     * @param rec1 the first byte array
     * @param rec2 the second byte array 
     * @return <code>RecordComparator.PRECEDES</code>,
     * <code>RecordComparator.EQUIVALENT</code> or
     * <code>RecordComparator.FOLLOWS</code>
     */
    public final int compare(final byte[] rec1, final byte[] rec2)
    {
	// If either record cannot be parsed, the pair is reported as equivalent rather than failing
	// the sort.
	int result = RecordComparator.EQUIVALENT;
	try {
	    final RouteRecord record1 = new RouteRecord(rec1);
	    final RouteRecord record2 = new RouteRecord(rec2);
	    result = record1.name.compareTo(record2.name);
	    // RecordComparator expects its exact constants, not just any sign, so the compareTo
	    // difference is mapped onto them.
	    if(result < 0)
		result = RecordComparator.PRECEDES;
	    else if(result > 0)
		result = RecordComparator.FOLLOWS;
	} catch(IOException e) {
	    e.printStackTrace();
	}
	return(result);
    }


    /**
     * Render the route record in a human readable format
     */
    public final String toString()
    {
	return("name: " + name +
	       ", Driving distance: " + drivingDistance +
	       ", Total travel time: " + totalTravelTime +
	       ", Driving time: " + drivingTime +
	       ", Cost: " + cost);
    }
};
