/*
 * A variant of the send-SMS editor that adds an SMS-parameter operand. It keeps the parent's
 * layout, task building and validation, changes the title, handles ADD_SMS_PARAMETER through the
 * current page's adapter, and extends the message-page menu.
 */
package com.eldebex.smsparser3.task;

import android.os.Bundle;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.tree2.Leaf;

public final class SmsParamsFragment extends SendSmsFragment
{
    /**
     * The parent's newInstance always creates the parent class, so this factory repeats the same
     * argument keys for the subclass.
     */
    public static SmsParamsFragment newParamsInstance(Task2 task, int position)
    {
        SmsParamsFragment instance = new SmsParamsFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", task);
        args.putInt("com.eldebex.smsparser3.extra.POSITION", position);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public final void onAction(EditorAction action, String data)
    {
        switch (action)
        {
            case ADD_SMS_PARAMETER:
            {
              currentAdapter().applyEntity(new ExpressionOperand(ScriptToken.SMS_PARAMETER),false);
            }break;

            default:
            {
                super.onAction(action, data);
            }
        }
    }

    @Override
    public final String getScreenTitle()
    {
        return getActivity().getResources().getString(R.string.title_task_send_sms_params);
    }

    @Override
    protected final void buildMenus()
    {
        super.buildMenus();

        //add option to other
        menuSectionsWithNewLine.get(6).categories.get(0).items.add(new Leaf(EditorAction.ADD_SMS_PARAMETER, R.string.menu_sms_parameter));
    }
}
