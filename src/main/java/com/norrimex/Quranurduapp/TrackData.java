package com.norrimex.Quranurduapp;

import java.io.File;

/**
 * The fetched data of one track: the local file that holds its bytes.
 */
final class TrackData {

    /**
     * The file may be the shared fetch file, which the next fetch overwrites.
     */
    final File file;

    TrackData(File file) {
        this.file = file;
    }
}
