/*
 * Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting, v3.0.x API), which no
 * registry here serves. In the horizontal bar chart the y axes are the value axes, the left one
 * drawn at the top and the right one at the bottom.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
