/*
 * Shows a progress gauge while a route file is imported, picking the parser from the file name and
 * a stored option. It sends the outcome back to the screen that was current when the form was
 * built. The caller constructs the form, shows it, and then calls startImport. The parser reports
 * back through setProgress and onImportDone, and a STOP command cancels it and returns to the
 * earlier screen.
 */
package unnamed;

import de.zentevia.wayviewer.midlet.Wayviewer;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStoreException;

public final class RouteImportForm extends Form implements CommandListener {
	private RouteListScreen callback;
	private RouteTextParser importer;

	private String filePath;
	private Displayable previousScreen;
	private Gauge progressGauge;

	public RouteImportForm(String fileName, RouteListScreen callback) {
		super(Messages.translate("TITLE_IMPORT"));
		this.filePath = fileName;
		this.callback = callback;

		// Captured at construction, so the form must be built before it is shown; cancels,
		// warnings and errors all return here.
		previousScreen = Wayviewer.getDisplay().getCurrent();

		// ".pdb" files always use PdbRouteImporter; other files pick a text parser by the value of
		// option 10: "de", "fr", or anything else.
		if (fileName.endsWith(".pdb")) {
			importer = new PdbRouteImporter(fileName);
		} else {
			String language = Wayviewer.getOptions().getString(10, false);

			if (language.equals("de")) {
				importer = new GermanRouteImporter(fileName);
			}
			else if (language.equals("fr")) {
				importer = new FrenchRouteImporter(fileName);
			}
			else {
				importer = new TextRouteImporter(fileName);
			}
		}

		try {
			// A failure here is only printed; the constructor still completes.
			buildForm();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void buildForm() throws Exception {
		// The gauge is non-interactive and its maximum is the importer's reported size.
		progressGauge = new Gauge(Messages.translate("LABEL_PROGRESS"), false, importer.getSize(), 0);
		setCommandListener(this);
		addCommand(new Command(Messages.translate("LABEL_STOP"), Command.STOP, 1));

		append(progressGauge);
	}

	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd.getCommandType() == Command.STOP) {
			importer.cancel();
			Wayviewer.getDisplay().setCurrent(previousScreen);
		}
	}

	public final void startImport() throws IOException, RecordStoreException {
		// An existing store with the route's name is not overwritten; the warning stays until
		// dismissed and then the earlier screen shows.
		if (importer.exists()) {
			Alert alert = new Alert(Messages.translate("TITLE_WARNING"));
			alert.setString(Messages.format("TEXT_ROUTE_ALREADY_EXISTS", new Object[] { importer.storeName }));
			alert.setTimeout(Alert.FOREVER);
			alert.setType(AlertType.WARNING);
			Wayviewer.getDisplay().setCurrent(alert, previousScreen);
		}
		else {
			// Progress is attached before start so the first callbacks reach this form.
			importer.progress = this;
			importer.start();
		}
	}

	public final void setProgress(int done) {
		progressGauge.setValue(done);
	}

	public final void onImportDone(boolean cancelled, Throwable error) {
		// An error takes precedence over the cancelled flag, since a failed import reports both.
		if (error != null) {
			Alert alert = new Alert(Messages.translate("TITLE_ERROR"));
			alert.setString(Messages.format("TEXT_INVALID_FILE_FORMAT", new Object[] { error.toString() }));
			alert.setTimeout(Alert.FOREVER);
			alert.setType(AlertType.ERROR);
			Wayviewer.getDisplay().setCurrent(alert, previousScreen);
		} else if (cancelled) {
			Wayviewer.getDisplay().setCurrent(previousScreen);
		} else {
			try {
				callback.reloadRoutes();
				// On success the route list is reloaded and the user is offered deletion of the
				// source file; the earlier screen is cast to FileSelectList, so the import must
				// start from that list.
				Wayviewer.getDisplay().setCurrent(new DeleteFileForm(filePath, (FileSelectList)previousScreen));
			} catch (IllegalArgumentException ex) {
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
