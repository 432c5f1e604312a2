/*
 * Edits a task that parses SMS with a chosen parser. It holds a caption, an SMS count, the parser
 * selection and one of three delete options. The three toggle buttons behave as a radio group
 * through selectDeleteOption. onCreateView wires the views, then a deferred block restores the
 * count, lists taskViewModel.parsers and reselects the stored parser and delete option. Picking a
 * parser stores its uuid immediately, and buildTask writes the caption, count and delete option
 * into the same Task2. Validation requires a stored parser uuid.
 */
package com.eldebex.smsparser3.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.ListTextAdapter;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.PeriodFilter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.views.EmptyRecyclerView;
import com.eldebex.smsparser3.views.BottomToolbar;

import java.util.ArrayList;

public final class ParseSmsFragment extends BaseTaskFragment
{
    private Task2 task;

    private ArrayList<Entity> items;
    private ListTextAdapter adapter;
    private EmptyRecyclerView recyclerView;

    private EditText captionField;
    private EditText smsCountField;
    private ToggleButton deleteAllButton;
    private ToggleButton deletePeriodButton;
    private ToggleButton deleteNoneButton;

    /* ====== METHODS ====== */

    public static ParseSmsFragment newInstance(Task2 task)
    {
        ParseSmsFragment fragment = new ParseSmsFragment();

        Bundle args = new Bundle();
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", task);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * One listener serves all three buttons; the cast holds because onCreateView sets it only on
     * the three ToggleButtons.
     */
    private View.OnClickListener buttonListener = view -> selectDeleteOption((ToggleButton) view);

    /**
     * Unchecks all three buttons, then checks the chosen one, so at most one stays checked.
     * Clicking the already checked button leaves it checked instead of toggling it off.
     */
    final void selectDeleteOption(ToggleButton selectedButton)
    {
        deleteAllButton.setChecked(false);
        deletePeriodButton.setChecked(false);
        deleteNoneButton.setChecked(false);

        selectedButton.setChecked(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This key must match the one used in newInstance.
        task = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layoutList = createContentView(inflater, container, R.layout.fragment_task_parse_sms,
                new BottomToolbar.State(false, false, true, null), 0, 0);

        captionField = layoutList.findViewById(R.id.editTextCaption);
        smsCountField = layoutList.findViewById(R.id.editTextSmsCount);
        deleteAllButton = layoutList.findViewById(R.id.buttonDeleteAll);
        deletePeriodButton = layoutList.findViewById(R.id.buttonDeletePeriod);
        deleteNoneButton = layoutList.findViewById(R.id.buttonDeleteNone);

        // All three buttons share buttonListener, so any click goes through selectDeleteOption.
        deleteAllButton.setOnClickListener(buttonListener);
        deletePeriodButton.setOnClickListener(buttonListener);
        deleteNoneButton.setOnClickListener(buttonListener);

        recyclerView = setupRecyclerView(layoutList, 0);

        captionField.setText(task.caption);

        // Deferred through runWhenReady. This fills the SMS count, builds the parser list from
        // taskViewModel.parsers and restores the saved selections.
        runWhenReady(() -> {
            if (task.extension != null) {
                Parameter smsCount = task.extension.getParameter(ParameterKey.SMS_COUNT);

                if (smsCount != null) {
                    smsCountField.setText(smsCount.value);
                }
            }

            // A new list, so the adapter does not hold taskViewModel.parsers itself.
            items = new ArrayList<>();
            items.addAll(taskViewModel.parsers);
            adapter = new ListTextAdapter(getActivity(), this, recyclerView, items);
            recyclerView.setAdapter(adapter);

            if (task.extension != null) {
                Parameter parser = task.extension.getParameter(ParameterKey.ID_ENTITY);

                if (parser != null) {
                    // index follows the position in items, which is also the adapter's order. For
                    // example, if the stored uuid belongs to the third parser, position 2 is
                    // selected and scrolled to.
                    int index = 0;

                    for (Entity m : items) {
                        // If no parser's uuid matches the stored value, nothing is selected.
                        if (m.getUuid().equals(parser.value)) {
                            adapter.selectPosition(index);
                            recyclerView.getRecyclreView().scrollToPosition(index);
                            break;
                        }

                        index++;
                    }
                }

                Parameter smsDelete = task.extension.getParameter(ParameterKey.DELETE_SMS_TYPE);

                if (smsDelete != null) {
                    // The stored number is used as an index into values(). buildTask() writes
                    // type.code, so this relies on each code equal to its position in the enum. A
                    // non-numeric value throws NumberFormatException, and an out-of-range one
                    // throws ArrayIndexOutOfBoundsException.
                    PeriodFilter type = PeriodFilter.values()[Integer.valueOf(smsDelete.value)];

                    switch (type) {

                        case ALL: {
                            selectDeleteOption(deleteAllButton);
                            break;
                        }

                        case PERIOD: {
                            selectDeleteOption(deletePeriodButton);
                            break;
                        }

                        case NONE: {
                            selectDeleteOption(deleteNoneButton);
                            break;
                        }

                        // UNSPECIFIED, or any other value, leaves all three buttons unchecked.
                        default: break;
                    }
                }
            }
        });

        return layoutList;
    }

    @Override
    protected Task2 buildTask()
    {
        task.caption = captionField.getText().toString();

        if (task.extension == null) {
            task.extension = new Extension();
        }

        task.extension.addParameter(ParameterKey.SMS_COUNT, smsCountField.getText().toString(), true);

        // UNSPECIFIED is stored when no button is checked, as in a new task the user has not
        // touched.
        PeriodFilter type = PeriodFilter.UNSPECIFIED;

        // selectDeleteOption keeps at most one button checked, so the order of these checks only
        // matters if that rule is bypassed.
        if (deleteAllButton.isChecked()) type = PeriodFilter.ALL;
        else if (deletePeriodButton.isChecked()) type = PeriodFilter.PERIOD;
        else if (deleteNoneButton.isChecked()) type = PeriodFilter.NONE;

        // The numeric code is stored, and onCreateView reads it back as an index into
        // PeriodFilter.values().
        task.extension.addIntParameter(ParameterKey.DELETE_SMS_TYPE, type.code);

        return task;
    }

    @Override
    public void onMenuItemSelected(BaseListAdapter adapter, int position, MenuItem item, Entity entity)
    {
        // The cast expects entities from the list built from taskViewModel.parsers.
        Parser2 parser = (Parser2) entity;

        if (task.extension == null) {
            task.extension = new Extension();
        }

        // Stored as soon as a parser is picked, so validate() sees the choice without
        // buildTask().
        task.extension.addParameter(ParameterKey.ID_ENTITY, parser.getUuid(), true);
    }

    @Override
    public boolean validateRequiredFields()
    {
        boolean result = super.validateRequiredFields();

        if (result) {
            // If there is no extension the result is null, so validation fails just as when no
            // parser was picked.
            result = (task.extension == null ? null : task.extension.getParameter(ParameterKey.ID_ENTITY)) != null;

            if (!result) {
                ToastNotifier.getInstance().showResourceError(R.string.error_no_parser);
            }
        }

        return result;
    }

    @Override
    public String getScreenTitle()
    {
        return getActivity().getResources().getString(R.string.title_task_parse_sms);
    }
}
