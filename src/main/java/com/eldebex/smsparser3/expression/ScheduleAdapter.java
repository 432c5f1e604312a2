/*
 * Builds cells for trigger and schedule operands, overriding both hooks that fill a cell. Six
 * schedule token types are described by their next trigger time from AlarmScheduler, formatted as
 * a full date and time, while eleven trigger and schedule types get their own string resources as
 * type labels. Every other type falls back to the base builder for both the description and the
 * label.
 */
package com.eldebex.smsparser3.expression;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.util.AlarmScheduler;
import com.eldebex.smsparser3.util.DateUtils;
import com.eldebex.smsparser3.views.ExpressionView;

public final class ScheduleAdapter extends ExpressionViewBuilder {

    public ScheduleAdapter(BaseFragment fragment) {
        super(fragment);
    }

    @Override
    public View decorateView(View itemView) {
        return itemView;
    }

    @Override
    public View prepareView(View view) {
        // Returns the viewDrag child of the given view, or null if the layout has no view with
        // that id.
        return view.findViewById(R.id.viewDrag);
    }

    @Override
    protected View inflateEntityView(ExpressionOperand item, ExpressionView view) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.grid_item_schedule, view.getGridLayout(), false);
        TextView textViewType = (TextView) itemView.findViewById(R.id.textViewType);
        textViewType.setText(getTypeLabel(item));
        TextView textViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(describeEntity(item));
        return itemView;
    }

    @Override
    public String describeEntity(ExpressionOperand item) {
        // Only schedule tokens have a computed trigger time; parser and group events such as
        // PARSER_PARSED go to the base description.
        if (item.getType() == ScriptToken.SCHEDULE_ONCE ||
            item.getType() == ScriptToken.SCHEDULE_DAILY ||
            item.getType() == ScriptToken.SCHEDULE_WEEKLY ||
            item.getType() == ScriptToken.SCHEDULE_MONTHLY ||
            item.getType() == ScriptToken.SCHEDULE_YEARLY ||
            item.getType() == ScriptToken.SCHEDULE_REPEATED) {
            // The trigger time is computed anew on each call rather than read from a stored value
            // on the operand.
            return DateUtils.getInstance().formatFullDateTime(AlarmScheduler.nextTriggerTime(item).getTime());
        } else {
            return super.describeEntity(item);
        }
    }

    @Override
    protected String getTypeLabel(ExpressionOperand item) {
        // res and resourceId are set together in each matched branch; the final line needs both,
        // so a new branch must assign both or return directly.
        Resources res;
        int resourceId;
        // Example: a SCHEDULE_WEEKLY operand fails the first seven tests and leaves with
        // R.string.expression_schedule_weekly resolved through the activity's resources.
        if (item.getType() == ScriptToken.PARSER_PARSED) {
            res = activity.getResources();
            resourceId = R.string.expression_parser_parsed;
        } else if (item.getType() == ScriptToken.ALL_GROUPS_PARSED) {
            res = activity.getResources();
            resourceId = R.string.expression_all_groups_parsed;
        } else if (item.getType() == ScriptToken.GROUP_PARSED) {
            res = activity.getResources();
            resourceId = R.string.expression_group_parsed;
        } else if (item.getType() == ScriptToken.GROUP_VALUE_CHANGED) {
            res = activity.getResources();
            resourceId = R.string.expression_group_changed;
        } else if (item.getType() == ScriptToken.VARIABLE_VALUE_CHANGED) {
            res = activity.getResources();
            resourceId = R.string.expression_variable_changed;
        } else if (item.getType() == ScriptToken.SCHEDULE_ONCE) {
            res = activity.getResources();
            resourceId = R.string.expression_schedule_once;
        } else if (item.getType() == ScriptToken.SCHEDULE_DAILY) {
            res = activity.getResources();
            resourceId = R.string.expression_schedule_daily;
        } else if (item.getType() == ScriptToken.SCHEDULE_WEEKLY) {
            res = activity.getResources();
            resourceId = R.string.expression_schedule_weekly;
        } else if (item.getType() == ScriptToken.SCHEDULE_MONTHLY) {
            res = activity.getResources();
            resourceId = R.string.expression_schedule_monthly;
        } else if (item.getType() == ScriptToken.SCHEDULE_YEARLY) {
            res = activity.getResources();
            resourceId = R.string.expression_schedule_yearly;
        } else if (item.getType() == ScriptToken.SCHEDULE_REPEATED) {
            res = activity.getResources();
            resourceId = R.string.expression_schedule_repeated;
        } else {
            // Types outside these eleven return the base label without touching res.
            return super.getTypeLabel(item);
        }
        return res.getString(resourceId);
    }

}
