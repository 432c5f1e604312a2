/*
 * Row holder that adds caption, value and date text views and a ViewFlipper named for progress;
 * the lookups run once, after the base constructor, and a missing id leaves that field null.
 */
package com.eldebex.smsparser3.viewholders;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.eldebex.smsparser3.R;

public final class ValueDateViewHolder extends BaseViewHolder {

    public TextView caption;
    public TextView value;
    public TextView date;
    public ViewFlipper progress;

    public ValueDateViewHolder(View ctx)
    {
        super(ctx);

        caption = (TextView)ctx.findViewById(R.id.textViewCaption);
        value = (TextView)ctx.findViewById(R.id.textViewValue);
        date = (TextView)ctx.findViewById(R.id.textViewDate);
        progress = (ViewFlipper)ctx.findViewById(R.id.viewFlipperProgress);
    }
}
