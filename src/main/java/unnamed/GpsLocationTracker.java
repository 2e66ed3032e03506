/*
 * Feeds a JSR 179 location provider into the NMEA reader it extends. Each update's NMEA extra info
 * goes to sendCommand, and the same update is turned into display strings for position, altitude,
 * speed and fix status before the listener is notified. startWatchdog looks for a provider by
 * trying up to eight criteria sets, from strictest to loosest. It registers this object for
 * updates and then starts the inherited watchdog. close cancels the timer, marks the reader
 * stopped, detaches from the provider and waits for the worker thread.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

public final class GpsLocationTracker extends NmeaReader implements
		LocationListener {
	private LocationProvider provider;

	public final void startWatchdog() throws IOException {
		try {
			Criteria criteria = new Criteria();
			int i = 0;
			// Tries criteria indexes 0 to 7 and stops at the first that yields a provider;
			// getInstance returns null when none matches.
			while (provider == null && i < 8) {
				configureCriteria(criteria, i++);
				provider = LocationProvider.getInstance(criteria);
			}

			if (provider != null) {
				// Requests updates every second; -1 for timeout and maximum age selects the
				// provider defaults.
				provider.setLocationListener(this, 1, -1, -1);
				receiving = provider.getState() == LocationProvider.AVAILABLE;
			} else {
				listener
						.showError(Messages
								.translate("TEXT_NO_LOCATION_PROVIDER_FOUND"));
			}
		} catch (LocationException e) {
			listener.showError(e.toString());
		}

		// Runs even when no provider was found or a LocationException was reported.
		super.startWatchdog();
	}

	public final void closeStreams() {
		if (provider != null) {
			// Detaches the listener before reset so no further callbacks reach this object.
			provider.setLocationListener(null, -1, -1, -1);
			provider.reset();
		}

		super.closeStreams();
	}

	public final void run() {
		try {
			startWatchdog();
		} catch (IOException e) {
		}
	}

	public final void close() {
		if (watchdogTimer != null) {
			watchdogTimer.cancel();
			watchdogTimer = null;
		}

		// Flags are cleared before the streams close and before join, so the worker thread can see
		// it should stop.
		receiving = false;
		stopped = true;
		closeStreams();

		try {
			// Waits for the worker thread to end; an interrupt simply ends the wait.
			workerThread.join();
		} catch (InterruptedException e) {
		}
	}

	public final void locationUpdated(LocationProvider provider,
			Location location) {
		String sentence = location.getExtraInfo("application/X-jsr179-location-nmea");
		sendCommand(sentence);

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(location.getTimestamp()));

		// Builds zero-padded HH:MM:SS; e.g. 9:05:07 becomes "09:05:07".
		StringBuffer time = new StringBuffer(8);
		int h = cal.get(Calendar.HOUR_OF_DAY);
		if (h < 10) {
			time.append('0');
		}
		time.append(h).append(':');

		h = cal.get(Calendar.MINUTE);
		if (h < 10) {
			time.append('0');
		}
		time.append(h).append(':');

		h = cal.get(Calendar.SECOND);
		if (h < 10) {
			time.append('0');
		}
		time.append(h);

		String timeStr = time.toString();

		Coordinates coordinates = location.getQualifiedCoordinates();
		if (coordinates != null) {
			double n = coordinates.getLatitude();
			// The sign picks the hemisphere and the magnitude is formatted; e.g. -33.5 gives
			// "33°30.0000' S".
			String nAppend = n >= 0 ? " N" : " S";
			latitude = formatCoordinate(Math.abs(n)) + nAppend;

			n = coordinates.getLongitude();
			nAppend = n >= 0 ? " E" : " W";
			longitude = formatCoordinate(Math.abs(n)) + nAppend;

			altitude = NumberUtils.formatFloat(coordinates.getAltitude(), 1);
			// In mode 2, scaledValue is added to the formatted altitude with decimalPlaces
			// precision before the unit is appended.
			if (mode == 2) {
				altitude = DecimalStrings.add(altitude, scaledValue, decimalPlaces);
			}
			altitude = altitude + " m";
		}

		float n = location.getCourse();
		String courseStr = NumberUtils.formatFloat(n, 2) + "°";
		if (metric) {
			// getSpeed is in m/s: times 3.6 gives km/h, and dividing by 1.852 gives knots; e.g. 10
			// m/s is 36 km/h, or about 19.44 kn.
			speed = NumberUtils.formatFloat(location.getSpeed() * 3.6f, 2) + " km/h";
		} else {
			speed = NumberUtils.formatFloat(location.getSpeed() * 3.6f / 1.852f, 2) + " kn";
		}
		fixStatus = location.isValid() ? "1" : "0";

		listener.onLocationUpdate();
	}

	public final void providerStateChanged(LocationProvider provider,
			int state) {
		// Any state other than AVAILABLE, including temporarily unavailable, clears receiving.
		receiving = state == LocationProvider.AVAILABLE;
	}

	/**
	 * Splits decimal degrees into whole degrees and minutes with exactly four decimals; e.g. 12.5
	 * gives minutes "30.0", padded to "12°30.0000'".
	 */
	private static String formatCoordinate(double coordinate) {
		double deg = Math.floor(coordinate);
		double min = (coordinate - deg) * 60;

		StringBuffer result = new StringBuffer();
		result.append((int) deg).append('°');

		// limit minutes to four decimal places
		String minFmt = NumberUtils.expandExponent(Double.toString(min));

		int dotPos = minFmt.indexOf('.');
		int decimalPlaces = minFmt.length() - dotPos - 1;
		// Longer fractions are cut, not rounded: minutes "7.123456" become "7.1234".
		if (decimalPlaces > 4) {
			result.append(minFmt.substring(0, dotPos + 5));
		} else {
			result.append(minFmt);

			for (int i = decimalPlaces; i < 4; i++) {
				result.append('0');
			}
		}
		result.append('\'');

		return result.toString();
	}

	/**
	 * Cost is allowed from index 4 upward, speed and course are required when index mod 4 is below
	 * 2, and altitude is required for even indexes; any index above 6 gets the loosest set.
	 */
	private static void configureCriteria(
			Criteria criteria, int i) {
		switch (i) {
		case 0: // Cost 0, Speed+Course 1, Altitude 1
			criteria.setCostAllowed(false);
			criteria.setSpeedAndCourseRequired(true);
			criteria.setAltitudeRequired(true);
			break;
		case 1: // Cost 0, Speed+Course 1, Altitude 0
			criteria.setCostAllowed(false);
			criteria.setSpeedAndCourseRequired(true);
			criteria.setAltitudeRequired(false);
			break;
		case 2: // Cost 0, Speed+Course 0, Altitude 1
			criteria.setCostAllowed(false);
			criteria.setSpeedAndCourseRequired(false);
			criteria.setAltitudeRequired(true);
			break;
		case 3: // Cost 0, Speed+Course 0, Altitude 0
			criteria.setCostAllowed(false);
			criteria.setSpeedAndCourseRequired(false);
			criteria.setAltitudeRequired(false);
			break;
		case 4: // Cost 1, Speed+Course 1, Altitude 1
			criteria.setCostAllowed(true);
			criteria.setSpeedAndCourseRequired(true);
			criteria.setAltitudeRequired(true);
			break;
		case 5: // Cost 1, Speed+Course 1, Altitude 0
			criteria.setCostAllowed(true);
			criteria.setSpeedAndCourseRequired(true);
			criteria.setAltitudeRequired(false);
			break;
		case 6: // Cost 1, Speed+Course 0, Altitude 1
			criteria.setCostAllowed(true);
			criteria.setSpeedAndCourseRequired(false);
			criteria.setAltitudeRequired(true);
			break;
		default: // Cost 1, Speed+Course 0, Altitude 0
			criteria.setCostAllowed(true);
			criteria.setSpeedAndCourseRequired(false);
			criteria.setAltitudeRequired(false);
		}
	}
}
