/*
 * Asks the user to confirm deleting a file. On Yes, it deletes the file on a new thread and then
 * removes the file's row from the FileSelectList it came from. Either command shows that list
 * again at once, so the row disappears only after the background deletion has finished.
 */
package unnamed;

import de.zentevia.wayviewer.midlet.Wayviewer;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DeleteFileForm extends Form implements CommandListener, Runnable {

	private String fileName;

	private FileSelectList returnScreen;

	// The row of the file, taken before the user can move the selection.
	private int index;

	public DeleteFileForm(String fileName, FileSelectList fileSelectList) {
		super(Messages.translate("TITLE_DELETE_FILE"));
		this.fileName = fileName;
		this.returnScreen = fileSelectList;
		this.index = fileSelectList.getSelectedIndex();
		try {
			initUi();
		} catch (Exception ex) {
			// A failure while building the form is only printed, so the form may be shown without
			// its commands or text.
			ex.printStackTrace();
		}
	}

	private void initUi() throws Exception {
		setCommandListener(this);
		addCommand(new Command(Messages.translate("LABEL_NO"), Command.CANCEL, 1));
		addCommand(new Command(Messages.translate("LABEL_YES"), Command.OK, 2));
		append(Messages.format("TEXT_DELETE_FILE", new Object[] { this.fileName }));
	}

	/**
	 * Only the OK command starts the deletion, and the list is shown again before that thread has
	 * done anything.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == Command.OK) {
			(new Thread(this)).start();
		}
		Display display = Wayviewer.getDisplay();
		display.setCurrent(this.returnScreen);
	}

	/**
	 * This runs on the thread started by commandAction, so the command callback returns without
	 * waiting for the file operation.
	 */
	public final void run() {
		deleteFile();
	}

	private void deleteFile() {
		try {
			// The list row is removed only if the file deletion did not throw IOException.
			RecordStoreJob.deleteFile(this.fileName);
			this.returnScreen.delete(this.index);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
