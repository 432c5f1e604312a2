package com.eldebex.smsparser3.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.n;
import android.util.AttributeSet;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.ViewStyleables;

public class RequiredEditTextView extends n {

    private boolean required = false;
    private boolean multiLine = false;

    public RequiredEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //Read attributes
        TypedArray styleAttributes = context.obtainStyledAttributes(attrs, ViewStyleables.Styleable.RequiredEditTextView, 0, 0);
        this.required = styleAttributes.getBoolean(1, false);
        this.multiLine = styleAttributes.getBoolean(0, false);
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
     * A required field that is empty or whitespace-only shows the error and returns false. Fields
     * that aren't required always pass.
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
