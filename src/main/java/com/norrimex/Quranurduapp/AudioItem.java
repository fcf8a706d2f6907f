package com.norrimex.Quranurduapp;

/**
 * One track of a playlist.
 */
final class AudioItem {

    final String title;

    /** An absolute URL, or a name relative to the base location of the playlist's server. */
    final String location;

    final String description;

    /** The author of the playlist that holds the track. */
    final String userName;

    /** The track's entry of the track-types array. */
    final String type;

    /**
     * Every field is final. AudioService.locationOf turns location into the URL used both for
     * playback and as the cache key.
     */
    AudioItem(String title, String location, String description, String userName, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.userName = userName;
        this.type = type;
    }
}
