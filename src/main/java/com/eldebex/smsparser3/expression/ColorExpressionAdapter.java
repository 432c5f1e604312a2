/*
 * Builds the grid items of a color editor for a row's expression: each item shows one operand with
 * a color swatch, and a color chosen in ColorPickerDialog is stored on the operand.
 * inflateEntityView looks up the row operand matching the grid item to show its title and type,
 * then paints the swatch from the item's COLOR parameter or defaultColor. applyEntity opens the
 * picker at the current color and, on an int result, stores it and upserts the entry back into the
 * expression view.
 */
package com.eldebex.smsparser3.expression;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.dialogs.BaseDialogFragment;
import com.eldebex.smsparser3.dialogs.ColorPickerDialog;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.views.ExpressionView;

import java.util.ArrayList;

public final class ColorExpressionAdapter extends ExpressionViewBuilder {

    private ArrayList<ExpressionOperand> entities;
    private Row2 parameter;
    /**
     * Swatch color for items that carry no COLOR parameter of their own.
     */
    public int defaultColor;

    /**
     * The operands go into a new list that holds the same operand objects. The list stays empty
     * when no parameter is given, and inflateEntityView iterates it.
     */
    public ColorExpressionAdapter(BaseFragment context, Row2 parameter, int defaultColor) {
        super(context);
        this.parameter = parameter;
        entities = new ArrayList<>();
        if (this.parameter != null) {
            if (this.parameter.expression != null && this.parameter.expression.operands != null) {
                entities.addAll(this.parameter.expression.operands);
            }
        }
        this.defaultColor = defaultColor;
    }

    @Override
    public final View decorateView(View entityView) {
        // Returns the swatch inside the item rather than the item itself.
        return entityView.findViewById(R.id.viewDefaultColor);
    }

    @Override
    public final void applyEntity(ExpressionOperand entity, boolean selected) {
        Parameter parameter = entity.extension.getParameter(ParameterKey.COLOR);
        int c;
        if (parameter != null) {
            // parseInt needs a decimal int string; any other stored value throws
            // NumberFormatException.
            c = Integer.parseInt(parameter.value);
        } else {
            // With no stored color the picker starts from white, not from defaultColor.
            c = Color.WHITE;
        }
        ColorPickerDialog dialog = ColorPickerDialog.newInstance(c);
        dialog.setListener(new BaseDialogFragment.ResultListener() {
            // Only the int callback acts; the other result kinds are ignored.
            @Override
            public final void onResult(ArrayList<ExpressionOperand> selection) {
            }

            @Override
            public final void onResult(String uuid) {
            }

            @Override
            public final void onResult(Entity entity) {

            }

            @Override
            public final void onResult(int value) {
                // The chosen color is saved as the COLOR parameter, then the expression view is
                // given the changed entry.
                entity.extension.addIntParameter(ParameterKey.COLOR, value);
                getExpressionView().upsertEntry(entity, false);
            }
        });
        dialog.showDialog(activity);
    }

    @Override
    public final View prepareView(View entityView) {
        return null;
    }

    @Override
    protected final View inflateEntityView(ExpressionOperand entityChild, ExpressionView parent) {
        View view = LayoutInflater.from(activity).inflate(R.layout.grid_item_row_color, parent.getGridLayout(), false);
        // the operand of the expression that this grid item shows
        ExpressionOperand source = null;
        // The row operand is the one whose uuid the grid item holds in entityId; the first match
        // wins. With no match, the title and type stay as laid out.
        for (ExpressionOperand operand : entities) {
            if (operand.getUuid().equals(entityChild.entityId)) {
                source = operand;
                break;
            }
        }
        if (source != null) {
            ((TextView) view.findViewById(R.id.textViewTitle)).setText(describeEntity(source));
            ((TextView) view.findViewById(R.id.textViewType)).setText(getTypeLabel(source));
        }

        View viewDefaultColor = view.findViewById(R.id.viewDefaultColor);
        // IF, IF_END, ELSE, ELSE_IF and NEW_LINE items get no swatch; an item whose operand was
        // not found keeps one.
        if (source != null && (source.getType() == ScriptToken.IF || source.getType() == ScriptToken.IF_END ||
                source.getType() == ScriptToken.ELSE || source.getType() == ScriptToken.ELSE_IF ||
                source.getType() == ScriptToken.NEW_LINE)) {
            viewDefaultColor.setVisibility(View.GONE);
        } else {
            int c = defaultColor;
            // The color is read from the grid item's own extension, not from the matched operand;
            // for example a stored value of -1 gives white.
            Parameter color = entityChild.extension.getParameter(ParameterKey.COLOR);
            if (color != null) {
                c = Integer.valueOf(color.value);
            }
            viewDefaultColor.setBackgroundColor(c);
        }
        return view;
    }

}
