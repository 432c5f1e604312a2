/*
 * Shows the last step of the parser editor, where the user starts a parse of stored SMS for a
 * chosen period and picks one of three delete options. Each parse button opens a yes/no dialog
 * about disabling profiles, and both answers start the parse; the answer only sets the
 * disableProfiles flag passed to Listener. The three ToggleButton fields are shared with
 * ToggleClickListener, which keeps them exclusive, and with every confirm callback, which turns
 * their state into a PeriodFilter. The custom range button goes through PeriodClickListener and
 * PeriodPickerCallback, which read this fragment's package-private fields. The host sets listener
 * and receives the Parser2 restored from the arguments.
 */
package com.eldebex.smsparser3.fragments.variable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model.type.PeriodFilter;
import com.eldebex.smsparser3.model.type.StatisticPeriod;
import com.eldebex.smsparser3.views.BottomToolbar;

import java.util.Calendar;

/**
 * Holds no edit state of its own beyond the Parser2 and the three toggles, so getEntity hands back
 * the restored object unchanged.
 */
public final class FinishFragment extends BaseEditorFragment {

    /**
     * Restored from the arguments in onCreate and passed unchanged to every Listener call,
     * including the ones made by PeriodPickerCallback.
     */
    Parser2 entity;

    /**
     * The Parser2 goes into the arguments Bundle, so it is restored when the fragment is
     * re-created; onCreate reads it back with the same key string, and the two keys must stay
     * identical.
     */
    public static FinishFragment newInstance(Parser2 entity) {
        FinishFragment fragment = new FinishFragment();

        Bundle args = new Bundle();
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Callbacks for the host: onParse for the fixed periods (all, month, week, last) and
     * onParseRange for a picked range. disableProfiles is true when the user confirms the dialog
     * and false when they cancel it.
     */
    public interface Listener {
        void onBack(Parser2 entity);

        void onParseRange(Parser2 entity, Calendar calendar1, Calendar calendar2, StatisticPeriod statPeriod, PeriodFilter filter, boolean disableProfiles);

        void onParse(Parser2 entity, StatisticPeriod statPeriod, PeriodFilter filter, boolean disableProfiles);

        void onDone();
    }

    /**
     * Assigned by the host and cleared in onDetach, so dialog callbacks that arrive after
     * detaching find it null and skip the parse.
     */
    public Listener listener;

    /**
     * Only BACK and DONE are handled here; any other EditorAction falls through the switch and
     * does nothing.
     */
    @Override
    public final void onAction(EditorAction action, String value) {
        switch (action) {
            case BACK:
                if (listener != null) {
                    listener.onBack((Parser2) entity);
                }
                break;

            case DONE:
                if (listener != null) {
                    listener.onDone();
                }
                break;
        }
    }

    /**
     * Sends the toolbar home button to the same onBack callback as the BACK action, but it reads
     * listener without the null check that onAction uses.
     */
    @Override
    protected final void onHomePressed() {
        listener.onBack((Parser2) entity);
    }

    @Override
    public final String getScreenTitle() {
        return getActivity().getResources().getString(R.string.title_finish);
    }

    /**
     * Returns the restored Parser2 as it is, because this screen changes nothing in it before
     * handing it on.
     */
    @Override
    protected final Entity getEntity() {
        return entity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes newInstance was used; without that argument getArguments() has no
        // entity to return.
        entity = (Parser2) getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The constructor flags and the trailing 4 are passed to BaseEditorFragment as they stand,
        // and that class decides what they mean.
        BottomToolbar.State state = new BottomToolbar.State(true, false, true, null);
        View view = createContentView(inflater, container, R.layout.fragment_finish, state, R.menu.menu_parser, 4);

        view.findViewById(R.id.buttonParseAll).setOnClickListener(parseAllClick);
        view.findViewById(R.id.buttonParseMonth).setOnClickListener(parseMonthClick);
        view.findViewById(R.id.buttonParseWeek).setOnClickListener(parseWeekClick);
        view.findViewById(R.id.buttonParseLast).setOnClickListener(parseLastClick);
        view.findViewById(R.id.buttonParsePeriod).setOnClickListener(parsePeriodClick);
        // These fields must be set before any click, because ToggleClickListener and every confirm
        // callback read isChecked or setChecked on all three.
        deleteAllToggle = (ToggleButton) view.findViewById(R.id.buttonDeleteAll);
        deletePeriodToggle = (ToggleButton) view.findViewById(R.id.buttonDeletePeriod);
        deleteNoneToggle = (ToggleButton) view.findViewById(R.id.buttonDeleteNone);
        deleteAllToggle.setOnClickListener(toggleClick);
        deletePeriodToggle.setOnClickListener(toggleClick);
        deleteNoneToggle.setOnClickListener(toggleClick);

        return view;
    }

    /**
     * Dropping listener here is what the null checks in the dialog callbacks rely on, since a
     * dialog can still answer after the fragment is gone.
     */
    @Override
    public final void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * The three toggles work as one radio group through ToggleClickListener. Their checked state
     * is read only when a parse starts, not when a toggle changes.
     */
    ToggleButton deleteAllToggle;
    ToggleButton deletePeriodToggle;
    ToggleButton deleteNoneToggle;

    /**
     * Every fixed-period button follows the same pattern: build the confirm dialog, attach a
     * listener, then show it. The StatisticPeriod constant is the only thing that differs between
     * them.
     */
    View.OnClickListener parseAllClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ConfirmDialog dialog = ConfirmDialog.newInstanceWithButtons(
                    getResources().getString(R.string.disable_profiles),
                    getResources().getString(R.string.disable_profiles_yes),
                    getResources().getString(R.string.disable_profiles_no));

            // The listener has to be set before showDialog, otherwise the user's answer would have
            // nowhere to go.
            dialog.listener = new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    if (listener != null) {
                        // The toggles are checked in a fixed order (all, then period, then none)
                        // and the first checked one wins. For example, if only deletePeriodToggle
                        // is checked the filter is PERIOD, and if none is checked it stays
                        // UNSPECIFIED.
                        PeriodFilter filter = PeriodFilter.UNSPECIFIED;

                        if (deleteAllToggle.isChecked()) {
                            filter = PeriodFilter.ALL;
                        } else if (deletePeriodToggle.isChecked()) {
                            filter = PeriodFilter.PERIOD;
                        } else if (deleteNoneToggle.isChecked()) {
                            filter = PeriodFilter.NONE;
                        }

                        // Choosing yes in the dialog parses with profiles disabled.
                        listener.onParse((Parser2) entity, StatisticPeriod.SMS_ALL, filter, true);
                    }
                }

