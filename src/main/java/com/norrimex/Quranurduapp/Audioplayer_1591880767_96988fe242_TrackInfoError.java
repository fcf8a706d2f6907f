/*
 * Reports a failed track-info lookup by removing dialog 3 on the player and showing a long toast
 * with the unable_to_get_track_info string.
 */
package com.norrimex.Quranurduapp;

import android.widget.Toast;

final class Audioplayer_1591880767_96988fe242_TrackInfoError implements Runnable {

	final Audioplayer_1591880767_96988fe242 audioPlayer;

	Audioplayer_1591880767_96988fe242_TrackInfoError(Audioplayer_1591880767_96988fe242 player)
	{
		audioPlayer = player;
	}

	@Override
	public final void run()
	{
		audioPlayer.removeDialog(3);
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
