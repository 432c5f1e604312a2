/*
 * Row holder that adds a date text view and a message text view to the base views, found once when
 * the holder is built.
 */
package com.eldebex.smsparser3.viewholders;

import android.view.View;
import android.widget.TextView;

import com.eldebex.smsparser3.R;

public final class DateMessageViewHolder extends BaseViewHolder {

    public TextView date;
    public TextView message;

    public DateMessageViewHolder(View ctx)
    {
        super(ctx);

        date = (TextView)ctx.findViewById(R.id.textViewDate);
        message = (TextView)ctx.findViewById(R.id.textViewMessage);
    }
}
