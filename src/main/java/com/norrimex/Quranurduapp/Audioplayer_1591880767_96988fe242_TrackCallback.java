/*
 * Adapter that passes one fetch's results for a single AudioItem to the player: track data goes to
 * onTrackLoaded together with that item, and a status message is kept as lastErrorMessage only for
 * the two codes it tests.
 */
package com.norrimex.Quranurduapp;

final class Audioplayer_1591880767_96988fe242_TrackCallback implements TrackDataFetcher.TrackCallback {

	final Audioplayer_1591880767_96988fe242 audioPlayer;
	final AudioItem item;

	Audioplayer_1591880767_96988fe242_TrackCallback(Audioplayer_1591880767_96988fe242 player, AudioItem audioitem)
	{
		audioPlayer = player;
		item = audioitem;
	}

	@Override
	public final void onTrackData(TrackData trackdata)
	{
		audioPlayer.onTrackLoaded(item, trackdata);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only these two codes keep their message
		if(code == -3 || code == -1)
			audioPlayer.lastErrorMessage = message;
	}
}
