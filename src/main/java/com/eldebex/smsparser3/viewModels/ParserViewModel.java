package com.eldebex.smsparser3.viewModels;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.content.Loader;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.async.CloneTask;
import com.eldebex.smsparser3.async.DeleteRowsTask;
import com.eldebex.smsparser3.async.ItemExtras;
import com.eldebex.smsparser3.async.RelatedItemsTask;
import com.eldebex.smsparser3.async.ValueLoadTask;
import com.eldebex.smsparser3.model.type.MessageType;
import com.eldebex.smsparser3.model.type.PeriodFilter;
import com.eldebex.smsparser3.model.type.StatisticPeriod;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.loader.EntityListLoader;
import com.eldebex.smsparser3.model.DatedEntry;
import com.eldebex.smsparser3.model.TreeNode;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.sort.DatedEntryDateComparator;
import com.eldebex.smsparser3.util.AddressBookReader;
import com.eldebex.smsparser3.util.SmsGateway;
import com.eldebex.smsparser3.util.SpannedRenderer;
import com.eldebex.smsparser3.util.TextCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Вьюмодель для экрана парсера
 */
public class ParserViewModel extends AndroidViewModel implements Loader.OnLoadCompleteListener {

    // Слушатель загрузки отчета
    public interface LoadListener {
        void onLoaded();
    }

    // Слушатель загрузки текста
    public interface TextListener {
        void onText(String text);
    }

    // Слушатель фильтрации
    public interface ProgressListener {
        void onCount(int count);
        void onProgress(int progress, int countMax);
    }

    // Структура для запроса на обновление записи парсера
    private final class UpdateRequest {

        /**
         * The parser's JSON before the edit; the update task saves only when the new JSON differs
         * from it.
         */
        String oldText;
        Parser2 entity;
    }

    public EntityListLoader loader;

    /**
     * One-shot: cleared after it has been called once.
     */
    public LoadListener loadListener;
    /**
     * One-shot: called when processNext finds the queue empty, then cleared.
     */
    public CompleteListener completeListener;

    /** Список отчетов парсера */
    public ArrayList<Statistic2> statistics;

    /** Признак загрузки отчетов */
    public boolean loading;

    /** Фильтр, накладываемый на записи */
    public TreeNode filter;

    /** Исходный текст парсера */
    String filterText;

    /** Очередь парсеров на обновление */
    public LinkedBlockingQueue<Parser2> pending;

    /**
     * Конструктор
     */
    public ParserViewModel(Application application) {
        super(application);
    }

    /**
     * Остановка загрузки
     */
    public void stopLoading() {

        if (this.loader == null) return;

        // Unregistered first, so a load finishing during cancellation no longer reaches a(Object).
        this.loader.unregisterListener(this);
        this.loader.cancelLoad();
        this.loader.stopLoading();
    }

    /**
     * Добавление в очередь на обновление
     * @param target парсер для обновления
     */
    public void enqueue(@NonNull Parser2 target) {

        // pending must be set before the first call. Each call polls the queue and starts the
        // update of one parser right away.
        pending.add(target);
        processNext();
    }

    /**
     * Задача разбора сообщений парсера
     */
    private static final class ApplyTask extends AsyncTask<ItemExtras, Integer, Integer> {

        private ProgressListener listener;

        /**
         * Конструктор
         */
        ApplyTask(ProgressListener listener) {
            this.listener = listener;
        }

