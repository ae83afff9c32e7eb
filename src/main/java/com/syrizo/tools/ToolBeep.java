/*
 * Plays a short bundled raw sound through one shared MediaPlayer and can follow it with a
 * vibration. play builds the player on first use, or resets the existing one, and then hands it to
 * playSource, which loads the resource, sets the volume, prepares and starts it.
 */
package com.syrizo.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.syrizo.wms.R;

import java.io.IOException;

public class ToolBeep {

	public static final int AUDIO_SUCCESS = R.raw.success;

	public static final int AUDIO_FAILURE = R.raw.failure;

	public static final int AUDIO_BEEP = R.raw.beep;

	/**
	 * 声音播放
	 */

	private static MediaPlayer mediaPlayer;

	private static boolean playBeep;

	private static final float BEEP_VOLUME = 0.85f;

	private static final int VIBRATE_DURATION = 200;

	public static void play(final Activity activity, final int audio, final boolean vibrate) {
		if (mediaPlayer == null) {
			// The activity's hardware volume keys now adjust the music stream, the same stream the
			// player uses.
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener((player) -> {
				// Rewinding on completion leaves the player at the start.
				player.seekTo(0);
			});
		} else {
			// reset returns a used player to idle, which is required before setDataSource can take
			// a new resource.
			mediaPlayer.reset();
		}

		playSource(activity, audio);

		if (vibrate) {
			ToolVibrate.vibrateOnce(activity, VIBRATE_DURATION);
		}
	}

	private static void playSource(final Context context, final int rawId) {
		AssetFileDescriptor file = context.getResources().openRawResourceFd(rawId);

		try {
			mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());

			file.close();
			mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			// Dropping the shared player makes the next play build a fresh one.
			mediaPlayer = null;
		}
	}

}
