/*
 * Routes the Android widget callbacks for every size-specific provider class, all of which extend
 * this one, to a shared renderer and to the database. Update callbacks pass each widget id to the
 * renderer returned by App.getWidgetRenderer(). Delete callbacks flag the matching Widget row as
 * deleted rather than removing it. The static helpers gather the ids placed under all thirteen
 * size classes so the whole set can be re-rendered in one call.
 */
package com.eldebex.smsparser3.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model2.Widget;

import java.util.ArrayList;

public class BaseWidgetProvider extends AppWidgetProvider {

	/**
	 * Builds one list by asking the widget manager for the ids placed under each of thirteen
	 * provider classes, in a fixed order, and appending them. For example, two 1x1 widgets with
	 * ids 5 and 9 and one 4x4 widget with id 12 give [5, 9, 12]. If no manager is returned, the
	 * list is empty. A size class left out here is never reached by refreshAllWidgets.
	 */
	public static ArrayList<Integer> collectWidgetIds(Context context) {
		ArrayList<Integer> widgetIds = new ArrayList<>();
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		if (widgetManager != null) {
			int[] allWidgetIds;
			allWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, Widget_1x1.class));
			for (int i : allWidgetIds) {
				widgetIds.add(i);
			}
			allWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, Widget_2x1.class));
			for (int i : allWidgetIds) {
				widgetIds.add(i);
			}
			allWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, Widget_3x1.class));
			for (int i : allWidgetIds) {
				widgetIds.add(i);
			}
			allWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, Widget_4x1.class));
			for (int i : allWidgetIds) {
				widgetIds.add(i);
			}
			allWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, Widget_2x2.class));
			for (int i : allWidgetIds) {
				widgetIds.add(i);
			}
			allWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, Widget_3x2.class));
			for (int i : allWidgetIds) {
				widgetIds.add(i);
			}
			allWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, Widget_4x2.class));
			for (int i : allWidgetIds) {
				widgetIds.add(i);
			}
			allWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, Widget_2x3.class));
			for (int i : allWidgetIds) {
				widgetIds.add(i);
			}
			allWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, Widget_3x3.class));
			for (int i : allWidgetIds) {
				widgetIds.add(i);
			}
			allWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, Widget_3x4.class));
			for (int i : allWidgetIds) {
				widgetIds.add(i);
			}
			allWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, Widget_2x4.class));
			for (int i : allWidgetIds) {
				widgetIds.add(i);
			}
			allWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, Widget_4x3.class));
			for (int i : allWidgetIds) {
				widgetIds.add(i);
			}
			allWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, Widget_4x4.class));
			for (int i : allWidgetIds) {
				widgetIds.add(i);
			}
		}
		return widgetIds;
	}

	/**
	 * Re-renders every placed widget of the listed sizes by passing each collected id to
	 * updateWidget, and does nothing when no widgets are placed.
	 */
	public static void refreshAllWidgets(Context context) {
		ArrayList<Integer> widgetIds = collectWidgetIds(context);
		for (int widgetId : widgetIds) {
			App.getWidgetRenderer().updateWidget(widgetId);
		}
	}

	/**
	 * Each removed id gets its own lookup inside its own try block, so a failed query or update
	 * for one id is printed and the loop goes on with the rest.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		for (int id : appWidgetIds) {
			DatabaseManager db = DatabaseManager.getInstance();
			try {
				// Mark the stored record of the removed widget instead of deleting it
				Widget queryTemplate = db.getWidgetDao().queryBuilder().where().eq("idWidget", id).queryForFirst();
				// With no stored row for this id there is nothing to mark.
				if (queryTemplate != null) {
					queryTemplate.deleted = true;
					db.getWidgetDao().update(queryTemplate);
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
	}

	/**
	 * Hands every id in the update request to the renderer; an empty array does nothing.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for (int widgetId : appWidgetIds) {
			App.getWidgetRenderer().updateWidget(widgetId);
		}
	}
}
