/*
 * Row holder that adds caption and type text views to the base views; each field is null if the
 * row layout lacks that id.
 */
package com.eldebex.smsparser3.viewholders;

import android.view.View;
import android.widget.TextView;

import com.eldebex.smsparser3.R;

public final class CaptionTypeViewHolder extends BaseViewHolder {

    public TextView caption;
    public TextView type;

    public CaptionTypeViewHolder(View ctx)
    {
        super(ctx);

        caption = ctx.findViewById(R.id.textViewCaption);
        type = ctx.findViewById(R.id.textViewType);
    }
}
