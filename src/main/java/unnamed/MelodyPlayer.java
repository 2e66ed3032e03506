/*
 * Plays one fixed tune through the Nokia Sound API. It shares SoundPlayer's busy flag and pending
 * queue, so requests play one after another. A request made while busy is queued, and
 * soundStateChanged starts the next queued entry once the current Sound reports it is
 * uninitialized.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

/**
 * Plays a fixed melody on Nokia devices.
 * 
 */
public final class MelodyPlayer
	extends SoundPlayer
	implements SoundListener {

	private final static byte[] MELODY_DATA = new byte[] { 2, 74, 58, 101, -63, -67, -79, -91, -115,
			-107, -123, -79, -124, 4, 0, 49, 28, -54, -26, -112, 89, 6, -112, 89, 6, -112, 89, 6,
			-112, 89, 6, -112, 89, 6, -112, 89, 6, -112, 89, 6, -112, 89, 6, -112, 89, 6, -112, 89,
			6, -112, 89, 6, -112, 89, 6, -112, 0 };

	private int gain = 255;

	public final void setVolume(int volume) {
		super.setVolume(volume);
		// Scales a 0–100 volume to the 0–255 gain range, e.g. 50 gives 50*255/100 = 127.
		this.gain = volume * 0xFF / 100;
	}

	public synchronized final void playMelody() {
		if (!super.busy) {
			try {
				Sound sound = new Sound(MELODY_DATA, 1);
				sound.setGain(this.gain);
				sound.setSoundListener(this);
				sound.play(1);
				super.busy = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// This marker string tells soundStateChanged to play this melody rather than pass the
			// entry to play(name).
			super.pending.addElement("Melody");
		}
	}

	public final synchronized void soundStateChanged(Sound sound, int event) {
		switch (event) {
			case Sound.SOUND_STOPPED:
				sound.release();
				break;
			case Sound.SOUND_UNINITIALIZED:
				super.busy = false;
				if (!super.pending.isEmpty()) {
					String name = (String) super.pending.firstElement();
					super.pending.removeElementAt(0);
					try {
						if (name == "Melody") {
							playMelody();
						} else {
							play(name);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}
}
