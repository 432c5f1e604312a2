/*
 * Builds editable row cells and opens their property dialog. Rows of grouping, date-time,
 * variable, formula and statistic token types get a working menu button, wired through
 * RowMenuListener back to onMenuClicked, which opens the same dialog as a click on the entity;
 * rows of other types lose the button. The dialog's save replaces the operand's extension and
 * updates the entry in the expression view, and its delete removes the entry.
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
import com.eldebex.smsparser3.properties.dialog.OperandPropertiesDialog;
import com.eldebex.smsparser3.properties.dialog.PropertiesDialog;
import com.eldebex.smsparser3.views.ExpressionView;

import java.util.ArrayList;

public final class RowAdapter extends ExpressionViewBuilder {

    public RowAdapter(BaseFragment fragment) {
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
        View itemView = LayoutInflater.from(activity).inflate(R.layout.grid_item_row, view.getGridLayout(), false);
        Button buttonItemMenu = (Button) itemView.findViewById(R.id.buttonItemMenu);
        // Exactly these eight token types get a menu; any other type, for instance a schedule
        // token, falls to the else branch.
        if (item.getType() == ScriptToken.GROUP ||
            item.getType() == ScriptToken.DATE_TIME_GROUP ||
            item.getType() == ScriptToken.DATE_TIME_DIFF ||
            item.getType() == ScriptToken.DATE_TIME_ADD ||
            item.getType() == ScriptToken.DATE_TIME_GET_NUMBER ||
            item.getType() == ScriptToken.VARIABLE ||
            item.getType() == ScriptToken.FORMULA ||
            item.getType() == ScriptToken.STATISTIC) {
            buttonItemMenu.setOnClickListener(new RowMenuListener(this, item));
        } else {
            // GONE hides the button and also frees the space it would take in the layout.
            buttonItemMenu.setVisibility(View.GONE);
        }
        TextView textViewType = (TextView) itemView.findViewById(R.id.textViewType);
        textViewType.setText(getTypeLabel(item));
        TextView textViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(describeEntity(item));
        return itemView;
    }

    @Override
    public void onEntityClicked(ExpressionOperand item) {
        // Guarantees the dialog receives a non-null extension; the new empty one is stored on the
        // operand even if the dialog is later dismissed without saving.
        if (item.extension == null) {
            item.extension = new Extension();
        }
        OperandPropertiesDialog.newInstance(item.extension, item.getType(), item.entityId)
                .setListener(new PropertiesDialog.Listener() {

                    @Override
                    public void onSave(Extension extension) {
                        // The saved extension replaces the operand's reference before the entry is
                        // updated, so upsertEntry sees the new values.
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
                        // Without a data source the dialog is given an empty list instead of null.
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
     * Reached from RowMenuListener, so the menu button and a click on the entity lead to the same
     * dialog.
     */
    void onMenuClicked(ExpressionOperand item) {
        onEntityClicked(item);
    }

}
