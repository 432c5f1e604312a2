/*
 * Row holder that adds date, phone number, SMS, type, group and variable text views, a phone view,
 * and the layouts holding the group and variable texts. All of these are looked up once in the
 * constructor, after the base fields, and any id missing from the row layout leaves its field
 * null.
 */
package com.eldebex.smsparser3.viewholders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldebex.smsparser3.R;

public final class DetailViewHolder extends BaseViewHolder {

    public TextView date;
    public View phoneView;
    public TextView phoneNumber;
    public TextView sms;
    public TextView type;
    public TextView group;
    public TextView variable;
    public LinearLayout groupLayout;
    public LinearLayout variableLayout;

    public DetailViewHolder(View ctx)
    {
        super(ctx);

        date = ctx.findViewById(R.id.textViewDate);
        phoneView = ctx.findViewById(R.id.viewPhone);
        phoneNumber = ctx.findViewById(R.id.textViewPhoneNumber);
        sms = ctx.findViewById(R.id.textViewSms);
        type = ctx.findViewById(R.id.textViewType);
        group = ctx.findViewById(R.id.textViewGroup);
        variable = ctx.findViewById(R.id.textViewVariable);
        groupLayout = ctx.findViewById(R.id.linearLayoutGroup);
        variableLayout = ctx.findViewById(R.id.linearLayoutVariable);
    }
}
