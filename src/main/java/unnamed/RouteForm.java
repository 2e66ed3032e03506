/*
 * Shows one turn of a route stored as a record store, and follows the GPS position to move on to
 * the next turn. Each updateView call displays the record at recordIndex. It then advances
 * recordIndex to the following record and takes that record's coordinates as the target, so after
 * a successful call recordIndex names the target turn, one past the turn on screen. The NMEA
 * reader calls onLocationUpdate, which measures the distance to that target and announces the next
 * turn once the distance drops below a speed-dependent threshold. Back on the first turn, Summary
 * and Exit each close the store and the receiver.
 */
package unnamed;

import de.zentevia.wayviewer.midlet.Wayviewer;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Turn-by-turn screen whose record position, target coordinates and GPS status are shared between
 * command handling and the reader's location callbacks.
 */
public final class RouteForm extends Form implements CommandListener {
	
	/**
	 * Display instance
	 */
	private Display display;
	

	/**
	 * Determines wether sounds are used
	 * to announce route information 
	 */
	private boolean soundsEnabled;
	
	
	/**
	 * Return screen when 'Summary' is invoked
	 */
	private Displayable previous;
	
	
	/**
	 * 'Continue' command
	 */
	private Command continueCommand;

	
	/**
	 * 'Goto' command
	 */
	private Command gotoCommand;
	
	
	/**
	 * 'Summary' command
	 */
	private Command summaryCommand;

		
	/**
	 * Record store index of the turn to show next 
	 */
	public int recordIndex = 1;	
		
		
	/**
	 * Items making up the Form
	 */
	public ImageItem statusImage, leftImage, rightImage;
	public StringItem indexItem, nameItem, distanceItem, streetItem, noteItem, titleItem, lengthItem;
	/**
	 * Opened by the constructor and set to null by closeStore, which makes a second close do
	 * nothing.
	 */
	public RecordStore store;	
	
	
	/**
	 * NMEA reader currently associated with the store
	 */
	private NmeaReader gpsReceiver;	
	/**
	 * False when the connection option is "none"; the reader is then created but never started,
	 * and updateView skips the status refresh.
	 */
	private boolean gpsEnabled;
	
	/**
	 * Target coordinates: the next record's stored integers divided by 600000, compared with the
	 * parsed GPS coordinates.
	 */
	private double lastLatitude;
	private double lastLongitude;
	/**
	 * Announce distance at zero speed, in the unit of distance.
	 */
	private double baseThreshold;
	/**
	 * Added per unit of speed. At 100 km/h the threshold equals option 8.
	 */
	private double thresholdSlope;
	/**
	 * False when the target record stores zero for both coordinates, which selects the "nocoord"
	 * icon.
	 */
	private boolean hasCoordinates;
	/**
	 * Icon name currently shown, so the status image is reloaded only when it changes.
	 */
	private String lastStatus;
	
