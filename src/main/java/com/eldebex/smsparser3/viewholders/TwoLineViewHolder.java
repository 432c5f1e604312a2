/*
 * Row holder that adds first-line and second-line text views to the base views, looked up by id
 * once per row view.
 */
package com.eldebex.smsparser3.viewholders;

import android.view.View;
import android.widget.TextView;

import com.eldebex.smsparser3.R;

public final class TwoLineViewHolder extends BaseViewHolder {

    public TextView firstLine;
    public TextView secondLine;

    public TwoLineViewHolder(View ctx)
    {
        super(ctx);

        firstLine = (TextView)ctx.findViewById(R.id.textViewFirstLine);
        secondLine = (TextView)ctx.findViewById(R.id.textViewSecondLine);
    }
}
