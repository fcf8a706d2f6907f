package com.norrimex.Quranurduapp;

/**
 * Callback for one item: forwards track data to the player and records the player tag for some
 * messages.
 */
final class Audioplayer_1591185967_c268ac1d28_TrackCallback implements com.norrimex.Quranurduapp.TrackDataFetcher.TrackCallback {
	final Audioplayer_1591185967_c268ac1d28 player;

	final AudioItem item;

	Audioplayer_1591185967_c268ac1d28_TrackCallback(Audioplayer_1591185967_c268ac1d28 audioplayer, AudioItem item) {
		this.player = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackData(com.norrimex.Quranurduapp.TrackData data) {
		this.player.onTrackLoaded(this.item, data);
	}

	@Override
	public final void onStatus(String playerTag, int messageId) {
		// Only message ids -3 and -1 update the player tag; every other id is ignored.
		if (messageId == -3 || messageId == -1) {
			this.player.playerTag = playerTag;
		}
	}
}
