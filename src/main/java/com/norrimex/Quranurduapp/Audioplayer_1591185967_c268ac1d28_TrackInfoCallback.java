/*
 * Fills the player's info fields for one item once its track info arrives, using blanks when none
 * is given. It then prepares the next-track UI, marks the info as shown, starts caching the next
 * item, and replaces dialog 3 with dialog 2.
 */
package com.norrimex.Quranurduapp;

final class Audioplayer_1591185967_c268ac1d28_TrackInfoCallback implements com.norrimex.Quranurduapp.TrackInfoCallback {
	final Audioplayer_1591185967_c268ac1d28 player;

	final AudioItem item;

	Audioplayer_1591185967_c268ac1d28_TrackInfoCallback(Audioplayer_1591185967_c268ac1d28 audioplayer , AudioItem item) {
		this.player = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(com.norrimex.Quranurduapp.TrackInfo ti) {
		this.player.removeDialog(3);
		this.player.updateNowPlaying();
		this.player.infoTitle = this.item.title;
		if(ti != null) {
			this.player.infoArtist = ti.artist;
			this.player.infoAlbum = ti.album;
			this.player.infoYear = ti.year;
		 } else {
			this.player.infoArtist = "";
			this.player.infoAlbum = "";
			this.player.infoYear = "";
		 }
		// The comment field is always cleared; ti supplies only artist, album and year.
		this.player.infoComment = "";
		this.player.infoLocation = this.item.location;
		this.player.setupNextTrackUI();
		this.player.trackInfoShown = true;
		this.player.cacheNext();
		this.player.showDialog(2);
	}
}
