/*
 * Row holder with the same three fields as CaptionValueProgressViewHolder: caption and value text
 * views and a progress ViewFlipper, added to the base views with an explicit cast on each lookup.
 */
package com.eldebex.smsparser3.viewholders;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.eldebex.smsparser3.R;

public final class ValueProgressViewHolder extends BaseViewHolder {

    public TextView caption;
    public TextView value;
    public ViewFlipper progress;

    public ValueProgressViewHolder(View ctx)
    {
        super(ctx);

        caption = (TextView)ctx.findViewById(R.id.textViewCaption);
        value = (TextView)ctx.findViewById(R.id.textViewValue);
        progress = (ViewFlipper)ctx.findViewById(R.id.viewFlipperProgress);
    }
}
