package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A route step
 */
public final class RouteStep
{
    /**
     * All string fields must be non-null before toBytes is called.
     */
    public String time;
    public String km;
    public String turn;
    public String instruction;
    public String direction;
    public String street;
    public String towards;
    public int latitude;
    public int longitude;

    /**
     * Create a new route step object
     *
     * @param time the time
     * @param km the distance
     * @param turn the turn
     * @param instruction the instruction
     * @param direction the direction
     * @param street the street
     * @param towards the streets we are turning towards
     * @param latitude the latitude
     * @param longitude the longitude
     */
    public RouteStep(String time,
		     String km,
		     String turn,
		     String instruction,
		     String direction,
		     String street,
		     String towards,
		     int latitude,
		     int longitude)
    {
	this.time = time;
	this.km = km;
	this.turn = turn;
	this.instruction = instruction;
	this.direction = direction;
	this.street = street;
	this.towards = towards;
	this.latitude = latitude;
	this.longitude = longitude;
    }

    /**
     * Reconstruct a new route step object from a database record
     *
     * @param bytes the database record (serialized route step)
     */
    public RouteStep(byte[] bytes) throws IOException
    {
	/* Unpack record data */
	final ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
	final DataInputStream dataIn = new DataInputStream(inStream);
	try {
	    // Order must match toBytes: seven length-prefixed UTF strings, then latitude and longitude
	    // as 4-byte big-endian ints. Changing it breaks stored records.
	    this.time = dataIn.readUTF();
	    this.km = dataIn.readUTF();
	    this.turn = dataIn.readUTF();
	    this.instruction = dataIn.readUTF();
	    this.direction = dataIn.readUTF();
	    this.street = dataIn.readUTF();
	    this.towards = dataIn.readUTF();
	    this.latitude = dataIn.readInt();
	    this.longitude = dataIn.readInt();
	} finally {
	    dataIn.close();
	    inStream.close();
	}
    }


    /**
     * Serialize this route step into a database record
     */
    public final byte[] toBytes() throws IOException
    {
	final ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
	final DataOutputStream dataOut = new DataOutputStream(arrayOut);
	try {
	    // writeUTF throws NullPointerException on a null field. Seven empty strings plus two ints
	    // give the smallest record: 7*2 + 8 = 22 bytes.
	    dataOut.writeUTF(time);
	    dataOut.writeUTF(km);
	    dataOut.writeUTF(turn);
	    dataOut.writeUTF(instruction);
	    dataOut.writeUTF(direction);
	    dataOut.writeUTF(street);
	    dataOut.writeUTF(towards);
	    dataOut.writeInt(latitude);
	    dataOut.writeInt(longitude);
	    return(arrayOut.toByteArray());
	} finally {
	    dataOut.close();
	    arrayOut.close();
	}
    }

    /**
     * Produce a human readable description of this route step
     *
     * @return a human readable description
     */
    public final String toString()
    {
	return("Time: " + time +
	       ", Km: " + km +
	       ", Turn: " + turn +
	       ", Instruction: " + instruction +
	       ", Direction: " + direction +
	       ", For: " + street +
	       ", Towards: " + towards +
	       ", Latitude: " + latitude +
	       ", Longitude: " + longitude);
    }
}
