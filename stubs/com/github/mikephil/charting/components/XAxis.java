/*
 * Stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting, v3.0.x API), which no
 * registry here serves. In the horizontal bar chart the x axis is the category axis at the left.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    /** Where the labels go; the stand-in knows only the position the app sets. */
    public enum XAxisPosition {
        BOTTOM
    }
}
