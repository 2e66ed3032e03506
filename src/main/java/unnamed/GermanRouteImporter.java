package unnamed;

import de.zentevia.wayviewer.midlet.Wayviewer;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * This class is responsible for importing text files into the RMS.
 */
public final class GermanRouteImporter extends RouteTextParser {

	// Constructors
	/**
	 * @param fileName name of the text file to import
	 */
	public GermanRouteImporter(String fileName){
		super(fileName);
	}

	/**
	 * Execute the import.
	 * @throws IOException if closing the file fails
	 * @throws RecordStoreException if closing or deleting the record store fails
	 */
	public final void execute() throws IOException, RecordStoreException{
		InputStream in = null;
		StreamConnection con = null;
		RecordStore recordStore = null;
		try{
			// Open input stream
			con = (StreamConnection) Connector.open("file:///"
					+ DeviceSupport.getInstance().getRootPath() + "/" + fileName, Connector.READ);
			in = con.openInputStream();
			String line = null;
			int lineNo = 0;
			RouteRecord record = new RouteRecord();
			record.name = storeName;
			recordStore = RecordStore.openRecordStore(storeName, true);

			// An empty line or the overview heading starts the summary section
			boolean summary = false;
			// Store data in record store
			while ((line = readLine(in)) != null && !cancelled){
				// The first two lines, numbers 0 and 1, are never parsed; progress is still
				// reported for them.
				if(lineNo > 1){
					// Once set, summary stays on, so every later line is read as a "key: value"
					// pair; a line without ':' keeps its whole text as the value.
					if(summary){
						int separatorIdx = line.indexOf(':');
						String value = line.substring(separatorIdx + 1).trim();
						if(line.startsWith("Entfernung:")){
							value = RouteTextParser.replaceFirst(value, "Kilometer", "km");
							value = RouteTextParser.replaceFirst(value, "Meter", "m");
							record.drivingDistance = value;
						} else if(line.startsWith("Reisedauer:")){
							value = abbreviateDuration(value);
							record.totalTravelTime = value;
						} else if(line.startsWith("Fahrzeit:")){
							value = abbreviateDuration(value);
							record.drivingTime = value;
						} else if(line.startsWith("Kosten:")){
							record.cost = value;
						}
					} else if(line.equals("")){
						summary = true;
					} else if(line.equals("ÜBERSICHT")){
						summary = true;
					} else if(line.startsWith("TAG")){
						// skip
					} else if(line.indexOf("Ankunft in") >= 0){
						// skip
					} else if(line.indexOf("Tagesende") >= 0){
						// skip
					} else if(line.indexOf("Überprüfen Sie die") >= 0){
						// skip
					} else{
						// A step line needs at least seven tab-separated fields. Fewer fields, or
						// a non-numeric latitude or longitude, throws into the catch block, which
						// aborts the whole import and deletes the step store.
						String[] fields = splitTabs(line);
						String[] description = new String[]{fields[2]};
						// Markers are removed before the parenthesised direction is taken, so
						// their text never ends up as the direction.
						extractToken(description, "*Fahrplan überprüfen*");
						extractToken(description, "*Gebührenpflichtige Straße*");
						extractToken(description, "*Durchfahrtserlaubnis erforderlich*");
						extractToken(description, "örtliche(r) Straße(n)");
						String direction = extractBetween(description, '(', ')');
						String turn = getTurnCode(description);
						extractToken(description, "halten");
						extractToken(description, "Weiter ");
						extractToken(description, " weiter");
						extractToken(description, "Bei ");
						extractToken(description, " bleiben");
						extractToken(description, " fahren");
						extractToken(description, "Auffahrt");
						extractToken(description, "Auf ");
						extractToken(description, "Von ");
						// Must follow "Auffahrt" and "Auf ", or only part of those words would be
						// removed.
						extractToken(description, "auf");
						// Removing the words above can leave an empty "( )" behind, so it is
						// stripped last.
						extractToken(description, "( )");
						int latitude = fields[5].length() > 0 ? Integer.parseInt(fields[5]) : 0;
						int longitude = fields[6].length() > 0 ? Integer.parseInt(fields[6]) : 0;
						RouteStep routeStep = new RouteStep(fields[0], fields[1], turn, description[0], direction
								, fields[3], fields[4], latitude, longitude);
						System.out.println(routeStep);
						byte[] bytes = routeStep.toBytes();
						recordStore.addRecord(bytes, 0, bytes.length);
					}
				}
				if(progress != null){
					progress.setProgress(bytesRead);
				}
				// Increment line number
				lineNo++;
			}

			if(cancelled){
				// Close instance
				if(recordStore != null){
					recordStore.closeRecordStore();
					recordStore = null;
					// The store is closed before it is deleted and set to null first, so the
					// finally block does not close it a second time.
					RecordStore.deleteRecordStore(storeName);
				}
			} else{
				// Finally add plan
				System.out.println(record);
				byte[] bytes = record.toBytes();
				// The route record is stored only after every step was added without cancellation.
				Wayviewer.getRouteRecordStore().addRecord(bytes, 0, bytes.length);
			}

			// Handover to caller
			if(progress != null){
				progress.onImportDone(cancelled, null);
			}
		} catch(Throwable e){
			e.printStackTrace();
			if(recordStore != null){
				recordStore.closeRecordStore();
				recordStore = null;
				RecordStore.deleteRecordStore(storeName);
			}
			// Handover to caller
			if(progress != null){
				// A failure is reported as a cancelled import, with the cause passed along.
				progress.onImportDone(true, e);
			}
		} finally{
			// Finally close record store
			if(recordStore != null){
				recordStore.closeRecordStore();
			}
			if(in != null){
				in.close();
			}
			if(con != null){
				con.close();
			}
		}
	}

