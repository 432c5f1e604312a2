/*
 * Edits an expression operand that takes a number of a chosen kind from a single date, using a
 * unit picker and one date-source picker with no value field. The operand and a dates-enabled flag
 * travel in the fragment arguments and are restored in onCreate. onCreateView prefills the unit
 * from the operand's extension and resolves its first stored date source. The host supplies
 * entities and receives the result through Listener, which is set before view creation and cleared
 * on detach. DONE validates, then submit rebuilds the extension with the unit and the _1
 * date-source keys only.
 */
package com.eldebex.smsparser3.date;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model.type.DateDiffType;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.util.FormulaEvaluator;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.views.DateDiffView;
import com.eldebex.smsparser3.views.DateSourceView;
import com.eldebex.smsparser3.views.BottomToolbar.State;

import java.util.ArrayList;

/**
 * Fragment for getting a number of the chosen kind from a date.
 */
public final class DateGetNumberFragment extends BaseFragment {

    public interface Listener {

        void onBack();

        ArrayList<Entity> getEntities(EntityType entityType);

        void onSubmit(ExpressionOperand entity);
    }

    /**
     * Assigned by the host; after onDetach clears it, confirming back and submitting do nothing
     * because both check it for null.
     */
    public Listener listener;

    private ExpressionOperand entity;

    private DateDiffView dateDiffView;

    private DateSourceView dateSourceView;

    private boolean datesEnabled;

    /**
     * Both values are kept in the arguments Bundle so onCreate can restore them after the fragment
     * is recreated.
     */
    public static DateGetNumberFragment newInstance(ExpressionOperand entity, boolean datesEnabled) {

        DateGetNumberFragment fragment = new DateGetNumberFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
        bundle.putBoolean("com.eldebex.smsparser3.extra.DATES_ENABLED", datesEnabled);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAction(EditorAction action, String message) {

        // Only DONE is handled; submit runs only when validation passes.
        switch (action) {

            case DONE: {

                if (validateRequiredFields()) {

                    submit();
                }

                break;
            }
        }
    }

    @Override
    public boolean validateRequiredFields() {

        // The date source is checked only after the base checks pass, so the date-source toast
        // appears only when that picker is the part that fails.
        boolean result = super.validateRequiredFields();

        if (result) {

            result = dateSourceView.isValid();

            if (!result) {

                ToastNotifier.getInstance().showResourceError(R.string.error_date_source);
            }
        }

        return result;
    }

    @Override
    protected void onHomePressed() {

        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getResources().getString(R.string.confirm_back));
        confirmDialog.listener = new ConfirmDialog.ConfirmListener() {

            @Override
            public void onConfirm() {

                // Cancelling keeps the screen open; confirming calls onBack only while a listener
                // is attached.
                if (listener != null) {

                    listener.onBack();
                }
            }

            @Override
            public void onCancel() {
            }
        };
        confirmDialog.showDialog(getActivity());
    }

    @Override
    public String getScreenTitle() {

        return getActivity().getResources().getString(R.string.title_date_add);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        entity = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
        datesEnabled = getArguments().getBoolean("com.eldebex.smsparser3.extra.DATES_ENABLED");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = createContentView(inflater, container, R.layout.fragment_date_get_number, new State(false, false, true, null), 0, 0);

        dateDiffView = (DateDiffView) view.findViewById(R.id.dateDiffView);
        dateSourceView = (DateSourceView) view.findViewById(R.id.dateSourceView);

        if (entity.extension != null) {

            Parameter parameter = entity.extension.getParameter(ParameterKey.DATE_DIFF_TYPE);

            if (parameter != null) {

                // The stored text is parsed as an int and used as a position in
                // DateDiffType.values(). Non-numeric text throws NumberFormatException, and a
                // position past the last constant throws ArrayIndexOutOfBoundsException.
                int id = Integer.parseInt(parameter.value);

                DateDiffType dateDiffType = DateDiffType.values()[id];

                dateDiffView.set(dateDiffType);
            }
        }

        ArrayList<Entity> entities = new ArrayList<>();

        // Groups come before variables; with no listener attached, the picker gets an empty list.
        if (listener != null) {

            entities.addAll(listener.getEntities(EntityType.GROUP));
            entities.addAll(listener.getEntities(EntityType.VARIABLE));
        }

        // Index 0 resolves the operand's first stored date source, the one submit writes under the
        // _1 keys.
        DateSourceView.DateSelection selection = FormulaEvaluator.resolveDateSource(entity, 0);

        dateSourceView.setData(entities, selection, datesEnabled);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    private void submit() {

        if (listener != null) {

            Extension extension = new Extension();

            // A fresh Extension replaces any existing one, so parameters not written again below,
            // such as a stored VALUE, are dropped.
            entity.extension = extension;

            DateDiffType dateDiffType = dateDiffView.get();
            extension.addIntParameter(ParameterKey.DATE_DIFF_TYPE, dateDiffType.id);

            DateSourceView.DateSelection dateSelection = dateSourceView.getData();
            extension.addIntParameter(ParameterKey.DATE_SOURCE_TYPE_1, dateSelection.mode.code);

            // ID_ENTITY_1 and DATE_1 are written only when the selection carries them. DATE_1
            // holds getTimeInMillis as decimal text; for example, 1000 ms is stored as "1000".
            if (dateSelection.value != null) {

                extension.addParameter(ParameterKey.ID_ENTITY_1, dateSelection.value, true);
            }

            if (dateSelection.date != null) {

                extension.addParameter(ParameterKey.DATE_1, String.valueOf(dateSelection.date.getTimeInMillis()), true);
            }

            listener.onSubmit(entity);
        }
    }
}
