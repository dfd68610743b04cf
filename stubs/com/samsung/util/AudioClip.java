package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in for the phone maker's sound clip API: it hands playback on to MMAPI
 * (javax.microedition.media). The game plays MIDI only.
 */
public class AudioClip {
    private final Player player;

    /** Throws IOException when the resource is missing or cannot be played here. */
    public AudioClip(int type, String resource) throws IOException {
        InputStream in = AudioClip.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IOException(resource);
        }
        try {
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
        } catch (MediaException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** Plays from the start, loops times, at a volume of 0 to 5; a device without sound stays silent. */
    public void play(int loops, int volume) {
        try {
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loops);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * 20);
            }
            player.start();
        } catch (MediaException e) {
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (MediaException e) {
        }
    }
}