	private String getTurnCode(String[] ss){
		String code;
		// Prefix checks come first: "RECHTS abbiegen" must match before the general "RECHTS" test,
		// or it would give "HR" instead of "R". An unmatched text gives "".
		if(ss[0].startsWith("Abfahrt")){
			// Departure
			ss[0] = ss[0].substring("Abfahrt".length()).trim();
			code = "S";
		} else if(ss[0].startsWith("RECHTS abbiegen")){
			// Turn right
			ss[0] = ss[0].substring("RECHTS abbiegen".length()).trim();
			code = "R";
		} else if(ss[0].startsWith("LINKS abbiegen")){
			// Turn left
			ss[0] = ss[0].substring("LINKS abbiegen".length()).trim();
			code = "L";
		} else if(ss[0].startsWith("Weiter GERADEAUS auf")){
			ss[0] = ss[0].substring("Weiter GERADEAUS auf".length()).trim();
			code = "G";
		} else if(ss[0].startsWith("Auffahren auf")){
			// Drive on
			ss[0] = ss[0].substring("Auffahren auf".length()).trim();
			code = "G";
		} else if(ss[0].startsWith("Ankunft")){
			// Arrive at destination
			ss[0] = ss[0].substring("Ankunft".length()).trim();
			code = "Z";
		} else if(ss[0].indexOf("RECHTS") >= 0){
			extractToken(ss, "RECHTS");
			code = "HR";
		} else if(ss[0].indexOf("LINKS") >= 0){
			extractToken(ss, "LINKS");
			code = "HL";
		} else if(ss[0].indexOf("Neuer Straßenname: Ab hier") >= 0){
			// Street changes
			extractToken(ss, "Neuer Straßenname: Ab hier");
			code = "G";
		} else if(ss[0].indexOf("zurück") >= 0){
			// U-turn
			extractToken(ss, "zurück");
			code = "I";
		} else{
			code = "";
		}
		return code;
	}

	/**
	 * Maps a German compass direction to its English name.
	 * @param dir German direction name
	 * @return English direction name, or an empty string if unknown
	 */
	public final String mapDirection(String dir){
		String english = "";
		// Matches are exact and case-sensitive.
		if(dir.equals("Nord")){
			english = "North";
		} else if(dir.equals("Nordost")){
			english = "North-East";
		} else if(dir.equals("Ost")){
			english = "East";
		} else if(dir.equals("Südost")){
			english = "South-East";
		} else if(dir.equals("Süd")){
			english = "South";
		} else if(dir.equals("Südwest")){
			english = "South-West";
		} else if(dir.equals("West")){
			english = "West";
		} else if(dir.equals("Nordwest")){
			english = "North-West";
		}
		return english;
	}

	private String abbreviateDuration(String value){
		// Each longer plural comes before its singular; otherwise "Tage" would become "de".
		value = RouteTextParser.replaceFirst(value, "Tage", "d");
		value = RouteTextParser.replaceFirst(value, "Tag", "d");
		value = RouteTextParser.replaceFirst(value, "Stunden", "h");
		value = RouteTextParser.replaceFirst(value, "Stunde", "h");
		value = RouteTextParser.replaceFirst(value, "Minuten", "min");
		value = RouteTextParser.replaceFirst(value, "Minute", "min");
		return value;
	}

}
