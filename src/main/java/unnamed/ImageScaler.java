package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Quick & ugly image scaler
 */
public final class ImageScaler
{
    /**
     * Scale an image
     *
     * @param source the source image
     * @param w the new width
     * @param h the new height
     * @return a scaled image object
     */
    public static Image scale(final Image source, final int w, final int h)
    {
        final int w0 = source.getWidth();
        final int h0 = source.getHeight();
        // Two passes: stretch columns into a w by h0 image, then stretch its rows to h. w and h
        // must be positive.
        final Image tmp = Image.createImage(w, h0);
        Graphics g = tmp.getGraphics();
        // 16.16 fixed-point source step per target column. For w0=100 and w=50, ax=131072 (2.0).
        // Starting at half a step samples each span's centre.
        int ax = ((w0 << 16) / w);
	int x = ax / 2;
        for (int i = 0; i < w; i++)
	{
            // The one-column clip plus the offset draws only source column x>>16 at target column
            // i.
            g.setClip(i, 0, 1, h0);
            g.drawImage(source, i - (x >> 16), 0, Graphics.LEFT + Graphics.TOP);
                x += ax;
        }
        final Image trg = Image.createImage(w, h);
        g = trg.getGraphics();
        int ay = ((h0 << 16) / h);
	int y = ay / 2;
        for (int i = 0; i < h; i++)
	{
            g.setClip(0, i, w, 1);
            g.drawImage(tmp, 0, i - (y >> 16), Graphics.LEFT + Graphics.TOP);
            y += ay;
        }
        return(trg);
    }
}
