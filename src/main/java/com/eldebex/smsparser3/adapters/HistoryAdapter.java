/*
 * Renders message history entries, each with its date, message text, type label and optional phone
 * number, followed by group and variable lines. The group and variable definitions come from the
 * separate historyItems parser list given to the constructor, and every parser in that list is
 * walked for each row. A value recorded in the entry overrides the definition's default, and
 * DATETIME values are formatted by DateUtils. The constructor passes 0 as the menu resource to
 * BaseListAdapter.
 */
package com.eldebex.smsparser3.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.viewholders.BaseViewHolder;
import com.eldebex.smsparser3.viewholders.DetailViewHolder;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.GroupHistory;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model2.VariableHistory;
import com.eldebex.smsparser3.sort.GroupOrderComparator;
import com.eldebex.smsparser3.sort.VariableOrderComparator;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model.type.MessageType;
import com.eldebex.smsparser3.util.DateUtils;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HistoryAdapter extends BaseListAdapter {

    /**
     * Parsers whose groups and variables supply the captions, defaults, types and ordering for the
     * detail lines of every row; the list is kept by reference, not copied.
     */
    private final ArrayList<Parser2> historyItems;

    public HistoryAdapter(Context context, BaseFragment fragment, EmptyRecyclerView listView,
                          List<Entity> items, ArrayList<Parser2> historyItems) {
        super(context, fragment, listView, 0, false, R.layout.list_item_parser_history, items);
        this.historyItems = historyItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = createItemView();
        return new DetailViewHolder(itemView);
    }

    @Override
    public void fillItem(BaseViewHolder baseViewHolder, int position) {
        final DetailViewHolder viewHolder = (DetailViewHolder) baseViewHolder;
        // Items are cast to ParserHistory, so only history entries or nulls may be in the list.
        ParserHistory item = (ParserHistory) items.get(position);
        if (item != null) {
            // The entry date is always shown in full date-time form.
            viewHolder.date.setText(DateUtils.getInstance().formatFullDateTime(item.date));
            viewHolder.sms.setText(item.message);

            // The phone line appears only for SMS entries with a number; otherwise it is hidden
            // and its text cleared, so a recycled row keeps no earlier number.
            if (item.getType() == MessageType.SMS && item.phoneNumber != null) {
                viewHolder.phoneView.setVisibility(View.VISIBLE);
                viewHolder.phoneNumber.setText(item.phoneNumber);
            } else {
                viewHolder.phoneView.setVisibility(View.GONE);
                viewHolder.phoneNumber.setText(null);
            }

            // Variable-clear entries hide the message view; the others show it, since a recycled
            // row may have hidden it.
            if (item.getType() == MessageType.VARIABLE_CLEAR) {
                viewHolder.sms.setVisibility(View.GONE);
            } else {
                viewHolder.sms.setVisibility(View.VISIBLE);
            }

            switch (item.getType()) {
                case SMS:
                    viewHolder.type.setText(context.getResources().getString(R.string.sms));
                    break;
                case USSD:
                    viewHolder.type.setText(context.getResources().getString(R.string.ussd));
                    break;
                case VARIABLE_CLEAR:
                    viewHolder.type.setText(context.getResources().getString(R.string.variable));
                    break;
            }

            // Holders are recycled, so the detail lines from the previous bind are removed and
            // both headers hidden before rebuilding. A header turns visible again as soon as its
            // parser list has at least one entry, even if no line ends up added under it.
            viewHolder.groupLayout.removeAllViews();
            viewHolder.variableLayout.removeAllViews();
            viewHolder.group.setVisibility(View.GONE);
            viewHolder.variable.setVisibility(View.GONE);

            final LayoutInflater inflater = LayoutInflater.from(context);
            for (Parser2 parser : historyItems) {
                // Group lines are left out for variable-clear entries, while the variable lines
                // below are still shown for every type.
                if (parser.groups != null && item.getType() != MessageType.VARIABLE_CLEAR) {
                    // Sorting a copy keeps the parser's own group list in its stored order.
                    ArrayList<Group2> groups = new ArrayList<>();
                    groups.addAll(parser.groups);
                    Collections.sort(groups, new GroupOrderComparator());

                    for (Group2 group : groups) {
                        viewHolder.group.setVisibility(View.VISIBLE);
                        // a value recorded in the history entry replaces the default one
                        String value = group.defaultValue;

                        if (item.groupHistories != null) {
                            for (GroupHistory hist : item.groupHistories) {
                                // Entries are matched by UUID, and the first matching history
                                // record wins.
                                if (hist.groupId.equals(group.getUuid())) {
                                    value = hist.value;
                                    break;
                                }
                            }
                        }

                        // A non-empty DATETIME value is read as a long. Text that does not parse
                        // leaves 0, which is then formatted with the group's dateTimeFormat like
                        // any other timestamp.
                        if (value != null && !value.isEmpty() && group.getType() == ValueType.DATETIME) {
                            long dateValue = 0;
                            try {
                                dateValue = Long.parseLong(value);
                            } catch (Exception e) {
                            }

                            value = DateUtils.formatTimestamp(dateValue, group.dateTimeFormat);
                        }

                        // Only non-empty values produce a line. For example, caption Balance with
                        // value 12 adds "Balance: 12", while an empty value adds nothing.
                        if (value != null && !value.isEmpty()) {
                            // Inflating against groupLayout with attachToRoot false gives the view
                            // that parent's layout params, and addView below attaches it once.
                            TextView textView = (TextView) inflater.inflate(R.layout.layout_text_view, viewHolder.groupLayout, false);
                            textView.setText(group.caption + ": " + value);
                            viewHolder.groupLayout.addView(textView);
                        }
                    }
                }

                if (parser.variables != null) {
                    // Sorted copy, ordered by VariableOrderComparator.
                    ArrayList<Variable2> variables = new ArrayList<>();
                    variables.addAll(parser.variables);
                    Collections.sort(variables, new VariableOrderComparator());
                    for (Variable2 variable : variables) {
                        viewHolder.variable.setVisibility(View.VISIBLE);
                        // a value recorded in the history entry replaces the default one
                        String value = variable.defaultValue;

                        if (item.variableHistories != null) {
                            for (VariableHistory hist : item.variableHistories) {
                                // As for groups, the first history record with the variable's UUID
                                // supplies the value.
                                if (hist.variableId.equals(variable.getUuid())) {
                                    value = hist.value;
                                    break;
                                }
                            }
                        }

                        // Same DATETIME handling as for groups, using the variable's own
                        // dateTimeFormat; an unparsable value becomes 0 before formatting.
                        if (value != null && !value.isEmpty() && variable.getType() == ValueType.DATETIME) {
                            long dateValue = 0;
                            try {
                                dateValue = Long.parseLong(value);
                            } catch (Exception e) {
                            }

                            value = DateUtils.formatTimestamp(dateValue, variable.dateTimeFormat);
                        }

                        if (value != null && !value.isEmpty()) {
                            TextView textView = (TextView) inflater.inflate(R.layout.layout_text_view, viewHolder.variableLayout, false);
                            textView.setText(variable.caption + ": " + value);
                            viewHolder.variableLayout.addView(textView);
                        }
                    }
                }
            }
        }
    }
}
