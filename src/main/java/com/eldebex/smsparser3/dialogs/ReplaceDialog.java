/*
 * Dialog that edits the find-and-replace settings stored as parameters in an ExpressionOperand's
 * extension. newInstance parcels the operand into the arguments, and inflateLayout reads it back
 * with the replace layout and a 250 width cap. bindViews fills two text fields and two checkboxes
 * from the FIND, REPLACE, IGNORE_CASE and REGULAR_EXPRESSION parameters. Done runs submit, which
 * writes all four parameters back and returns the operand through the listener; Cancel only
 * dismisses.
 */
package com.eldebex.smsparser3.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.EditText;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;

public final class ReplaceDialog extends BaseInputDialog {
    private EditText findField;
    private EditText replaceField;
    private CheckBox ignoreCaseCheckBox;
    private CheckBox regexCheckBox;
    private ExpressionOperand replaceEntity;

    public static ReplaceDialog newInstance(ExpressionOperand entity) {
        ReplaceDialog fragment = new ReplaceDialog();
        Bundle arguments = new Bundle();
        arguments.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected final void inflateLayout(LayoutInflater inflater) {
        this.layoutId = R.layout.dialog_set_replace;
        this.maxWidth = 250;
        // Read before super.inflateLayout, because the bindViews call inside it reads
        // replaceEntity.
        this.replaceEntity = (ExpressionOperand) this.getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
        super.inflateLayout(inflater);
    }

    @Override
    protected final void bindViews() {
        this.findField = (EditText) this.contentView.findViewById(R.id.editTextFind);
        this.replaceField = (EditText) this.contentView.findViewById(R.id.editTextReplace);
        this.ignoreCaseCheckBox = (CheckBox) this.contentView.findViewById(R.id.checkBoxIgnoreCase);
        this.regexCheckBox = (CheckBox) this.contentView.findViewById(R.id.checkBoxRegularExpression);
        this.contentView.findViewById(R.id.buttonCancel).setOnClickListener(new ReplaceCancelListener(this));
        this.contentView.findViewById(R.id.buttonDone).setOnClickListener(new ReplaceDoneListener(this));
        // With no extension, or with a parameter missing, the matching view keeps the state it has
        // after inflation.
        if (this.replaceEntity.extension != null) {
            Parameter findParam = this.replaceEntity.extension.getParameter(ParameterKey.FIND);
            if (findParam != null) {
                this.findField.setText(findParam.value);
            }

            Parameter replaceParam = this.replaceEntity.extension.getParameter(ParameterKey.REPLACE);
            if (replaceParam != null) {
                this.replaceField.setText(replaceParam.value);
            }

            Parameter ignoreCaseParam = this.replaceEntity.extension.getParameter(ParameterKey.IGNORE_CASE);
            if (ignoreCaseParam != null) {
                // Flags are stored as "1" or "0" strings. Any value other than "1" leaves the box
                // unchecked, for example "true" or "0".
                this.ignoreCaseCheckBox.setChecked(ignoreCaseParam.value.equals("1"));
            }

            Parameter regexParam = this.replaceEntity.extension.getParameter(ParameterKey.REGULAR_EXPRESSION);
            if (regexParam != null) {
                this.regexCheckBox.setChecked(regexParam.value.equals("1"));
            }

        }
    }

    /**
     * Uses the base validate, so a required field holding only whitespace fails and the dialog
     * stays open.
     */
    final void submit() {
        if (this.validate()) {
            if (this.listener != null) {
                BaseDialogFragment.ResultListener newExpressionListener = this.listener;
                // An operand without an extension gets a new one, so the four parameters below
                // have somewhere to go.
                if (this.replaceEntity.extension == null) {
                    this.replaceEntity.extension = new Extension();
                }

                // All four parameters are written on each submit, including empty text fields and
                // unchecked flags.
                this.replaceEntity.extension.addParameter(ParameterKey.FIND, this.findField.getText().toString(), true);
                this.replaceEntity.extension.addParameter(ParameterKey.REPLACE, this.replaceField.getText().toString(), true);
                // A checked box becomes "1" and an unchecked one "0", the same encoding bindViews
                // reads back.
                this.replaceEntity.extension.addParameter(ParameterKey.IGNORE_CASE, this.ignoreCaseCheckBox.isChecked() ? "1" : "0", true);
                this.replaceEntity.extension.addParameter(ParameterKey.REGULAR_EXPRESSION, this.regexCheckBox.isChecked() ? "1" : "0", true);

                // The operand read from the arguments is changed in place, and that same object is
                // passed on.
                newExpressionListener.onResult(this.replaceEntity);
            }

            this.dismiss();
        }
    }
}
