/*
 * Asks for a page number from 1 to pageCount and jumps the screen that was shown at construction
 * to that page. The constructor remembers the current displayable, then buildForm adds a numeric
 * field and the OK and BACK commands, with this form as listener. On OK, a number in range goes to
 * goToRecord of that previous screen, which must be a RouteForm, and the display switches back to
 * it. Input out of range shows an error alert instead. BACK returns without a change.
 */
package unnamed;

import de.zentevia.wayviewer.midlet.Wayviewer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A goto direction form
 */
public final class GotoForm extends Form implements CommandListener
{
    private int pageCount;
    private TextField input;
    private Displayable previous;

    public GotoForm(final int pageCount)
    {
	super(Messages.translate("TITLE_GOTO"));
	this.pageCount = pageCount;
	// Read before this form is shown, so it is the screen to return to.
	this.previous = Wayviewer.getDisplay().getCurrent();
	try {
	    buildForm();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Build the form
     */
    private void buildForm() throws Exception
    {
	// The field holds as many digits as pageCount has. For example, 250 allows three digits, so
	// 999 can be typed and is then rejected by the range check.
	input =
	    new TextField(Messages.format("TEXT_DIRECTION", new Object[]{new Integer(pageCount)}),
			  null,
			  Integer.toString(pageCount).length(),
			  TextField.NUMERIC);
	setCommandListener(this);
	addCommand(new Command(Messages.translate("LABEL_OK"), Command.OK, 1));
	addCommand(new Command(Messages.translate("LABEL_BACK"), Command.BACK, 2));
	append(input);
    }


    /**
     * On button clicks
     *
     * @param command the pressed button
     * @param displayable the enclosing form
     */
    public final void commandAction(Command command, Displayable displayable)
    {
	if(command.getCommandType() == Command.OK)
	{
	    // Empty input is ignored and the form stays on screen.
	    if(input.size() > 0)
	    {
		int record;
		try {
		    record = Integer.parseInt(input.getString());
		} catch (NumberFormatException e) {
		    // A lone minus sign is out of range as well.
		    record = 0;
		}
		if(record > 0 && record <= pageCount) {
		    ((RouteForm)previous).goToRecord(record);
		    // goToRecord's setCurrentItem does not switch screens in the emulator.
		    Wayviewer.getDisplay().setCurrent(previous);
		} else {
		    final Alert error =
			new Alert(Messages.translate("TITLE_ERROR"),
				  Messages.translate("TEXT_INPUT_INVALID"),
				  null,
				  AlertType.ERROR);
		    error.setTimeout(Alert.FOREVER);
		    Wayviewer.getDisplay().setCurrent(error);
		}
	    }
	} else if(command.getCommandType() == Command.BACK)
	    Wayviewer.getDisplay().setCurrent(previous);
    }
}