                @Override
                public void onCancel() {
                    if (listener != null) {
                        PeriodFilter filter = PeriodFilter.UNSPECIFIED;

                        if (deleteAllToggle.isChecked()) {
                            filter = PeriodFilter.ALL;
                        } else if (deletePeriodToggle.isChecked()) {
                            filter = PeriodFilter.PERIOD;
                        } else if (deleteNoneToggle.isChecked()) {
                            filter = PeriodFilter.NONE;
                        }

                        // Cancelling does not abort; it still parses the same period, with
                        // disableProfiles false.
                        listener.onParse((Parser2) entity, StatisticPeriod.SMS_ALL, filter, false);
                    }
                }
            };
            dialog.showDialog(getActivity());
        }
    };

    /**
     * Same flow as parseAllClick, with SMS_MONTH as the period.
     */
    View.OnClickListener parseMonthClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ConfirmDialog dialog = ConfirmDialog.newInstanceWithButtons(getResources().getString(R.string.disable_profiles),
                    getResources().getString(R.string.disable_profiles_yes),
                    getResources().getString(R.string.disable_profiles_no));

            dialog.listener = new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    if (listener != null) {
                        PeriodFilter filter = PeriodFilter.UNSPECIFIED;

                        if (deleteAllToggle.isChecked()) {
                            filter = PeriodFilter.ALL;
                        } else if (deletePeriodToggle.isChecked()) {
                            filter = PeriodFilter.PERIOD;
                        } else if (deleteNoneToggle.isChecked()) {
                            filter = PeriodFilter.NONE;
                        }

                        // FinishFragment.this.entity names the fragment field explicitly. It is
                        // the same object that parseAllClick reaches through the bare name.
                        listener.onParse((Parser2) FinishFragment.this.entity, StatisticPeriod.SMS_MONTH, filter, true);
                    }
                }

                @Override
                public void onCancel() {
                    if (listener != null) {
                        PeriodFilter filter = PeriodFilter.UNSPECIFIED;

                        if (deleteAllToggle.isChecked()) {
                            filter = PeriodFilter.ALL;
                        } else if (deletePeriodToggle.isChecked()) {
                            filter = PeriodFilter.PERIOD;
                        } else if (deleteNoneToggle.isChecked()) {
                            filter = PeriodFilter.NONE;
                        }

                        listener.onParse((Parser2) FinishFragment.this.entity, StatisticPeriod.SMS_MONTH, filter, false);
                    }
                }
            };
            dialog.showDialog(getActivity());
        }
    };

    /**
     * Same flow as parseAllClick, with SMS_WEEK as the period.
     */
    View.OnClickListener parseWeekClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ConfirmDialog dialog = ConfirmDialog.newInstanceWithButtons(
                    getResources().getString(R.string.disable_profiles),
                    getResources().getString(R.string.disable_profiles_yes),
                    getResources().getString(R.string.disable_profiles_no));
            dialog.listener = new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    if (listener != null) {
                        PeriodFilter filter = PeriodFilter.UNSPECIFIED;

                        if (deleteAllToggle.isChecked()) {
                            filter = PeriodFilter.ALL;
                        } else if (deletePeriodToggle.isChecked()) {
                            filter = PeriodFilter.PERIOD;
                        } else if (deleteNoneToggle.isChecked()) {
                            filter = PeriodFilter.NONE;
                        }

                        listener.onParse((Parser2) FinishFragment.this.entity, StatisticPeriod.SMS_WEEK, filter, true);
                    }
                }

                @Override
                public void onCancel() {
                    if (listener != null) {
                        PeriodFilter filter = PeriodFilter.UNSPECIFIED;

                        if (deleteAllToggle.isChecked()) {
                            filter = PeriodFilter.ALL;
                        } else if (deletePeriodToggle.isChecked()) {
                            filter = PeriodFilter.PERIOD;
                        } else if (deleteNoneToggle.isChecked()) {
                            filter = PeriodFilter.NONE;
                        }

                        listener.onParse((Parser2) FinishFragment.this.entity, StatisticPeriod.SMS_WEEK, filter, false);
                    }
                }
            };
            dialog.showDialog(getActivity());
        }
    };

    /**
     * Same flow as parseAllClick, with SMS_LAST as the period.
     */
    View.OnClickListener parseLastClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ConfirmDialog dialog = ConfirmDialog.newInstanceWithButtons(
                    getResources().getString(R.string.disable_profiles),
                    getResources().getString(R.string.disable_profiles_yes),
                    getResources().getString(R.string.disable_profiles_no));
            dialog.listener = new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    if (listener != null) {
                        PeriodFilter filter = PeriodFilter.UNSPECIFIED;

                        if (deleteAllToggle.isChecked()) {
                            filter = PeriodFilter.ALL;
                        } else if (deletePeriodToggle.isChecked()) {
                            filter = PeriodFilter.PERIOD;
                        } else if (deleteNoneToggle.isChecked()) {
                            filter = PeriodFilter.NONE;
                        }

                        listener.onParse((Parser2) FinishFragment.this.entity, StatisticPeriod.SMS_LAST, filter, true);
                    }
                }

                @Override
                public void onCancel() {
                    if (listener != null) {
                        PeriodFilter filter = PeriodFilter.UNSPECIFIED;

                        if (deleteAllToggle.isChecked()) {
                            filter = PeriodFilter.ALL;
                        } else if (deletePeriodToggle.isChecked()) {
                            filter = PeriodFilter.PERIOD;
                        } else if (deleteNoneToggle.isChecked()) {
                            filter = PeriodFilter.NONE;
                        }

                        listener.onParse((Parser2) FinishFragment.this.entity, StatisticPeriod.SMS_LAST, filter, false);
                    }
                }
            };
            dialog.showDialog(getActivity());
        }
    };

    /**
     * The custom range needs an extra step: a PeriodDialog for the dates runs before the same
     * yes/no dialog, and that step lives in the separate listener classes.
     */
    View.OnClickListener parsePeriodClick = new PeriodClickListener(this);

    /**
     * One instance serves all three delete toggles; it tells them apart by the View passed to
     * onClick.
     */
    private View.OnClickListener toggleClick = new ToggleClickListener(this);
}
