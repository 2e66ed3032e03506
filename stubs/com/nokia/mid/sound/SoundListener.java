/*
 * Stand-in for the Nokia UI API's SoundListener (not Nokia's code).
 */
package com.nokia.mid.sound;

public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}
