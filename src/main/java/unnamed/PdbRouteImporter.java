/*
 * Imports a route from a PDB file under the device root path into RMS. execute reads the file
 * header through PdbHeader, RecordListHeader and RecordEntry and requires exactly two records. It
 * then opens the stream again at the second record's offset and splits that record's bytes into
 * lines. Lines of the form key=value fill a RouteRecord up to the "Kosten=" line, and every later
 * line that parses becomes a RouteStep record in the store named storeName. On success the
 * RouteRecord is added to the Wayviewer route store; on cancellation or any error the step store
 * is deleted, and progress receives the byte count and the outcome.
 */
package unnamed;

import de.zentevia.wayviewer.midlet.Wayviewer;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PdbRouteImporter
		extends RouteTextParser {

	private static final String[] SEPARATORS = new String[] { " in ", " bei ",
			" am ", " " };

	/**
	 * These words line up by index with DIRECTION_CODES. The two-word forms come first so that
	 * "halb rechts" is matched before the plain "rechts" inside it.
	 */
	private static final String[] DIRECTION_WORDS = new String[] { "halb rechts",
			"Halb rechts", "halb links", "Halb links", "rechts", "Rechts",
			"links", "Links", "geradeaus", "einfahren", "Bleiben" };

	private static final String[] DIRECTION_CODES = new String[] { "HR", "HR",
			"HL", "HL", "R", "R", "L", "L", "G", "G", "G" };

	/**
	 * findDirection sets this when it finds a word, and the step parsing reads it right after to
	 * pick the code and the word length. It keeps its old value when no word is found.
	 */
	private int directionIndex;

	public PdbRouteImporter(String fileName) {
		super(fileName);
	}

	public final void execute() throws IOException, RecordStoreException {
		DataInputStream dis = null;
		StreamConnection connection = null;
		RecordStore store = null;
		String s;

		try {
			// Open PDB file
			connection = (StreamConnection) Connector.open("file:///"
					+ DeviceSupport.getInstance().getRootPath() + "/" + this.fileName,
					Connector.READ);
			InputConnection inputConnection = connection;
			dis = inputConnection.openDataInputStream();
			PdbHeader pdbHeader = new PdbHeader(dis);
			System.out.println(pdbHeader);
			if (pdbHeader.recordList.numRecords != 2) {
				throw new IOException("PDB format not supported");
			}

			// Create the route record
			RouteRecord routeRecord = new RouteRecord();
			routeRecord.name = this.storeName;

			// Create the RMS record store
			store = RecordStore.openRecordStore(this.storeName, true);

			// Reopen the file and read the second record
			dis.close();
			// The header reads have already advanced the stream, so a new stream is opened from
			// the same connection and skipped forward to the second record's offset.
			dis = inputConnection.openDataInputStream();
			dis.skip(pdbHeader.recordList.entries[1].localChunkID);
			bytesRead = pdbHeader.recordList.entries[1].localChunkID;
			// The record starts with a big-endian int size, and the size minus one bytes after it
			// are the text that is split into lines.
			int size = dis.readInt();
			byte[] data = new byte[size - 1];
			dis.readFully(data);
			int pos = 0;
			boolean header = true;
			// Each pass takes one line plus the run of newline bytes after it, so blank lines give
			// an empty string. The loop also ends early once cancelled is set.
			while (pos < data.length && !cancelled) {
				int start = pos;
				while (pos < data.length && data[pos] != '\n') {
					pos++;
				}
				while (pos < data.length && data[pos] == '\n') {
					pos++;
				}

				// Loop on lines in file
				String line = Utf8Decoder.decodeToString(data, start, pos
						- start).trim();
				bytesRead += (pos - start);
				if (line.length() == 0) {
					continue;
				}
				// header stays true until the "Kosten=" line, so every earlier line is read as a
				// key=value pair and every later one as a step.
				if (!header) { // Parse route steps
					start = line.indexOf(' ');
					// Lines with fewer than two spaces are no steps.
					if (start == -1) {
						continue;
					}
					String time = line.substring(0, start);
					if (time.indexOf(':') == -1) {
						continue;
					}
					int end = line.indexOf(' ', start + 1);
					if (end == -1) {
						continue;
					}
					String km = line.substring(start + 1, end);
					start = end + 1;
					int open;
					try {
						// Find start of coordinate section
						do {
							// This tries each ')' after the km token, paired with the nearest '('
							// before it, until the enclosed text passes isCoordinatePair. When no
							// ')' remains, indexOf gives -1 and substring throws, which skips the
							// line.
							start = line.indexOf(')', start + 1);
							open = line.lastIndexOf('(', start);
						} while (!isCoordinatePair(s = line.substring(open + 1,
								start)));
					} catch (IndexOutOfBoundsException ex) {
						// Ignore lines which do not contain expected data
						continue;
					}
					int index = s.indexOf(',');

					// Convert geographic coordinates
					int longitude = parseCoordinate(s.substring(0, index));
					int latitude = parseCoordinate(s.substring(index + 1));

					// Extract direction indication
					// The direction token ends one character before "(", e.g. "NO" in "... 1,2 NO
					// (4830123,1234567)".
					start = line.lastIndexOf(' ', open - 2);
					String direction = mapDirection(line.substring(start + 1,
							open - 1));
					// This walks back from the space before the direction over digits, ',' and
					// '.', so in "... 1,2 NO (" the distance is "1,2". The description is
					// everything between the km token and that number.
					int distanceEnd = start;
					while (Character.isDigit(line.charAt(start - 1))
							|| line.charAt(start - 1) == ','
							|| line.charAt(start - 1) == '.') {
						start--;
					}
					String distance = line.substring(start, distanceEnd);
					String description = line.substring(end + 1, start).trim();

					// Fit data together
					String towards = "";
					int textStart = 0;
					// A leading "- " or " " is cut off and gives no towards text. Otherwise, a
					// separator that comes before the direction word splits off the text in front
					// of it as towards, e.g. "Hof in rechts abbiegen" gives separator 3, direction
					// 7 and towards "Hof".
					if (description.startsWith("- ")) {
						textStart = 2;
						index = findDirection(description);
					} else if (description.startsWith(" ")) {
						textStart = 1;
						index = findDirection(description);
					} else {
						textStart = findSeparator(description);
						index = findDirection(description);
						// Keep the text before a separator only if it precedes
						// the direction word
						if (textStart != -1 && textStart <= index) {
							towards = description.substring(0, textStart).trim();
						} else {
							textStart = 0;
						}
					}
					// This one-element array is an in/out holder, so the RecordStoreJob helpers
					// can replace the text.
					String[] instruction = new String[] { description };
					String code = "";
					if (index != -1) {
						code = DIRECTION_CODES[directionIndex];
						RecordStoreJob.extractRange(instruction, index, index
								+ DIRECTION_WORDS[directionIndex].length());
					}
					// textStart is an offset into the original description, but it is applied
					// after extractRange has already changed the text.
					instruction[0] = instruction[0].substring(textStart, instruction[0].length()).trim();
					RecordStoreJob.extractToken(instruction, "halten");
					RecordStoreJob.extractToken(instruction, "abbiegen");
					RecordStoreJob.extractToken(instruction, "weiter");
					RecordStoreJob.extractToken(instruction, "auffahren");
					RecordStoreJob.extractToken(instruction, "einfahren");
					RecordStoreJob.extractToken(instruction, "ausfahren");
					RecordStoreJob.extractToken(instruction, "auf");

					// Create the route step
					RouteStep step = new RouteStep(time, km, code, instruction[0],
							direction, distance, towards, latitude, longitude);
					System.out.println(step);

					// Save the record into the record store
					byte[] bytes = step.toBytes();
					store.addRecord(bytes, 0, bytes.length);
				} else { // Parse global header lines
					// This is the text after the first '='. A line without '=' gives the whole
					// line, because indexOf returns -1.
					String value = line.substring(line.indexOf('=') + 1);
					if (line.startsWith("Entfernung=")) {
						routeRecord.drivingDistance = value + " km";
					} else if (line.startsWith("Fahrzeit=")) {
						routeRecord.drivingTime = value + " h";
					} else if (line.startsWith("FAHRZEIT=")) {
						// Drops everything from '(' on, inserts " d " at the first space and
						// appends " h", e.g. "2 04:30" becomes "2 d  04:30 h".
						StringBuffer buffer = new StringBuffer(value);
						int index = value.indexOf('(');
						if (index != -1) {
							buffer.delete(index, buffer.length());
						}
						buffer.insert(value.indexOf(' '), " d ");
						buffer.append(" h");
						routeRecord.drivingTime = buffer.toString();
					} else if (line.startsWith("Kosten=")) {
						routeRecord.cost = value + " \u20ac";
						header = false;
					}
				}
				// Only lines that no continue has skipped reach this point, so blank and rejected
				// step lines advance bytesRead without a progress update.
				if (this.progress != null) {
					this.progress.setProgress(this.bytesRead);
				}
			}
			// Process cancellation request
			if (cancelled) {
				// The partial steps are discarded by deleting the whole store. Setting store to
				// null keeps the finally block from closing it a second time.
				store.closeRecordStore();
				store = null;
				RecordStore.deleteRecordStore(this.storeName);
			} else { // Save route
				System.out.println(routeRecord);
				byte[] bytes = routeRecord.toBytes();
				Wayviewer.getRouteRecordStore().addRecord(bytes, 0, bytes.length);
			}
			// Report completion
			if (this.progress != null) {
				this.progress.onImportDone(cancelled, null);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			if (store != null) { // Undo changes made to the record store until this point
				store.closeRecordStore();
				store = null;
				RecordStore.deleteRecordStore(this.storeName);
			}
			// Report completion, remember cause of error
			if (this.progress != null) {
				this.progress.onImportDone(true, ex);
			}
		} finally {
			// Clean up
			if (store != null) {
				store.closeRecordStore();
			}
			if (dis != null) {
				dis.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
	}

	/**
	 * The last three digits, the two before them, and the leading part are combined. Example:
	 * "4830123" gives 48*600000 + 30*10000 + 123*100/6 = 29102050. The leading part needs at least
	 * one digit. When it is negative (also "-0"), the other parts are subtracted.
	 */
	private static int parseCoordinate(String s) {
		int length = s.length();
		int thousandths = Integer.parseInt(s.substring(length - 3, length));
		int minutes = Integer.parseInt(s.substring(length - 5, length - 3));
		int degrees = Integer.parseInt(s.substring(0, length - 5));
		if (s.charAt(0) != '-') {
			return degrees * 600000 + minutes * 10000 + thousandths * 100 / 6;
		} else {
			return degrees * 600000 - minutes * 10000 - thousandths * 100 / 6;
		}
	}

	/**
	 * Returns the English name for a compass abbreviation. "O", "NO" and "SO" are accepted
	 * alongside "E", "NE" and "SE", and any other text gives an empty string.
	 */
	public final String mapDirection(String direction) {
		String dir;
		if (direction.equals("N")) {
			dir = "North";
		} else if (direction.equals("NE") || direction.equals("NO")) {
			dir = "North-East";
		} else if (direction.equals("E") || direction.equals("O")) {
			dir = "East";
		} else if (direction.equals("SE") || direction.equals("SO")) {
			dir = "South-East";
		} else if (direction.equals("S")) {
			dir = "South";
		} else if (direction.equals("SW")) {
			dir = "South-West";
		} else if (direction.equals("W")) {
			dir = "West";
		} else if (direction.equals("NW")) {
			dir = "North-West";
		} else {
			dir = "";
		}
		return dir;
	}

	/**
	 * Always consumes length bytes, so the next field starts in the right place, but decodes only
	 * up to the first zero byte.
	 */
	public static String readFixedString(DataInputStream dis, int length)
			throws IOException {
		byte[] raw = new byte[length];
		dis.readFully(raw);
		int i = 0;
		while (i < length && raw[i] != 0) {
			i++;
		}
		return Utf8Decoder.decodeToString(raw, 0, i);
	}

	/**
	 * Returns true only when every character is a digit, ',' or '-' and there is exactly one
	 * comma, e.g. "4830123,1234567". An empty string fails because it has no comma.
	 */
	private static boolean isCoordinatePair(String s) {
		boolean coord = true;
		int comma = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ',' || c == '-' || Character.isDigit(c)) {
				if (c == ',') {
					comma++;
				}
			} else {
				coord = false;
				break;
			}
		}
		if (comma != 1) {
			coord = false;
		}
		return coord;
	}

	/**
	 * Returns the position of the first SEPARATORS entry that occurs at all, not the earliest one
	 * in the text: in "x am y in z", " in " wins at position 6.
	 */
	private static int findSeparator(String s) {
		int index = -1;
		int pos = 0;
		while (index == -1 && pos < SEPARATORS.length) {
			index = s.indexOf(SEPARATORS[pos]);
			if (index == -1) {
				pos++;
			}
		}
		return index;
	}

	private int findDirection(String s) {
		int index = -1;
		int pos = 0;
		while (index == -1 && pos < DIRECTION_WORDS.length) {
			index = s.indexOf(DIRECTION_WORDS[pos]);
			if (index != -1) {
				this.directionIndex = pos;
			} else {
				pos++;
			}
		}
		return index;
	}

	/**
	 * Fields are read in file order: 72 bytes up to uniqueIDSeed, after which the record list adds
	 * 6 bytes plus 8 per entry.
	 */
	private static final class PdbHeader {

		public String name;
		public int attributes; // Unsigned short
		public int version; // Unsigned short
		public int creationDate;
		public int modificationDate;
		public int lastBackupDate;
		public int modificationNumber;
		public int appInfoID;
		public int sortInfoID;
		public String type;
		public String creator;
		public int uniqueIDSeed;

		public RecordListHeader recordList;

		PdbHeader(DataInputStream dis) throws IOException {
			this.name = readFixedString(dis, 32);
			this.attributes = dis.readUnsignedShort();
			this.version = dis.readUnsignedShort();
			this.creationDate = dis.readInt();
			this.modificationDate = dis.readInt();
			this.lastBackupDate = dis.readInt();
			this.modificationNumber = dis.readInt();
			this.appInfoID = dis.readInt();
			this.sortInfoID = dis.readInt();
			this.type = readFixedString(dis, 4);
			this.creator = readFixedString(dis, 4);
			this.uniqueIDSeed = dis.readInt();
			this.recordList = new RecordListHeader(dis);
		}

		public final String toString() {
			return "name: " + this.name + ", attributes: " + this.attributes
					+ ", version: " + this.version + ", creationDate: "
					+ this.creationDate + ", modificationDate: "
					+ this.modificationDate + ", lastBackupDate: "
					+ this.lastBackupDate + ", modificationNumber: "
					+ this.modificationNumber + ", appInfoID: " + this.appInfoID
					+ ", sortInfoID: " + this.sortInfoID + ", type: " + this.type
					+ ", creator: " + this.creator + ", uniqueIDSeed: "
					+ this.uniqueIDSeed + ", " + this.recordList;
		}
	}

	private static final class RecordListHeader {

		public int nextRecordListID;

		public int numRecords; // Unsigned short

		public RecordEntry[] entries;

		RecordListHeader(DataInputStream dis) throws IOException {
			this.nextRecordListID = dis.readInt();
			// Only a single record list is supported, so a non-zero link to another list rejects
			// the file.
			if (this.nextRecordListID != 0) {
				throw new IOException("Database rejected due to chained headers.");
			}
			this.numRecords = dis.readUnsignedShort();
			this.entries = new RecordEntry[this.numRecords];
			for (int i = 0; i < this.numRecords; i++) {
				this.entries[i] = new RecordEntry(dis);
			}
		}

		public final String toString() {
			StringBuffer buffer = new StringBuffer("nextRecordListID: "
					+ this.nextRecordListID + ", numRecords: " + this.numRecords);
			for (int i = 0; i < this.numRecords; i++) {
				buffer.append(", recordEntry[").append(i).append("]: ").append(
						this.entries[i]);
			}
			return buffer.toString();
		}
	}

	/**
	 * execute treats localChunkID as a byte offset from the start of the file.
	 */
	private static final class RecordEntry {

		public int localChunkID;
		public int attributes; // Unsigned byte
		public byte[] uniqueID;

		RecordEntry(DataInputStream dis) throws IOException {
			this.localChunkID = dis.readInt();
			this.attributes = dis.readUnsignedByte();
			this.uniqueID = new byte[3];
			dis.readFully(this.uniqueID);
		}

		public final String toString() {
			return new StringBuffer("localChunkID: ").append(this.localChunkID)
					.append(", attributes: ").append(this.attributes).append(
							", uniqueID: ").append(this.uniqueID[0]).append(
							this.uniqueID[1]).append(this.uniqueID[2]).toString();
		}
	}
}
