/*
 * Row holder that adds a FrameLayout for widget content and a ViewFlipper named for progress to
 * the base views; both are found once per row view.
 */
package com.eldebex.smsparser3.viewholders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.eldebex.smsparser3.R;

public final class WidgetViewHolder extends BaseViewHolder {

    public FrameLayout widgetContent;
    public ViewFlipper progress;

    public WidgetViewHolder(View ctx)
    {
        super(ctx);

        widgetContent = (FrameLayout)ctx.findViewById(R.id.viewWidgetContent);
        progress = (ViewFlipper)ctx.findViewById(R.id.viewFlipperProgress);
    }
}
