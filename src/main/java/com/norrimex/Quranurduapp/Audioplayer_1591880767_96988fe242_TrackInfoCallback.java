/*
 * Applies track info fetched for one AudioItem: it removes dialog 3, refreshes the now-playing
 * view, fills the info fields from the item and the info, using empty strings when the info is
 * null, then calls setupNextTrackUI and cacheNext and shows dialog 2.
 */
package com.norrimex.Quranurduapp;

final class Audioplayer_1591880767_96988fe242_TrackInfoCallback implements TrackInfoCallback {

	final Audioplayer_1591880767_96988fe242 audioPlayer;
	final AudioItem item;

	Audioplayer_1591880767_96988fe242_TrackInfoCallback(Audioplayer_1591880767_96988fe242 player, AudioItem audioitem)
	{
		audioPlayer = player;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audioPlayer.removeDialog(3);
		audioPlayer.updateNowPlaying();
		audioPlayer.infoTitle = item.title;
		if(trackinfo != null)
		{
			audioPlayer.infoArtist = trackinfo.artist;
			audioPlayer.infoAlbum = trackinfo.album;
			audioPlayer.infoYear = trackinfo.year;
		} else
		{
			audioPlayer.infoArtist = "";
			audioPlayer.infoAlbum = "";
			audioPlayer.infoYear = "";
		}
		audioPlayer.infoComment = "";
		audioPlayer.infoDescription = item.description;
		audioPlayer.setupNextTrackUI();
		audioPlayer.showingTrackInfo = true;
		audioPlayer.cacheNext();
		audioPlayer.showDialog(2);
	}
}
