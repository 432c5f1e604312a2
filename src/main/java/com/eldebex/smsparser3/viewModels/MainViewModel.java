package com.eldebex.smsparser3.viewModels;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.eldebex.smsparser3.async.CloneTask;
import com.eldebex.smsparser3.async.RelatedItemsTask;
import com.eldebex.smsparser3.async.ValueLoadTask;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Widget;
import com.eldebex.smsparser3.util.SpannedRenderer;
import com.eldebex.smsparser3.util.WidgetRenderer;

import java.util.ArrayList;

/**
 * Вьюмодель основного окна
 */
public class MainViewModel extends AndroidViewModel {

    /**
     * Конструктор
     * @param app Приложение
     */
    public MainViewModel(@NonNull Application app) {
        super(app);
    }

    /**
     * Асинхронная задача удаления элемента
     */
    private static final class DeleteTask extends AsyncTask<Entity, Void, Void> {

        private Runnable onDone;

        /**
         * Конструктор
         * @param onDone обартный вызов по завершении удаления
         */
        DeleteTask(Runnable onDone) {
            this.onDone = onDone;
        }

        /**
         * Метод, вызываемый в пул-потоке
         * @param entities массив элементов, элемент 0 - удаляемый элемент
         * @return результат выполнения - всегда null
         */
        @Override
        protected Void doInBackground(final Entity... entities) {
            // Only the first element is deleted; any other elements passed to execute are ignored.
            Entity entity = entities[0];
            DatabaseManager.getInstance().deleteEntity(entity);
            return null;
        }

        /**
         * Метод, вызываемый в UI-потоке
         * @param unused никчемный аргумент
         */
        @Override
        protected void onPostExecute(Void unused) {
            // Runs on the UI thread after the database call returns; a null callback is allowed.
            if (onDone != null) onDone.run();
        }
    }

    /**
     * Асинхронная задача сохранения элемента
     */
    private static final class SaveTask extends AsyncTask<Entity, Void, Void> {

        private Runnable onDone;

        /**
         * Конструктор
         * @param onDone обартный вызов по завершении сохранения
         */
        SaveTask(Runnable onDone) {
            this.onDone = onDone;
        }

        /**
         * Метод, вызываемый в пул-потоке
         * @param entities массив элементов, элемент 0 - сохраняемый элемент
         * @return результат выполнения - всегда null
         */
        @Override
        protected Void doInBackground(final Entity... entities) {
            // Only the first element is saved; any further elements are ignored.
            Entity entity = entities[0];
            DatabaseManager.getInstance().saveEntity(entity);
            return null;
        }

        /**
         * Метод, вызываемый в UI-потоке
         * @param unused никчемный аргумент
         */
        @Override
        protected void onPostExecute(Void unused) {
            // Runs on the UI thread after the save returns; a null callback is allowed.
            if (onDone != null) onDone.run();
        }
    }

    /**
     * Асинхронная задача обновления содержимого виджетов
     */
    public static final class ResolveTask extends AsyncTask<Widget, Widget, Void> {

        /**
         * May be null; in that case widgets are still rendered but nobody is notified.
         */
        private ItemListener listener;

        /**
         * Конструктор
         * @param listener слушатель обновления виджетов
         */
        public ResolveTask(ItemListener listener) {
            this.listener = listener;
        }

        /**
         * Метод, вызываемый в пул-потоке
         * @param widgets массив обновляемых виджетов
         * @return результат выполнения - всегда null
         */
        @Override
        protected Void doInBackground(final Widget... widgets) {

            // Подготовка к рендерингу всех парсеров
            ArrayList<Parser2> parsers = new ArrayList<>();
            // All parsers are loaded and their rows refreshed once, then shared by every widget in
            // this run.
            parsers.addAll(DatabaseManager.getInstance().getAllParsers());

            // Подготовка текста парсеров перед рендерингом
            SpannedRenderer spanner = new SpannedRenderer();
            for (int i = 0; i < parsers.size(); i++) spanner.refreshRows(parsers.get(i));

            WidgetRenderer reader = App.getWidgetRenderer();

            // Перечислим виджеты
            for (Widget widget : widgets) {

                // Создадим представление виджета
                widget.remoteViews = reader.buildView(widget, parsers);
                // Each widget goes to the UI thread as soon as its view is built, not after the
                // whole batch.
                publishProgress(widget);
            }

            return null;
        }

        /**
         * Метод, вызываемый в UI-потоке после публикации результата рендеринга
         * @param widget обновленный виджет
         */
        @Override
        protected void onProgressUpdate(final Widget[] widget) {
            super.onProgressUpdate(widget);
            // publishProgress is called with one widget at a time, so only element 0 is set.
            if (listener != null) listener.onResolved(widget[0]);
        }
    }

    /**
     * Слушатель обновления виджета
     */
    public interface ItemListener {
        void onResolved(Widget widget);
    }

    /**
     * Удаление элемента
     */
    public static void deleteItem(@NonNull Entity item, Runnable onDone) {

        DeleteTask task = new DeleteTask(onDone);
        task.execute(item);
    }

    /**
     * Сохранение элемента
     */
    public static void saveItem(@NonNull Entity item, Runnable onDone) {

        SaveTask task = new SaveTask(onDone);
        task.execute(item);
    }

    /**
     * Сохранение значений элементов
     * @param items элементы для сохранения
     * @param listener слушатель процесса сохранения
     */
    public static void saveItems(@NonNull ArrayList<Entity> items, ValueLoadTask.ValueLoadListener listener) {

        ValueLoadTask task = new ValueLoadTask(listener);
        task.execute(items.toArray(new Entity[items.size()]));
    }

    /**
     * Обновление содержимого виджетов
     * @param items виджеты для обновления
     * @param listener слушатель обновления виджетов
     */
    public static void resolveItems(@NonNull ArrayList<Widget> items, ItemListener listener) {

        ResolveTask task = new ResolveTask(listener);
        task.execute(items.toArray(new Widget[items.size()]));
    }

    /**
     * Определение совпадений элемента с другими элементами
     * @param entity проверяемый элемент
     * @param listener слушатель получения результата
     */
    public static void checkItem(@NonNull Entity entity, CloneTask.CloneListener listener) {

        // Определение совпадения данных
        CloneTask task = new CloneTask(listener);
        // The overloads differ only by listener type, so a bare null listener needs a cast to pick
        // one.
        task.execute(entity);
    }

    /**
     * Определение совпадений элемента с другими элементами
     * @param entity проверяемый элемент
     * @param listener слушатель получения результата
     */
    public static void checkItem(@NonNull Entity entity, RelatedItemsTask.RelatedItemsListener listener) {

        // Определение совпадения данных
        RelatedItemsTask task = new RelatedItemsTask(listener);
        task.execute(entity);
    }
}
