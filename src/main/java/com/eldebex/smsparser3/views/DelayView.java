/*
 * Edits a delay value and writes each change straight into the Extension held in parameter under
 * ParameterKey.DELAY. The text watcher does the writing, so every text change, including
 * resetDelay, reaches the parameter once it is set.
 */
package com.eldebex.smsparser3.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model.type.ParameterKey;

public class DelayView extends LinearLayout {

    private Context context;
    /**
     * The target of every edit; while it is null, edits only change the text field.
     */
    public Extension parameter;
    public EditText delayEdit;

    public DelayView(final Context context) {
        super(context);
        this.init(context);
    }

    public DelayView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    private void init(final Context context) {
        this.context = context;
        final View layout = LayoutInflater.from(this.context).inflate(R.layout.view_delay, this, true);
        this.delayEdit = (EditText) layout.findViewById(R.id.editTextDelay);

        this.delayEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String delay = editable.toString();
                // An emptied field is stored as "0", so clearing the text never writes an empty
                // string.
                if (delay.isEmpty()) {
                    delay = "0";
                }
                if (DelayView.this.parameter != null) {
                    DelayView.this.parameter.addParameter(ParameterKey.DELAY, delay, true);
                }
            }
        });

        // Runs while parameter is still null, so this "0" fills the field without writing to any
        // Extension.
        this.resetDelay();
    }

    /**
     * setText fires the watcher, so calling this after parameter is assigned also writes "0" into
     * it.
     */
    final public void resetDelay() {
        this.delayEdit.setText("0");
    }

}
