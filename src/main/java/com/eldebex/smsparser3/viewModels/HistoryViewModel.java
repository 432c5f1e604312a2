/*
 * Loads and exports the message history of one parser. reload() stops any running load, empties
 * the lists and starts an EntityChildrenLoader that reports back to onLoadComplete on this object.
 * onLoadComplete gathers the ParserHistory entries and sorts them. It then copies the parser's
 * variables and sets each one's latest value and a date-sorted list of its periods, each with its
 * own latest value, before raising loaded and the one-shot listener. ExportTask builds CSV rows
 * from a given history list, or exports the parser's full history when no list is given. The
 * fields entity, entries and entities must be set before reload(), because this class never
 * creates them.
 */
package com.eldebex.smsparser3.viewModels;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.Loader;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.async.DeleteRowsTask;
import com.eldebex.smsparser3.async.ItemExtras;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.MessageType;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.loader.EntityChildrenLoader;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.GroupHistory;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.Period;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model2.VariableHistory;
import com.eldebex.smsparser3.sort.GroupCaptionComparator;
import com.eldebex.smsparser3.sort.ParserHistoryDateComparator;
import com.eldebex.smsparser3.sort.VariableOrderComparator;
import com.eldebex.smsparser3.sort.PeriodDateComparator;
import com.eldebex.smsparser3.util.DataExporter;
import com.eldebex.smsparser3.util.DateUtils;
import com.eldebex.smsparser3.util.IdGenerator;
import com.eldebex.smsparser3.util.ToastNotifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Вьюмодель для экрана истории сообщений парсера
 */
public class HistoryViewModel extends AndroidViewModel implements Loader.OnLoadCompleteListener {

    // Слушатель загрузки истории
    public interface DoneListener {
        /**
         * Called once after a load finishes. It is cleared right after the call, so it must be set
         * again before each reload.
         */
        void onDone();
    }

    /** Парсер */
    public Parser2 entity;

    /** Список сообщений истории парсера */
    public ArrayList<ParserHistory> entries;

    /** Список сущностей парсера */
    public ArrayList<Variable2> entities;

    /** Признак загрузки истории парсера */
    public boolean loaded;

    /**
     * Created on the first reload() and reused after that. It is null until then, which is why
     * cancelLoading() checks for null.
     */
    private EntityChildrenLoader loader;
    /**
     * One-shot callback. onLoadComplete sets it to null after calling it.
     */
    public DoneListener listener;

    /**
     * Конструктор
     */
    public HistoryViewModel(Application application) {
        super(application);
    }

    /**
     * Асинхронная задача экспорта истории парсера
     */
    public static final class ExportTask extends AsyncTask<ItemExtras, Void, Void> {

        /**
         * May be null. It is run on the UI thread from onPostExecute.
         */
        private Runnable onDone;

        /**
         * Конструктор
         * @param onDone обартный вызов по завершении экспорта
         */
        public ExportTask(Runnable onDone) {
            this.onDone = onDone;
        }

