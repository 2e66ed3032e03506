package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

public class NmeaReader extends Thread {

    /**
     * The number of hours between the current time in UTC
     * and the local timezone. For example:
     * <br><tt>Local Time = utcOffset + UTC Time</tt>
     */
    public static int utcOffset;

    private static final int BUFFER_SIZE = 680;

    /*protected*/ public RouteForm            listener;
    /*protected*/ public String               sourceName;
    /*protected*/ public boolean              metric;
    /*protected*/ public int                  mode;
    /*protected*/ public long   scaledValue;
    /*protected*/ public int                  decimalPlaces;

    public StreamConnection    connection;
    public InputStream         inputStream;

    public StreamConnection    outputConnection;
    public OutputStream        outputStream;

    public boolean        stopped;
    public boolean        receiving;

    /**
     * The thread that reads from the connection (puts bytes in a buffer).
     */
    public Thread            workerThread;

    /**
     * The thread that parses the sentences.
     */
    public Thread parserThread;

    /**
     * This vector holds all unprocessed sentences. These are sentences that
     * are added by the read thread and removed by the parser thread.
     */
    public Vector /*of String sentences*/ sentences;

    /**
     * Time of the last reception, used to report loss of reception
     * after some time without characters/bytes.
     */
    public long lastReceived;
    public TimerTask watchdogTask = null;
    public Timer watchdogTimer = null;

    /**
     * When set, GGA sentences are held back until a VTG sentence arrives.
     */
    private boolean validating = true;

    /**
     * The latitude of the last fix (GGA or RMC).
     */
    public String /*protected*/ latitude = "";

    /**
     * The longitude of the last fix (GGA or RMC).
     */
    public String /*protected*/ longitude = "";

    /**
     * Whether the position is fixed; 0 means invalid.
     */
    public String /*protected*/ fixStatus = "";

    /**
     * The current altitude in meters (GGA).
     */
    public String /*protected*/ altitude = "";

    /**
     * The current speed.
     */
    public String /*protected*/ speed = "";

    public final void configure(RouteForm listener, String name, boolean metric, int decimalMode, String decimal) {
        this.listener   = listener;
        this.sourceName = name;
        this.metric     = metric;
        this.mode       = decimalMode;

        // This may throw a parse exception.
        this.parseScaled(decimal);

        this.workerThread = this;
    }

    public void startWatchdog() throws IOException {
        this.watchdogTask = new TimerTask() {
            public void run() {
                if (System.currentTimeMillis()
                    - NmeaReader.this.lastReceived > 10000) {

                    NmeaReader.this.receiving = false;
                    NmeaReader.this.listener.onLocationUpdate();
                }
            }
        };
        if (this.watchdogTimer != null) {
            this.watchdogTimer.schedule(this.watchdogTask,
                                        10*1000, 10*1000);
        }
    }

