/*
 * Turns parsed message logs into one number per day for a statistic's operands, then totals them
 * or writes them out as CSV rows. getPeriod picks a date range, and getItemsForPeriod loads the
 * logs of the parsers behind the numeric operands into periodMessages. It then calls
 * fillDailyEntries, which sorts the matching messages into dayEntries by day. getDailyValues
 * reduces each day to one value per operand, and getPeriodTotal and buildExportRows read those
 * values by day position. getDailyValues depends on an earlier getItemsForPeriod call, because
 * until then dayEntries is null, and each new call replaces the state the last one left.
 */
package com.eldebex.smsparser3.util;

import android.content.Context;

import com.github.mikephil.charting.data.BarData;
import com.eldebex.smsparser.api.types.StatisticType;
import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.f.events.EventKind;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model.type.MessageType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.GroupHistory;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model2.VariableHistory;
import com.eldebex.smsparser3.sort.OrderNumberComparator;
import com.eldebex.smsparser3.sort.ParserHistoryDateComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TreeMap;

/**
 * Keeps what the last getItemsForPeriod call built in its fields, so a later computation
 * overwrites the data of an earlier one.
 */
public final class StatisticsCalculator
{
	/**
	 * Used by exportStatistics to read the localized CSV header strings.
	 */
	private Context context;
	/**
	 * Maps the midnight of each day in the range to that day's matching messages, sorted by date.
	 * Because a TreeMap iterates its keys in ascending order, the n-th key is day n of the range,
	 * and getDailyValues and buildExportRows rely on that position.
	 */
	public TreeMap<java.util.Date, ArrayList<ParserHistory>> dayEntries;
	/**
	 * Every log of the relevant parsers in the current range, filled by getItemsForPeriod and then
	 * scanned by fillDailyEntries.
	 */
	private ArrayList<ParserHistory> periodMessages;

/**
 * A non-static inner class, so each instance belongs to a StatisticsCalculator, as in getPeriod.
 */
public final class DateRange
{
	/**
	 * Midnight of the first day as set by getPeriod. fillDailyEntries moves this same object
	 * forward one day at a time.
	 */
	public Calendar start;
	/**
	 * 23:59:59.999 of the last day of the range.
	 */
	public Calendar end;
	public Double total;
    public BarData chart;
    public ArrayList<ParserHistory> messages;
    public ArrayList<String> labels;
}


	public StatisticsCalculator(Context context)
	{
		this.context = context;
	}

	/**
	 * Registers a STATISTICS_RECALCULATED alarm for the coming local midnight.
	 */
	public static void scheduleRecalculation()
	{
		Calendar date = Calendar.getInstance();
		// Moving one day ahead and then zeroing the time gives the next midnight. For example,
		// 14:30 today becomes 00:00:00.000 tomorrow.
		date.add(Calendar.DATE, 1);
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);

