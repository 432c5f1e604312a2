/*
 * Compound view that selects a ValueType with three toggle buttons and shows a date-time format
 * input only for DATETIME. The valueType field holds the selection, and setValueType keeps the
 * toggles and the input visibility in step with it. Clicks go to per-type listeners given this
 * view. validate demands a non-empty format only when DATETIME is selected.
 */
package com.eldebex.smsparser3.views;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.R;

public class ValueTypeView extends LinearLayout {

    private ToggleButton textButton;
    private ToggleButton numberButton;
    private ToggleButton dateTimeButton;
    private Context context;
    private TextInputLayout inputLayout;
    private AutoCompleteTextView dateTimeFormatField;
    /**
     * Defaults to TEXT, and init applies it through setValueType, so a new view starts with the
     * text toggle checked and the format input hidden.
     */
    private ValueType valueType = ValueType.TEXT;

    public ValueTypeView(Context context) {
        super(context);
        init(context);
    }

    public ValueTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.view_value_type, this, true);
        textButton = (ToggleButton) view.findViewById(R.id.buttonTypeText);
        numberButton = (ToggleButton) view.findViewById(R.id.buttonTypeNumber);
        dateTimeButton = (ToggleButton) view.findViewById(R.id.buttonTypeDateTime);
        inputLayout = (TextInputLayout) view.findViewById(R.id.textInputLayout);
        dateTimeFormatField = (AutoCompleteTextView) view.findViewById(R.id.textViewDateTimeFormat);

        textButton.setOnClickListener(new TextTypeClickListener(this));
        numberButton.setOnClickListener(new NumberTypeClickListener(this));
        dateTimeButton.setOnClickListener(new DateTimeTypeClickListener(this));
        // This must follow the view lookups, because setValueType touches every toggle and the
        // input layout.
        setValueType(valueType);
    }

    /**
     * With DATETIME selected and an empty field, the field shows the required-field error and
     * false is returned. TEXT or NUMBER returns true whatever the field holds.
     */
    public final boolean validate() {
        if (valueType == ValueType.DATETIME) {
            String format = getDateTimeFormat();
            if (format == null || format.isEmpty()) {
                dateTimeFormatField.setError(getResources().getString(R.string.error_required_field));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the field text even while the input is hidden for non-DATETIME types.
     */
    public String getDateTimeFormat() {
        return dateTimeFormatField.getText().toString();
    }

    public ValueType getValueType() {
        return valueType;
    }

    /**
     * The given formats become the suggestions offered by the auto-complete field, each shown with
     * the list_item_simple layout.
     */
    public void setDateFormat(String[] dateFormats) {
        dateTimeFormatField.setAdapter(new ArrayAdapter<String>(context,
                R.layout.list_item_simple, dateFormats));
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        dateTimeFormatField.setText(dateTimeFormat);
    }

    /**
     * set value type (@see {@link ValueType})
     */
    public void setValueType(ValueType valueType) {
        // The new type is stored first, then all toggles are cleared and the input hidden, so
        // exactly one toggle ends up checked. A null type is stored and clears everything before
        // the switch throws NullPointerException.
        this.valueType = valueType;
        textButton.setChecked(false);
        numberButton.setChecked(false);
        dateTimeButton.setChecked(false);
        inputLayout.setVisibility(GONE);
        switch (this.valueType) {
            case TEXT:
                textButton.setChecked(true);
                break;
            case NUMBER:
                numberButton.setChecked(true);
                break;
            case DATETIME:
                dateTimeButton.setChecked(true);
                // Only DATETIME shows the format input, the field that validate checks.
                inputLayout.setVisibility(VISIBLE);
                break;
        }
    }
}
