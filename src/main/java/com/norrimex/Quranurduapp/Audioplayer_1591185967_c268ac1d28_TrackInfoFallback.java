/*
 * Runnable that gives the same result as the track-info callback when no info is available: title
 * and location come from the item, every other info field is blanked, and dialog 2 is shown. Here,
 * though, cacheNext runs before the fields are filled.
 */
package com.norrimex.Quranurduapp;

final class Audioplayer_1591185967_c268ac1d28_TrackInfoFallback implements Runnable {
	final Audioplayer_1591185967_c268ac1d28 player;

	final AudioItem item;

	Audioplayer_1591185967_c268ac1d28_TrackInfoFallback(Audioplayer_1591185967_c268ac1d28 audioplayer, AudioItem item) {
		this.player = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		this.player.updateNowPlaying();
		this.player.cacheNext();
		this.player.infoTitle = this.item.title;
		this.player.infoArtist = "";
		this.player.infoAlbum = "";
		this.player.infoYear = "";
		this.player.infoComment = "";
		this.player.infoLocation = this.item.location;
		this.player.setupNextTrackUI();
		this.player.trackInfoShown = true;
		this.player.showDialog(2);
	}
}
