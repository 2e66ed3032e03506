package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays and manages AMR sounds
 *
 */
public class SoundPlayer implements PlayerListener {

	
	/**
	 * MIDP 2.0 Tone sequence 
	 */
	private static final byte [] TONE_SEQUENCE_RAW = {
		ToneControl.VERSION, 1, 
		55, 8, 
		64, 8, 
		60, 16
	};
	
	
	/**
	 * Singleton holding the default player of the
	 * MIDP 2.0 implementation. If the Nokia sound API
	 * is available, a subclass of this class is used
	 * to play sounds instead. 
	 */
	private static SoundPlayer instance;
	
	
	/**
	 * Output level
	 */
	private int volume = 100;

	
	/**
	 * Sounds waiting to be played
	 */
	public Vector pending = new Vector();
	
	
	/**
	 * Wether there is a currenly playing stream
	 */
	public boolean busy;
	

	/**
	 * Factory method for SoundPlayer. Determines which instance 
	 * should be constantly used to play sounds on the current
	 * device.
	 * 
	 * @return Singleton SoundPlayer instance
	 */
	public synchronized static SoundPlayer getInstance() {
		
		// The first call decides the implementation for the rest of the run. If MelodyPlayer cannot
		// be loaded or created, the default player is used.
		if (instance == null) {
			DeviceSupport deviceSupport = DeviceSupport.getInstance();
			
			if (deviceSupport.classExists("com.nokia.mid.sound.Sound")) {
				try {
					/*
					 * Using reflection, load the SoundPlayer subclass
					 * for devices with the Nokia sound API
					 */
					instance = (SoundPlayer) (Class.forName("unnamed.MelodyPlayer").newInstance());
				} catch (Exception srx) {
					srx.printStackTrace();
					instance = new SoundPlayer();
				}
			} else {
				instance = new SoundPlayer();
			}
		}
		
		return instance;
	}
	
	
	/**
	 * Sets the volume level 
	 *  
	 * @param volume Level in percent (0-100)
	 */
	public void setVolume(int volume) {
		// Takes effect with the next player created, not the one already playing.
		this.volume = volume;
	}
	
	
	/**
	 * Plays an AMR file, or queues it while another sound is playing
	 * 
	 * @param resource Resource path
	 */
	public final synchronized void play(String resource)
		throws IOException, MediaException {
		InputStream stream = null;
		Player player = null;
		
		// busy is set only after start() succeeds. If anything fails, the resource is dropped
		// rather than queued.
		if (!busy) {
			
			try { 
				stream = this.getClass().getResourceAsStream(resource);
				player = Manager.createPlayer(stream, "audio/amr");
					
				player.addPlayerListener(this);
				player.realize();
				
				VolumeControl vcontrol = (VolumeControl)
					((Controllable) player).getControl("VolumeControl");
				
				if (vcontrol != null)					
					vcontrol.setLevel(volume);	
				
				player.start();
				
			
				busy = true;
				
			}
			catch (Exception e) {
				e.printStackTrace();
				// The player closes its own stream.
				if (player != null)
					player.close();
				else if (stream != null)
					stream.close();
			}
		} else {
			// Queued resources play in arrival order, each started from playerUpdate when the
			// previous player closes.
			pending.addElement(resource);
		}
	}	
	
	
	/**
	 * Plays the tone sequence, or queues it while another sound is playing
	 */
	public synchronized void playMelody()
		throws MediaException {
		
		Player player;
		ToneControl tcontrol;
		VolumeControl vcontrol;
	
		if (!busy) {
			
			try {
				player = Manager.createPlayer("device://tone");

				player.addPlayerListener(this);
				player.realize();
							
				tcontrol = (ToneControl)
					((Controllable) player).getControl("ToneControl");

				tcontrol.setSequence(TONE_SEQUENCE_RAW);								

				vcontrol = (VolumeControl)
                    ((Controllable) player).getControl("VolumeControl");
				
				if (vcontrol != null)					
					vcontrol.setLevel(volume);	
                    
				player.start();
				
				busy = true;
				
			} catch (Exception tx) {
				tx.printStackTrace();
			}
		} else {
			// Marker entry in the queue. playerUpdate compares it by reference with the same
			// literal.
			pending.addElement("Melody");
		}
	}
	
	
	/**
	 * <tt>PlayerListener</tt> handler 
	 * 
	 * @param player
	 * @param evt
	 * @param evtData
	 */
    public final synchronized void playerUpdate(Player player, String evt, Object evtData) {
        // Closing on end of media raises CLOSED, which clears busy and starts the next queued
        // sound.
        if (evt == PlayerListener.END_OF_MEDIA) {
            player.close();
        } else if (evt == PlayerListener.CLOSED) {
        	busy = false;
        	if (!pending.isEmpty()) {
        		String next = (String) pending.firstElement();
        		pending.removeElementAt(0);
        		
        		try {
        			if (next == "Melody")
        				playMelody();
        			else
        				play(next);
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        }
    }
}
