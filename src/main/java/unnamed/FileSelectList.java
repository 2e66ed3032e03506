package unnamed;

import de.zentevia.wayviewer.midlet.Wayviewer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lists the available files and sends the selected file
 * name to the importer screen
 */
public final class FileSelectList 
	extends List 
	implements CommandListener, Runnable {

	
	// return screen
	private Displayable returnScreen = Wayviewer.getDisplay().getCurrent();
	
	
	/**
	 * The return screen field is initialized before this body runs, so it holds the screen that
	 * was current when the list was created.
	 */
	public FileSelectList() {
		super(Messages.translate("TITLE_AVAILABLE_FILES"), List.IMPLICIT);

		String [] files;

		try {
			initCommands();
			
			if ((files = RecordStoreJob.listFiles()) != null) {
				for (int i=0; i < files.length; i++) {
					append(files[i], null);
				}
			}
						
		} catch (IllegalArgumentException iax) {			
			// IllegalArgumentException reaches the caller; all other failures leave an empty list.
			throw iax;
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	

	private void initCommands() throws Exception{
		setCommandListener(this);
		addCommand(new Command(
				Messages.translate("LABEL_BACK"), 
				Command.BACK, 1)
		);
	}
	

	public final void commandAction(Command cmd, Displayable d) {
		
		if (cmd == List.SELECT_COMMAND) {
			// The import runs on its own thread so this UI callback returns at once.
			new Thread(this).start();
		} else if (cmd.getCommandType() == Command.BACK) {
			Wayviewer.getDisplay().setCurrent(returnScreen);
		}
	}
	
	
	public final void run() {
		openSelectedFile();
	}

	
	private void openSelectedFile() {		
		// The return screen must be a RouteListScreen, or this cast fails.
		RouteImportForm importScreen = 
			new RouteImportForm(
					getString(getSelectedIndex()), 
					(RouteListScreen) returnScreen
			);
		Wayviewer.getDisplay().setCurrent(importScreen);
		// The emulator shows a screen through its event queue but an alert at once, so the
		// import's alerts wait until the form is shown.
		while (!importScreen.isShown()) {
			Thread.yield();
		}
		
		try {
			importScreen.startImport();
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
}