        /**
         * Rebuilds the parser's log from inbox SMS. It collects sender names, loads messages for
         * the chosen period, deletes old logs according to the delete mode and parses the messages
         * in date order. Returns the number parsed successfully; a parser with no phones reads
         * nothing and returns 0.
         */
        @Override
        protected Integer doInBackground(ItemExtras... itemExtras) {

            // Парсер для выполнения
            Parser2 parser = (Parser2) itemExtras[0].item;
            Integer counter = 0;

            // Сброс предыдущего состояния
            TextCache.getInstance().clearLists();
            // Cached lists, this parser's texts and all spanned text are dropped before new
            // records are written.
            TextCache.getInstance().clearTextsFor(parser.getUuid());
            TextCache.getInstance().clearAllSpanned();

            // Определение списка имен телефонов
            ArrayList<String> names = new ArrayList<>();

            if (parser.phones != null) {

                // Прочитаем известные адреса
                ArrayList<Phone2> addresses = AddressBookReader.getInstance().readSmsAddresses();
                SmsGateway gateway = App.getSmsGateway();

                // Перечислим телефоны парсера
                for (Phone2 phone : parser.phones) {

                    // Регулярное выражение - выполним проверку содержания и добавим при совпадении
                    if (phone.isExpression) {

                        // A pattern phone adds every known address it matches. Names stay free of
                        // duplicates for both kinds of phone.
                        for (Phone2 pattern : addresses) {

                            // Пропустим уже добавленные адреса
                            if (names.contains(pattern.value)) continue;

                            // Поиск совпадений
                            if (gateway.matches(pattern.value, phone.value)) {
                                names.add(pattern.value);
                            }
                        }
                    } else {
                        // Обычное имя
                        if (!names.contains(phone.value)) {
                            names.add(phone.value);
                        }
                    }
                }

                // Тип загрузки
                StatisticPeriod type = StatisticPeriod.values()[itemExtras[0].getValue(R.id.tagType) != null
                        ? Integer.valueOf(itemExtras[0].getValue(R.id.tagType).toString()) : 0];
                // This value and the type above were stored as code and are read back as indexes
                // into values(), so each code must equal its constant's ordinal. A missing value
                // selects the first constant.
                PeriodFilter delete = PeriodFilter.values()[itemExtras[0].getValue(R.id.tagDeleteType) != null
                        ? Integer.valueOf(itemExtras[0].getValue(R.id.tagDeleteType).toString()) : 0];

                // Признак отключения профилей
                boolean disable = (boolean) itemExtras[0].getValue(R.id.tagDisableProfiles);

                // Сообщения для загрузки
                ArrayList<DatedEntry> messages = null;

                // Загрузка сообщений и удаление существующих записей
                switch (type) {

                    // Only the newest message is read. In PERIOD mode the found count, 0 or 1, is
                    // passed to deleteLogsByCount.
                    case SMS_LAST:

                        // Прочитаем сообщения из SMS
                        messages = App.getSmsGateway().queryInboxLimited(names, 1);

                        // Удаление существующих записей
                        if (delete == PeriodFilter.ALL) {
                            DatabaseManager.getInstance().deleteLogsByParser(parser.getUuid());
                        } else if (delete == PeriodFilter.PERIOD) {
                            DatabaseManager.getInstance().deleteLogsByCount(parser.getUuid(), messages.size());
                        }
                        break;

                    // Reading since 0 ms, the epoch, covers the whole inbox, so both delete modes
                    // remove all logs.
                    case SMS_ALL:

                        // Прочитаем сообщения из SMS
                        messages = App.getSmsGateway().queryInboxSince(names, 0L);

                        // Удаление существующих записей
                        if (delete == PeriodFilter.ALL || delete == PeriodFilter.PERIOD) {
                            DatabaseManager.getInstance().deleteLogsByParser(parser.getUuid());
                        }
                        break;

                    // The start is midnight on day 1 of the current month in the default time
                    // zone. PERIOD mode passes this point to deleteLogsSince.
                    case SMS_MONTH:

                        // Дата с начала текущего месяца
                        Calendar month = Calendar.getInstance();
                        month.set(Calendar.SECOND, 0);
                        month.set(Calendar.MINUTE, 0);
                        month.set(Calendar.HOUR_OF_DAY, 0);
                        month.set(Calendar.DAY_OF_MONTH, 1);

                        // Прочитаем сообщения из SMS
                        messages = App.getSmsGateway().queryInboxSince(names, month.getTimeInMillis());

                        // Удаление существующих записей
                        if (delete == PeriodFilter.ALL) {
                            DatabaseManager.getInstance().deleteLogsByParser(parser.getUuid());
                        } else if (delete == PeriodFilter.PERIOD) {
                            DatabaseManager.getInstance().deleteLogsSince(parser.getUuid(), month.getTime());
                        }
                        break;

                    // Starts at midnight today and steps back one day at a time until Monday, at
                    // most six steps; for example, a Thursday goes back three days. Adding -1 to
                    // DAY_OF_MONTH rolls into the previous month when needed.
                    case SMS_WEEK:

                        // Дата с начала недели
                        Calendar week = Calendar.getInstance();
                        week.set(Calendar.SECOND, 0);
                        week.set(Calendar.MINUTE, 0);
                        week.set(Calendar.HOUR_OF_DAY, 0);

                        // Сдвинем на понедельник
                        while (week.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                            week.add(Calendar.DAY_OF_MONTH, -1);
                        }

                        // Прочитаем сообщения из SMS
                        messages = App.getSmsGateway().queryInboxSince(names, week.getTimeInMillis());

                        // Удаление существующих записей
                        if (delete == PeriodFilter.ALL) {
                            DatabaseManager.getInstance().deleteLogsByParser(parser.getUuid());
                        } else if (delete == PeriodFilter.PERIOD) {
                            DatabaseManager.getInstance().deleteLogsSince(parser.getUuid(), week.getTime());
                        }
                        break;

                    // Both bounds must be set, which only applyPeriodFilter does; unboxing a
                    // missing value throws NullPointerException.
                    case SMS_PERIOD:

                        // Дата начала из фильтра
                        long fromDate = (long) itemExtras[0].getValue(R.id.tagDateFrom);
                        final Date from = new Date();
                        from.setTime(fromDate);

                        // Дата окончания из фильтра
                        long toDate = (long) itemExtras[0].getValue(R.id.tagDateTo);
                        final Date to = new Date();
                        to.setTime(toDate);

                        // Определение списка сообщений
                        SmsGateway periodGateway = App.getSmsGateway();

                        // Сообщения для обработки
                        messages = new ArrayList<>();
                        messages.addAll(periodGateway.queryInboxBetween(names, fromDate, toDate));

                        // Если сообщений не найдено, выполним дополнительный поиск
                        if (messages.size() == 0) {
                            // The address-based query is tried only when the first query finds
                            // nothing.
                            messages.addAll(periodGateway.queryInboxAddressesBetween(names, fromDate, toDate));
                        }

                        // Удаление существующих записей
                        if (delete == PeriodFilter.ALL) {
                            DatabaseManager.getInstance().deleteLogsByParser(parser.getUuid());
                        } else if (delete == PeriodFilter.PERIOD) {
                            DatabaseManager.getInstance().deleteLogsBetween(parser.getUuid(), from, to);
                        }
                        break;
                }

                // Отсортируем сообщения
                Collections.sort(messages, new DatedEntryDateComparator());

                // Заполним статистику
                if (messages.size() > 0) {

                    // Progress starts at 0 of the total and advances once per message, whether or
                    // not that message parsed; the counter grows only on success.
                    publishProgress(0, messages.size());
                    int step = 0;

                    // Разберем сообщения
                    for (DatedEntry entry : messages) {

                        // Разбор сообщения
                        if (App.getSmsGateway().parseMessageInto(entry, parser, MessageType.SMS, disable)) {
                            counter++;
                        }

                        step++;
                        publishProgress(step, messages.size());
                    }
                }
            }

            return counter;
        }

