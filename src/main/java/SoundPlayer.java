/*
 * Loads a MIDI or WAV resource into a Mobile Media API player, realizing and prefetching it once
 * in the constructor so later starts are quick. A load failure is only printed, leaving player
 * null, so every later method checks it first. Non-looping sounds are rewound before each start so
 * they replay from the beginning.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	public Player player;
	public VolumeControl volumeControl;
	public boolean looping;

	//0=MIDI;1=WAVE
	public SoundPlayer(String pathName, int iType, boolean VarL) {
		looping = VarL;
		try {
			InputStream resourceAsStream = getClass().getResourceAsStream(pathName);
			if (iType == 0) {
				player = Manager.createPlayer(resourceAsStream, "audio/midi");
			} else {
				player = Manager.createPlayer(resourceAsStream, "audio/x-wav");
			}
			if (player != null) {
				player.realize();
				player.prefetch();
				if (looping) {
					// A loop count of -1 repeats playback indefinitely.
					player.setLoopCount(-1);
				} else {
					player.setLoopCount(1);
				}
				// Stays null if the player offers no volume control, which makes setVolume return
				// 0.
				volumeControl = (VolumeControl) player.getControl("VolumeControl");
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	public final void close() {
		if (player != null) {
			player.close();
		}
	}

	public final void play() {
		if (!looping) {
			rewind();
		}
		if (player != null) {
			try {
				player.start();
			} catch (MediaException e) {
				System.out.println(e);
			}
		}
	}

	public final void stop() {
		if (player != null) {
			// Stopping is attempted only while playing.
			if (player.getState() == Player.STARTED) {
				try {
					player.stop();
				} catch (MediaException e) {
					System.out.println(e);
				}
			}
		}
	}

	private void rewind() {
		if (player != null) {
			// A negative media time is clamped to zero, so this restarts
			// from the beginning.
			if (player.getState() == Player.PREFETCHED) {
				try {
					player.setMediaTime(-1L);
				} catch (MediaException e) {
					System.out.println(e);
				}
			}
		}
	}

	public final int setVolume(int level) {
		// VolumeControl takes levels 0 to 100 and returns the level actually set.
		return volumeControl == null ? 0 : volumeControl.setLevel(level);
	}
}
