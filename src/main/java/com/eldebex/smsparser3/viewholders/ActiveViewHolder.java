/*
 * Row holder that adds a caption, a view with id viewActive and an executed text to the base
 * views, all looked up once when the holder is created.
 */
package com.eldebex.smsparser3.viewholders;

import android.view.View;
import android.widget.TextView;

import com.eldebex.smsparser3.R;

public final class ActiveViewHolder extends BaseViewHolder {

    public TextView caption;
    public View activeView;
    public TextView executed;

    public ActiveViewHolder(View ctx)
    {
        super(ctx);

        caption = ctx.findViewById(R.id.textViewCaption);
        activeView = ctx.findViewById(R.id.viewActive);
        executed = ctx.findViewById(R.id.textViewExecuted);
    }
}
