package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's sound listener, which no package registry serves: it is told
 * when a Sound changes state.
 */
public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}
