/*
 * Stand-in for Nokia's sound API, which MicroEmulator lacks: plays WAV data (type 5) through Java
 * Sound. Where the machine has no audio output, or the data can't be read, it stays silent.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class Sound {
    private Clip clip;

    /**
     * Ignores type; Nokia's class also plays tone sequences.
     */
    public Sound(byte[] data, int type) {
        try {
            clip = AudioSystem.getClip();
            clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
        } catch (Exception | LinkageError e) {
            clip = null;
        }
    }

    /** Plays the sound loops times; 0 repeats it until stop(). */
    public void play(int loops) {
        if (clip != null) {
            clip.stop();
            clip.setFramePosition(0);
            clip.loop(loops == 0 ? Clip.LOOP_CONTINUOUSLY : loops - 1);
        }
    }

    public void stop() {
        if (clip != null) {
            clip.stop();
        }
    }
}
