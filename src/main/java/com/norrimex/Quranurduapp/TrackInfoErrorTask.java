/*
 * Removes dialog 3 from the player and shows a long toast saying the track info could not be
 * obtained.
 */
package com.norrimex.Quranurduapp;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1591881769_412f187bdb outer;

    TrackInfoErrorTask(final Audioplayer_1591881769_412f187bdb outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
