/*
 * Stand-in for the Nokia UI API's Sound (not Nokia's code). This machine has no sound device:
 * play() takes about as long as a short melody and then reports the sound as stopped; release()
 * reports it uninitialized.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private final byte[] data;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void play(final int loop) {
        System.out.println("[nokia] sound plays " + data.length + " bytes");
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(10L * data.length * Math.max(1, loop));
                } catch (InterruptedException e) {
                }
                report(SOUND_STOPPED);
            }
        }.start();
    }

    public void release() {
        report(SOUND_UNINITIALIZED);
    }

    private void report(int event) {
        if (listener != null) {
            listener.soundStateChanged(this, event);
        }
    }
}
