/*
 * View model for one statistic. A loader's entity list is filtered down to its parsers, after
 * which the loaded flag is set and a one-shot callback fires. The static load method saves a
 * statistic on a background thread and then runs a runnable on the main thread.
 */
package com.eldebex.smsparser3.viewModels;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.os.AsyncTask;

import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.loader.EntityListLoader;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Statistic2;

import java.util.ArrayList;
import java.util.List;

public class StatisticViewModel extends AndroidViewModel implements android.support.v4.content.Loader.OnLoadCompleteListener {

    public Statistic2 statistic;
    public ArrayList<Parser2> parsers;
    public boolean loaded;

    public Callback callback;
    public EntityListLoader loader;

    public StatisticViewModel(Application app) {
        super(app);
    }

    /**
     * Writes the statistic through saveEntity off the main thread; callback, when not null, runs
     * on the main thread once the write returns.
     */
    public static void load(Statistic2 c, Runnable callback){
        new LoadTask(callback).execute(c);
    }

    public final void release(){
        if(loader != null){
            loader.unregisterListener(this);
            loader.cancelLoad();
            loader.stopLoading();
        }
    }

    /** Keeps only the parsers from the loaded entities. */
    @Override
    public final void onLoadComplete(android.support.v4.content.Loader loader, Object data) {
        List<Entity> loadedList = (List<Entity>) data;
        // The owner must assign parsers beforehand; entities of any other type are dropped.
        parsers.clear();

        for (Entity model : loadedList) {
            if (model instanceof Parser2) {
                parsers.add((Parser2) model);
            }
        }

        loaded = true;

        // loaded is already true when the callback runs, and clearing it means a later reload will
        // not call it again.
        if (callback != null) {
            callback.onFinished();
            callback = null;
        }
    }

    private static final class LoadTask extends AsyncTask<Statistic2, Void, Void>{

        private Runnable onDone;

        LoadTask(Runnable onDone) {
            this.onDone = onDone;
        }

        @Override
        protected final Void doInBackground(Statistic2... models) {
            Statistic2 profile = models[0];;

            DatabaseManager.getInstance().saveEntity(profile);

            return null;
        }

        @Override
        protected final void onPostExecute(Void aVoid) {
            if(onDone != null)
                onDone.run();
        }
    }


    public interface Callback{
        void onFinished();
    }
}
