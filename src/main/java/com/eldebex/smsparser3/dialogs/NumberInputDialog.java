/*
 * Edits a number as text. The factory stores a starting value, and bindViews puts it in the input
 * field and wires the base class's cancel and done listeners. submit returns the typed text.
 */
package com.eldebex.smsparser3.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.eldebex.smsparser3.R;

public final class NumberInputDialog extends BaseInputDialog {
    private EditText numberInput;

    private String number;

    public static NumberInputDialog newInstance(String number) {
        NumberInputDialog nid = new NumberInputDialog();
        Bundle args = new Bundle();
        args.putString("com.eldebex.smsparser3.extra.ENTITY", number);
        nid.setArguments(args);
        return nid;
    }

    @Override
    protected final void inflateLayout(LayoutInflater inflater) {
        this.layoutId = R.layout.dialog_set_number;
        this.maxWidth = 250;
        // Read here so bindViews can prefill the input field with it.
        this.number = getArguments().getString("com.eldebex.smsparser3.extra.ENTITY");
        super.inflateLayout(inflater);
    }

    @Override
    protected final void bindViews() {
        this.numberInput = (EditText)contentView.findViewById(R.id.editTextNumber);
        contentView.findViewById(R.id.buttonCancel).setOnClickListener(new DismissClickListener(this));
        contentView.findViewById(R.id.buttonDone).setOnClickListener(new DoneClickListener(this));
        this.numberInput.setText(number);
    }

    /**
     * Stays open when validate fails; otherwise passes the raw field text, unparsed, to the
     * listener if one is set, and closes.
     */
    final void submit() {
        if (validate()) {
            if (listener != null) {
                listener.onResult(this.numberInput.getText().toString());
            }
            dismiss();
        }
    }
}