    public void closeStreams() {

        if (this.watchdogTask != null) {
            this.watchdogTask.cancel();
            this.watchdogTask = null;
        }
        this.receiving = false;
        if (!this.stopped) {
            this.listener.onLocationUpdate();
        }

        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.inputStream = null;
        }
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.connection = null;
        }
    }

    public void run() {
        // Make this thread high priority.
        this.setPriority(Thread.MAX_PRIORITY);

        utcOffset = getUtcOffsetHours();
        byte[] buffer = new byte[BUFFER_SIZE];

        // Setup the 'sentences' vector and start the parser thread.
        this.sentences = new Vector();
        this.parserThread = new Thread() {

            public void run() {
                    // 0 = detecting, 1 = GGA and VTG, 2 = RMC, 3 = GGA only
                    int sentenceMode = 0;
                    int ggaCount = 0;
                    int rmcCount = 0;
                    int vtgCount = 0;

                    int numKept = 0;
                    while (!NmeaReader.this.stopped) {
                      // A sentence that fails to parse is reported, and the next one is parsed.
                      try {
                        boolean parseGga = false;
                        boolean parseRmc = false;
                        boolean parseVtg = false;
                        boolean keepGga = false;
                        boolean keepVtg = false;
                        boolean skipUpdate = false;

                        String gga = null;
                        String rmc = null;
                        String vtg = null;

                        synchronized(NmeaReader.this.sentences) {
                            if (NmeaReader.this.sentences.size() <= numKept) {
                                try {
                                    NmeaReader.this.sentences.wait();
                                } catch (InterruptedException e) {}
                            }
                            numKept = 0;
                            for (int i = NmeaReader.this.sentences.size() - 1; i >= 0; --i) {
                                String line = (String) NmeaReader.this.sentences.elementAt(i);
                                String sentence = line.substring(3, 6);
                                if (sentence.equals("GGA")) {
                                    if (gga == null) gga = line;
                                    ++ggaCount;
                                } else
                                if (sentence.equals("RMC")) {
                                    if (rmc == null) rmc = line;
                                    ++rmcCount;
                                } else
                                if (sentence.equals("VTG")) {
                                    if (vtg == null) vtg = line;
                                    ++vtgCount;
                                } else {
                                    throw new Exception(sentence + " not supported");
                                }
                            }

                            if (sentenceMode == 0) {
                                if (gga != null) parseGga = true;
                                if (rmc != null) parseRmc = true;
                                if (vtg != null) parseVtg = true;

                                if (   ggaCount >= 11
                                    || rmcCount >= 11
                                    || vtgCount >= 11
                                    || (   ggaCount > 0
                                        && rmcCount > 0
                                        && vtgCount > 0)) {

                                    if (ggaCount > 0 && vtgCount > 0) {
                                        sentenceMode = 1;
                                    } else
                                    if (rmcCount > 0) {
                                        sentenceMode = 2;
                                    } else
                                    if (ggaCount > 0) {
                                        sentenceMode = 3;
                                    } else {
                                        // VTG alone does not give a position.
                                        NmeaReader.this.listener.showError(
                                            Messages.translate("TEXT_CONFIGURE_AND_RESTART"));
                                        NmeaReader.this.stopped = true;
                                    }
                                }
                            } else if (sentenceMode == 1) {
                                if (NmeaReader.this.validating) {
                                    if (vtg != null) {
                                        if (gga != null) parseGga = true;
                                        parseVtg = true;
                                    } else if (gga != null) {
                                        // Keep until the matching VTG arrives.
                                        keepGga = true;
                                    }
                                } else {
                                    if (gga != null) {
                                        parseGga = true;
                                        if (vtg != null) parseVtg = true;
                                    } else {
                                        if (vtg != null) keepVtg = true;
                                    }
                                }
                            } else if (sentenceMode == 2) {
                                if (gga != null) parseGga = true;
                                if (rmc != null) parseRmc = true;
                                // Wait for the RMC before notifying.
                                skipUpdate = parseGga && !parseRmc;
                            } else if (sentenceMode == 3 && gga != null) {
                                parseGga = true;
                            }
                            NmeaReader.this.sentences.removeAllElements();

                            if (keepGga) {
                                NmeaReader.this.sentences.addElement(gga);
                                ++numKept;
                            }
                            if (keepVtg) {
                                NmeaReader.this.sentences.addElement(vtg);
                                ++numKept;
                            }
                        } // synchronized

                        boolean handled = false;
                        if (parseGga) {
                            NmeaReader.this.parseGga(gga);
                            handled = true;
                        }
                        if (parseRmc) {
                            NmeaReader.this.parseRmc(rmc);
                            handled = true;
                        }
                        if (parseVtg) {
                            NmeaReader.this.parseVtg(vtg);
                            handled = true;
                        }
                        if (handled && !skipUpdate) {
                            NmeaReader.this.listener.onLocationUpdate();
                        }
                      } catch (Throwable t) {
                        NmeaReader.this.listener.showError(t.toString());
                        t.printStackTrace();
                      }
                    }
                    Thread.yield();
            }
        };
        this.parserThread.start();

        this.watchdogTimer = new Timer();
        while (!stopped) {
            try {
                // Start the watchdog timer task which reports loss of
                // reception if no characters have been received for some time.
                startWatchdog();

                int remaining = 0;
                while (!stopped && inputStream != null) {

                    int numAvailable     = inputStream.available();
                    int numBytesToRead   = (numAvailable <= BUFFER_SIZE - remaining)
                                          ? numAvailable
                                          : BUFFER_SIZE - remaining;

                    if (numBytesToRead > 0) {

                        this.lastReceived = System.currentTimeMillis();
                        int numRead = this.inputStream.read(buffer, remaining, numBytesToRead);
                        if (numRead == -1) {
                            throw new EOFException();
                        }
                        int numBytesRead = numRead + remaining;
                        this.receiving = true;
                        int startIdx = 0;
                        for (int i = startIdx; i < numBytesRead;) {
                            for (/* i */; i < numBytesRead && buffer[i] != '\n'; i++) {
                                // Empty
                            }
                            if (i < numBytesRead) {
                                ++i;
                                String line = new String(buffer, startIdx, i - startIdx);
                                if (line.length() > 6 && line.startsWith("$")) {
                                    this.sendCommand(line);
                                    String sentence = line.substring(3, 6);
                                    if (   (sentence.equals("GGA") || sentence.equals("RMC") || sentence.equals("VTG"))
                                        && verifyChecksum(buffer, startIdx, i - startIdx)) {

                                        synchronized (this.sentences) {
                                            this.sentences.addElement(line);

                                            // Tell the parser thread about newly available sentences.
                                            this.sentences.notify();
                                        }
                                    }
                                }
                                startIdx = i;
                            }
                        }

                        remaining = numBytesRead - startIdx;
                        // A full buffer without a line end is noise: drop it.
                        if (remaining == BUFFER_SIZE) {
                            remaining = 0;
                        }
                        if (remaining > 0) {
                            System.arraycopy(buffer, startIdx, buffer, 0, remaining);
                        }
                    } else {
                        // Wait for buffer to be filled up
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // Empty
                        }
                    } // One or more bytes to read

                } // One or more lines has been received

            } catch (IOException ioe) {
                // Reconnect below without showing an error.
            } catch (SecurityException se) {
                this.stopped = true; // Leave this thread
            } catch (Throwable t) {
                this.listener.showError(t.toString());
                t.printStackTrace();
            }

            closeStreams();

            if (!this.stopped) {
                // Attempt to reconnect in 5 seconds.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
            }
        } // while (!this.stopped)
    }

    /**
     * NMEA sentence checksum is xor:ed from the byte following '$' up to '*'
     */
    private static boolean verifyChecksum(byte[] buffer, int startIdx, int length)
        throws NumberFormatException {

        int i = startIdx + 1;
        int checksum = 0;
        do {
            checksum ^= buffer[i++];
        } while (i < startIdx + length && buffer[i] != '*');
        // A line without '*' and two more characters has no checksum.
        if (i + 2 >= startIdx + length) {
            return false;
        }
        String code = new String(buffer, i + 1, 2);
        try {
            return (checksum == Integer.parseInt(code, 16));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Parses a Global Positioning System Fix Data (GGA) sentence and
     * stores its data in member variables of this class.
     */
    private void parseGga(String sentence) {
        int fieldNumber = 0;
        int fromIdx = 0;
        int nextComma;
        do {
            String value;
            // Search for comma:
            nextComma = sentence.indexOf(',', fromIdx);
            if (nextComma != -1) {
                value = sentence.substring(fromIdx, nextComma);
            } else {
                value = sentence.substring(fromIdx);
            }
            fromIdx = nextComma + 1;
            if (value.length() > 0) {
                switch(fieldNumber) {
                case 1:
                    // UTC of position
                    StringBuffer buf = new StringBuffer(8);
                    int hour = Integer.parseInt(value.substring(0, 2));
                    hour += utcOffset; // convert to local time
                    if (hour >= 24) hour -= 24;
                    String hh = Integer.toString(hour);
                    if (hh.length() < 2) buf.append('0');
                    buf.append(hh)
                        .append(':')
                        .append(value.substring(2, 4))
                        .append(':')
                        .append(value.substring(4, 6));
                    buf.toString();
                    break;

                case 2:
                    // Latitude - Format ddmm.mmmm
                    StringBuffer b = new StringBuffer(value);
                    b.insert(2, '\u00B0'); // Add degree symbol (2 degree digits)
                    b.append('\''); // Add minutes symbol
                    stripLeadingZeros(b, 0);
                    stripLeadingZeros(b, b.toString().indexOf('\u00B0') + 1);
                    this.latitude = b.toString();
                    break;

                case 3:
                    // Latitude Hemisphere - N=North, S=South
                    this.latitude += " " + value;
                    break;

                case 4:
                    // Longitude - Format dddmm.mmmm
                    b = new StringBuffer(value);
                    b.insert(3, '\u00B0'); // Add degree symbol (3 degree digits)
                    b.append('\''); // Add minutes symbol
                    stripLeadingZeros(b, 0);
                    stripLeadingZeros(b, b.toString().indexOf('\u00B0') + 1);
                    this.longitude = b.toString();
                    break;

                case 5:
                    // Longitude Hemisphere - E=East, W=West
                    this.longitude += " " + value;
                    break;

                case 6:
                    // Position Fix Indicator - 0=No fix, 1=SPS, 2=Differential (DGPS), 6=Estimated
                    this.fixStatus = value;
                    break;

                case 7:
                    // Satellites Used
                    b = new StringBuffer(value);
                    stripLeadingZeros(b, 0).toString();
                    break;

                case 8:
                    // Horizontal Dilution of Precision (HDOP)
                    b = new StringBuffer(value);
                    stripLeadingZeros(b, 0).toString();
                    break;

                case 9:
                    // Altitude Above Mean Sea Level (should be meters)
                    this.altitude = value;
                    break;

                case 10:
                    // Altitude Units (should be meters - M means meters)
                    break;

                case 11:
                    // Geoid correction
                    if (this.mode == 1) {

                        // Add the geoid value of the sentence.
                        this.parseScaled(value);
                        this.altitude = DecimalStrings.add(this.altitude, this.scaledValue, this.decimalPlaces);

                    } else if (this.mode == 2) {

                        // Add the configured value.
                        this.altitude = DecimalStrings.add(this.altitude, this.scaledValue, this.decimalPlaces);
                    }
                    this.altitude += " m";
                    break;
                } // switch

            }
            fieldNumber++;
        } while (nextComma != -1);
    }

    /**
     * Parses a Recommended Minimum Specific GPS/TRANSIT Data (RMC)
     * sentence and stores its data in member variables of this class.
     */
    private void parseRmc(String sentence) {
        int fieldNumber = 0;
        int fromIdx = 0;
        int nextComma;
        do {
            String value;
            // Search for comma:
            nextComma = sentence.indexOf(',', fromIdx);
            if (nextComma != -1) {
                value = sentence.substring(fromIdx, nextComma);
            } else {
                value = sentence.substring(fromIdx);
            }
            fromIdx = nextComma + 1;
            if (value.length() > 0) {
                switch(fieldNumber) {
                case 1:
                    // UTC of position
                    StringBuffer buf = new StringBuffer(8);
                    int hour = Integer.parseInt(value.substring(0, 2));
                    hour += utcOffset; // convert to local time
                    if (hour >= 24) hour -= 24;
                    String hh = Integer.toString(hour);
                    if (hh.length() < 2) buf.append('0');
                    buf.append(hh)
                        .append(':')
                        .append(value.substring(2, 4))
                        .append(':')
                        .append(value.substring(4, 6));
                    buf.toString();
                    break;

                case 2:
                    // A = AutonomousStatus, D = Differential, V = InvalidStatus
                    if (value.equals("V")) {
                        this.fixStatus = "0";
                    } else if (value.equals("A") && !this.fixStatus.equals("2")) {
                        this.fixStatus = "1";
                    }
                    break;

                case 3:
                    // Latitude - Format ddmm.mmmm
                    StringBuffer b = new StringBuffer(value);
                    b.insert(2, '\u00B0'); // Add degree symbol (2 degree digits)
                    b.append('\''); // Add minutes symbol
                    stripLeadingZeros(b, 0);
                    stripLeadingZeros(b, b.toString().indexOf('\u00B0') + 1);
                    this.latitude = b.toString();
                    break;

                case 4:
                    // Latitude Hemisphere - N=North, S=South
                    this.latitude += " " + value;
                    break;

                case 5:
                    // Longitude - Format dddmm.mmmm
                    b = new StringBuffer(value);
                    b.insert(3, '\u00B0'); // Add degree symbol (3 degree digits)
                    b.append('\''); // Add minutes symbol
                    stripLeadingZeros(b, 0);
                    stripLeadingZeros(b, b.toString().indexOf('\u00B0') + 1);
                    this.longitude = b.toString();
                    break;

                case 6:
                    // Longitude Hemisphere - E=East, W=West
                    this.longitude += " " + value;
                    break;

                case 7:
                    // Speed over ground, knots
                    if (this.metric) {
                        value = DecimalStrings.multiply(value, 1852L, 3); // 1852 meters per nautical mile, 3 decimals
                        value = truncateDecimals(value, 1);
                        this.speed = value + " km/h";
                    } else {
                        this.speed = truncateDecimals(value, 1) + " kn";
                    }
                    break;

                case 8:
                    // Track Angle in degrees True
                    new StringBuffer().append(truncateDecimals(value, 1)).append("\u00B0").toString();
                    break;
                } // switch

            }
            fieldNumber++;
        } while (nextComma != -1);
    }

    /**
     * Parses a Track made good and ground speed (VTG) sentence and
     * stores its data in member variables of this class.
     */
    private void parseVtg(String sentence) {
        int fieldNumber = 0;
        int fromIdx = 0;
        int nextComma;
        do {
            String value;
            // Search for comma:
            nextComma = sentence.indexOf(',', fromIdx);
            if (nextComma != -1) {
                value = sentence.substring(fromIdx, nextComma);
            } else {
                value = sentence.substring(fromIdx);
            }
            fromIdx = nextComma + 1;
            if (value.length() > 0) {
                switch(fieldNumber) {
                case 1:
                    // Track in degrees True
                    new StringBuffer().append(truncateDecimals(value, 1)).append("\u00B0").toString();
                    break;

                case 5:
                    // Speed over ground, knots
                    if (!this.metric) {
                        this.speed = truncateDecimals(value, 1) + " kn";
                    }
                    break;

                case 6:
                    // Units for speed, fixed "N" (knots)
                    break;

                case 7:
                    // Speed over ground, kilometers per hour
                    if (this.metric) {
                        this.speed = truncateDecimals(value, 1) + " km/h";
                    }
                    break;

                case 8:
                    // Units for speed, fixed "K"
                    break;
                case 9:
                    // fix, A = autonomous, D = DGPS, E = DR

                    break;

                } // switch

            }
            fieldNumber++;
        } while (nextComma != -1);
    }

    /**
     * Closes the connection. All threads will be stopped and
     * all Streams and all Connections will be closed.
     */
    public void close() {

        // Close and nullify output stream and connection
        // that might be used by other threads.
        closeConnections();

        // Not started or already closed; a worker that has ended still leaves the timer and the
        // parser thread to stop.
        if (this.sentences == null) return;

        if (this.watchdogTimer != null) {
            this.watchdogTimer.cancel();
            this.watchdogTimer = null;
        }
        this.receiving = false;
        this.stopped = true;
        synchronized (this.sentences) {
            this.sentences.notify(); // wake up threads
        }
        if (this.parserThread.isAlive()) {
            try {
                this.parserThread.join();
            } catch (InterruptedException e) {
            }
        }
        try {
            this.workerThread.join();
        } catch (InterruptedException e) {
        }

        this.sentences     = null;
    }

    public final void parseScaled(String decimal) throws NumberFormatException {
        int idx = decimal.lastIndexOf('.');
        if (idx == -1) {
            this.scaledValue = Long.parseLong(decimal);
            this.decimalPlaces = 0;
            return;
        }
        this.scaledValue   = Long.parseLong(new StringBuffer(decimal)
                                            .deleteCharAt(idx)
                                            .toString());
        this.decimalPlaces = decimal.length() - 1 - idx;
    }

    /**
     * Closes the output stream and its connection.
     * Called by close.
     */
    public final void closeConnections() {
        try {
            if (this.outputStream != null) {
                this.outputStream.close();
                this.outputStream = null;
            }
            if (this.outputConnection != null) {
                this.outputConnection.close();
                this.outputConnection = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the given sentence to the output stream, if there is one.
     */
    public final void sendCommand(String command) {
        if (this.outputStream != null && command != null) {
            try {
                this.outputStream.write(command.getBytes());
            } catch (IOException e) {
                this.listener.showError(e.toString());
                e.printStackTrace();
            }
        }
    }

    public final boolean /*protected*/ isFixed() {
        boolean fixed = false;
        try {
            fixed = Integer.parseInt(this.fixStatus) > 0;
        } catch (NumberFormatException e) {}
        return fixed;
    }

    private static StringBuffer stripLeadingZeros(StringBuffer b, int startIdx) {
        while (b.charAt(startIdx) == '0'
            && startIdx < b.length() - 1
            && Character.isDigit(b.charAt(startIdx + 1))) {
                b.deleteCharAt(startIdx);
        }
        return b;
    }

    /**
     * Truncates a decimal number to the specified number of decimals.
     */
    private static String truncateDecimals(String number, int numDecimals) {
        int decimalSeparatorIndex = number.indexOf('.');
        if (decimalSeparatorIndex >= 0) {
            int endIndex = decimalSeparatorIndex + 1 + numDecimals;
            if (endIndex < number.length()) {
                number = number.substring(0, endIndex);
            }
        }
        return number;
    }

    /**
     * Gets the difference between the default time zone of this device
     * and the UTC time zone in hours today.
     * If daylight saving time is active, an additional hour is
     * added to the result.
     * Note that this refers to this time as obtained by {@link Calendar}
     * and not necessarily the same as used by the GPS device.
     */
    public static synchronized int getUtcOffsetHours() {
        Calendar cal = Calendar.getInstance(); // Current date and time
        int h = cal.get(Calendar.HOUR_OF_DAY);     // hour
        int m = cal.get(Calendar.MINUTE);          // minute
        int s = cal.get(Calendar.SECOND);          // second
        int ms = cal.get(Calendar.MILLISECOND);    // millisecond
        int time = ((h*60 + m)*60 + s)*1000 + ms; // in milliseconds
        int offset = TimeZone.getDefault()        // default (current) time zone
                    .getOffset(1,                 // Calendar.AD,
                               cal.get(Calendar.YEAR),         // year
                               cal.get(Calendar.MONTH),        // month
                               cal.get(Calendar.DAY_OF_MONTH), // day
                               cal.get(Calendar.DAY_OF_WEEK),  // day of week
                               time);
        return offset / 1000 / 60 / 60; // in milliseconds, convert to hours only
    }

    public static NmeaReader create(RouteForm  listener,
                                    String       sourceName,
                                    boolean      metric,
                                    int          decimalMode,
                                    String       decimal) {
        NmeaReader recv;
        // Load the receiver class matching the connection URL by name.
        try {
            if (sourceName.startsWith("btspp")) {
                recv = (NmeaReader) Class.forName("unnamed.BluetoothSearch").newInstance();
            } else if (sourceName.startsWith("comm")) {
                recv = (NmeaReader) Class.forName("unnamed.StreamGpsReceiver").newInstance();
            } else if (sourceName.startsWith("loc")) {
                recv = (NmeaReader) Class.forName("unnamed.GpsLocationTracker").newInstance();
            } else {
                recv = new NmeaReader();
            }
            recv.configure(listener, sourceName, metric, decimalMode, decimal);
        } catch (Exception e) {
            e.printStackTrace();
            recv = new NmeaReader();
            recv.configure(listener, sourceName, metric, 0, "0");
        }
        return recv;
    }

    /**
     * Static accessors to private members.
     */

    public static boolean isValidating(NmeaReader recv) {
        return recv.validating;
    }

    public static void feedGga(NmeaReader recv, String gga) {
        recv.parseGga(gga);
    }

    public static void feedRmc(NmeaReader recv, String rmc) {
        recv.parseRmc(rmc);
    }

    public static void feedVtg(NmeaReader recv, String vtg) {
        recv.parseVtg(vtg);
    }
}
