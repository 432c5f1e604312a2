/*
 * View model for editing one task, plus two background loaders for pickers. A loader's entity list
 * is sorted into parser and statistic lists, the loaded flag is set, and a one-shot callback
 * fires. The static load method saves a task in the background and then runs a runnable on the
 * main thread. The apps and ringtones tasks each build a list off the main thread from a weakly
 * held context and pass it to their callback on the main thread.
 */
package com.eldebex.smsparser3.viewModels;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.AsyncTask;

import com.eldebex.smsparser3.model.type.ContactSource;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.loader.EntityListLoader;
import com.eldebex.smsparser3.model.NameValuePair;
import com.eldebex.smsparser3.model.SimpleEntity;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Task2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TaskViewModel extends AndroidViewModel implements android.support.v4.content.Loader.OnLoadCompleteListener {

    public Task2 task;
    public ContactSource phoneSource;
    public ArrayList<Parser2> parsers;
    public ArrayList<Statistic2> statistics;

    public int count;
    public boolean loaded;

    /**
     * Fires once for the next completed load and is then cleared by onLoadComplete.
     */
    public Callback callback;
    public EntityListLoader loader;

    public TaskViewModel(Application app) {
        super(app);
    }

    /**
     * Writes the task through saveEntity off the main thread; callback, if not null, runs on the
     * main thread once the write returns.
     */
    public static void load(Task2 c, Runnable callback){
        new LoadTask(callback).execute(c);
    }

    public final void release(){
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
        // parsers and statistics must be assigned by the owner first; they are cleared rather than
        // created here.
        parsers.clear();
        statistics.clear();

        // Entities that are neither parsers nor statistics are skipped.
        for (Entity model : loadedList) {
            if (model instanceof Parser2) {
                parsers.add((Parser2) model);
            } else if (model instanceof Statistic2) {
                statistics.add((Statistic2) model);
            }
        }

        loaded = true;

        // Set loaded before calling back so the listener sees it true; nulling the callback keeps
        // a later reload from calling it again.
        if (callback != null) {
            callback.onFinished();
            callback = null;
        }
    }

    private static final class LoadTask extends AsyncTask<Task2, Void, Void>{

        private Runnable onDone;

        LoadTask(Runnable onDone) {
            this.onDone = onDone;
        }

        @Override
        protected final Void doInBackground(Task2... models) {
            // Only the first argument is saved; load always passes exactly one.
            Task2 profile = models[0];;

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

    /** Background task that loads the launchable installed apps and passes them to the listener */
    public static final class AppsLoadTask extends AsyncTask {

        /**
         * Held weakly so a pending task does not keep the context alive; if it has been collected,
         * the result is an empty list.
         */
        private WeakReference<Context> contextRef;
        private AppsCallback listener;

        public AppsLoadTask(Context context, AppsCallback listener) {
            this.contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        /** Loading the installed applications that have a launch intent from system */
        private ArrayList<NameValuePair> loadApps(){

            ArrayList<NameValuePair> installedApps = new ArrayList<>();

            Context context = contextRef.get();
            if(context != null){
                // Flag 0 asks for no extra package details; only the application info is needed
                // below.
                List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);

                for (int i = 0; i < packs.size(); i++) {
                    PackageInfo packageInfo = packs.get(i);

                    // A failure for one package skips that package and lets the loop go on with
                    // the rest.
                    try {
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageInfo.applicationInfo.packageName);

                        // Packages with no launch intent are left out; each kept entry pairs the
                        // app's label as name with its package name as value.
                        if (launchIntent != null)
                            installedApps.add(new NameValuePair(packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString(), packageInfo.applicationInfo.packageName));

                    } catch (Exception ignored){

                    }
                }
            }
            return installedApps;

        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            return loadApps();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is always the list built by loadApps, so this cast matches.
            ArrayList<NameValuePair> apps = (ArrayList<NameValuePair>) result;

            // With no listener the loaded list is simply discarded.
            if(listener != null){
                listener.onAppsLoaded(apps);
            }
        }
    }

    public interface AppsCallback{
        void onAppsLoaded(ArrayList<NameValuePair> apps);
    }

    /** Background task that loads the notification sounds and passes them to the listener */
    public static final class RingtonesLoadTask extends AsyncTask {

        private WeakReference<Context> contextRef;
        private RingtonesCallback listener;

        public RingtonesLoadTask(Context context, RingtonesCallback listener) {
            this.contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            ArrayList<SimpleEntity> values = new ArrayList<>();

            // If the context is gone, an empty list is returned and the callback still runs.
            Context context = contextRef.get();
            if(context != null){

                RingtoneManager ringtoneMgr = new RingtoneManager(context);
                // Restricts the cursor to notification sounds, not ringtones or alarms.
                ringtoneMgr.setType(RingtoneManager.TYPE_NOTIFICATION);

                Cursor alarmsCursor = ringtoneMgr.getCursor();

                while (alarmsCursor.moveToNext()) {
                    SimpleEntity e = new SimpleEntity();

                    String title = alarmsCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                    String uri = alarmsCursor.getString(RingtoneManager.URI_COLUMN_INDEX);
                    String id = alarmsCursor.getString(RingtoneManager.ID_COLUMN_INDEX);

                    e.name = title;
                    // Joins the base uri and the row id with a slash, e.g. uri "U" and id "7" give
                    // "U/7".
                    e.value = uri+"/"+id;

                    values.add(e);
                }

            }

            return values;
        }

        @Override
        protected final void onPostExecute(Object result) {
            ArrayList<SimpleEntity> items = (ArrayList<SimpleEntity>) result;

            // Runs on the main thread with the full list, which may be empty.
            if(listener != null){
                listener.onRingtonesLoaded(items);
            }
        }
    }

    public interface RingtonesCallback{
        void onRingtonesLoaded(ArrayList<SimpleEntity> items);
    }
}
