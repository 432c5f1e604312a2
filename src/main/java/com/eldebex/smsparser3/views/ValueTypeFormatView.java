/*
 * Compound view for choosing a number format, a digit count and a date-time format for a value. It
 * loads the formats and digits string arrays from resources and shows the third entry of each as
 * the starting text. Clicks on the two rows go to DecimalFormatMenuOpener and
 * DigitsCountMenuOpener, each given this view, so the public fields are the state they share.
 * Typed date-time formats are written into the valueType Extension whenever one has been assigned.
 */
package com.eldebex.smsparser3.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model.type.ParameterKey;

public class ValueTypeFormatView extends LinearLayout {

    public ViewFlipper typeFlipper;
    public TextView numberFormatText;
    public TextView digitsCountText;
    public AutoCompleteTextView dateTimeFormatField;

    public Context context;

    View numberFormatView;
    View digitsCountView;

    /**
     * Both arrays are read in init, and index 2 serves as the default, so each array needs at
     * least three entries or init throws ArrayIndexOutOfBoundsException.
     */
    public String[] formats;
    String[] digits;
    /**
     * Null until a caller assigns it. Until then the text watcher below stores nothing.
     */
    public Extension valueType;

    public ValueTypeFormatView(Context context) {
        super(context);
        init(context);
    }

    public ValueTypeFormatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        formats = this.context.getResources().getStringArray(R.array.formats);
        digits = this.context.getResources().getStringArray(R.array.digits);
        View view = LayoutInflater.from(this.context).inflate(R.layout.view_value_type_format, this, true);
        numberFormatView = view.findViewById(R.id.viewNumberFormat);
        digitsCountView = view.findViewById(R.id.viewDigitsCount);
        numberFormatText = (TextView) view.findViewById(R.id.textViewNumberFormat);
        digitsCountText = (TextView) view.findViewById(R.id.textViewDigitsCount);
        typeFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipperType);
        dateTimeFormatField = (AutoCompleteTextView) view.findViewById(R.id.textViewDateTimeFormat);
        numberFormatText.setText(formats[2]);
        digitsCountText.setText(digits[2]);
        numberFormatView.setOnClickListener(new DecimalFormatMenuOpener(this));
        digitsCountView.setOnClickListener(new DigitsCountMenuOpener(this));

        // Only afterTextChanged acts; the other two callbacks are required by TextWatcher and left
        // empty.
        dateTimeFormatField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit writes the whole current text, an empty one included, under
                // DATE_FORMAT with the flag true, so the extension follows the field as the user
                // types.
                if (valueType != null && s != null)
                    valueType.addParameter(ParameterKey.DATE_FORMAT, s.toString(), true);
            }
        });
    }
}