        @Override
        protected void onPostExecute(Integer count) {
            if (listener != null) listener.onCount(count);
        }

        @Override
        protected void onProgressUpdate(final Integer[] values) {
            super.onProgressUpdate(values);

            if (listener != null) {
                // values[0] is the step and values[1] the total, as passed to publishProgress.
                listener.onProgress(values[0], values[1]);
            }
        }
    }

    /**
     * Слушатель получения результата
     */
    public interface ResultListener {

        /**
         * Возврат результата
         * @param data результат
         */
        void onResult(String data);
    }

    /**
     * Слушатель обновления очереди
     */
    public interface CompleteListener {

        /**
         * Вызов после обновления очереди
         */
        void onComplete();
    }

    /**
     * Асинхронная задача формирования текста парсера и сохранения в базу данных при его изменении
     */
    private static final class UpdateTask extends AsyncTask<UpdateRequest, Void, String> {

        private ResultListener listener;

        /**
         * Конструктор
         * @param listener слушатель окончания выполнения
         */
        UpdateTask(ResultListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(final UpdateRequest... request) {

            // Параметры обновления
            Parser2 parser = request[0].entity;
            String oldText = request[0].oldText;

            // Сформируем новое значение
            String newText = App.getFileStorage().toJson(parser);

            // Сохранение при изменении текста
            if (!oldText.equals(newText)) {
                // The parser is saved only when its JSON differs from oldText; oldText must not be
                // null.
                DatabaseManager.getInstance().saveParser(parser);
            }

            // The new JSON is returned whether or not it was saved.
            return newText;
        }

        @Override
        protected void onPostExecute(String result) {
            if (listener != null) listener.onResult(result);
        }
    }

