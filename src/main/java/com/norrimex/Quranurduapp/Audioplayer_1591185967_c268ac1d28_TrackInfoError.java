/*
 * Runnable that closes dialog 3 on the player and shows a long toast saying the track info could
 * not be fetched.
 */
package com.norrimex.Quranurduapp;

import android.widget.Toast;

final class Audioplayer_1591185967_c268ac1d28_TrackInfoError implements Runnable {
	final Audioplayer_1591185967_c268ac1d28 player;

	Audioplayer_1591185967_c268ac1d28_TrackInfoError(Audioplayer_1591185967_c268ac1d28 audioplayer) {
		this.player = audioplayer;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
