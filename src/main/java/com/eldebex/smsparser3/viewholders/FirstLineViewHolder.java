/*
 * Row holder that adds one text view, textViewFirstLine, to the base views shared by all rows.
 */
package com.eldebex.smsparser3.viewholders;

import android.view.View;
import android.widget.TextView;

import com.eldebex.smsparser3.R;

public final class FirstLineViewHolder extends BaseViewHolder {

    public TextView firstLine;

    public FirstLineViewHolder(View ctx)
    {
        super(ctx);

        firstLine = ctx.findViewById(R.id.textViewFirstLine);
    }
}
