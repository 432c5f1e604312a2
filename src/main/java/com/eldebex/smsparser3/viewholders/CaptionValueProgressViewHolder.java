/*
 * Row holder that adds caption and value text views plus a ViewFlipper named for progress; each
 * lookup is cast explicitly, and a field stays null if its id is absent from the layout.
 */
package com.eldebex.smsparser3.viewholders;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.eldebex.smsparser3.R;

public final class CaptionValueProgressViewHolder extends BaseViewHolder {

    public TextView caption;
    public TextView value;
    public ViewFlipper progress;

    public CaptionValueProgressViewHolder(View ctx)
    {
        super(ctx);

        caption = (TextView)ctx.findViewById(R.id.textViewCaption);
        value = (TextView)ctx.findViewById(R.id.textViewValue);
        progress = (ViewFlipper)ctx.findViewById(R.id.viewFlipperProgress);
    }
}
