package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * A {@code TimerTask} to dismiss {@code Alert} objects after a specified amount of time and switch
 * to another {@code Displayable} object.
 * 
 */
public final class AlertDismissTask extends TimerTask {

	/**
	 * The {@code MIDlet} owning this object.
	 */
	private MIDlet midlet;

	/**
	 * The {@code Alert} to be dismissed.
	 */
	private Alert alert;

	/**
	 * The next {@code Displayable} to be shown.
	 */
	private Displayable nextDisplayable;

	/**
	 * The {@code Timer} for tidying up.
	 */
	private Timer timer;

	/**
	 * Creates a new {@code AlertDismissTask} for the specified {@code Alert}.
	 * 
	 * @param midlet the {@code MIDlet} which manages the display owning this object.
	 * @param alert the {@code Alert} to be dismissed.
	 * @param nextDisplayable the next {@code Displayable} to be shown.
	 * @param timer the {@code Timer} to be cancelled when this task has run.
	 */
	public AlertDismissTask(MIDlet midlet, Alert alert, Displayable nextDisplayable, Timer timer) {
		super();
		this.midlet = midlet;
		this.alert = alert;
		this.nextDisplayable = nextDisplayable;
		this.timer = timer;
	}

	/**
	 * One-shot: with an alert, nextDisplayable is shown after the alert is dismissed. Cancelling
	 * the timer lets the current run finish and stops further scheduling.
	 */
	public final void run() {
		Display display = Display.getDisplay(this.midlet);
		if (this.alert != null) {
			display.setCurrent(this.alert, this.nextDisplayable);
		} else {
			display.setCurrent(this.nextDisplayable);
		}
		this.timer.cancel();
	}
}
