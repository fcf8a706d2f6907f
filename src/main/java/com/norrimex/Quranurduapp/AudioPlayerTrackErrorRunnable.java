/*
 * Dismisses dialog 3 on the player and shows the unable_to_get_track_info string as a long toast.
 */
package com.norrimex.Quranurduapp;

import android.widget.Toast;

final class AudioPlayerTrackErrorRunnable implements Runnable {

    final Audioplayer mPlayer;

    AudioPlayerTrackErrorRunnable(Audioplayer player) {
        mPlayer = player;
    }

    @Override
    public void run() {

        mPlayer.removeDialog(3);

        Toast.makeText(mPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

}
