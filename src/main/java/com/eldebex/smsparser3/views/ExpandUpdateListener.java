/*
 * Animation frame callback that reaches into BottomToolbar's pager field and rewrites its layout
 * height on every update the animator delivers.
 */
package com.eldebex.smsparser3.views;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

/**
 * Sets the pager's height to each value of the expand animation.
 */
final class ExpandUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final BottomToolbar toolbar;

    ExpandUpdateListener(BottomToolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        ViewGroup.LayoutParams params = toolbar.pager.getLayoutParams();
        // The animated value is read as any Number and truncated to int, then used as a height in
        // pixels; setLayoutParams requests the new layout.
        params.height = ((Number) animation.getAnimatedValue()).intValue();
        toolbar.pager.setLayoutParams(params);
    }
}
