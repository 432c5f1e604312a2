/*
 * Builds cells for task operands and edits their delay settings. TASK operands get a menu button,
 * wired through TaskMenuListener to onMenuClicked, and are described by the caption of the task
 * found by entityId; other types keep the base description and an invisible button. Clicking an
 * entity opens a delay dialog on the operand's extension, whose save, delete and entity lookups
 * feed back into the expression view and the data source.
 */
package com.eldebex.smsparser3.expression;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.properties.dialog.DelayPropertiesDialog;
import com.eldebex.smsparser3.properties.dialog.PropertiesDialog;
import com.eldebex.smsparser3.views.ExpressionView;

import java.util.ArrayList;

public final class TaskAdapter extends ExpressionViewBuilder {

    public TaskAdapter(BaseFragment fragment) {
        super(fragment);
    }

    @Override
    public View decorateView(View itemView) {
        return itemView.findViewById(R.id.main_content);
    }

    @Override
    public View prepareView(View view) {
        return view.findViewById(R.id.viewDrag);
    }

    @Override
    protected View inflateEntityView(ExpressionOperand item, ExpressionView view) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.grid_item_task, view.getGridLayout(), false);
        Button buttonItemMenu = (Button) itemView.findViewById(R.id.buttonItemMenu);
        if (item.getType() == ScriptToken.TASK) {
            buttonItemMenu.setOnClickListener(new TaskMenuListener(this, item));
        } else {
            // INVISIBLE keeps the button's space while hiding it and leaving it without a
            // listener.
            buttonItemMenu.setVisibility(View.INVISIBLE);
        }
        TextView textViewType = (TextView) itemView.findViewById(R.id.textViewType);
        textViewType.setText(getTypeLabel(item));
        TextView textViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(describeEntity(item));
        return itemView;
    }

    @Override
    public void onEntityClicked(ExpressionOperand item) {
        // The dialog always gets a non-null extension; the new empty one stays on the operand even
        // if nothing is saved.
        if (item.extension == null) {
            item.extension = new Extension();
        }
        DelayPropertiesDialog.newInstance(item.extension)
                .setListener(new PropertiesDialog.Listener() {

                    @Override
                    public void onSave(Extension extension) {
                        // The operand takes the returned extension before upsertEntry runs, so the
                        // entry is updated with the edited values.
                        item.extension = extension;
                        getExpressionView().upsertEntry(item, false);
                    }

                    @Override
                    public void onAdd(Extension extension) {

                    }

                    @Override
                    public void onDelete() {
                        getExpressionView().removeEntry(item);
                    }

                    @Override
                    public ArrayList<Entity> getEntities(EntityType entityType) {
                        // A missing data source yields an empty list, never null.
                        if (source != null) {
                            return source.getEntities(entityType);
                        } else {
                            return new ArrayList<>();
                        }
                    }

                })
                .showDialog(activity);
    }

    /**
     * Reached from TaskMenuListener; it opens the same dialog as a click on the entity.
     */
    void onMenuClicked(ExpressionOperand item) {
        onEntityClicked(item);
    }

    @Override
    public String describeEntity(ExpressionOperand item) {
        if (item.getType() == ScriptToken.TASK) {
            Task2 task = findTask(item.entityId);
            // A TASK whose id matches no task is described by an empty string, so its title is
            // blank rather than null.
            return task != null ? task.caption : "";
        } else {
            return super.describeEntity(item);
        }
    }

}
