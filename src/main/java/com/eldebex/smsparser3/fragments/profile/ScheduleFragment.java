/*
 * Edits the time and calendar fields of a schedule operand and hands the result to a Listener. The
 * operand arrives as a parcelable argument set by newInstance and read in onCreate. onCreateView
 * shows only the pickers that fit the operand's type and fills them from its extension parameters.
 * On DONE, onAction checks the selection through validateRequiredFields, rewrites the extension
 * from the pickers and calls onSaved, while the home button calls onCancelled instead. Values go
 * into the extension as parameters keyed by ParameterKey and are parsed back as integers when the
 * view is built.
 */
package com.eldebex.smsparser3.fragments.profile;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.views.MonthView;
import com.eldebex.smsparser3.views.WeekView;
import com.eldebex.smsparser3.views.YearView;
import com.eldebex.smsparser3.views.BottomToolbar;

import java.util.ArrayList;

public final class ScheduleFragment extends BaseFragment {
    /**
     * Callbacks to the host: onSaved receives the same operand object this fragment holds, after
     * its extension was rewritten; onCancelled is sent from the home button.
     */
    public interface Listener {
        void onSaved(ExpressionOperand entity);

        void onCancelled();
    }

    public ScheduleFragment() {
    }

    /**
     * The operand travels in the arguments bundle under the key that onCreate reads, and its type
     * later decides which views onCreateView shows.
     */
    public static ScheduleFragment newInstance(final ExpressionOperand entity) {
        ScheduleFragment fragment = new ScheduleFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Set by the host after creation and cleared in onDetach; while it is null, DONE still
     * validates but saves nothing, and home sends nothing.
     */
    public Listener listener;

    /**
     * The operand being edited, read from the arguments in onCreate; onAction writes the picked
     * values into its extension in place.
     */
    private ExpressionOperand entity;

    private TimePicker timePicker;
    private DatePicker datePicker;
    private WeekView weekView;
    private MonthView monthView;
    private YearView yearView;

    /**
     * Both repeat views are hidden for every type except SCHEDULE_REPEATED, where repeatEditText
     * holds the period text.
     */
    private View repeatView;
    private EditText repeatEditText;

    /**
     * Only DONE is handled here; any other action falls out of the switch without effect.
     */
    @Override
    public void onAction(@NonNull final EditorAction action, final String extra) {
        switch (action) {
            case DONE:
                if (validateRequiredFields()) {
                    if (listener != null) {
                        Listener l = listener;
                        // An operand without an extension gets a new one, so the parameters below
                        // have somewhere to go.
                        if (entity.extension == null) {
                            entity.extension = new Extension();
                        }

                        // Called before any parameter is written, so whatever clearParameters
                        // removes cannot mix with the values added below.
                        entity.extension.clearParameters();
                        // Hour and minute are written for every type, and for SCHEDULE_DAILY they
                        // are all that is written, since that type has no case below;
                        // getCurrentHour gives 0 to 23.
                        entity.extension.addIntParameter(ParameterKey.HOUR, timePicker.getCurrentHour());
                        entity.extension.addIntParameter(ParameterKey.MINUTE, timePicker.getCurrentMinute());
                        switch (entity.getType()) {
                            case SCHEDULE_WEEKLY:
                                // Each selected weekday is written with setIntParameter under
                                // DAY_WEEK; onCreateView reads them back as a list with
                                // getParameters(DAY_WEEK).
                                for (int d : weekView.getWeekDays()) {
                                    entity.extension.setIntParameter(ParameterKey.DAY_WEEK, d);
                                }
                                break;
                            case SCHEDULE_REPEATED:
                                // The period is stored as the raw text of the field, with no
                                // parsing here, and onCreateView puts the same text back.
                                entity.extension.addParameter(ParameterKey.PERIOD, repeatEditText.getText().toString(), true);
                                break;
                            case SCHEDULE_MONTHLY:
                                for (int d : monthView.getDays()) {
                                    entity.extension.setIntParameter(ParameterKey.DAY, d);
                                }
                                break;
                            case SCHEDULE_YEARLY:
                               // A yearly schedule reuses monthView for its days, so it writes
                               // under DAY and MONTH, the same keys that the monthly and one-time
                               // cases use.
                               for (int d : monthView.getDays()) {
                                   entity.extension.setIntParameter(ParameterKey.DAY, d);
                               }

                               for (int m : yearView.getMonth()) {
                                   entity.extension.setIntParameter(ParameterKey.MONTH, m);
                               }
                               break;
                            case SCHEDULE_ONCE:
                                // DatePicker.getMonth is zero-based, so March is saved as 2;
                                // updateDate in onCreateView takes the same zero-based month, so
                                // the value round-trips.
                                entity.extension.addIntParameter(ParameterKey.DAY, datePicker.getDayOfMonth());
                                entity.extension.addIntParameter(ParameterKey.MONTH, datePicker.getMonth());
                                entity.extension.addIntParameter(ParameterKey.YEAR, datePicker.getYear());
                                break;
                        }
                        l.onSaved(entity);
                    }
                }
                break;
        }
    }

    /**
     * Adds schedule checks after the base checks: weekly needs at least one weekday, monthly at
     * least one day, and yearly at least one day and one month. Other types keep the base result.
     */
    @Override
    public boolean validateRequiredFields() {
        boolean result = super.validateRequiredFields();
        if (result) {
            switch (entity.getType()) {
                case SCHEDULE_MONTHLY:
                    result = monthView.hasSelectedDays();
                    break;
                case SCHEDULE_WEEKLY:
                    result = weekView.getWeekDays().size() > 0;
                    break;
                case SCHEDULE_YEARLY:
                    result = monthView.hasSelectedDays();
                    if (result) {
                        result = yearView.getMonth().size() > 0;
                    }
                    break;
            }

            // The schedule error is shown only when the base checks passed and a schedule check
            // failed, for example a monthly schedule with no day selected; a failing base check
            // returns false without this toast.
            if (! result) {
                ToastNotifier.getInstance().showResourceError(R.string.error_schedule);
            }
        }

        return result;
    }

    /**
     * Leaving by the home button keeps the operand as it was, because the extension is written
     * only on DONE.
     */
    @Override
    protected void onHomePressed() {
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public String getScreenTitle() {
        return getActivity().getResources().getString(R.string.title_schedule);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        entity = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout must contain every id looked up below, because the switch that follows calls
        // setVisibility on these views.
        View p = createContentView(inflater, container, R.layout.fragment_profile_schedule, new BottomToolbar.State(false, false, true, null), 0, 0);
        timePicker = p.findViewById(R.id.timePickerTime);
        datePicker = p.findViewById(R.id.datePickerDate);
        weekView = p.findViewById(R.id.viewWeek);
        monthView = p.findViewById(R.id.viewMonth);
        yearView = p.findViewById(R.id.viewYear);
        repeatView = p.findViewById(R.id.repeatView);
        repeatEditText = p.findViewById(R.id.editTextRepeat);
        // This changes only the display; getCurrentHour still returns 0 to 23.
        timePicker.setIs24HourView(true);

        // Every view that does not belong to the operand's type is hidden. For example,
        // SCHEDULE_YEARLY keeps the time picker, monthView for days and yearView for months.
        switch (entity.getType()) {
            case SCHEDULE_DAILY:
                datePicker.setVisibility(View.GONE);
                // falls through: a daily schedule shows only the time
            case SCHEDULE_ONCE:
                weekView.setVisibility(View.GONE);
                monthView.setVisibility(View.GONE);
                yearView.setVisibility(View.GONE);
                repeatView.setVisibility(View.GONE);
                repeatEditText.setVisibility(View.GONE);

                break;
            case SCHEDULE_WEEKLY:
                datePicker.setVisibility(View.GONE);
                monthView.setVisibility(View.GONE);
                yearView.setVisibility(View.GONE);
                repeatView.setVisibility(View.GONE);
                repeatEditText.setVisibility(View.GONE);
                break;
            case SCHEDULE_MONTHLY:
                datePicker.setVisibility(View.GONE);
                weekView.setVisibility(View.GONE);
                yearView.setVisibility(View.GONE);
                repeatView.setVisibility(View.GONE);
                repeatEditText.setVisibility(View.GONE);
                break;
            case SCHEDULE_YEARLY:
                datePicker.setVisibility(View.GONE);
                weekView.setVisibility(View.GONE);
                repeatView.setVisibility(View.GONE);
                repeatEditText.setVisibility(View.GONE);
                break;
            case SCHEDULE_REPEATED:
                datePicker.setVisibility(View.GONE);
                weekView.setVisibility(View.GONE);
                monthView.setVisibility(View.GONE);
                yearView.setVisibility(View.GONE);
                break;
        }

        // Without an extension the pickers keep their defaults, such as the current date in the
        // DatePicker.
        if (entity.extension != null) {
            Parameter h = entity.extension.getParameter(ParameterKey.HOUR);
            Parameter n = entity.extension.getParameter(ParameterKey.MINUTE);

            // The time is restored only when both hour and minute exist; the stored strings are
            // parsed with Integer.valueOf.
            if (h != null && n != null) {
                timePicker.setCurrentHour(Integer.valueOf(h.value));
                timePicker.setCurrentMinute(Integer.valueOf(n.value));
            }

            // Each case reads back exactly the keys that onAction writes for that type, using
            // getParameters for list-valued keys and getParameter for single values.
            switch (entity.getType()) {
                case SCHEDULE_WEEKLY: {
                    ArrayList<Parameter> wl = entity.extension.getParameters(ParameterKey.DAY_WEEK);
                    ArrayList<Integer> wlI = new ArrayList<>();
                    for (Parameter w : wl) {
                        wlI.add(Integer.valueOf(w.value));
                    }
                    weekView.setWeekDays(wlI);
                    break;
                }
                case SCHEDULE_REPEATED:
                    Parameter p1 = entity.extension.getParameter(ParameterKey.PERIOD);
                    if (p1 != null) {
                        repeatEditText.setText(p1.value);
                    }
                    break;
                case SCHEDULE_MONTHLY:
                    ArrayList<Parameter> ml = entity.extension.getParameters(ParameterKey.DAY);
                    ArrayList<Integer> mlI = new ArrayList<>();
                    for (Parameter w : ml) {
                        mlI.add(Integer.valueOf(w.value));
                    }
                    monthView.setDays(mlI);
                    break;
                case SCHEDULE_YEARLY:
                    ArrayList<Parameter> dl = entity.extension.getParameters(ParameterKey.DAY);
                    ArrayList<Integer> dlI = new ArrayList<>();
                    for (Parameter w : dl) {
                        dlI.add(Integer.valueOf(w.value));
                    }
                    monthView.setDays(dlI);

                    ArrayList<Parameter> yl = entity.extension.getParameters(ParameterKey.MONTH);
                    ArrayList<Integer> ylI = new ArrayList<>();
                    for (Parameter w : yl) {
                        ylI.add(Integer.valueOf(w.value));
                    }
                    yearView.setMonth(ylI);
                    break;
                case SCHEDULE_ONCE:
                    Parameter p3 = entity.extension.getParameter(ParameterKey.DAY);
                    Parameter p2 = entity.extension.getParameter(ParameterKey.YEAR);
                    Parameter p4 = entity.extension.getParameter(ParameterKey.MONTH);
                    // The date is set only when day, month and year are all present; updateDate
                    // takes year, month, day in that order.
                    if (p3 != null && p2 != null && p4 != null) {
                        datePicker.updateDate(Integer.valueOf(p2.value), Integer.valueOf(p4.value), Integer.valueOf(p3.value));
                    }
                    break;
            }
        }

        return p;
    }

    /**
     * Dropping the listener on detach keeps onAction and onHomePressed from calling a host that is
     * gone.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }
}
