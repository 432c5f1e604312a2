/*
 * Dialog that edits a single string. newInstance stores it in the arguments, and inflateLayout
 * reads it back with the text layout and a 250 width cap. bindViews puts the string into the field
 * with id editTextNumber. Done runs submit, which checks with the overridden validate and passes
 * the field's text to any listener before dismissing; Cancel only dismisses.
 */
package com.eldebex.smsparser3.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.views.RequiredEditTextView;

import java.util.ArrayList;

public final class TextDialog extends BaseInputDialog {
    private EditText textField;
    private String text;

    public static TextDialog newInstance(String entity) {
        TextDialog fragment = new TextDialog();
        Bundle arguments = new Bundle();
        arguments.putString("com.eldebex.smsparser3.extra.ENTITY", entity);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected final void inflateLayout(LayoutInflater inflater) {
        this.layoutId = R.layout.dialog_set_text;
        this.maxWidth = 250;
        // getString yields null when the key is absent from the arguments.
        this.text = this.getArguments().getString("com.eldebex.smsparser3.extra.ENTITY");
        super.inflateLayout(inflater);
    }

    // unlike the base check, whitespace-only text is accepted here
    @Override
    protected final boolean validate() {
        ArrayList<RequiredEditTextView> requiredFields = this.findRequiredFields((ViewGroup) this.contentView);
        boolean noError = true;
        for (int i = 0; i < requiredFields.size(); ++i) {
            RequiredEditTextView editText = requiredFields.get(i);
            // Comparing with "" is only a length-zero test, so a single space counts as filled.
            if (editText.getText().toString().equalsIgnoreCase("")) {
                editText.setError(this.getResources().getString(R.string.error_required_field));
                noError = false;
            } else {
                editText.setError(null);
            }
        }
        return noError;
    }

    @Override
    protected final void bindViews() {
        this.textField = (EditText) this.contentView.findViewById(R.id.editTextNumber);
        this.contentView.findViewById(R.id.buttonCancel).setOnClickListener(new TextCancelListener(this));
        this.contentView.findViewById(R.id.buttonDone).setOnClickListener(new TextDoneListener(this));
        this.textField.setText(this.text);
    }

    final void submit() {
        if (this.validate()) {
            if (this.listener != null) {
                BaseDialogFragment.ResultListener newTextListener = this.listener;
                // The text is passed untrimmed, so leading and trailing spaces reach the listener.
                newTextListener.onResult(this.textField.getText().toString());
            }

            this.dismiss();
        }
    }
}
