package com.norrimex.Quranurduapp;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audioplayer_1591185967_c268ac1d28_TrackInfoError implements Runnable {
	final Audioplayer_1591185967_c268ac1d28 player;

	Audioplayer_1591185967_c268ac1d28_TrackInfoError(Audioplayer_1591185967_c268ac1d28 audioplayer) {
		this.player = audioplayer;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
	}
}
