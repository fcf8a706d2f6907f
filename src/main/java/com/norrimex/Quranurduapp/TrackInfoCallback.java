package com.norrimex.Quranurduapp;

/**
 * Takes the tags read from a track's data, or null when none could be read.
 */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
