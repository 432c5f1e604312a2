/*
 * Asks for SMS parameter values for a Task2 passed in the intent, then sends the SMS. onCreate
 * gathers operands from the task's PHONE parameter and its message expression, sorts them by order
 * number and adds one text field per SMS_PARAMETER operand, tagged with the operand's uuid. On
 * Done, OnClick checks the required visible fields and writes each field's text into operands with
 * the same uuid. It then renders the phone and message with SpannedRenderer, sends through
 * App.getSmsGateway() with the SIM id, and finishes.
 */
package com.eldebex.smsparser3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.sort.OrderNumberComparator;
import com.eldebex.smsparser3.util.SpannedRenderer;
import com.eldebex.smsparser3.views.RequiredEditTextView;

import java.util.ArrayList;
import java.util.Collections;

public class SmsParamsActivity extends AppCompatActivity {

    /**
     * Holds one text field per SMS parameter and is emptied and refilled in onCreate.
     */
    private LinearLayout paramsLayout;

    /**
     * Task whose phone parameter and message operands receive the typed values before rendering.
     */
    private Task2 paramsEntity;

    /**
     * Refilled on each Done press from the whole content view tree, not only from paramsLayout.
     */
    ArrayList<RequiredEditTextView> requiredFields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // theme dialog
        if (Settings2.getInstance().getTheme().equals("dark"))
            setTheme(R.style.DarkThemeDialog);

        // set content
        setContentView(R.layout.activity_sms_params);

        // don't finish on touch outside
        setFinishOnTouchOutside(false);

        // extract supplied data
        Intent intent = getIntent();
        // Without the entity extra the activity closes at once and nothing is built.
        if (intent.hasExtra("com.eldebex.smsparser3.extra.ENTITY")) {
            paramsEntity = intent.getParcelableExtra("com.eldebex.smsparser3.extra.ENTITY");
        } else {
            finish();
            return;
        }

        // parameter layout
        paramsLayout = findViewById(R.id.layoutParams);

        // title
        setTitle(paramsEntity.caption);

        paramsLayout.removeAllViews();

        // collect parameter operands
        ArrayList<ExpressionOperand> operands = new ArrayList<>();
        // Operands come from two sources, the PHONE parameter's expression and the task's message
        // expression; either may be missing.
        Parameter param = paramsEntity.extension.getParameter(ParameterKey.PHONE);
        if (param != null && param.expression != null) {
            operands.addAll(param.expression.operands);
        }
        if (paramsEntity.extension.expression != null
                && paramsEntity.extension.expression.operands != null) {
            operands.addAll(paramsEntity.extension.expression.operands);
        }
        // sort operands
        Collections.sort(operands, new OrderNumberComparator());

        // create text fields
        LayoutInflater inflater = getLayoutInflater();
        // After sorting, operands from both sources appear in one order. Only SMS_PARAMETER
        // operands get a field, with the operand's value as hint and its uuid as tag so Done can
        // map the text back.
        for (ExpressionOperand operand : operands) {
            if (operand.getType() == ScriptToken.SMS_PARAMETER) {
                EditText editText = (EditText) inflater.inflate(R.layout.layout_edit_text, null, false);
                editText.setHint(operand.value);
                editText.setTag(R.id.tagEntityId, operand.getUuid());
                paramsLayout.addView(editText);
            }
        }
    }

    /**
     * Cancel breaks out to finish() without sending. Done validates, fills operands, sends and
     * finishes. Any other view returns without closing.
     */
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.buttonCancel:
                break;
            case R.id.buttonDone:
                // find required fields
                requiredFields = findRequiredFields((ViewGroup) findViewById(android.R.id.content));
                // check field is empty
                boolean isValid = true;
                // Every field is checked before returning, so all empty fields show an error
                // together; text that is only whitespace counts as empty.
                for (int i = 0; i < requiredFields.size(); i++) {
                    RequiredEditTextView field = requiredFields.get(i);
                    if (field.getText().toString().trim().equalsIgnoreCase("")) {
                        field.setError(getResources().getString(R.string.error_required_field));
                        isValid = false;
                    } else {
                        field.setError(null);
                    }
                }
                if (!isValid) {
                    return;
                }
                // fill inner value of operand
                if (paramsEntity.extension.expression != null
                        && paramsEntity.extension.expression.operands != null) {
                    // Each field's text is copied into every message operand whose uuid matches
                    // its tag. A field created from a phone operand matches nothing here and is
                    // handled below.
                    for (RequiredEditTextView field : requiredFields) {
                        String uuid = field.getTag(R.id.tagEntityId).toString();
                        for (ExpressionOperand operand : paramsEntity.extension.expression.operands) {
                            if (operand.getUuid().equals(uuid)) {
                                // set operand value
                                operand.value = field.getText().toString();
                            }
                        }
                    }
                }
                // build phone number
                String phone = "";
                Parameter param = paramsEntity.extension.getParameter(ParameterKey.PHONE);
                if (param != null && param.expression != null) {
                    for (RequiredEditTextView field : requiredFields) {
                        String uuid = field.getTag(R.id.tagEntityId).toString();
                        for (ExpressionOperand operand : param.expression.operands) {
                            if (operand.getUuid().equals(uuid)) {
                                // set operand value
                                operand.value = field.getText().toString();
                            }
                        }
                    }
                    // Rendered after the phone operands got the typed values. Without a PHONE
                    // parameter or expression, phone stays the empty string.
                    phone = new SpannedRenderer().renderWithSeparator(param.expression, "").toString().trim();
                }
                // sim identifier
                int simId = 0;
                param = paramsEntity.extension.getParameter(ParameterKey.SIM_ID);
                if (param != null) {
                    // The SIM_ID value is parsed as an integer; without that parameter, 0 is
                    // passed to sendSms.
                    simId = Integer.valueOf(param.value);
                }
                // build sms content
                String splitter = null;
                param = paramsEntity.extension.getParameter(ParameterKey.SPLITTER);
                if (param != null) {
                    splitter = param.value;
                }
                // With no SPLITTER parameter, null is passed as the separator.
                String message = new SpannedRenderer().renderWithSeparator(paramsEntity.extension.expression, splitter).toString().trim();
                // send SMS
                App.getSmsGateway().sendSms(phone, message, simId);
                break;
            default:
                // Clicks from any other view return here without finishing.
                return;
        }
        // close activity
        finish();
    }

    // collect needed fields
    private ArrayList<RequiredEditTextView> findRequiredFields(ViewGroup parent) {
        // Depth-first walk where nested groups are searched recursively in child order. A
        // RequiredEditTextView is kept only if it is required and VISIBLE, so hidden fields are
        // neither validated nor filled.
        ArrayList<RequiredEditTextView> fields = new ArrayList<>();
        final int size = parent.getChildCount();
        for (int i = 0; i < size; i++) {
            View field = parent.getChildAt(i);
            if (field instanceof ViewGroup) {
                fields.addAll(findRequiredFields((ViewGroup) field));
            } else if (field instanceof RequiredEditTextView) {
                RequiredEditTextView item = (RequiredEditTextView) field;
                if (item.getRequired() && item.getVisibility() == View.VISIBLE) {
                    fields.add(item);
                }
            }
        }
        return fields;
    }

}
