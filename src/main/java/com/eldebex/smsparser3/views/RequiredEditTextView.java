/*
 * An edit text that can be marked required in XML and is held to a single line unless multiLine is
 * set. validate reports a blank required field by setting an error on the view.
 */
package com.eldebex.smsparser3.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.eldebex.smsparser3.R;

public class RequiredEditTextView extends AppCompatEditText {

    private boolean required = false;
    private boolean multiLine = false;

    public RequiredEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //Read attributes
        TypedArray styleAttributes = context.obtainStyledAttributes(attrs, R.styleable.RequiredEditTextView, 0, 0);
        this.required = styleAttributes.getBoolean(R.styleable.RequiredEditTextView_required, false);
        this.multiLine = styleAttributes.getBoolean(R.styleable.RequiredEditTextView_multiLine, false);
        styleAttributes.recycle();
        //Update settings
        if (!multiLine) {
            this.setSingleLine(true);
            this.setLines(1);
            this.setMinLines(1);
            this.setMaxLines(1);
        }
    }

    public boolean getRequired() {
        return this.required;
    }

    /**
     * Optional fields always pass. A required field fails when its text is empty after trimming,
     * for example when it holds only spaces, and it then shows the required-field error.
     */
    public final boolean validate() {
        if (this.required) {
            if (this.getText().toString().trim().equalsIgnoreCase("")) {
                setError(getResources().getString(R.string.error_required_field));
                return false;
            }
        }

        return true;
    }
}
