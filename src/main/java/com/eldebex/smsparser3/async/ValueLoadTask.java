/*
 * Works out display values for a batch of entities in the background. Each one goes to the
 * listener on the main thread as soon as it is done, through publishProgress. Results are written
 * into fields of the entities themselves: rows get a label, groups get serverId, variables get
 * name and sometimes date, and statistics get name. Parsers have their rows refreshed. The
 * renderer and calculator are made lazily and shared across the batch. Cancellation is checked
 * after each entity.
 */
package com.eldebex.smsparser3.async;

import android.os.AsyncTask;

import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.GroupHistory;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Period;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model2.VariableHistory;
import com.eldebex.smsparser3.util.DateUtils;
import com.eldebex.smsparser3.util.NumberFormatter;
import com.eldebex.smsparser3.util.SpannedRenderer;
import com.eldebex.smsparser3.util.StatisticsCalculator;
import com.eldebex.smsparser3.util.TextCache;

import java.util.Date;

public final class ValueLoadTask extends AsyncTask {

    private ValueLoadListener listener;

    public interface ValueLoadListener {
        void onValueLoaded(Entity entity);
    }

    public ValueLoadTask(ValueLoadListener listener) {
        this.listener = listener;
    }


    /**
     * Entities are handled in the order given. Entities of other types are skipped without being
     * published.
     */
    private Void loadValues(Entity... items) {
        SpannedRenderer renderer = null;
        StatisticsCalculator calculator = null;

        for (Entity e : items) {
            Entity processed = null;

            if (e instanceof Parser2) {
                Parser2 parser = (Parser2) e;
                processed = parser;
                if (renderer == null) {
                    renderer = new SpannedRenderer();
                }
                renderer.refreshRows(parser);
            } else if (e instanceof Group2) {
                Group2 group = (Group2) e;
                processed = group;
                // The text cache is looked up by parser uuid and entity uuid. On a miss, the value
                // falls back to the newest history entry (index 0) and then to the default. That
                // fallback is cached, so later loads skip the database.
                String value = TextCache.getInstance().getText(group.parser.getUuid(), group.getUuid());
                if (value == null) {
                    GroupHistory history = DatabaseManager.getInstance().findGroupItem(group.getUuid(), 0);
                    if (history != null) {
                        value = history.value;
                    } else {
                        value = group.defaultValue;
                    }
                    TextCache.getInstance().putText(group.parser.getUuid(), processed, value);
                }
                if (group.getType() == ValueType.DATETIME) {
                    long timestamp = 0;
                    try {
                        // The raw value was cached before formatting, so it is parsed again on
                        // each load. A null or non-numeric value leaves the timestamp at 0 before
                        // formatting.
                        timestamp = Long.parseLong(value);
                    } catch (Exception exc2) {}

                    value = DateUtils.getInstance().formatTimestamp(Long.valueOf(timestamp), group.dateTimeFormat);
                }
                // The display text for a group is stored in its serverId field.
                group.serverId = value;
            } else if (e instanceof Variable2) {
                Variable2 variable = (Variable2) e;
                processed = variable;
                String value = TextCache.getInstance().getText(variable.parser.getUuid(), variable.getUuid());
                if (value == null) {
                    VariableHistory history = DatabaseManager.getInstance().findLogValue(variable.getUuid(), 0);
                    if (history != null) {
                        value = history.value;
                    } else {
                        value = variable.defaultValue;
                    }
                    TextCache.getInstance().putText(variable.parser.getUuid(), processed, value);
                }
                if (variable.getType() == ValueType.DATETIME) {
                    long timestamp = 0;
                    try {
                        timestamp = Long.parseLong(value);
                    } catch (Exception exc2) {}

                    value = DateUtils.getInstance().formatTimestamp(Long.valueOf(timestamp), variable.dateTimeFormat);
                }
                // The display text for a variable is stored in its name field.
                variable.name = value;
                // For cumulative variables, date becomes the start of the open period, or the
                // current time when findOpenVariableValue returns null.
                if (variable.cumulative) {
                    Period period = DatabaseManager.getInstance().findOpenVariableValue(variable.getUuid());
                    variable.date = period != null ? period.startDate : new Date();
                }
            } else if (e instanceof Row2) {
                Row2 row = (Row2) e;
                processed = row;
                if (renderer == null) {
                    renderer = new SpannedRenderer();
                }
                row.label = renderer.renderRowText(row);
            } else if (e instanceof Statistic2) {
                Statistic2 statistic = (Statistic2) e;
                processed = statistic;
                if (calculator == null) {
                    calculator = App.getStatisticsCalculator();
                }
                // Shows the statistic's total for period index 0, formatted with a null second
                // argument.
                String total = NumberFormatter.formatNumber(calculator.getPeriodTotal(statistic, 0), null);
                statistic.name = total;
            }

            // The check runs after the work is done, so an entity finished during cancellation is
            // not published, and the rest of the batch is skipped.
            if (isCancelled()) {
                return null;
            }

            if (processed != null) {
                // Each entity is published alone in a one-element array, which onProgressUpdate
                // reads at index 0.
                processed.markPersisted();
                publishProgress(new Entity[]{processed});
            }
        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object[] items) {
        // The array passed to execute() must be an Entity[] at runtime, or this cast throws
        // ClassCastException.
        return loadValues((Entity[]) items);
    }

    @Override
    protected final void onProgressUpdate(Object[] values) {
        Entity[] valuesItems = (Entity[]) values;
        super.onProgressUpdate(valuesItems);
        if (listener != null) {
            listener.onValueLoaded(valuesItems[0]);
        }
    }
}
