package com.norrimex.Quranurduapp;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * The tags of one track, as Android's MediaMetadataRetriever reads them.
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String genre;
    final String year;
    /** In milliseconds. */
    final String duration;

    private TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    }

    /** Null when the file holds no track that Android can read. */
    static TrackInfo read(File file) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(file.getPath());
            return new TrackInfo(retriever);
        } catch (IllegalArgumentException | IOException e) {
            return null;
        }
    }
}
