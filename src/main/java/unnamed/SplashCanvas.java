/*
 * Full-screen start screen that draws a centred image on white, with the MIDlet name and version
 * at the top and a footer line at the bottom. Its OK command cancels the supplied timer and
 * switches the display to the next screen, showing the alert first when one is given.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SplashCanvas extends Canvas implements CommandListener {
  private MIDlet midlet;
  private Alert alert;
  private Displayable nextDisplayable;
  private Timer timer;
  private Image image;
  private String imagePath;
  private String footerText;

  public SplashCanvas(final MIDlet midlet, final Alert alert,
                      final Displayable nextDisplayable, final Timer timer,
                      final String imagePath, final String footerText) {
    this.midlet = midlet;
    this.alert = alert;
    this.nextDisplayable = nextDisplayable;
    this.timer = timer;
    this.imagePath = imagePath;
    this.footerText = footerText;
    setFullScreenMode(true);
    // An init failure is only printed, so the canvas is still built, but without the Start command
    // if image loading fails first.
    try {
      init();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void init() throws Exception {
    image = Image.createImage(imagePath);
    setCommandListener(this);
    addCommand(new Command(Messages.translate("LABEL_START"), Command.OK, 1));
  }

  public final void commandAction(final Command c, final Displayable s) {
    if (c.getCommandType() == Command.OK) {
      // Cancelling the timer discards any task still scheduled on it before the display changes.
      timer.cancel();
      Display display = Display.getDisplay(midlet);
      if (alert != null) {
        // This form shows the alert first and moves to nextDisplayable once the alert is
        // dismissed.
        display.setCurrent(alert, nextDisplayable);
      } else {
        display.setCurrent(nextDisplayable);
      }
    }
  }

  public final void paint(final Graphics g) {
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.VCENTER
        | Graphics.HCENTER);
    g.setColor(0, 0, 255);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    // Name and version come from the application descriptor attributes and are drawn 12 pixels
    // from the top; the footer sits 10 pixels above the bottom edge.
    g.drawString(new StringBuffer().append(midlet.getAppProperty("MIDlet-Name"))
        .append(" ").append(midlet.getAppProperty("MIDlet-Version")).toString(),
        getWidth() / 2, 12, Graphics.TOP | Graphics.HCENTER);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.drawString(footerText, getWidth() / 2, getHeight() - 10, Graphics.BOTTOM
        | Graphics.HCENTER);
  }
}
