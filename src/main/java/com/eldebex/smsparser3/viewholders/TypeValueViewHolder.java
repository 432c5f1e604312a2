/*
 * Row holder that adds caption, type and value text views and a ViewFlipper named for progress to
 * the base views; fields are null when their ids are absent from the layout.
 */
package com.eldebex.smsparser3.viewholders;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.eldebex.smsparser3.R;

public final class TypeValueViewHolder extends BaseViewHolder {

    public TextView caption;
    public TextView type;
    public TextView value;
    public ViewFlipper progress;

    public TypeValueViewHolder(View ctx)
    {
        super(ctx);

        caption = (TextView)ctx.findViewById(R.id.textViewCaption);
        type = (TextView)ctx.findViewById(R.id.textViewType);
        value = (TextView)ctx.findViewById(R.id.textViewValue);
        progress = (ViewFlipper)ctx.findViewById(R.id.viewFlipperProgress);
    }
}
