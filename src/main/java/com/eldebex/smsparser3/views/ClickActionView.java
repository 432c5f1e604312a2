/*
 * Edits what a click does: nothing, open the app, or run a chosen entity. bind must come first: it
 * stores the entity list and the Extension, reads ON_CLICK and ID_ENTITY, and selects the matching
 * toggle and list row. Until bind is called, taps only restore the no-action default. validate
 * checks that run-task has a selected row, and getData writes the choice back into the same
 * Extension.
 */
package com.eldebex.smsparser3.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.ListTextAdapter;
import com.eldebex.smsparser3.adapters.base.SingleChoiceAdapter;
import com.eldebex.smsparser3.model.type.ClickAction;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.util.ToastNotifier;

import java.util.ArrayList;

public class ClickActionView extends RelativeLayout {

    private Context context;

    /**
     * Null until bind; onButtonSelected uses that null to ignore taps before binding.
     */
    private ArrayList<Entity> entities;
    private Extension data;

    private ToggleButton noActionButton;
    private ToggleButton openAppButton;
    private ToggleButton runTaskButton;
    private ViewFlipper flipper;
    private EmptyRecyclerView recyclerView;

    /**
     * Built anew each time run-task is selected, so it stays null until then.
     */
    private SingleChoiceAdapter adapter;

    public ClickActionView(Context context) {
        super(context);
        init(context);
    }

    public ClickActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        View view = LayoutInflater.from(this.context).inflate(R.layout.view_click_action, this);

        noActionButton = (ToggleButton) view.findViewById(R.id.buttonDoNothing);
        openAppButton = (ToggleButton) view.findViewById(R.id.buttonOpenApp);
        runTaskButton = (ToggleButton) view.findViewById(R.id.buttonRunTask);

        flipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);
        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.emptyRecyclerView);

        noActionButton.setOnClickListener(clickListener);
        openAppButton.setOnClickListener(clickListener);
        runTaskButton.setOnClickListener(clickListener);

        // The inner RecyclerView gets a vertical linear layout and no item animator, so row
        // changes are drawn without animation.
        recyclerView.getRecyclreView().setHasFixedSize(true);
        recyclerView.getRecyclreView().setLayoutManager(new LinearLayoutManager(context));
        recyclerView.getRecyclreView().setItemAnimator(null);
        recyclerView.setEmptyText(R.string.list_empty_message);

        // Leaves the view on no action with the first flipper page, which is the state shown
        // before bind.
        selectDefault();
    }

    private View.OnClickListener clickListener = view-> {
        onButtonSelected((ToggleButton) view);
    };

    /**
     * Single-choice logic for the three toggles. Nothing and open app share flipper page 0. Run
     * task shows page 1 and builds a fresh adapter over entities with row 0 selected, so an
     * earlier row choice is lost when run task is tapped again.
     */
    private void onButtonSelected(ToggleButton button) {
        // no entities bound yet: fall back to the default selection
        if (entities == null) {
            selectDefault();
            return;
        }

        noActionButton.setChecked(false);
        openAppButton.setChecked(false);
        runTaskButton.setChecked(false);
        button.setChecked(true);

        switch (button.getId()) {
            case R.id.buttonDoNothing:
            case R.id.buttonOpenApp:
                // do nothing only show next view
                flipper.setDisplayedChild(0);
                break;
            case R.id.buttonRunTask:
                flipper.setDisplayedChild(1);

                adapter = new ListTextAdapter(context, null, recyclerView, entities);
                recyclerView.setAdapter(adapter);
                adapter.selectPosition(0);

                break;
        }
    }

    private void selectDefault() {
        noActionButton.setChecked(true);
        openAppButton.setChecked(false);
        runTaskButton.setChecked(false);
        flipper.setDisplayedChild(0);
    }

    /**
     * Stores the inputs and restores the saved choice. The ON_CLICK value is parsed as an int and
     * used as an index into ClickAction.values(), so "0" picks the first constant. A value that is
     * not a number throws NumberFormatException, and one past the end throws
     * ArrayIndexOutOfBoundsException. UNSPECIFIED reaches default, which falls through to the
     * no-action case.
     */
    public final void bind(ArrayList<Entity> entities, Extension data) {
        this.entities = entities;
        this.data = data;

        ClickAction action = ClickAction.UNSPECIFIED;
        Parameter param = data.getParameter(ParameterKey.ON_CLICK);
        if (param != null) {
            int value = Integer.parseInt(param.value);
            action = ClickAction.values()[value];
        }

        switch (action) {
            default:
            case DO_NOTHING:
                onButtonSelected(noActionButton);
                break;
            case OPEN_APP:
                onButtonSelected(openAppButton);
                break;
            case RUN_TASK:
                onButtonSelected(runTaskButton);

                // Run task has already selected row 0. This finds the row whose uuid equals the
                // saved ID_ENTITY and selects it instead; with no match, row 0 stays selected.
                Parameter param2 = data.getParameter(ParameterKey.ID_ENTITY);
                if (param2 != null) {
                    String id = param2.value;
                    if (adapter != null) {
                        if (id != null) {
                            int i = 0;
                            for (Entity entity : adapter.getItems()) {
                                if (entity.getUuid().equals(id)) {
                                    adapter.selectPosition(i);
                                    break;
                                }
                                i++;
                            }
                        }
                    }
                }

                break;
        }
    }

    /**
     * Returns false, after an error toast, only when run task is checked and the adapter has no
     * selected key. Every other state passes.
     */
    public final boolean validate() {
        if (runTaskButton.isChecked()) {
            if (adapter.getSelectedKey() == null) {
                ToastNotifier.getInstance().showResourceError(R.string.error_no_task);
                return false;
            }
        }

        return true;
    }

    /**
     * Writes the checked toggle's ClickAction code into ON_CLICK and returns the same Extension.
     * Nothing and open app drop ID_ENTITY; run task stores the adapter's selected key there. With
     * no toggle checked, data is returned unchanged.
     */
    public Extension getData() {

        // do nothing
        if (noActionButton.isChecked()) {
            data.addIntParameter(ParameterKey.ON_CLICK, ClickAction.DO_NOTHING.code);
            data.removeParameter(ParameterKey.ID_ENTITY);
        }
        // open app
        else if (openAppButton.isChecked()) {
            data.addIntParameter(ParameterKey.ON_CLICK, ClickAction.OPEN_APP.code);
            data.removeParameter(ParameterKey.ID_ENTITY);
        }
        // run task
        else if (runTaskButton.isChecked()) {
            data.addIntParameter(ParameterKey.ON_CLICK, ClickAction.RUN_TASK.code);
            data.addParameter(ParameterKey.ID_ENTITY, adapter.getSelectedKey(), true);
        }

        return data;
    }
}
