/*
 * Stand-in for MPAndroidChart's ViewPortHandler (com.github.mikephil.charting, v3.0.x API), which
 * no registry here serves: the area of the chart view that the bars are drawn in.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF contentRect = new RectF();

    public void setContentRect(float left, float top, float right, float bottom) {
        contentRect.set(left, top, right, bottom);
    }

    public RectF getContentRect() {
        return contentRect;
    }
}
