package com.nokia.mid.sound;

/**
 * Stand-in for the phone's speaker from the Nokia UI API, which no package registry serves. No
 * sound comes out: it keeps its tone data and state, and tells its listener event 1 when a
 * playing clip stops. A clip played for ever (0 times) plays until stop(); one played a number of
 * times ends by itself, as on the phone, 100 ms later.
 */
public class Sound {
    private static final int PLAYING = 0;
    private static final int STOPPED = 1;
    private static final int UNINITIALIZED = 3;

    private byte[] data;
    private int state = UNINITIALIZED;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        if (data == null) throw new NullPointerException();
        stop();
        this.data = data;
        state = STOPPED;
    }

    public void play(int loops) {
        if (data == null) throw new IllegalStateException();
        setState(PLAYING);
        if (loops > 0) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                    stop();
                }
            }).start();
        }
    }

    public void stop() {
        if (state == PLAYING) setState(STOPPED);
    }

    public void release() {
        stop();
        data = null;
        state = UNINITIALIZED;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    private void setState(int newState) {
        state = newState;
        if (listener != null) listener.soundStateChanged(this, newState);
    }
}
