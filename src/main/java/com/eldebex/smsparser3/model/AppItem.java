/*
 * Holds a label, package name, activity name, category and icon for one item, and stamps each
 * instance with a sort index from IdGenerator when it is constructed.
 */
package com.eldebex.smsparser3.model;

import android.graphics.drawable.Drawable;

import com.eldebex.smsparser3.util.IdGenerator;

public final class AppItem {

    public String label;
    public String packageName;
    public String activityName;
    private String category;
    public Drawable icon;
    public int sortIndex;

    public AppItem(String label, String packageName, String activityName, String category, Drawable icon) {

        this.label = label;
        this.packageName = packageName;
        this.activityName = activityName;
        this.category = category;
        this.icon = icon;
        // The getInstance result is discarded; only the nextId call that follows sets sortIndex.
        IdGenerator.getInstance();
        this.sortIndex = IdGenerator.nextId();
    }

}
