/*
 * When playback finishes, stops and releases the player, then clears the runner's mediaPlayer
 * field so the runner no longer holds the released instance.
 */
package com.eldebex.smsparser3.util;

import android.media.MediaPlayer;

final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    private final TaskActionRunner holder;

    MediaCompletionListener(TaskActionRunner holder) {
        this.holder = holder;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        TaskActionRunner holder = this.holder;
        mp.stop();
        mp.release();
        holder.mediaPlayer = null;
    }
}