        @Override
        protected Void doInBackground(final ItemExtras... itemExtras) {

            // Only the first argument is read. Its item must be a Parser2, because both branches
            // below cast it.
            ItemExtras extras = itemExtras[0];

            // Определение записей для экспорта
            Object raw = extras.getValue(R.id.tagEntities);

            // The R.id.tagEntities value picks the mode. A list gives a row-by-row export of those
            // entries only; null exports the whole parser history through the data exporter.
            if (raw != null) {

                // Получение ссылки на экспортер данных
                DataExporter exporter = App.getDataExporter();

                // Список значений для экспорта
                ArrayList<String[]> rows = new ArrayList<>();

                // Заголовок
                String[] head = {
                        exporter.context.getString(R.string.export_message_date),
                        exporter.context.getString(R.string.export_message),
                        exporter.context.getString(R.string.export_type),
                        exporter.context.getString(R.string.export_entity),
                        exporter.context.getString(R.string.export_item_value)};

                // The header is row 0, so the later rows.size() > 1 check means at least one data
                // row was produced.
                rows.add(head);

                // Отсортированный массив с группами
                ArrayList<Group2> groups = new ArrayList<>();

                // Отсортированный массив с переменными
                ArrayList<Variable2> entities = new ArrayList<>();

                // Парсер с группами и переменными
                Parser2 parserFull = (Parser2) extras.item;

                // Groups are copied into a local list before sorting, so the parser's own list
                // keeps its order. A null list simply gives no group rows.
                if (parserFull.groups != null) {
                    groups.addAll(parserFull.groups);
                    // Сортировка группы
                    Collections.sort(groups, new GroupCaptionComparator());
                }

                // Variables are copied and sorted by VariableOrderComparator the same way, leaving
                // the parser's list untouched.
                if (parserFull.variables != null) {
                    entities.addAll(parserFull.variables);
                    // Сортировка переменных
                    Collections.sort(entities, new VariableOrderComparator());
                }

                // Список записей истории
                @SuppressWarnings("unchecked")
                ArrayList<ParserHistory> history = (ArrayList<ParserHistory>) raw;

                // Перечислим историю сообщений
                for (ParserHistory entry : history) {

                    String date = DateUtils.getInstance().formatFullDateTime(entry.date);

                    // Turns each CRLF, CR or LF into one space so a message fits one CSV field.
                    // CRLF is tried first, so "a\r\nb" becomes "a b", not "a  b".
                    String message = entry.message.replaceAll("\\r\\n|\\r|\\n", " ");

                    // Stays empty for any message type the switch below does not handle.
                    String type = "";

                    // Тип сообщения
                    switch (entry.getType()) {
                        case SMS: type = exporter.context.getResources().getString(R.string.sms); break;
                        case USSD: type = exporter.context.getResources().getString(R.string.ussd); break;
                        case VARIABLE_CLEAR: type = exporter.context.getResources().getString(R.string.variable); break;
                    }

                    // VARIABLE_CLEAR entries skip group rows and export only variable values.
                    if (entry.getType() != MessageType.VARIABLE_CLEAR) {
                        // Экспорт групп
                        for (Group2 group : groups) {
                            // Checked inside the group loop, so an entry with no group histories
                            // adds no group rows.
                            if (entry.groupHistories == null) continue;
                            for (GroupHistory historyItem : entry.groupHistories) {
                                // Adds one row per matching history item, ordered by sorted group
                                // and then by history order. For example, two groups with one
                                // match each give two rows for this entry.
                                if (group.getUuid().equals(historyItem.groupId)) {
                                    String[] emit = {date, message, type, group.caption, historyItem.value};
                                    rows.add(emit);
                                }
                            }
                        }
                    }
                    // Экспорт сущностей
                    for (Variable2 entity : entities) {
                        // An entry without variable histories adds no variable rows.
                        if (entry.variableHistories == null) continue;
                        for (VariableHistory historyItem : entry.variableHistories) {
                            // Matches on the variable's UUID, so rows follow the sorted variable
                            // order.
                            if (entity.getUuid().equals(historyItem.variableId)) {
                                String[] emit = {date, message, type, entity.caption, historyItem.value};
                                rows.add(emit);
                            }
                        }
                    }
                }

                // Если нет данных для экспорта, то сообщить об этом
                if (rows.size() > 1) {

                    // Экспорт csv-файла
                    App.getFileStorage().exportCsv(parserFull.caption, rows);

                } else {
                    // Ошибка
                    ToastNotifier.getInstance().showResourceMessage(R.string.message_no_export_data);
                }

            } else {

                // Экспорт всей истории парсера
                DataExporter exporter = App.getDataExporter();
                // Full-history branch: the export is left entirely to the data exporter.
                exporter.exportHistory((Parser2) extras.item);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Runs whether or not anything was exported, including the no-data toast case.
            if (onDone != null) onDone.run();
        }
    }

    /**
     * Обработка записей переменной
     */
    public static void exportEntity(@NonNull Variable2 item, Runnable onDone) {

        DeleteRowsTask task = new DeleteRowsTask(onDone);
        task.execute(item);
    }

    /**
     * Перезагрузка списка истории парсера
     */
    public void reload() {

        // Сброс состояния
        cancelLoading();
        // cancelLoading() runs first, which unregisters this listener, so a previous load cannot
        // add results to the lists after they are cleared.
        entries.clear();
        entities.clear();
        // Stays false until onLoadComplete finishes building entries and entities.
        loaded = false;

        // Аргументы загрузчика
        Bundle extras = new Bundle();
        // The loader gets the parser and the PARSER_HISTORY type code under these keys.
        extras.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
        extras.putInt("com.eldebex.smsparser3.extra.ENTITY_TYPE", EntityType.PARSER_HISTORY.code);

        // Создадим загрузчик
        if (this.loader == null) {
            this.loader = new EntityChildrenLoader(getApplication(), extras);
        }

        // Уникальный идентификатор загрузки
        int id = IdGenerator.getInstance().nextPersistentId();

        // Установим прослушиватель и запустим загрузку
        this.loader.registerListener(id, this);
        // The listener is registered before starting, so the result reaches onLoadComplete.
        this.loader.startLoading();
    }

