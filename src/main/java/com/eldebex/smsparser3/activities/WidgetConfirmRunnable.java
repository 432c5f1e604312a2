/*
 * Holds the activity and the widget being confirmed. run() hides progress, asks BackgroundService
 * to update that widget by its integer id, puts the id in a RESULT_OK intent and finishes the
 * activity.
 */
package com.eldebex.smsparser3.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.eldebex.smsparser3.model2.Widget;
import com.eldebex.smsparser3.services.BackgroundService;

/**
 * Completes widget configuration: refreshes the widget, reports the id back to the host and
 * closes the editor.
 */
final class WidgetConfirmRunnable implements Runnable {

    private final Widget widget;
    private final WidgetActivity owner;

    WidgetConfirmRunnable(WidgetActivity owner, Widget widget) {
        this.owner = owner;
        this.widget = widget;
    }

    public final void run() {
        owner.hideProgress();
        // intValue() unboxes widgetId, so widgetId must not be null here.
        BackgroundService.requestWidgetUpdate(owner, widget.widgetId.intValue());
        Intent result = new Intent();
        // Widget hosts read EXTRA_APPWIDGET_ID from a RESULT_OK result to keep the configured
        // widget.
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget.widgetId);
        owner.setResult(Activity.RESULT_OK, result);
        owner.finish();
    }
}
