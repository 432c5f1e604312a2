/*
 * Provider for 2 x 2 widgets; deletion handling and the refresh helpers come from
 * BaseWidgetProvider.
 */
package com.eldebex.smsparser3.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.eldebex.smsparser3.domain.App;

/**
 * Виджет размером 2 х 2
 */
public class Widget_2x2 extends BaseWidgetProvider {
    /**
     * Android calls this when the first widget of this size is placed; each id registered to this
     * class alone, not to other sizes, goes to the renderer.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] allWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, Widget_2x2.class));

        for (int widgetId : allWidgetIds) {
            App.getWidgetRenderer().updateWidget(widgetId);
        }
    }

    /**
     * Renders each requested id exactly as the base onUpdate does.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int widgetId : appWidgetIds) {
            App.getWidgetRenderer().updateWidget(widgetId);
        }
    }
}