    /**
     * Асинхронная задача для формирования текста парсера
     */
    public static final class ReportTask extends AsyncTask<Parser2, Void, String> {

        private ResultListener listener;

        /**
         * Конструктор
         * @param listener обартный вызов по завершении формирования
         */
        public ReportTask(ResultListener listener) {
            this.listener = listener;
        }

        /**
         * Метод, вызываемый в пул-потоке
         * @param parsers массив парсеров, элемент 0 - обрабатываемый парсер
         * @return сформированный текст парсера
         */
        @Override
        protected String doInBackground(final Parser2... parsers) {

            // Ссылка на парсер
            Parser2 parser = parsers[0];

            // Получим результирующий текст
            return App.getFileStorage().toJson(parser);
        }

        /**
         * Метод, вызываемый в UI-потоке
         * @param result сформированный текст
         */
        @Override
        protected void onPostExecute(String result) {
            if (listener != null) listener.onResult(result);
        }
    }

    /**
     * Загрузка текста элемента
     */
    private static final class FormatTask extends AsyncTask<Entity, Void, String> {

        private TextListener listener;

        /**
         * Конструктор
         * @param listener слушатель получения текста
         */
        FormatTask(TextListener listener) {
            this.listener = listener;
        }

        /**
         * Метод, выполняющийся в фоновом потоке
         * @param entities принятые элементы, элемент 0 - искомая переменная
         * @return сформированный текст
         */
        @Override
        protected String doInBackground(final Entity... entities) {

            String text = "";
            Entity entity = entities[0];

            if (entity instanceof Variable2) {

                // Создадим рендерер текста и выполним рендеринг
                SpannedRenderer spanner = new SpannedRenderer();

                Variable2 variable = (Variable2) entity;
                // Cached per parser uuid and variable uuid, and rendered and stored only on a
                // cache miss. The variable's parser must be set.
                text = TextCache.getInstance().getText(variable.parser.getUuid(), variable.getUuid());

                if (text == null) {
                    text = spanner.renderWithSeparator(variable.expression, variable.splitter).toString();
                    TextCache.getInstance().putText(variable.parser.getUuid(), ((Variable2) entity), text);
                }

            } else if (entity instanceof Row2) {

                // Константа
                text = (new SpannedRenderer()).renderRowText((Row2) entity);
            }

            // Entities that are neither variables nor rows give an empty string.
            return text.trim();
        }

        /**
         * Метод, вызываемый в UI-потоке
         * @param result сформированный текст
         */
        @Override
        protected void onPostExecute(String result) {
            if (listener != null) listener.onText(result);
        }
    }