		App.getAlarmScheduler().registerAlarm(date, EventKind.STATISTICS_RECALCULATED, null, false);
	}

    // Groups the period's messages by day, keeping only those that touch one of the operands
    private void fillDailyEntries(ArrayList<ExpressionOperand> operands, Calendar dateInterval, Calendar dateMax)
    {
        // Replaces the previous map, so no days from an earlier range remain.
        dayEntries = new TreeMap<>();
        ArrayList<String> groupIds = new ArrayList();
        ArrayList<String> variableIds = new ArrayList();
        // Splits operand ids by kind so each message needs to be checked only against the matching
        // id list. Other operand types add nothing.
        for (ExpressionOperand operand : operands)
        {
            switch (operand.getType())
            {
                case GROUP:
                    groupIds.add(operand.entityId);
                    break;
                case VARIABLE:
                    variableIds.add(operand.entityId);
                    break;
            }
        }

		// Advances dateInterval, which is the caller's range start, in place until it passes
		// dateMax. With LAST_DAYS set to 7, the start is midnight seven days back and the end is
		// tonight, so the loop runs for 8 days.
		while (dateMax.getTimeInMillis() > dateInterval.getTimeInMillis())
		{
			ArrayList<ParserHistory> tempList = new ArrayList<ParserHistory>();
			// The clones let dayEnd be moved to the last millisecond of the day without touching
			// the cursor.
			Calendar dayStart = (Calendar)dateInterval.clone();
			Calendar dayEnd = (Calendar)dateInterval.clone();
			dayEnd.set(Calendar.HOUR_OF_DAY, 23);
			dayEnd.set(Calendar.MINUTE, 59);
			dayEnd.set(Calendar.SECOND, 59);
			dayEnd.set(Calendar.MILLISECOND, 999);

			// For each day, the whole list of the period's messages is scanned again.
			for (ParserHistory message : periodMessages)
			{
				// Both bounds are inclusive, so a message at exactly 00:00:00.000 or 23:59:59.999
				// counts for that day.
				if (message.date.getTime() >= dayStart.getTimeInMillis() && message.date.getTime() <= dayEnd.getTimeInMillis())
				{
                    ParserHistory resultMessage = null;
                    // A VARIABLE_CLEAR message is never matched through its groups, although it
                    // can still match through its variables below.
                    if (message.groupHistories != null && groupIds.size() > 0 && message.getType() != MessageType.VARIABLE_CLEAR)
                    {
                        for (GroupHistory mGroup : message.groupHistories)
                        {
                            for (String groupId : groupIds)
                            {
                                if (groupId.equals(mGroup.groupId))
                                {
                                    resultMessage = message;
                                    break;
                                }
                            }
                            if (resultMessage != null) break;
                        }
                    }

                    // Variables are checked only when no group matched, since a single match is
                    // enough to keep the message.
                    if (resultMessage == null)
                    {
                        if (message.variableHistories != null && variableIds.size() > 0)
                        {
                            for (VariableHistory variable : message.variableHistories)
                            {
                                for (String variableId : variableIds)
                                {
                                    if (variableId.equals(variable.variableId))
                                    {
                                        resultMessage = message;
                                        break;
                                    }
                                }
                                if (resultMessage != null) break;
                            }
                        }
                    }

                    if (resultMessage != null)
                    {
                        // Skips a message whose uuid is already in the day's list, so a message is
                        // listed no more than once per day.
                        boolean contains = false;
                        for (ParserHistory tempMsg : tempList)
                        {
                            if (tempMsg.getUuid().equals(resultMessage.getUuid()))
                            {
                                contains = true;
                                break;
                            }
                        }

                        if (!contains)
                        {
                            tempList.add(resultMessage);
                        }
                    }
				}
			}

            // The list is stored even when it is empty, so every day in the range gets a key and
            // day positions stay continuous.
            Collections.sort(tempList, new ParserHistoryDateComparator());
            dayEntries.put(dateInterval.getTime(), tempList);

            dateInterval.add(Calendar.DATE, 1);
        }
    }

    /**
     * Builds one CSV row for each message, operand and day where the message carries that
     * operand's group or variable. The columns follow the header order in exportStatistics.
     */
    private ArrayList<String[]> buildExportRows(Statistic2 statistic, DateRange range)
    {
        ArrayList<String[]> result = new ArrayList<>();

        if (statistic != null)
        {
            ArrayList<Entity> entities = new ArrayList<>();
            ArrayList<TreeMap<Integer, Double> > values = new ArrayList<>();

            // The period label is formatted before getItemsForPeriod, because that call moves
            // range.start forward to the day after the range. If another statistic type reaches
            // this switch, sDate stays null.
            String sDate = null;
            switch (statistic.getType())
            {
                case DAY:
                    sDate = DateUtils.getInstance().formatShortDate(range.start.getTime());
                    break;
                case WEEK:
                case LAST_DAYS:
                    sDate = String.format("%s - %s",
                            DateUtils.getInstance().formatShortDate(range.start.getTime()),
                            DateUtils.getInstance().formatShortDate(range.end.getTime()));
                    break;
                case MONTH:
                    sDate = DateUtils.getInstance().formatTimestamp(range.start.getTimeInMillis(), "MMMM yyyy");
                    break;
                case YEAR:
                    sDate = DateUtils.getInstance().formatTimestamp(range.start.getTimeInMillis(), "yyyy");
                    break;
            }

            // Reloads the messages and rebuilds dayEntries for this range. The values read below
            // come from that data.
            ArrayList<ExpressionOperand> operands = getItemsForPeriod(statistic, range);
            for (ExpressionOperand operand : operands)
            {
                Entity entity = null;
                switch (operand.getType())
                {
                    case GROUP:
                        entity = DatabaseManager.getInstance().findGroup(operand.entityId);
                        break;
                    case VARIABLE:
                        entity = DatabaseManager.getInstance().findVariable(operand.entityId);
                        break;
                }
                // One entry per operand, null included, so entities stay in step with values.
                entities.add(entity);
            }

            for (ExpressionOperand operand : operands)
            {
                values.add(getDailyValues(operand, statistic));
            }

            // i counts empty days too, because getDailyValues puts a key for each day and
            // values.get(k).get(i) must refer to the same day as fdate.
            int i = 0;
            for (java.util.Date fdate : dayEntries.keySet())
            {
                ArrayList<ParserHistory> messages = dayEntries.get(fdate);
                if (messages.size() > 0)
                {
                    // values.get(k) holds the daily values of operand k, whose entity is entities.get(k).
                    for (int k = 0; k < values.size(); k++)
                    {
                        Double value = values.get(k).get(i);
                        Entity entity = entities.get(k);
                        // A null value means the operand had no numeric value that day. A null
                        // entity means its group or variable was not found, and in that case no
                        // rows are written for it.
                        if (value != null)
                        {
                            if (entity != null)
                            {
                                for (ParserHistory h : messages)
                                {
                                    String caption = null;
                                    // The message's own raw value for this entity becomes the item
                                    // column. A message that carries the entity under neither kind
                                    // gives no row.
                                    if (entity instanceof Group2 && h.groupHistories != null)
                                    {
                                        for (GroupHistory mGroup : h.groupHistories)
                                        {
                                            if (mGroup.groupId.equals(entity.getUuid()))
                                            {
                                                caption = mGroup.value;
                                                break;
                                            }
                                        }
                                    } else if (entity instanceof Variable2 && h.variableHistories != null)
                                    {
                                        for (VariableHistory variable : h.variableHistories)
                                        {
                                            if (variable.variableId.equals(entity.getUuid()))
                                            {
                                                caption = variable.value;
                                                break;
                                            }
                                        }
                                    }
                                    if (caption != null)
                                    {
                                        // If the parser caption is not found, the parser column is
                                        // left empty rather than null.
                                        String name = DatabaseManager.getInstance().findParserCaption(h.parserId);

                                        String[] tmp = new String[8];
                                        tmp[0] = sDate;
                                        tmp[1] = DateUtils.getInstance().formatShortDate(fdate);
                                        tmp[2] = entity instanceof Group2 ? ((Group2) entity).caption : ((Variable2) entity).caption;
                                        tmp[3] = (name == null) ? "" : name;
                                        // Column 4 holds the day's value after aggregation, which
                                        // repeats on each row of that day. Column 5 holds this
                                        // message's raw text value.
                                        tmp[4] = NumberFormatter.formatNumber(value, null);
                                        tmp[5] = caption;
                                        tmp[6] = DateUtils.getInstance().formatFullDateTime(h.date);
                                        // Replaces CRLF, CR and LF with a single space each, so
                                        // the message text holds no line breaks.
                                        tmp[7] = h.message.replaceAll("\\r\\n|\\r|\\n", " ");

                                        result.add(tmp);
                                    }
                                }
                            }
                        }
                    }
                }
                i++;
            }
        }
        return result;
    }

    /**
     * Works out the range for a period counted back from now: 0 is the current day, week, month or
     * year, and 1 is the one before it. The start is always at midnight and the end at
     * 23:59:59.999.
     */
    public DateRange getPeriod(Statistic2 statistic, int period)
    {
        DateRange result = new DateRange();

        int last_days = 0;

        Calendar dateInterval = Calendar.getInstance();
        Calendar dateMax = Calendar.getInstance();

        dateInterval.set(Calendar.HOUR_OF_DAY, 0);
        dateInterval.set(Calendar.MINUTE, 0);
        dateInterval.set(Calendar.SECOND, 0);
        dateInterval.set(Calendar.MILLISECOND, 0);

        dateMax.set(Calendar.HOUR_OF_DAY, 23);
        dateMax.set(Calendar.MINUTE, 59);
        dateMax.set(Calendar.SECOND, 59);
        dateMax.set(Calendar.MILLISECOND, 999);

        // With a null statistic, or a type not listed below, the range is today.
        if (statistic != null)
        {
            switch (statistic.getType())
            {
                case DAY:
                    dateInterval.add(Calendar.DATE, -period);
                    dateMax.add(Calendar.DATE, -period);
                    break;

                case WEEK:
                    dateInterval.add(Calendar.WEEK_OF_YEAR, -period);
                    // Example, with weeks starting on Monday: on a Wednesday with period 1, both
                    // ends move back to the previous Wednesday. Then they are set to that week's
                    // Monday, and the end gets 6 days more to reach Sunday 23:59:59.999.
                    dateInterval.set(Calendar.DAY_OF_WEEK, dateInterval.getFirstDayOfWeek());

                    dateMax.add(Calendar.WEEK_OF_YEAR, -period);
                    dateMax.set(Calendar.DAY_OF_WEEK, dateMax.getFirstDayOfWeek());
                    dateMax.add(Calendar.DATE, 6);
                    break;

                case MONTH:
                    dateInterval.add(Calendar.MONTH, -period);
                    dateInterval.set(Calendar.DAY_OF_MONTH, 1);

                    dateMax.add(Calendar.MONTH, -period);
                    // The maximum is read after the month shift, so for February the end is the
                    // 28th or 29th.
                    dateMax.set(Calendar.DAY_OF_MONTH, dateMax.getActualMaximum(Calendar.DAY_OF_MONTH));

                    break;

                case YEAR:
                    dateInterval.add(Calendar.YEAR, -period);
                    dateInterval.set(Calendar.MONTH, 0);
                    dateInterval.set(Calendar.DAY_OF_MONTH, 1);

                    dateMax.add(Calendar.YEAR, -period);
                    // The end is set to December 31 of the shifted year at 23:59:59.999.
                    dateMax.set(Calendar.MONTH, 11);
                    dateMax.set(Calendar.DAY_OF_MONTH, 31);
                    break;

                // The period is ignored here: the range ends tonight and starts the given number
                // of days back. Integer.parseInt throws NumberFormatException if the stored value
                // is not an integer. If the parameter is missing, the range is just today.
                case LAST_DAYS:
                    if (statistic.extension != null)
                    {
                        Parameter param = statistic.extension.getParameter(ParameterKey.DAYS);
                        if (param != null)
                        {
                            last_days = Integer.parseInt(param.value);
                            dateInterval.add(Calendar.DATE, -last_days);
                        }
                    }
                    break;
            }
        }

        result.start = dateInterval;
        result.end = dateMax;
        return result;
    }

    /**
     * Returns the statistic's operands sorted by order number. As a side effect, it loads the
     * range's logs and rebuilds dayEntries. The returned order is the k index that buildExportRows
     * uses for values and entities.
     */
    public ArrayList<ExpressionOperand> getItemsForPeriod(Statistic2 statistic, DateRange dateRange)
    {
        ArrayList<ExpressionOperand> operands = new ArrayList<>();
        if (statistic.expression != null && statistic.expression.operands != null)
        {
            operands.addAll(statistic.expression.operands);
        }

        Collections.sort(operands, new OrderNumberComparator());

        // Distinct parsers of the numeric operands
        ArrayList<String> externalIds = new ArrayList();
        // Only groups and variables of NUMBER type add their parser, and each parser uuid is added
        // once. Non-numeric operands are still returned, but their logs are loaded only if they
        // share a parser with a numeric one.
        for (ExpressionOperand operand : operands)
        {
            Parser2 parser = null;
            switch (operand.getType())
            {
                case GROUP:
                    Group2 group = DatabaseManager.getInstance().findGroup(operand.entityId);
                    if (group != null && group.getType() == ValueType.NUMBER)
                    {
                        if (!externalIds.contains(group.parser.getUuid()))
                        {
                            parser = group.parser;
                        }
                    }
                    break;
                case VARIABLE:
                    Variable2 variable = DatabaseManager.getInstance().findVariable(operand.entityId);
                    if (variable != null && variable.getType() == ValueType.NUMBER)
                    {
                        if (!externalIds.contains(variable.parser.getUuid()))
                        {
                            parser = variable.parser;
                        }
                    }
                    break;
            }

            if (parser != null) externalIds.add(parser.getUuid());
        }

        periodMessages = new ArrayList<>();
        for (String idExternal : externalIds)
        {
            // Collects logs parser by parser, so the combined list is sorted again by date
            // afterwards.
            periodMessages.addAll(DatabaseManager.getInstance().findLogsBetween(idExternal, dateRange.start.getTime(), dateRange.end.getTime()));
        }
        Collections.sort(periodMessages, new ParserHistoryDateComparator());

        // Passes dateRange.start as the loop cursor, so when this returns it points to the day
        // after the range.
        fillDailyEntries(operands, dateRange.start, dateRange.end);

        return operands;
    }

    /**
     * Reduces each day's messages to one value for the operand, using the statistic's calculation
     * type. Keys run from 0 in day order, and a day without a value still gets a key with null.
     */
    public TreeMap<Integer, Double> getDailyValues(ExpressionOperand operand, Statistic2 statistic)
    {
        TreeMap<Integer, Double> values = new TreeMap<>();

        int i = 0;
        for (java.util.Date fdate : dayEntries.keySet())
        {
            ArrayList<ParserHistory> messages = dayEntries.get(fdate);
            // An empty day gets null instead of being skipped, so the keys stay in step with the
            // day positions in dayEntries.
            if (messages.size() != 0)
            {
                Double value = null;
                for (ParserHistory h : messages)
                {
                    Double dValue = null;
                    switch (operand.getType())
                    {
                        case GROUP:
                            if (h.groupHistories != null && h.getType() != MessageType.VARIABLE_CLEAR)
                            {
                                ArrayList<GroupHistory> tmp = new ArrayList<>();
                                tmp.addAll(h.groupHistories);
                                for (GroupHistory mGroup : tmp)
                                {
                                    // If a message carries the same id more than once, the last
                                    // entry wins, because dValue is overwritten.
                                    if (mGroup.groupId.equals(operand.entityId))
                                    {
                                        dValue = NumberFormatter.parseDoubleOrNull(mGroup.value);
                                    }
                                }
                            }
                            break;
                        case VARIABLE:
                            if (h.variableHistories != null)
                            {
                                ArrayList<VariableHistory> tmp = new ArrayList<>();
                                tmp.addAll(h.variableHistories);
                                for (VariableHistory variable : tmp)
                                {
                                    if (variable.variableId.equals(operand.entityId))
                                    {
                                        dValue = NumberFormatter.parseDoubleOrNull(variable.value);
                                    }
                                }
                            }
                            break;
                    }

                    // Values that do not parse as numbers give null and are left out of the
                    // aggregate.
                    if (dValue != null)
                    {
                        switch (statistic.getCalculationType())
                        {
                            case MAX:
                                if (value == null || value < dValue)
                                {
                                    value = dValue;
                                }
                                break;
                            case MIN:
                                if (value == null || value > dValue)
                                {
                                    value = dValue;
                                }
                                break;
                            case SUM:
                                // Example: values 3 and 4.5 on the same day give 7.5.
                                value = value == null ? dValue : value + dValue;
                                break;
                            // Keeps the first value met in the day's message order, which is the
                            // ParserHistoryDateComparator order set when the day was filled.
                            case LAST:
                                if (value == null)
                                {
                                    value = dValue;
                                }
                                break;
                        }
                    }
                }

                // Both branches put a key, so the map ends up with exactly one key per day in
                // dayEntries.
                if (value != null)
                {
                    values.put(i, value);
                }
                else
                {
                    values.put(i,  null);
                }
            }
            else
            {
                values.put(i, null);
            }
            i++;
        }

        return values;
    }

    /**
     * Adds up every non-null daily value of every operand over one period. Example: daily values
     * [2, null, 5] for one operand and [1] for another give 8. The result is 0 for a null
     * statistic or when there is no data.
     */
    public Double getPeriodTotal(Statistic2 statistic, int period)
    {
        Double result = 0d;
        if (statistic != null)
        {
            DateRange dateRange = getPeriod(statistic, period);
            ArrayList<ExpressionOperand> operands = getItemsForPeriod(statistic, dateRange);

            for (ExpressionOperand operand : operands)
            {
                TreeMap<Integer, Double> value_map = getDailyValues(operand, statistic);
                for (Integer i : value_map.keySet())
                {
                    if (value_map.get(i) != null)
                    {
                        result += value_map.get(i);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Writes a CSV with an eight-column header, followed by the rows for one period or, when
     * period is negative, for all past periods.
     */
    public void exportStatistics(Statistic2 statistic, int period)
    {
        ArrayList<String[]> data = new ArrayList<>();
        String header[] = new String[8];
        header[0] = context.getString(R.string.export_period);
        header[1] = context.getString(R.string.export_day);
        header[2] = context.getString(R.string.export_entity);
        header[3] = context.getString(R.string.export_parser);
        header[4] = context.getString(R.string.export_day_value);
        header[5] = context.getString(R.string.export_item_value);
        header[6] = context.getString(R.string.export_message_date);
        header[7] = context.getString(R.string.export_message);
        data.add(header);

        // LAST_DAYS always exports once, because its range does not depend on the period. A walk
        // back would get the same range every time and never reach the break.
        if (statistic.getType() == StatisticType.LAST_DAYS || period >= 0)
        {
            DateRange dateRange = getPeriod(statistic, period);
            data.addAll(buildExportRows(statistic, dateRange));
        }
        else
        {
            // A negative period exports every period back to the oldest logged message
            int i = 0;
            DateRange dateRange;
            // The oldest log sets how far back the walk goes.
            ParserHistory oldest = DatabaseManager.getInstance().findOldestLog();
            // Walks back from the current period (0, 1, 2 ...) and stops at the first range whose
            // end is not after the oldest log. The range that contains the oldest message is still
            // exported, because its end lies after that message. With no log at all nothing is
            // exported.
            while (oldest != null)
            {
                dateRange = getPeriod(statistic, i++);
                if (dateRange.end.getTimeInMillis() > oldest.date.getTime())
                {
                    data.addAll(buildExportRows(statistic, dateRange));
                }
                else
                {
                    break;
                }
            }
        }

        // A list holding only the header means no rows were found. In that case a message is shown
        // instead of writing a file.
        if (data.size() > 1)
        {
            App.getFileStorage().exportCsv(statistic.caption, data);
        }
        else
        {
            ToastNotifier.getInstance().showResourceMessage(R.string.message_no_export_data);
        }
    }

}
