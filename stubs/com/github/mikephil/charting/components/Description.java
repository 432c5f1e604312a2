/*
 * Stand-in for MPAndroidChart's Description (com.github.mikephil.charting, v3.0.x API), which no
 * registry here serves: only the member the app calls. The stand-in chart draws no description.
 */
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
