/*
 * Removes the player's dialog 3 and shows a long toast with the unable-to-get-track-info string,
 * using the player as the toast's Context.
 */
package com.norrimex.Quranurduapp;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {

    final Audioplayer_1591185967_4225d4c019 player;

    ErrorToastRunnable(Audioplayer_1591185967_4225d4c019 audioPlayer) {
        player = audioPlayer;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
