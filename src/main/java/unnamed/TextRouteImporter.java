/*
 * Imports a tab-separated route text file from the inbox folder into a new record store named
 * after the route, writing one RouteStep record per instruction line. It then appends a summary
 * RouteRecord to the shared route store. The first two lines are skipped, and lines up to a blank
 * or "SUMMARY" line are steps. Every later line is read as "label: value" summary data. A cancel
 * or any error deletes the partly written store, and progress is reported after each line.
 */
package unnamed;

import de.zentevia.wayviewer.midlet.Wayviewer;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class TextRouteImporter extends RouteTextParser {

	public TextRouteImporter(String fileName) {
		super(fileName);
	}

	public final void execute() throws IOException,
			RecordStoreException {
		StreamConnection con = null;
		InputStream in = null;
		RecordStore store = null;

		try {
			con = (StreamConnection) Connector.open("file:///"
					+ DeviceSupport.getInstance().getRootPath() + "/"
					+ fileName, Connector.READ);
			in = con.openInputStream();
			RouteRecord route = new RouteRecord();
			route.name = storeName;

			// Created if absent; it is deleted again on cancel or failure.
			store = RecordStore.openRecordStore(storeName, true);

			int line = 0;
			boolean summary = false;
			String s;
			// The cancel flag is checked only between lines, so it takes effect after the current
			// line.
			while ((s = readLine(in)) != null && !cancelled) {
				if (line > 1) {
					if (!summary) {
						if (!s.equals("") && !s.equals("SUMMARY")) {
							// Day headers, road-work notes, "Entering" lines and time-zone notes
							// produce no step.
							if (!s.startsWith("DAY")
									&& s.indexOf("Construction") < 0
									&& s.indexOf("Reconstruction") < 0
									&& s.indexOf("Resurfacing") < 0
									&& s.indexOf("Road Closed") < 0
									&& s.indexOf("Bridge work") < 0
									&& s.indexOf("Entering") < 0
									&& s.indexOf("End of day") < 0
									&& s.indexOf("stop is in a different time zone") < 0) {
								// Uses columns 0 to 6; column 2 is the instruction text and
								// columns 5 and 6 are integer coordinates, so a line with fewer
								// than seven fields throws and fails the import.
								String[] tabs = splitTabs(s);
								// A one-element array lets the helpers rewrite the text in place
								// while returning other values.
								String[] item = new String[1];
								item[0] = tabs[2];

								extractToken(item, "*Toll road*");
								extractToken(item, "*Gate access required*");
								extractToken(item, "*Turn potentially restricted*");
								extractToken(item, "Local road(s)");
								String direction = extractBetween(item, '(', ')');

								// The maneuver is parsed before filler words are stripped, because
								// removing "Keep " first would break the "Keep STRAIGHT" match.
								String turn = parseManeuver(item);
								extractToken(item, "Bear ");
								extractToken(item, " bear");
								extractToken(item, "Keep ");
								extractToken(item, " keep");
								extractToken(item, "Take ");
								extractToken(item, " take");
								extractToken(item, "At ");
								extractToken(item, "to stay on ");
								extractToken(item, "onto");
								extractToken(item, "Ramp");
								extractToken(item, "( )");

								// Empty latitude or longitude counts as 0; non-numeric text throws
								// and fails the import.
								int latitude = tabs[5].length() > 0 ? Integer.parseInt(tabs[5]) : 0;
								int longitude = tabs[6].length() > 0 ? Integer.parseInt(tabs[6]) : 0;
								RouteStep step = new RouteStep(tabs[0], tabs[1], turn, item[0], direction, tabs[3], tabs[4], latitude, longitude);

								System.out.println(step);
								byte[] rec = step.toBytes();
								store.addRecord(rec, 0, rec.length);
							}
						} else {
							summary = true;
						}
					} else {
						// read summary data
						String value = s.substring(s.indexOf(':') + 1).trim();
						if (s.startsWith("Driving distance:")) {
							// Long unit names are replaced before "meters": "12 kilometers"
							// becomes "12 km", not "12 kilom".
							value = replaceFirst(value, "kilometers", "km");
							value = replaceFirst(value, "kilometres", "km");
							value = replaceFirst(value, "meters", "m");
							value = replaceFirst(value, "metres", "m");
							route.drivingDistance = value;
						} else if (s.startsWith("Trip duration:")) {
							route.totalTravelTime = parseDuration(value);
						} else if (s.startsWith("Driving time:")) {
							route.drivingTime = parseDuration(value);
						} else if (s.startsWith("Cost:")) {
							route.cost = value;
						}
					}
				}

				if (progress != null) {
					progress.setProgress(bytesRead);
				}
				++line;
			}

			// A cancelled import writes no summary record and removes the step store.
			if (cancelled) {
				// Route import cancelled, delete store
				store.closeRecordStore();
				store = null;

				RecordStore.deleteRecordStore(storeName);
			} else {
				System.out.println(route);
				byte[] rec = route.toBytes();

				RecordStore routeStore = Wayviewer.getRouteRecordStore();
				routeStore.addRecord(rec, 0, rec.length);
			}

			if (progress != null) {
				progress.onImportDone(cancelled, null);
			}
		} catch (Throwable e) {
			e.printStackTrace();

			if (store != null) {
				// Route import failed, delete store
				store.closeRecordStore();
				// Cleared so the finally block does not close the store a second time.
				store = null;

				RecordStore.deleteRecordStore(storeName);
			}

			if (progress != null) {
				progress.onImportDone(true, e);
			}
		} finally {
			if (store != null) {
				store.closeRecordStore();
			}

			if (in != null) {
				in.close();
			}

			if (con != null) {
				con.close();
			}
		}
	}

	private String parseManeuver(String[] item) {
		String turnType = "";
		if (item[0].startsWith("Depart")) {
			item[0]=item[0].substring("Depart".length()).trim();
			turnType="S";
		}
		else if (item[0].startsWith("Turn RIGHT")) {
			item[0]=item[0].substring("Turn RIGHT".length()).trim();
			turnType="R";
		}
		else if (item[0].startsWith("Turn LEFT")) {
			item[0]=item[0].substring("Turn LEFT".length()).trim();
			turnType="L";
		}
		else if (item[0].startsWith("Keep STRAIGHT")) {
			item[0]=item[0].substring("Keep STRAIGHT".length()).trim();
			turnType="G";
		}
		else if (item[0].startsWith("Stay on")) {
			item[0]=item[0].substring("Stay on".length()).trim();
			turnType="G";
		}
		else if (item[0].startsWith("Road name changes to")) {
			item[0]=item[0].substring("Road name changes to".length()).trim();
			turnType="G";
		}
		else if (item[0].startsWith("Arrive")) {
			item[0]=item[0].substring("Arrive".length()).trim();
			turnType="Z";
		}
		else if (item[0].indexOf("turn RIGHT") >= 0) {
			extractToken(item, "turn RIGHT");
			turnType = "R";
		} else if (item[0].indexOf("turn LEFT") >= 0) {
			extractToken(item, "turn LEFT");
			turnType = "L";
		} else if (item[0].indexOf("RIGHT") >= 0) {
			extractToken(item, "RIGHT");
			turnType = "HR";
		} else if (item[0].indexOf("LEFT") >= 0) {
			extractToken(item, "LEFT");
			turnType = "HL";
		} else if (item[0].indexOf("keep STRAIGHT") >= 0) {
			extractToken(item, "keep STRAIGHT");
			turnType = "G";
		} else if (item[0].indexOf("stay on") >= 0) {
			extractToken(item, "stay on");
			turnType = "G";
		} else if (item[0].indexOf("road name changes to") >= 0) {
			extractToken(item, "road name changes to");
			turnType = "G";
		} else if (item[0].indexOf("return") >= 0) {
			extractToken(item, "return");
			turnType = "I";
		}
		return turnType;
	}

	/**
	 * Returns the heading unchanged for the eight compass names and "" for anything else.
	 */
	public final String mapDirection(String heading) {
		if (heading.equals("North")) {
			return "North";
		} else if (heading.equals("North-East")) {
			return "North-East";
		} else if (heading.equals("East")) {
			return "East";
		} else if (heading.equals("South-East")) {
			return "South-East";
		} else if (heading.equals("South")) {
			return "South";
		} else if (heading.equals("South-West")) {
			return "South-West";
		} else if (heading.equals("West")) {
			return "West";
		} else if (heading.equals("North-West")) {
			return "North-West";
		}

		return "";
	}

	/**
	 * Plural forms are replaced before singular ones, so "2 hours 5 minutes" becomes "2 h 5 min"
	 * rather than "2 hs 5 mins".
	 */
	private String parseDuration(String value) {
		value = replaceFirst(value, "days", "d");
		value = replaceFirst(value, "day", "d");
		value = replaceFirst(value, "hours", "h");
		value = replaceFirst(value, "hour", "h");
		value = replaceFirst(value, "minutes", "min");
		value = replaceFirst(value, "minute", "min");
		return value;
	}
}
