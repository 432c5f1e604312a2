/*
 * Edits a task that stores a chosen set of variables by UUID, gathered from every parser held by
 * the task view model. onCreate unpacks the task, and onCreateView shows the caption but leaves
 * building the checkable variable list to runWhenReady. That callback pre-checks each variable
 * whose UUID is already stored as a VARIABLE parameter. validateRequiredFields then requires at
 * least one checked row, and buildTask rewrites the stored parameters from the checked rows.
 */
package com.eldebex.smsparser3.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.MixedFieldAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.views.BottomToolbar;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.ArrayList;

public final class VariableTaskFragment extends BaseTaskFragment
{
    private Task2                      entity;
    private EditText                   captionInput;
    private EmptyRecyclerView          variableList;
    /**
     * Flat list of all parsers' variables, in parser order; adapter positions index into it, so it
     * must stay aligned with variableAdapter.
     */
    private ArrayList<Entity>          variables;
    private MixedFieldAdapter variableAdapter;

    public static VariableTaskFragment newInstance(final Task2 entity)
    {
        VariableTaskFragment fragment = new VariableTaskFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final boolean validateRequiredFields()
    {
        // The variable check runs only when the base class checks have passed.
        boolean valid = super.validateRequiredFields();
        if(valid)
        {
            // At least one variable must be checked. variableAdapter is assigned only inside the
            // runWhenReady callback; until then none is, so buildTask never runs before it.
            if(variableAdapter == null || variableAdapter.getCheckedPositions().size() == 0)
            {
                valid = false;
                ToastNotifier.getInstance().showResourceError(R.string.error_no_variable);
            }
        }
        return valid;
    }

    @Override
    public final String getScreenTitle()
    {
        return getActivity().getResources().getString(R.string.title_task_variable_clear);
    }

    @Override
    protected final Task2 buildTask()
    {
        entity.caption = captionInput.getText().toString();
        if(entity.extension == null)
        {
            entity.extension = new Extension();
        }
        // The parameters are cleared before the loop so that unchecked rows drop out. Example:
        // with variables [a, b, c] and positions 0 and 2 checked, the task ends with VARIABLE
        // parameters a and c.
        entity.extension.clearParameters();
        for(int pos : variableAdapter.getCheckedPositions())
        {
            Entity variable = variables.get(pos);
            // Stores the UUID rather than the position, so the load step in onCreateView can match
            // it back by UUID wherever the variable now sits in the list.
            entity.extension.addParameter(ParameterKey.VARIABLE, variable.getUuid(),false);
        }
        return entity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        entity = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                                   final ViewGroup container,
                                   final Bundle savedInstanceState)
    {
        View layout = createContentView(inflater,
                                        container,
                                        R.layout.fragment_task_variable,
                                        new BottomToolbar.State(false, false, true, null),
                                        0,
                                        0);
        captionInput = layout.findViewById(R.id.editTextCaption);
        variableList = setupRecyclerView(layout, 0);

        captionInput.setText(entity.caption);

        // taskViewModel.parsers is read only inside this callback.
        runWhenReady(() -> {
            // Collect the variables of all parsers
            variables = new ArrayList<>();
            // Parsers whose variable list is null are skipped; the same variable listed by two
            // parsers would show as two rows.
            for(Parser2 parser : taskViewModel.parsers)
            {
                if(parser.variables != null)
                {
                    variables.addAll(parser.variables);
                }
            }

            variableAdapter = new MixedFieldAdapter(getActivity(), variableList, variables);
            variableList.setAdapter(variableAdapter);

            // Check the variables already stored in the task
            if(entity.extension != null)
            {
                ArrayList<Parameter> params = entity.extension.getParameters(ParameterKey.VARIABLE);
                int idx = 0;
                // idx follows each variable's list position, which is also its adapter position. A
                // variable is checked when its UUID matches any stored parameter. Example: stored
                // [b] against variables [a, b, c] checks position 1.
                for(Entity system : variables)
                {
                    for(Parameter param : params)
                    {
                        if(param.value.equals(system.getUuid()))
                        {
                            variableAdapter.setItemChecked(true, idx);
                        }
                    }
                    idx++;
                }
            }
        });

        return layout;
    }
}
