/*
 * View model for editing one profile. A loader hands it entities, which are split into parser and
 * task lists; then the loaded flag is set and a one-shot callback fires. The static load method
 * writes a profile on a background thread and runs a runnable on the main thread afterwards.
 * Owners assign the lists, loader and callback directly and call release to detach.
 */
package com.eldebex.smsparser3.viewModels;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.os.AsyncTask;

import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.loader.EntityListLoader;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.model2.Task2;

import java.util.ArrayList;
import java.util.List;

public class ProfileViewModel extends AndroidViewModel implements android.support.v4.content.Loader.OnLoadCompleteListener {

    public Profile profile;
    public int count;
    public ExpressionOperand condition;



    public ArrayList<Parser2> parsers;
    public ArrayList<Task2> tasks;
    public boolean loaded;

    /**
     * One-shot listener for the next completed load; onLoadComplete clears it after calling it.
     */
    public Callback callback;
    public EntityListLoader loader;

    public ProfileViewModel(Application app) {
        super(app);
    }

    /**
     * Saves rather than reads: the profile goes to saveEntity off the main thread, and callback,
     * if not null, runs on the main thread afterwards.
     */
    public static void load(Profile c, Runnable callback){
        new LoadTask(callback).execute(c);
    }

    public final void release(){
        // Unregistering first keeps a result that arrives during cancellation from reaching this
        // model; with no loader set, nothing happens.
        if(loader != null){
            loader.unregisterListener(this);
            loader.cancelLoad();
            loader.stopLoading();
        }
    }

    /** Sorts the loaded entities into the lists by their type. */
    @Override
    public final void onLoadComplete(android.support.v4.content.Loader loader, Object data) {
        List<Entity> loadedList = (List<Entity>) data;
        // Both lists must be assigned by the owner beforehand; they are emptied here, not created,
        // so each reload replaces their contents.
        parsers.clear();
        tasks.clear();

        for (Entity model : loadedList) {
            if (model instanceof Parser2) {
                parsers.add((Parser2) model);
            } else if (model instanceof Task2) {
                tasks.add((Task2) model);
            }
        }

        loaded = true;

        if (callback != null) {
            callback.onFinished();
            callback = null;
        }
    }

    private static final class LoadTask extends AsyncTask<Profile, Void, Void>{

        private Runnable onDone;

        LoadTask(Runnable onDone) {
            this.onDone = onDone;
        }

        @Override
        protected final Void doInBackground(Profile... models) {
            Profile profile = models[0];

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
