/*
 * Lists stored backups from App's file storage on a background thread; onStartLoading always calls
 * forceLoad, so every loader start reruns the listing.
 */
package com.eldebex.smsparser3.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.eldebex.smsparser3.domain.App;

public final class AppDataLoader extends AsyncTaskLoader {
    public AppDataLoader( Context context ) {
        super( context );
    }

    @Override
    public Object loadInBackground() {
        return App.getFileStorage().listBackups();
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
