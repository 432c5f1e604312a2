package com.eldebex.smsparser3.services;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * Plays the sound at the given uri on the notification stream from the worker thread.
 */
public final class BackgroundService$3 extends Handler {
    final BackgroundService service;
    final String uri;

    public BackgroundService$3(BackgroundService backgroundService, Looper backgroundServiceLooper, String u) {
        super(backgroundServiceLooper);
        service = backgroundService;
        uri = u;
    }

    @Override
    public final void handleMessage(Message msg) {
        try {
            MediaPlayer mp = new MediaPlayer();
            // The player is stopped and released only when playback completes.
            mp.setOnCompletionListener(p -> {
                p.stop();
                p.release();
            });
            mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mp.setDataSource(service.getApplicationContext(), Uri.parse(uri));
            // prepare is synchronous and blocks the worker thread until the source is ready.
            // Failures are only logged.
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
