// Stand-in for the Nokia phone's speaker (com.nokia.mid.sound), which these machines lack:
// it keeps the tune and says on System.out when one plays; it never stays in the playing state.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public int getState() {
        return SOUND_STOPPED;
    }

    /**
     * Ignores loops and prints a line instead of playing, unlike Nokia's Sound.
     */
    public void play(int loops) {
        System.out.println("Sound: a tune of " + data.length + " bytes plays");
    }
}
