/*
 * Stand-in for the phone maker's tone player, which no registry serves. It is a silent speaker:
 * it takes the tone data and plays nothing, so every tune has ended as soon as it starts.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void setGain(int gain) {
    }

    public int getState() {
        return SOUND_STOPPED;
    }
}
