/*
 * Plays MIDI tracks from bundled resources through a single MMAPI Player, remembering which track
 * index is loaded. play returns early while volume is 0 or playback is disabled, resumes the
 * existing player when the same track is asked for, and otherwise closes the old player and
 * builds, prefetches and starts a new one at volumeLevel. stop releases the player and resets
 * currentTrack to -1, which the menu screen checks to see that nothing is playing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer extends Engine implements PlayerListener {
	public int volume;
	private boolean disabled;
	private String[] trackPaths;
	private int volumeLevel;
	private Player player;
	private VolumeControl volumeControl;
	public int currentTrack;

	public MusicPlayer() {
		volume = 0;
		disabled = false;
		trackPaths = new String[] { "/0.mid", "/1.mid", "/2.mid", "/3.mid" };
		volumeLevel = 100;
		currentTrack = -1;
	}

	public final void resetVolume() {
		volume = 0;
	}

	public final void play(int track, int loops) {
		if ((volumeLevel <= 0) || (disabled))
			return;
		if (volume == 0)
			return;
		try {
			// Same track with a live player: it is only restarted if not running, keeping its
			// position.
			if ((player != null) && (currentTrack == track)) {
				if (player.getState() != Player.STARTED)
					player.start();
				return;
			}
			stop();
			player = createPlayer(trackPaths[track]);
			player.addPlayerListener(this);
			if (player != null) {
				currentTrack = track;
				player.realize();
				player.setLoopCount(loops);
				player.prefetch();
				volumeControl = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
				if (volumeControl != null)
					volumeControl.setLevel(volumeLevel);
				player.start();
			}
		} catch (Exception ex) {
			// Any failure leaves no player and currentTrack at -1, so the next play builds a new
			// one.
			currentTrack = -1;
			player = null;
		}
	}

	public final void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception ex) {
			}
			player.deallocate();
			player.close();
			player = null;

			volumeControl = null;
			currentTrack = -1;
		}
	}

	private Player createPlayer(String path) {
		Player track = null;
		InputStream in;
		if ((in = getClass().getResourceAsStream(path)) != null)
			try {
				track = Manager.createPlayer(in, "audio/midi");
			} catch (Exception ex) {
			}
		return track;
	}

	public final void setVolume(int vol) {
		volume = vol;
		// Volume 0 also releases the player; a later nonzero volume does not restart playback by
		// itself.
		if (volume == 0)
			stop();
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		// In effect only DEVICE_AVAILABLE replays currentTrack, with a loop count of 1.
		if ((event != END_OF_MEDIA) && (event != STOPPED)
				&& (event == DEVICE_AVAILABLE))
			play(currentTrack, 1);
	}
}
