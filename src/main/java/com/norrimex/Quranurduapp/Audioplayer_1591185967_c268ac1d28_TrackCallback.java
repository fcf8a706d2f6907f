package com.norrimex.Quranurduapp;

/**
 * Callback for one item: forwards track data to the player and records the message of some
 * failures.
 */
final class Audioplayer_1591185967_c268ac1d28_TrackCallback implements com.norrimex.Quranurduapp.TrackDataFetcher.TrackCallback {
	final Audioplayer_1591185967_c268ac1d28 player;

	final AudioItem item;

	/**
	 * Keeps the screen and the item so the fetched data reaches the screen together with the item
	 * it belongs to.
	 */
	Audioplayer_1591185967_c268ac1d28_TrackCallback(Audioplayer_1591185967_c268ac1d28 audioplayer, AudioItem item) {
		this.player = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackData(com.norrimex.Quranurduapp.TrackData data) {
		// Passes the data to the base screen, which reads its tags and hands them to the info
		// callback.
		this.player.onTrackLoaded(this.item, data);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 update the last error message; every other code is ignored.
		if (code == -3 || code == -1) {
			this.player.lastErrorMessage = message;
		}
	}
}