	/**
	 * Last distance to the target, written by onLocationUpdate and shown by updateStatus.
	 */
	private double distance;
	
	
	/**
	 * Font size for labels
	 */
	public boolean largeFont;

		
	/**
	 * Directory of the localized voice files
	 */
	private static String soundDirectory;
	
	
	public RouteForm(String fileName) {
		super(Messages.translate("TITLE_DIRECTION"));
		
		/*
		 * Create the form's items
		 */
		indexItem = new StringItem(null, null);
		nameItem = new StringItem(null, null);
        distanceItem = new StringItem(null, null);
        statusImage = new ImageItem(null, null, Item.LAYOUT_DEFAULT, null);
		leftImage = new ImageItem(null, null, Item.LAYOUT_DEFAULT, null);
		rightImage = new ImageItem(null, null, Item.LAYOUT_DEFAULT, null);
		streetItem = new StringItem(null, null);
		noteItem = new StringItem(null, null);
		titleItem = new StringItem(null, null);
		lengthItem = new StringItem(null, null);

		display = Wayviewer.getDisplay();
		RecordOptions options = Wayviewer.getOptions();

		// Option 2 is the connection kind and option 3 an optional endpoint. The endpoint is
		// passed to the reader when it is non-null, otherwise the connection string is.
		String connection = options.getString(2, false);
		String endpoint = options.getString(3, false);
		
		if (connection.equals("none"))
			gpsEnabled = false;
		else
			gpsEnabled = true;
		
		soundsEnabled = options.getBoolean(5, false);

		SoundPlayer.getInstance().setVolume(options.getInt(6, false));
		baseThreshold = options.getInt(7, false);
		// Example: options 7 = 50 and 8 = 250 give a slope of (250 - 50) / 100 = 2.0, so at 60
		// km/h the threshold is 50 + 2.0 * 60 = 170.
		thresholdSlope = (options.getInt(8, false) - baseThreshold) / 100.0;

		// Captured before this form is made current, so it is the screen that Back and Summary
		// return to and the screen showError waits on.
		previous = display.getCurrent();		
		
		int fontSize =  options.getInt(9, false);
		Font font =
			Font.getFont(
					Font.getDefaultFont().getFace(),
					Font.getDefaultFont().getStyle(),
					fontSize
			);
		
		indexItem.setFont(font);
		nameItem.setFont(font);
		distanceItem.setFont(font);
		streetItem.setFont(font);
		noteItem.setFont(font);
		titleItem.setFont(font);
		lengthItem.setFont(font);
		// Only the large font size makes loadImage double the images.
		largeFont = fontSize  == Font.SIZE_LARGE;
		
		// build form
		try {
			
			// Commands are added before the store is opened, so Back and Exit exist even if
			// opening fails below.
			addCommands();
			
			// With createIfNecessary false, a missing store throws, and the remaining setup and
			// item appends are skipped.
			store = RecordStore.openRecordStore(fileName, false);

			gpsReceiver = 
				NmeaReader.create(
					this,
					null != endpoint ? endpoint : connection,
					true,
					0,
					"48.0"
			);
			
			// Registered even when GPS is disabled. closeStore later registers null.
			Wayviewer.setGPSReceiver(gpsReceiver);
	
			if (gpsEnabled)
				gpsReceiver.start();
			
			// The first call shows record 1 and targets record 2, or record 1 again if the store
			// holds a single record.
			updateView(false);
		    // Only the presence of this system property picks the simpler layout branch below.
		    boolean siemens = System.getProperty("com.siemens.mp.screenmode") != null;
			
		    if(siemens) {

		    	indexItem.setLayout(Item.LAYOUT_LEFT);
		    	nameItem.setLayout(Item.LAYOUT_RIGHT);
		    	distanceItem.setLayout(Item.LAYOUT_CENTER);
				statusImage.setLayout(Item.LAYOUT_LEFT);
				leftImage.setLayout(Item.LAYOUT_CENTER);
				rightImage.setLayout(Item.LAYOUT_RIGHT);
				streetItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_LEFT);
				noteItem.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
				titleItem.setLayout(Item.LAYOUT_LEFT);
				lengthItem.setLayout(Item.LAYOUT_RIGHT);
		    } else {
			
		    	indexItem.setLayout(
					Item.LAYOUT_LEFT
					| Item.LAYOUT_2
					| Item.LAYOUT_EXPAND
				);
		    	
		    	nameItem.setLayout(
		    			Item.LAYOUT_2
		    	);
			
		    	distanceItem.setLayout( 
					Item.LAYOUT_CENTER
					| Item.LAYOUT_2
					| Item.LAYOUT_NEWLINE_BEFORE
					| Item.LAYOUT_NEWLINE_AFTER
				);
		    	
		    	statusImage.setLayout(
					Item.LAYOUT_2
					| Item.LAYOUT_EXPAND
				);
		    	
		    	leftImage.setLayout(
					Item.LAYOUT_2
					| Item.LAYOUT_EXPAND
				);
		    	
		    	rightImage.setLayout(
		    			Item.LAYOUT_2
				);
		    	
		    	streetItem.setLayout(
					Item.LAYOUT_LEFT
					| Item.LAYOUT_2
					| Item.LAYOUT_NEWLINE_BEFORE
				);
		    	
		    	noteItem.setLayout(
		    			Item.LAYOUT_2
				);
		    	
		    	titleItem.setLayout(
					Item.LAYOUT_2
					| Item.LAYOUT_EXPAND
					| Item.LAYOUT_NEWLINE_BEFORE
				);
		    	
		    	lengthItem.setLayout(
		    			Item.LAYOUT_2
				);
		    }
		    
		    // Items appear in append order, which matches the layout flags set above.
		    append(indexItem);
		    append(nameItem);
		    append(distanceItem);
		    append(statusImage);
		    append(leftImage);
		    append(rightImage);
		    append(streetItem);
		    append(noteItem);
		    append(titleItem);
		    append(lengthItem);
			
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	

	/**
	 * Adds commands and the <tt>CommandListener</tt> to the form
	 * 
	 * @throws Exception
	 */
	private void addCommands() throws Exception {
	    setCommandListener(this);
				
		continueCommand = new Command(
				Messages.translate("LABEL_CONTINUE"), 
				Command.OK, 1
		);		
		
		addCommand(continueCommand);  
		addCommand(new Command(
				Messages.translate("LABEL_BACK"), 
				Command.BACK, 2)
		);
		gotoCommand = new Command(
				Messages.translate("LABEL_GOTO"), 
				Command.SCREEN, 3
		);
		addCommand(gotoCommand);
		summaryCommand = new Command(
				Messages.translate("LABEL_SUMMARY"), 
				Command.STOP, 4
		);
		addCommand(summaryCommand);
		addCommand(new Command(
				Messages.translate("LABEL_EXIT"), 
				Command.EXIT, 5
		));
	}

	
	/**
	 * <tt>CommandListener</tt> handler
	 */
	public final void commandAction(Command cmd, Displayable d) {
		try {
			if (cmd == continueCommand) {
				// Shows the record at recordIndex, which is the target turn, so Continue steps one
				// turn forward.
				updateView(false);
				display.setCurrentItem(indexItem);
			} else if (cmd.getCommandType() == Command.BACK) {
				// The turn on screen is recordIndex - 1, so the previous turn is recordIndex - 2.
				// At 2, record 1 is on screen and Back leaves the form.
				if (recordIndex != 2) {
					recordIndex -= 2;
					
					// After a wrap recordIndex is 1 and record N is on screen, so 1 - 2 = -1
					// becomes N - 1, the turn before the last.
					if (recordIndex < 0)
						recordIndex = store.getNumRecords() - 1;
					
					updateView(false);
					display.setCurrentItem(indexItem);
				} else {
					closeStore();
					display.setCurrent(previous);
				}
			} else if (cmd == gotoCommand) {
				display.setCurrent(new GotoForm(this.store.getNumRecords()));
			} else if (cmd == summaryCommand) {				
				closeStore();
				display.setCurrent(previous);				
			} else if (cmd.getCommandType() == Command.EXIT) {
				closeStore();
				Wayviewer.quitApp();
			}
		} catch (Exception jx) {
			jx.printStackTrace();
		}
	}


	/**
	 * Moves the record index to the specific 
	 * record and updates the display
	 * 
	 * @param index Target record index
	 */	
	public final void goToRecord(int index) {
		
		// The index must be an existing record id. Otherwise getRecord throws, the trace is
		// printed, and recordIndex keeps the new value.
		recordIndex = index;		
		try {
			updateView(false);
			display.setCurrentItem(indexItem);
		} catch (Exception jx) {
			jx.printStackTrace();
		}
	}

	
	/**
	 * Announces the record with the current <code>recordIndex</code>
	 * using either sound files or synthesized melody.
	 */
	private void announceRecord() {
		
		try {
			// Passing true adds sound output and the backlight call to the normal refresh.
			updateView(true);
			display.setCurrentItem(indexItem);			
		} catch (Exception jx) {
			jx.printStackTrace();
		}
	}

	
	/**
	 * Shows the distance to the next turn and the
	 * state of the GPS connection
	 */
	private void updateStatus() {
		
		boolean valid;
		String icon, km;	
		
		try {
			valid = gpsReceiver.isFixed();
			km = null;
					
			// A distance is shown only with a target, a live connection and a fix. Otherwise the
			// null text clears the item.
			if (hasCoordinates && gpsReceiver.receiving && valid) {
				km = Double.toString(distance);
				// Drops the fraction: 123.78 becomes "123" and then "123 m".
				km = km.substring(0, km.indexOf('.')) + " m";
			}
			
			try {
				distanceItem.setText(km);
			} catch (OutOfMemoryError merr) {
				merr.printStackTrace();
			}
			
			/*
			 * Show GPS connection state
			 */
			
			if(!gpsReceiver.receiving)
				icon = "noconnect";
			else 
				if(!valid)
					icon = "invalid";
				else 
					if(!hasCoordinates) 
						icon = "nocoord";
					else 
						icon = "valid";
		
			// The reference test skips the equals call when the same constant string is passed
			// again.
			if (icon != lastStatus && (lastStatus == null || !lastStatus.equals(icon))) {
				statusImage.setImage(loadImage(icon));
				lastStatus = icon;
			}
			
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Refreshes the view's item components with the turn at 
	 * <code>recordIndex</code>, announces the record if <code>play</code>
	 * is set to <code>true</code> and takes the following turn's
	 * coordinates as the target
	 * 
	 * @param play Wether to turn on sound output 
	 */
	private void updateView(final boolean play) 
		throws RecordStoreException, IOException, MediaException {
		
		byte [] raw;
		RouteStep step;
		
		//
		// update view with turn at the current index
		//	
		raw = store.getRecord(recordIndex);
		// The record on screen is decoded from the bytes of recordIndex.
		step = new RouteStep(raw);
		
		indexItem.setText(recordIndex + "");
		
		leftImage.setImage(loadImage(step.turn));
		
		rightImage.setImage(loadImage(step.direction));

		titleItem.setText(step.time);		
		lengthItem.setText(step.km + " km");
		streetItem.setText(step.street);
		nameItem.setText(step.instruction);
		noteItem.setText(step.towards);		
		
		if (play) {
			if (soundsEnabled) {
				String start = step.turn;
				
				// A turn with an empty name plays the voice file "A".
				if (start.length() == 0)
					start = "A";
				
				// If the first file is still playing, SoundPlayer queues the direction file and
				// plays it after the first one closes.
				SoundPlayer.getInstance().play(soundDirectory + start + ".amr");
				
				if (step.direction.length() > 0) {
					SoundPlayer.getInstance().play(soundDirectory + step.direction + ".amr");
				}
			} else {
				SoundPlayer.getInstance().playMelody();
			}
			
			DeviceSupport.getInstance().setBacklight(display, 15000);
		}
		
		//
		// set target coordinates to the next turn's coordinates
		//
		
		recordIndex++;
		
		// Wraps past the last record: with 10 records, showing record 10 moves recordIndex to 11
		// and then to 1.
		if(recordIndex > store.getNumRecords())
			recordIndex = 1;

		raw = store.getRecord(recordIndex);		
		step = new RouteStep(raw);
		
		lastLatitude = step.latitude / 600000.0;
		lastLongitude = step.longitude / 600000.0;
		// Checks the raw integers, so only an exact zero pair counts as missing.
		hasCoordinates = step.latitude != 0 || step.longitude != 0;
	
		if(gpsEnabled){
			updateStatus();
		}
	}
	
	
	private Image loadImage(String name) throws IOException {
		
		Image image;
		int width, height;
		
		// An empty turn or direction name loads the "empty" image.
		if (name.length() == 0)
			name = "empty";
		
		image = Image.createImage("/res/images/" + name + ".png");
		if (largeFont) {
			
			width = image.getWidth();
			height = image.getHeight();
			// Example: a 16x16 icon is scaled to 32x32.
			image = ImageScaler.scale(image, width * 2, height * 2);
		}
		
		return image;
	}


	/**
	 * NMEA update handler
	 */
	public final synchronized void onLocationUpdate() {
		
		double currentLatitude, currentLongitude, speed, threshold;
		String lat, lng, speedString;
		boolean forward;		
		
		// The status is only refreshed while this form is visible, but turns are still announced
		// when it is not.
		forward = isShown();
		lat = gpsReceiver.latitude;
		lng = gpsReceiver.longitude;
		
		if (gpsReceiver.receiving && gpsReceiver.isFixed() && 
			NumberUtils.isNumber(lat) && NumberUtils.isNumber(lng)) {
			
			currentLatitude = NumberUtils.parseCoordinate(lat); 
			
			currentLongitude = NumberUtils.parseCoordinate(lng);
			
			speedString = gpsReceiver.speed;
			// Only text ending in "km/h" is used, and the number is cut at the first space: "42.5
			// km/h" gives 42.5. Any other text counts as 0, so the base threshold applies.
			if (NumberUtils.isNumber(speedString) && speedString.endsWith("km/h"))
				speed = Double.parseDouble(
						speedString.substring(
								0, speedString.indexOf(' ')
						)
				);
			else
				speed = 0.0;
			
			// The arguments are ordered as both latitudes first, then both longitudes.
			distance = GeoMath.greatCircleDistance(
				currentLatitude,
				lastLatitude,
				currentLongitude,
				lastLongitude
			);
			
			threshold = baseThreshold + thresholdSlope * speed;
			if (distance < threshold) {
				announceRecord();
				// updateView has already refreshed the status when GPS is enabled, so a second
				// refresh is skipped.
				forward = false;
			}
		}
		
		if (forward)
			updateStatus();
	}


	public final void showError(String err) {
		Alert alert;
		
		// The receiver starts before this form is shown, so an early error waits until it is.
		while (display.getCurrent() == previous && gpsReceiver != null) {
			Thread.yield();
		}
		// When the form is visible, a new five-second alert is shown. When an alert is already
		// current, its text is replaced and its timeout reset. Otherwise the error is dropped.
		if (isShown()) {
			alert = new Alert(Messages.translate("TITLE_ERROR"));
			alert.setString(err);
			alert.setTimeout(5000);
			alert.setType(AlertType.ERROR);
			display.setCurrent(alert);
		} else if (display.getCurrent() instanceof Alert) {
			alert = (Alert) display.getCurrent();
			alert.setString(err);
			alert.setTimeout(5000);
			display.setCurrent(alert);
		}
	}

	
	/**
	 * Shows that the connection to the GPS receiver is being opened
	 */
	public final void onConnecting(String name) {
		distanceItem.setText(Messages.translate("TEXT_OPENING_CONNECTION"));
	}


	/**
	 * Stores the given endpoint as the default
	 * GPS endpoint in the options
	 */
	public final void setDestination(String endpoint) {
		
		// Option 3 is read back as the endpoint by the next RouteForm constructor.
		Wayviewer.getOptions().setString(3, endpoint);
	}
	

	/**
	 * Closes the record store and stops the GPS receiver
	 * when leaving RouteForm
	 */
	private void closeStore() {
		if (store != null) {
			try {
				// A failed close is ignored, and the store is still marked closed.
				store.closeRecordStore();
			} catch (RecordStoreException rsx) {}
			store = null;
		}
		
		if (gpsReceiver != null) {
			gpsReceiver.close();
			gpsReceiver = null;
		}
		
		// gpsReceiver is null at this point, so this clears the registered receiver.
		Wayviewer.setGPSReceiver(gpsReceiver);
	}

	
	static {
		/*
		 * Choose the voice file directory by locale
		 */		
		String language;

		// Any locale starting with "de" selects the German voice files. Every other locale, and a
		// missing property, selects English.
		if (
			(language = System.getProperty("microedition.locale")) != null && 
			language.startsWith("de")
		) {
			soundDirectory = "/res/audio/de/";
		} else {
			soundDirectory = "/res/audio/en/";
		}	
	}
}