    /**
     * Проверка пустоты очереди
     */
    public boolean isQueueEmpty() {

        return pending.size() == 0;
    }

    /**
     * Фильтрация статистики парсера
     */
    public static void applyFilter(@NonNull Parser2 entity, @NonNull StatisticPeriod type, PeriodFilter delete, boolean disable, ProgressListener listener) {

        // Аргументы задачи
        ItemExtras extras = new ItemExtras(entity);
        // ApplyTask reads these codes back as indexes into values(); delete must not be null.
        extras.setValue(R.id.tagType, type.code);
        extras.setValue(R.id.tagDeleteType, delete.code);
        extras.setValue(R.id.tagDisableProfiles, disable);

        ApplyTask task = new ApplyTask(listener);
        task.execute(extras);
    }

    /**
     * Фильтрация статистики парсера
     */
    public static void applyPeriodFilter(@NonNull Parser2 entity,
                                         Calendar calFrom, Calendar calTo, @NonNull StatisticPeriod type, PeriodFilter delete, boolean disable, ProgressListener listener) {

        // Аргументы задачи
        ItemExtras extras = new ItemExtras(entity);
        extras.setValue(R.id.tagType, type.code);
        extras.setValue(R.id.tagDeleteType, delete.code);
        extras.setValue(R.id.tagDisableProfiles, disable);
        // Stored as milliseconds; ApplyTask reads them only for SMS_PERIOD.
        extras.setValue(R.id.tagDateFrom, calFrom.getTimeInMillis());
        extras.setValue(R.id.tagDateTo, calTo.getTimeInMillis());

        ApplyTask task = new ApplyTask(listener);
        task.execute(extras);
    }

    /**
     * Загрузка текста
     * @param item сущность для формирования текста
     * @param listener слушатель получения результата
     */
    public static void formatItem(@NonNull Entity item, TextListener listener) {

        FormatTask task = new FormatTask(listener);
        task.execute(item);
    }

    /**
     * Обработка записей переменной
     */
    public static void exportEntity(@NonNull Variable2 item, Runnable onDone) {

        DeleteRowsTask task = new DeleteRowsTask(onDone);
        task.execute(item);
    }

    /**
     * Обаботка завершения загрузки списка дочерних элементов
     * @param data данные загрузки
     */
    @Override
    public void onLoadComplete(Loader loader, Object data) {

        List list = (List) data;
        // The list is refilled from scratch, and items other than Statistic2 are skipped.
        statistics.clear();

        // Перечислим сущности и сохраним
        for (Object item : list) {
            if (item instanceof Statistic2) statistics.add((Statistic2) item);
        }

        // Set to true once the results have been stored.
        loading = true;

        // Уведомим об окончании загрузки
        if (loadListener != null) {
            loadListener.onLoaded();
            // Cleared so that it fires once per assignment.
            loadListener = null;
        }
    }

    /**
     * Обработка следующего парсера из очереди
     */
    void processNext() {

        // Следующий парсер из очереди
        Parser2 parser = pending.poll();

        if (parser != null) {

            // Параметры запроса
            UpdateRequest request = new UpdateRequest();
            // Every queued parser is compared with the same filterText.
            request.oldText = filterText;
            request.entity = parser;

            // Запускаем задачу обновления
            UpdateTask task = new UpdateTask(new ParserNameUpdaterWithRefresh(this));
            task.execute(request);

            // One parser is handled per call; the next one is taken only by another call to
            // processNext.
            return;
        }

        // Reached only when the queue is empty; the listener fires once and is then cleared.
        if (completeListener != null) {
            completeListener.onComplete();
            completeListener = null;
        }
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

    /**
     * Сохранение значений элементов
     * @param items элементы для сохранения
     * @param listener слушатель процесса сохранения
     */
    public static void saveItems(@NonNull ArrayList<Entity> items, ValueLoadTask.ValueLoadListener listener) {

        ValueLoadTask task = new ValueLoadTask(listener);
        task.execute(items.toArray(new Entity[items.size()]));
    }
}
