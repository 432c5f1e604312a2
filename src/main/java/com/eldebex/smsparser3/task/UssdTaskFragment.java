/*
 * Edits a task that carries a caption and one query parameter. The task arrives as a parcelable
 * argument, onCreateView fills the caption and query fields from it, and buildTask writes both
 * fields back into the same Task2 object. onCreate must run before onCreateView and buildTask,
 * because both read the entity it unpacks; buildTask also needs the inputs that onCreateView
 * assigns.
 */
package com.eldebex.smsparser3.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.views.BottomToolbar;

public final class UssdTaskFragment extends BaseTaskFragment
{
    private Task2 entity;
    private EditText captionInput;
    private EditText queryInput;

    /**
     * Stores the task in the argument bundle under the entity key, so onCreate can read it back,
     * including after the framework recreates the fragment.
     */
    public static UssdTaskFragment newInstance(final Task2 entity)
    {
        UssdTaskFragment fragment = new UssdTaskFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final String getScreenTitle()
    {
        return getActivity().getResources().getString(R.string.title_task_send_ussd);
    }

    @Override
    protected final Task2 buildTask()
    {
        entity.caption = captionInput.getText().toString();
        // The extension is created on first save so the query parameter has somewhere to go; the
        // Task2 instance from the arguments is changed and returned, not a copy.
        if(entity.extension == null)
        {
            entity.extension = new Extension();
        }
        entity.extension.addParameter(ParameterKey.QUERY,
                                      queryInput.getText().toString(),
                                      true);
        return entity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reads the task under the same key that newInstance wrote.
        entity = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                                   final ViewGroup container,
                                   final Bundle savedInstanceState)
    {
        // The toolbar state is given a null menu, unlike the vibrate screen, which supplies its
        // own action menu.
        View layout = createContentView(inflater,
                                        container,
                                        R.layout.fragment_task_usssd,
                                        new BottomToolbar.State(false, false, true, null),
                                        0,
                                        0);
        captionInput = layout.findViewById(R.id.editTextCaption);
        queryInput = layout.findViewById(R.id.editTextQuery);

        captionInput.setText(entity.caption);
        // For a new task both the extension and the QUERY parameter may be absent; the query field
        // then stays empty.
        if(entity.extension != null)
        {
            Parameter param = entity.extension.getParameter(ParameterKey.QUERY);
            if(param != null)
            {
                queryInput.setText(param.value);
            }
        }

        return layout;
    }
}
