/*
 * Supplies data for a statistic's bar chart and keeps the list of parsers delivered by a loader.
 * ChartLoadTask runs on a background thread. It asks the shared StatisticsCalculator for the
 * period's date range and operands, turns each operand's daily values into one colored bar data
 * set, and then fills the returned DateRange with chart data, a total, date labels and messages.
 * PeriodUpdateTask asks the calculator to export the statistic for a period. onLoadComplete keeps
 * only the Parser2 items from the loader result, marks the model as loaded and fires a one-shot
 * DoneCallback.
 */
package com.eldebex.smsparser3.viewModels;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.graphics.Color;
import android.os.AsyncTask;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.async.ItemExtras;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.util.ChartValueFormatter;
import com.eldebex.smsparser3.util.DateUtils;
import com.eldebex.smsparser3.util.StatisticsCalculator;
import com.eldebex.smsparser3.util.StatisticsCalculator.DateRange;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class BarChartViewModel extends AndroidViewModel implements android.support.v4.content.Loader.OnLoadCompleteListener {
    /*** Variables and members ***/
    public com.eldebex.smsparser3.loader.EntityListLoader chartLoader;
    public Statistic2 statistic;
    public ArrayList<Parser2> parsers = new ArrayList<>();
    public DoneCallback loadCallback;
    public boolean loaded;

    /*** Life cycle ***/
    public BarChartViewModel(Application app) {
        super(app);
    }

    public final void stopLoader() {
        if (chartLoader != null) {
            // The listener is unregistered before the load is cancelled, so a result that is still
            // arriving cannot reach onLoadComplete.
            chartLoader.unregisterListener(this);
            chartLoader.cancelLoad();
            chartLoader.stopLoading();
        }
    }
    /**
     * A null period leaves the tag unset, so PeriodUpdateTask exports with -1 instead of a period
     * value.
     */
    public final void updatePeriod(Integer period, Runnable onDone) {
        ItemExtras extras = new ItemExtras(statistic);
        if (period != null) {
            extras.setValue(R.id.tagPeriod, period);
        }
        new PeriodUpdateTask(onDone).execute(extras);
    }

    /***
     * PERIODIC UPDATE
     ***/
    private static final class PeriodUpdateTask extends AsyncTask<ItemExtras, Void, Void> {
        /*** Variables and members ***/
        private Runnable callback;

        /*** Life cycle ***/
        PeriodUpdateTask(Runnable callback) {
            this.callback = callback;
        }

        /*** AsyncTask ***/
        @Override
        protected final Void doInBackground(final ItemExtras... itemExtras) {
            ItemExtras extra = itemExtras[0];
            Object period = extra.getValue(R.id.tagPeriod);
            if (period == null) {
                // A missing period tag is passed to the calculator as -1.
                App.getStatisticsCalculator().exportStatistics((Statistic2)extra.item, -1);
            } else {
                App.getStatisticsCalculator().exportStatistics((Statistic2)extra.item, (Integer)period);
            }
            return null;
        }
        @Override
        protected final void onPostExecute(Void result) {
            if (callback != null) {
                callback.run();
            }
        }
    }

    /***
     * UPDATE CHART
     ***/
    public interface ChartCallback
    {
        void onChartReady(DateRange range);
    }
    public static final class ChartLoadTask extends AsyncTask<ItemExtras, Void, DateRange> {
        /*** Variables and members ***/
        private ChartCallback listener;
        public ChartLoadTask(ChartCallback listener) {
            this.listener = listener;
        }

        /*** AsyncTask ***/
        @Override
        protected final DateRange doInBackground(final ItemExtras... params) {
            ItemExtras extra = params[0];
            // The period tag must hold an Integer here, because the Object is cast and unboxed to
            // int.
            int period = (int) extra.getValue(R.id.tagPeriod);
            StatisticsCalculator calculator = App.getStatisticsCalculator();
            //read chart data by period
            Statistic2 statistic = (Statistic2) extra.item;
            if (statistic == null)
                return calculator.new DateRange();
            DateRange range = calculator.getPeriod(statistic, period);
            ArrayList<ExpressionOperand> operands = calculator.getItemsForPeriod(statistic, range);
            int colorIndex = 0;
            ArrayList<IBarDataSet> sets = new ArrayList<>();
            Double totalValue = 0.0;

            for (ExpressionOperand operand : operands) {
                //find the entity of the operand
                Entity entity = null;
                switch (operand.getType()) {
                    case VARIABLE:
                        // Variables and groups are looked up in their own tables. Any other
                        // operand type leaves entity null, and the data set then gets an empty
                        // name and parser id.
                        entity = DatabaseManager.getInstance().findVariable(operand.entityId);
                        break;
                    case GROUP:
                        entity = DatabaseManager.getInstance().findGroup(operand.entityId);
                        break;
                }
                //read calculated values
                TreeMap<Integer, Double> values = calculator.getDailyValues(operand, statistic);
                //calculate total
                for (Integer key : values.keySet()) {
                    if (values.get(key) != null) {
                        totalValue += values.get(key);
                    }
                }
                ArrayList<BarEntry> barEntries = new ArrayList<>();
                int index = 0;
                int count = 0;
                // index follows every day in calculator.dayEntries, while count advances only on
                // days that have messages, so empty days leave no gap on the x axis. For example,
                // if day 0 has 2 messages, day 1 has none and day 2 has 1, values[0] goes to x=0
                // and values[2] goes to x=1.
                for (Date day : calculator.dayEntries.keySet()) {
                    if (calculator.dayEntries.get(day).size() > 0) {
                        Double dayValue = values.get(index);
                        if (dayValue != null) {
                            barEntries.add(new BarEntry(count, dayValue.floatValue()));
                        }
                        count++;
                    }
                    index++;
                }
                String parserId = "";
                String entityName = "";
                if (entity instanceof Group2) {
                    Group2 grp = (Group2) entity;
                    if (grp.parser != null) {
                        parserId = grp.parser.getUuid();
                        entityName = grp.caption;
                    }
                } else {
                    Variable2 var = (Variable2) entity;
                    if (var != null && var.parser != null) {
                        parserId = var.parser.getUuid();
                        entityName = var.caption;
                    }
                }
                String parserCaption = DatabaseManager.getInstance().findParserCaption(parserId);
                // The data set label is the entity caption followed by the parser caption in
                // brackets. The brackets are empty when no parser caption is found.
                BarDataSet dataSet = new BarDataSet(barEntries, entityName + String.format(" (%s)", parserCaption == null ? "" : parserCaption));
                //set color by dataset index
                ArrayList<Integer> colors = new ArrayList<Integer>();
                colors.add(Color.BLUE);
                colors.add(Color.CYAN);
                colors.add(Color.GREEN);
                colors.add(Color.DKGRAY);
                colors.add(Color.MAGENTA);
                colors.add(Color.RED);
                colors.add(Color.GRAY);
                colors.add(Color.BLUE);
                colors.add(Color.YELLOW);
                colors.add(Color.BLACK);
                colors.add(Color.LTGRAY);
                // The first eleven data sets take the list's colors in order; every later set
                // falls back to the first color.
                if (colorIndex + 1 <= colors.size()) {
                    dataSet.setColor(colors.get(colorIndex++));
                } else {
                    dataSet.setColor(colors.get(0));
                }
                sets.add(dataSet);
            }
            ArrayList<String> labels = new ArrayList<>();
            // Labels use the same non-empty-day filter as the bar x positions, so label n belongs
            // to bar x=n.
            for (Date day : calculator.dayEntries.keySet()) {
                if (calculator.dayEntries.get(day).size() > 0) {
                    SimpleDateFormat format = new SimpleDateFormat(DateUtils.getInstance().getContext().getResources().getString(R.string.format_date_short), Locale.getDefault());
                    labels.add(format.format(day));
                }
            }
            range.chart = new BarData(sets);
            range.chart.setValueTextSize(10f);
            range.chart.setValueFormatter(new ChartValueFormatter());
            range.total = totalValue;
            range.labels = labels;
            range.messages = new ArrayList<>();
            // Messages are collected in dayEntries key order, again taking only days that have
            // entries.
            for (Date day: calculator.dayEntries.keySet()) {
                if (calculator.dayEntries.get(day).size() > 0) {
                    range.messages.addAll(calculator.dayEntries.get(day));
                }
            }
            return range;
        }
        @Override
        protected final void onPostExecute(DateRange result) {
            if (listener != null) {
                // Called on the main thread with the filled range, or with the empty range when
                // there is no statistic.
                listener.onChartReady(result);
            }
        }
    }

    //---------------------------------------------
    // Loader.OnLoadCompleteListener implementation
    //---------------------------------------------
    @Override
    public final void onLoadComplete(android.support.v4.content.Loader loader, Object fragment) {
        // The loader result is a list of entities, and only the Parser2 items are kept. parsers
        // is cleared in place.
        List<Entity> items = (List<Entity>)fragment;
        // The loader result is cast to a list of entities without any check.
        parsers.clear();
        for (Entity entity : items) {
            if (entity instanceof Parser2)
                parsers.add((Parser2) entity);
        }
        loaded = true;
        if (loadCallback != null) {
            loadCallback.onDone();
            // Cleared after one call, so each callback set on loadCallback fires at most once. A
            // callback set after loading has finished is not called from here.
            loadCallback = null;
        }
    }

    /***
     * NESTED CLASSES
     ***/
    public interface DoneCallback {
        /*** Public methods ***/
        public void onDone();
    }
}
