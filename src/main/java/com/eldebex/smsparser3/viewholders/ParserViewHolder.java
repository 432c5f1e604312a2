/*
 * Row holder that adds a caption, a parser layout and image, and a ViewFlipper named for progress
 * to the base views; each lookup is cast explicitly and gives null if the id is missing from the
 * row layout.
 */
package com.eldebex.smsparser3.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.eldebex.smsparser3.R;

public final class ParserViewHolder extends BaseViewHolder {

    public TextView caption;
    public LinearLayout parserLayout;
    public ImageView parserImage;
    public ViewFlipper progress;

    public ParserViewHolder(View ctx)
    {
        super(ctx);

        caption = (TextView)ctx.findViewById(R.id.textViewCaption);
        parserLayout = (LinearLayout)ctx.findViewById(R.id.linearLayoutParser);
        parserImage = (ImageView)ctx.findViewById(R.id.imageViewParser);
        progress = (ViewFlipper)ctx.findViewById(R.id.viewFlipperProgress);
    }
}