    /**
     * Обаботка завершения загрузки списка историй парсера
     * @param data данные загрузки
     */
    @Override
    public void onLoadComplete(Loader loader, Object data) {

        // The data is treated as a List. Items that are not ParserHistory are ignored.
        List list = (List) data;

        // Collects the variable histories of all entries, so the per-variable and per-period scans
        // below can go through one flat list.
        ArrayList<VariableHistory> raw = new ArrayList<>();

        // Перечислим прочитанные записи
        for (Object item : list) {

            if (item instanceof ParserHistory) {

                // История сообщений парсера
                ParserHistory entry = (ParserHistory) item;
                entries.add(entry);

                // Перенесем записи в общий массив
                if (entry.variableHistories != null) {
                    raw.addAll(entry.variableHistories);
                }
            }
        }

        // Сортировка записей истории
        Collections.sort(entries, new ParserHistoryDateComparator());

        // Выделение сущностей
        if (entity.variables != null) {
            // Loop variables below named entity hide the parser field of the same name inside the
            // loop.
            entities.addAll(entity.variables);
        }

        // Заполнение текущих значений
        for (Variable2 entity : entities) {

            // Выделение записей, связанных с переменной
            VariableHistory holder = null;
            // Holds the distinct periods found for this variable. Duplicates are found with
            // contains, which uses equals.
            ArrayList<Period> counters = new ArrayList<>();

            // Выделим записи, относящиеся к переменной
            for (VariableHistory record : raw) {

                // Пропустим записи не из текущей переменной
                if (!record.variableId.equals(entity.getUuid())) continue;

                // Последняя запись
                if (holder == null || (holder.parserHistory.date.getTime() < record.parserHistory.date.getTime())) {
                    // Keeps the record with the latest message date. Because the comparison is
                    // strict, a tie keeps the earlier record: with dates 10:00, 12:00, 12:00, the
                    // first 12:00 record wins.
                    holder = record;
                }

                // Период
                if (record.period == null || counters.contains(record.period)) continue;
                // Records without a period, or with one already listed, add nothing here.
                counters.add(record.period);
            }

            // Текущее значение переменной
            entity.name = holder != null ? holder.value : entity.defaultValue;

            // Сортировка дочерних переменных (подсчетов)
            Collections.sort(counters, new PeriodDateComparator());

            for (Period period : counters) {

                // Последний подсчет
                holder = null;

                // This second scan matches records only by period UUID, not by variable UUID.
                for (VariableHistory record : raw) {

                    // Пропустим записи не из текущего периода
                    if (record.period == null || !record.period.getUuid().equals(period.getUuid())) {
                        continue;
                    }

                    // Uses the same strict latest-date rule as above, so ties keep the first
                    // record in raw order.
                    if (holder == null || (holder.parserHistory.date.getTime() < record.parserHistory.date.getTime())) {
                        holder = record;
                    }
                }

                // A period with no matching record falls back to the variable's default value.
                period.name = holder != null ? holder.value : entity.defaultValue;
            }

            // Установим подсчеты переменной
            entity.values = counters;

            // Takes the start date of the first period after PeriodDateComparator ordering. With
            // no periods, entity.date is left as it was.
            if (counters.size() > 0) entity.date = counters.get(0).startDate;
        }

        // Set before the listener runs, so the callback sees the finished state.
        loaded = true;

        // Уведомим об окончании загрузки
        if (listener != null) {
            listener.onDone();
            // Cleared so that each registration gets at most one notification.
            listener = null;
        }
    }

    /**
     * Остановка загрузки
     */
    public void cancelLoading() {

        // Nothing to stop before the first reload() creates the loader.
        if (this.loader == null) return;

        // Unregisters before cancelling, so a cancelled load cannot call onLoadComplete on this
        // object.
        this.loader.unregisterListener(this);
        this.loader.cancelLoad();
        this.loader.stopLoading();
    }
}
