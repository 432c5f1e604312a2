/*
 * Dialog that edits a Phone2. newInstance parcels it into the arguments, and inflateLayout reads
 * it back with the phone layout and a 250 width cap. bindViews fills the number field and
 * expression checkbox from it. Done runs submit, which after validation writes the field values
 * back into the entity and hands it to the listener; Cancel only dismisses.
 */
package com.eldebex.smsparser3.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.EditText;

import com.eldebex.smsparser.api.types.QueryType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Phone2;

public final class PhoneNumberDialog extends BaseInputDialog {
    private EditText numberField;
    private CheckBox expressionCheckBox;
    private Phone2 phoneEntity;

    public static PhoneNumberDialog newInstance(Phone2 entity) {
        PhoneNumberDialog fragment = new PhoneNumberDialog();
        Bundle arguments = new Bundle();
        arguments.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected final void inflateLayout(LayoutInflater inflater) {
        this.layoutId = R.layout.dialog_set_phone;
        this.maxWidth = 250;
        // Read before super.inflateLayout, because the bindViews call inside it reads phoneEntity.
        this.phoneEntity = (Phone2) this.getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
        super.inflateLayout(inflater);
    }

    @Override
    protected final void bindViews() {
        this.numberField = (EditText) this.contentView.findViewById(R.id.editTextNumber);
        this.expressionCheckBox = (CheckBox) this.contentView.findViewById(R.id.checkBoxIsExpression);
        this.contentView.findViewById(R.id.buttonCancel).setOnClickListener(new PhoneCancelListener(this));
        this.contentView.findViewById(R.id.buttonDone).setOnClickListener(new PhoneDoneListener(this));
        this.numberField.setText(this.phoneEntity.value);
        this.expressionCheckBox.setChecked(this.phoneEntity.isExpression);
        // For USSD entities the checkbox visibility is set to 8; submit ignores the checkbox for
        // them in any case.
        if (this.phoneEntity.getQueryType() == QueryType.USSD) {
            this.expressionCheckBox.setVisibility(8);
        }
    }

    /**
     * A failed validate leaves the dialog open and the entity untouched. The entity is updated
     * only when a listener is set, but the dialog is dismissed after any passing validation.
     */
    final void submit() {
        if (this.validate()) {
            if (this.listener != null) {
                BaseDialogFragment.ResultListener newNumberListener = this.listener;
                // The number is stored untrimmed; validate rejects it only when trimming leaves it
                // empty, so " 123 " keeps its spaces.
                this.phoneEntity.value = this.numberField.getText().toString();
                if (this.phoneEntity.getQueryType() == QueryType.USSD) {
                    // USSD numbers are forced to non-expressions whatever the checkbox shows.
                    this.phoneEntity.isExpression = false;
                } else {
                    this.phoneEntity.isExpression = this.expressionCheckBox.isChecked();
                }

                newNumberListener.onResult(this.phoneEntity);
            }

            this.dismiss();
        }
    }
}
