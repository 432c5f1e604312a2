/*
 * Drives HistoryActivity through one scenario on a parser stored directly through DatabaseManager.
 * The parser has a number group, a variable with default "0", and two parsed SMS logs in one open
 * period. The activity opens with the parser in its ENTITY extra. Rows of the messages list and of
 * the expandable variables list are then bound by hand and their texts checked. Both CSV exports
 * are run from the history menu, and each file is read back and deleted. Finally the variable is
 * cleared, and the test checks the new period, the stored default and the extra history row. The
 * activity field is shared with the export helper, which clicks its menu.
 */
package com.eldebex.smsparser3.activities;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model.type.MessageType;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.Period;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.views.EmptyExpandableListView;
import com.eldebex.smsparser3.views.EmptyRecyclerView;
import com.opencsv.CSVReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static com.eldebex.smsparser3.TestSupport.choose;
import static com.eldebex.smsparser3.TestSupport.waitFor;
import static com.eldebex.smsparser3.database.StatisticHistoryDatabase.group;
import static com.eldebex.smsparser3.database.StatisticHistoryDatabase.log;
import static com.eldebex.smsparser3.database.StatisticHistoryDatabase.parser;
import static com.eldebex.smsparser3.database.StatisticHistoryDatabase.put;
import static com.eldebex.smsparser3.database.StatisticHistoryDatabase.variable;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * HistoryActivity as the parsers list starts it: a parser's messages and variables, the two
 * exports, and clearing a variable.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    private HistoryActivity activity;

    /**
     * Only marks external storage as mounted before each test, because the exports write under
     * Environment.getExternalStorageDirectory().
     */
    @Before
    public void openDatabase() throws Exception {
        // the files go to the phone's external storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Runs an export from the history menu and reads the file it writes. */
    private List<String[]> export(int itemId) throws Exception {
        // The wait below passes only when this folder holds exactly one file, so a file left from
        // an earlier export would make the count two and end in a timeout.
        File dir = new File(Environment.getExternalStorageDirectory(), "SmsParser/Export");
        // Opens the history popup menu; choose then clicks the given item of the popup that was
        // opened last.
        shadowOf(activity).clickMenuItem(R.id.menu_history);
        choose(itemId);
        waitFor(() -> dir.listFiles() != null && dir.listFiles().length == 1);
        File file = dir.listFiles()[0];
        try (CSVReader reader = new CSVReader(new FileReader(file))) {
            // readAll returns every row of the file, including the leading row that the assertions
            // skip by starting at index 1.
            return reader.readAll();
        } finally {
            // two exports within a second share a file name
            file.delete();
        }
    }

    /**
     * Reads the shown text of the view with this id inside a bound row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void messagesVariablesExportsAndClearingAVariable() throws Exception {
        // two SMS parsed for the parser, stored as the parse stores them; both before the clear below
        Parser2 parser = parser("Bank");
        // A NUMBER group, so the stored "4.0" and "2.5" are the values the messages tab and the
        // parser export show.
        Group2 amount = group(parser, "Amount", ValueType.NUMBER);
        // The default "0" is the value a clear later starts the new period at.
        Variable2 balance = variable(parser, "Balance", "0");
        DatabaseManager.getInstance().saveParser(parser);
        Period period = new Period();
        period.isOpen = true;
        // An open period that began three days ago (3 × 86400000 ms), tied to the variable by its
        // UUID; both logs put their balance into it.
        period.startDate = new Date(System.currentTimeMillis() - 3 * 86400000L);
        period.variableId = balance.getUuid();
        ParserHistory first = log(parser, MessageType.SMS, -2, 10, "Paid 2.5");
        put(first, amount, "2.5");
        // The balance runs 2.5 after the first message and 6.5 after the second (2.5 + 4.0), so
        // 6.5 is the latest value checked later.
        put(first, balance, "2.5", period);
        DatabaseManager.getInstance().saveLog(first);
        ParserHistory second = log(parser, MessageType.SMS, -1, 9, "Paid 4");
        put(second, amount, "4.0");
        put(second, balance, "6.5", period);
        DatabaseManager.getInstance().saveLog(second);

        // "history" on the parser's row in the list
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class);
        // The parser passed is the one read back from the database, not the local object built
        // above.
        intent.putExtra("com.eldebex.smsparser3.extra.ENTITY", DatabaseManager.getInstance().getAllParsers().get(0));
        activity = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        ExpandableListView variables = ((EmptyExpandableListView) activity.findViewById(R.id.expandableViewEntities)).getListView();
        // The variables adapter is set only once loading has delivered, so the messages adapter
        // can be read right after without waiting again.
        waitFor(() -> variables.getExpandableListAdapter() != null);

        // the messages tab: both messages, newest first, with their values
        RecyclerView messages = ((EmptyRecyclerView) activity.findViewById(R.id.viewEntities)).getRecyclreView();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = messages.getAdapter();
        assertEquals(2, adapter.getItemCount());
        // View type 0 and position 0: the list is newest first, so this row is "Paid 4".
        RecyclerView.ViewHolder holder = adapter.createViewHolder(messages, 0);
        adapter.bindViewHolder(holder, 0);
        assertEquals("Paid 4", text(holder.itemView, R.id.textViewSms));
        // The first child of each container holds "caption: value" for the message's group and
        // variable.
        assertEquals("Amount: 4.0", ((TextView) ((ViewGroup) holder.itemView.findViewById(R.id.linearLayoutGroup)).getChildAt(0)).getText().toString());
        assertEquals("Balance: 6.5", ((TextView) ((ViewGroup) holder.itemView.findViewById(R.id.linearLayoutVariable)).getChildAt(0)).getText().toString());

        // the variables tab: the variable's latest value, and its period with that value
        ExpandableListAdapter periods = variables.getExpandableListAdapter();
        // A null convertView makes the adapter inflate a fresh group row.
        View row = periods.getGroupView(0, false, null, variables);
        assertEquals("Balance", text(row, R.id.textViewCaption));
        assertEquals("6.5", text(row, R.id.textViewValue));
        // One child, the single open period.
        assertEquals(1, periods.getChildrenCount(0));
        assertEquals("6.5", text(periods.getChildView(0, 0, true, null, variables), R.id.textViewValue));

        // the parser export: each message's values
        List<String[]> rows = export(R.id.menu_export_parser);
        // Five rows: the leading row plus 2 messages × 2 values. subList(1, 5) compares columns 1
        // to 4 and leaves column 0 out. The order is newest message first, with the group before
        // the variable.
        assertEquals(5, rows.size());
        assertEquals(Arrays.asList("Paid 4", "SMS", "Amount", "4.0"), Arrays.asList(rows.get(1)).subList(1, 5));
        assertEquals(Arrays.asList("Paid 4", "SMS", "Balance", "6.5"), Arrays.asList(rows.get(2)).subList(1, 5));
        assertEquals(Arrays.asList("Paid 2.5", "SMS", "Amount", "2.5"), Arrays.asList(rows.get(3)).subList(1, 5));
        assertEquals(Arrays.asList("Paid 2.5", "SMS", "Balance", "2.5"), Arrays.asList(rows.get(4)).subList(1, 5));

        // the variables export: the variable's period with its value
        rows = export(R.id.menu_export_variables);
        // Two rows: the leading row and the variable's one period, whose value sits in column 1.
        assertEquals(2, rows.size());
        assertEquals("6.5", rows.get(1)[1]);

        // "clear" in the variable's menu: a new period starts at the default value
        periods.getGroupView(0, false, null, variables).findViewById(R.id.buttonItemMenu).performClick();
        choose(R.id.menu_clear);
        // Compares by reference: a different adapter instance means the list was reloaded after
        // the clear.
        waitFor(() -> variables.getExpandableListAdapter() != periods);
        ExpandableListAdapter cleared = variables.getExpandableListAdapter();
        assertEquals("0", text(cleared.getGroupView(0, false, null, variables), R.id.textViewValue));
        // Two periods now, the earlier one and the new one at the default.
        assertEquals(2, cleared.getChildrenCount(0));
        // The store, not only the list, holds "0" for the variable after the clear.
        assertEquals("0", DatabaseManager.getInstance().findLogValue(balance.getUuid(), 0).value);
        // the clear is listed first, without a message; a row recycled from it shows the next SMS
        RecyclerView.Adapter<RecyclerView.ViewHolder> listed = messages.getAdapter();
        // Three entries: the two SMS and the clear's own entry.
        assertEquals(3, listed.getItemCount());
        RecyclerView.ViewHolder recycled = listed.createViewHolder(messages, 0);
        listed.bindViewHolder(recycled, 0);
        assertEquals(View.GONE, recycled.itemView.findViewById(R.id.textViewSms).getVisibility());
        // Binding the same holder to the next position checks that the bind sets textViewSms back
        // to VISIBLE as well as hiding it.
        listed.bindViewHolder(recycled, 1);
        assertEquals(View.VISIBLE, recycled.itemView.findViewById(R.id.textViewSms).getVisibility());
        assertEquals("Paid 4", text(recycled.itemView, R.id.textViewSms));
    }
}
