/*
 * View model for editing one widget, plus tasks that render widgets off the main thread. A
 * loader's entities are sorted into parser, task and statistic lists, the loaded flag is set, and
 * a one-shot callback fires. load saves a widget in the background. loadAll reads every parser
 * from the database, refreshes them, builds remote views for each given widget and reports widgets
 * one by one on the main thread. WidgetRenderTask builds views for a single widget from parsers
 * the caller supplies.
 */
package com.eldebex.smsparser3.viewModels;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.loader.EntityListLoader;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model2.Widget;
import com.eldebex.smsparser3.util.SpannedRenderer;
import com.eldebex.smsparser3.util.WidgetRenderer;

import java.util.ArrayList;
import java.util.List;

public class WidgetViewModel extends AndroidViewModel implements android.support.v4.content.Loader.OnLoadCompleteListener {

    public Widget widget;

    public ArrayList<Parser2> parsers;
    public ArrayList<Task2> tasks;
    public ArrayList<Statistic2> statistics;

    public boolean updated;
    public boolean loaded;

    public Callback callback;
    public EntityListLoader loader;

    public WidgetViewModel(Application app) {
        super(app);
    }

    /**
     * Writes the widget through saveEntity off the main thread, then runs callback on the main
     * thread if it is not null.
     */
    public static void load(Widget c, Runnable callback){
        new LoadTask(callback).execute(c);
    }

    public static void loadAll(ArrayList<Widget> widgets, WidgetCallback callback){
        // execute takes varargs, so the list is copied into an array of matching size.
        Widget widgetArr[] = new Widget[widgets.size()];
        widgetArr = widgets.toArray(widgetArr);

        new WidgetUpdateTask(callback).execute(widgetArr);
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
        // All three lists must be assigned by the owner first; they are cleared rather than
        // created here.
        parsers.clear();
        tasks.clear();
        statistics.clear();

        for (Entity model : loadedList) {
            if (model instanceof Parser2) {
                parsers.add((Parser2) model);
            } else if (model instanceof Task2) {
                tasks.add((Task2) model);
            } else if (model instanceof Statistic2) {
                statistics.add((Statistic2) model);
            }
        }

        loaded = true;

        // loaded is already true when the callback runs; nulling it makes the callback fire for
        // one load only.
        if (callback != null) {
            callback.onFinished();
            callback = null;
        }
    }

    private static final class LoadTask extends AsyncTask<Widget, Void, Void>{

        private Runnable onDone;

        LoadTask(Runnable onDone) {
            this.onDone = onDone;
        }

        @Override
        protected final Void doInBackground(Widget... models) {
            // Only the first argument is saved; load always passes exactly one.
            Widget widget = models[0];;

            DatabaseManager.getInstance().saveEntity(widget);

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



    public static final class WidgetUpdateTask extends AsyncTask<Widget, Widget, Void> {

        private WidgetCallback listener;

        public WidgetUpdateTask(WidgetCallback listener) {
            this.listener = listener;
        }

        @Override
        protected final Void doInBackground(Widget... widgetArray) {

            // Every parser in the database is read once and shared by all widgets in this run.
            ArrayList<Parser2> parsers = new ArrayList<>();
            List<Parser2> dbEntries = DatabaseManager.getInstance().getAllParsers();
            parsers.addAll(dbEntries);

            SpannedRenderer r = new SpannedRenderer();
            // All parsers are refreshed before any widget is built, so every widget is rendered
            // from the same refreshed set.
            for(int i=0; i<parsers.size();i++){
                r.refreshRows(parsers.get(i));
            }

            // Render every widget with the refreshed parsers
            WidgetRenderer notifier = App.getWidgetRenderer();

            for(Widget widget : widgetArray){
                RemoteViews views = notifier.buildView(widget, parsers);

                // The built views are stored on the widget itself, which is what the listener
                // receives.
                widget.remoteViews = views;

                // Reports each widget as soon as it is built instead of waiting for the whole
                // batch; with an empty array nothing is reported.
                publishProgress(widget);
            }

            return null;
        }

        @Override
        protected final void onProgressUpdate(Widget[] values) {
            super.onProgressUpdate(values);

            // publishProgress is called with one widget at a time, so only the first element is
            // read.
            if(listener != null)
                listener.onWidgetUpdated(values[0]);
        }
    }

    public static final class WidgetRenderTask extends AsyncTask<Entity, Void, RemoteViews> {

        private RemoteViewsCallback callback;

        public WidgetRenderTask(RemoteViewsCallback callback) {
            this.callback = callback;
        }

        /** The first entity is the widget, the rest are its parsers. */
        @Override
        protected final RemoteViews doInBackground(Entity... entityArray) {

            // A first entity that is not a Widget, or a later one that is not a Parser2, makes a
            // cast fail.
            Widget widget = (Widget) entityArray[0];

            ArrayList<Parser2> parsers = new ArrayList<>();

            // Starts at index 1 to skip the widget; with only a widget given, views are built from
            // an empty parser list.
            for(int i=1;i<entityArray.length;i++){
                parsers.add((Parser2) entityArray[i]);
            }

            RemoteViews remoteViews = App.getWidgetRenderer().buildView(widget, parsers);

            return remoteViews;
        }

        @Override
        protected final void onPostExecute(RemoteViews remoteViews) {
            // Runs on the main thread; with no callback the built views are dropped.
            if(callback != null){
                callback.onViewsReady(remoteViews);
            }
        }
    }

    public interface WidgetCallback{
        void onWidgetUpdated(Widget widget);
    }

    public interface RemoteViewsCallback{
        void onViewsReady(RemoteViews remoteViews);
    }
}
