/*
 * Edits display options for one operand of a script: value formatting for value-producing operands
 * and a period for statistic operands. The factory packs the extension, the referenced entity's id
 * and the operand token's code into the arguments. onCreate decodes the token and the id, and
 * createContentView shows only the panel the token calls for. For value operands it derives a
 * value type, picks the matching flipper page and fills it from the copy's parameters, adding
 * number defaults when they are missing. buildEntity then writes the picked period into the copy.
 */
package com.eldebex.smsparser3.properties.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.views.StatisticPeriodPickerView;
import com.eldebex.smsparser3.views.ValueTypeFormatView;

public final class OperandPropertiesDialog extends PropertiesDialog {

    /**
     * The id names the group, variable or statistic the operand refers to; it is looked up through
     * the listener when the view is built.
     */
    public static OperandPropertiesDialog newInstance(Extension parameter, ScriptToken operandType, String id) {
        OperandPropertiesDialog dialog = new OperandPropertiesDialog();
        Bundle arguments = new Bundle();
        arguments.putParcelable("com.eldebex.smsparser3.extra.ENTITY", parameter);
        arguments.putString("com.eldebex.smsparser3.extra.ENTITY_ID", id);
        arguments.putInt("com.eldebex.smsparser3.extra.OPERAND_TYPE", operandType.code);
        dialog.setArguments(arguments);
        return dialog;
    }

    private ScriptToken operandType;
    private String entityId;

    private ValueTypeFormatView valueTypeView;
    private StatisticPeriodPickerView periodPicker;

    /**
     * True for the seven tokens whose result gets number or date-time formatting; these show the
     * value-type panel.
     */
    private boolean hasEntityOperand() {
        return operandType == ScriptToken.GROUP
                || operandType == ScriptToken.DATE_TIME_GROUP
                || operandType == ScriptToken.DATE_TIME_DIFF
                || operandType == ScriptToken.DATE_TIME_ADD
                || operandType == ScriptToken.DATE_TIME_GET_NUMBER
                || operandType == ScriptToken.VARIABLE
                || operandType == ScriptToken.FORMULA;
    }

    private boolean isStatisticOperand() {
        return operandType == ScriptToken.STATISTIC;
    }

	@Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.dialog_row_item_properties, container, false);
        valueTypeView = (ValueTypeFormatView) contentView.findViewById(R.id.viewValueType);
        periodPicker = (StatisticPeriodPickerView) contentView.findViewById(R.id.periodPickerView);
        // The two panels are set independently, so a token that is neither a value operand nor a
        // statistic shows neither.
        valueTypeView.setVisibility(hasEntityOperand() ? View.VISIBLE : View.GONE);
        periodPicker.setVisibility(isStatisticOperand() ? View.VISIBLE : View.GONE);
        if (hasEntityOperand()) {
            // Groups and variables report their own type, while the other tokens have a fixed
            // type; for example DATE_TIME_DIFF yields NUMBER and DATE_TIME_ADD yields DATETIME.
            ValueType valueType = ValueType.UNSPECIFIED;
            if (operandType == ScriptToken.GROUP)
                valueType = findGroup(entityId).getType();
            else if (operandType == ScriptToken.VARIABLE)
                valueType = findVariable(entityId).getType();
            else if (operandType == ScriptToken.FORMULA
                    || operandType == ScriptToken.DATE_TIME_DIFF
                    || operandType == ScriptToken.DATE_TIME_GET_NUMBER)
                valueType = ValueType.NUMBER;
            else if (operandType == ScriptToken.DATE_TIME_GROUP
                    || operandType == ScriptToken.DATE_TIME_ADD)
                valueType = ValueType.DATETIME;
            // The date-time format suggestions are attached for every value operand, even when the
            // number page is the one shown.
            String[] dateTimeFormats = getActivity().getResources().getStringArray(R.array.dateTimeFormat);
            valueTypeView.dateTimeFormatField.setAdapter(new ArrayAdapter<String>(valueTypeView.context, R.layout.list_item_simple, dateTimeFormats));
            switch (valueType) {
                case DATETIME: {
                    valueTypeView.typeFlipper.setDisplayedChild(1);
                    if (entity.hasParameter(ParameterKey.DATE_FORMAT)) {
                        Parameter parameter = entity.getParameter(ParameterKey.DATE_FORMAT);
                        valueTypeView.dateTimeFormatField.setText(parameter.value);
                    }
                    break;
                }
                case NUMBER: {
                    valueTypeView.typeFlipper.setDisplayedChild(0);
                    // Missing number settings are written into the copy, so opening the dialog for
                    // a number operand leaves DECIMAL_FORMAT and DIGITS_COUNT present afterwards.
                    if (!entity.hasParameter(ParameterKey.DECIMAL_FORMAT))
                        entity.addIntParameter(ParameterKey.DECIMAL_FORMAT, 3);
                    if (!entity.hasParameter(ParameterKey.DIGITS_COUNT))
                        entity.addIntParameter(ParameterKey.DIGITS_COUNT, 2);
                    Parameter format = entity.getParameter(ParameterKey.DECIMAL_FORMAT);
                    // DECIMAL_FORMAT is one-based: the default 3 shows formats[2].
                    valueTypeView.numberFormatText.setText(valueTypeView.formats[Integer.valueOf(format.value) - 1]);
                    Parameter digitsCount = entity.getParameter(ParameterKey.DIGITS_COUNT);
                    valueTypeView.digitsCountText.setText(digitsCount.value);
                    break;
                }
                default:
                    break;
            }
            // The view gets a reference to the same copy that buildEntity returns.
            valueTypeView.valueType = entity;
        }
        if (isStatisticOperand()) {
            Parameter parameter = entity.getParameter(ParameterKey.PERIOD);
            // A missing PERIOD leaves the picker at period 0.
            int period = 0;
            if (parameter != null) {
                period = Integer.parseInt(parameter.value);
            }
            periodPicker.statistic = findStatistic(entityId);
            periodPicker.period = period;
            periodPicker.updateView();
        }
        return contentView;
    }

    @Override
    protected final Extension buildEntity() {
        // Writes the picker's period as PERIOD on every save or delete, whatever the operand
        // token.
        entity.addIntParameter(ParameterKey.PERIOD, periodPicker.getPeriod());
        return entity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token is recovered by indexing values() with the stored code, so each token's code
        // must equal its ordinal. onCreate runs before createContentView, which reads this token.
        operandType = ScriptToken.values()[getArguments().getInt("com.eldebex.smsparser3.extra.OPERAND_TYPE")];
        entityId = getArguments().getString("com.eldebex.smsparser3.extra.ENTITY_ID");
    }

}
