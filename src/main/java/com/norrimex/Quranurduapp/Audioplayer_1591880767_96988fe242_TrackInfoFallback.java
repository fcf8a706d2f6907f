package com.norrimex.Quranurduapp;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and comment are
 * left empty.
 */
final class Audioplayer_1591880767_96988fe242_TrackInfoFallback implements Runnable {

	final Audioplayer_1591880767_96988fe242 audioPlayer;
	final AudioItem item;

	Audioplayer_1591880767_96988fe242_TrackInfoFallback(Audioplayer_1591880767_96988fe242 player, AudioItem audioitem)
	{
		audioPlayer = player;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audioPlayer.removeDialog(3);
		audioPlayer.updateNowPlaying();
		// The same calls as the track-info callback, but cacheNext runs before the fields are
		// filled, not after.
		audioPlayer.cacheNext();
		audioPlayer.infoTitle = item.title;
		audioPlayer.infoArtist = "";
		audioPlayer.infoAlbum = "";
		audioPlayer.infoYear = "";
		audioPlayer.infoComment = "";
		audioPlayer.infoDescription = item.description;
		audioPlayer.setupNextTrackUI();
		audioPlayer.showingTrackInfo = true;
		audioPlayer.showDialog(2);
	}
}
