/*
 * Task-list callbacks for the main screen. Home goes through the activity's two-press exit check,
 * edit opens TaskActivity with the chosen task, and add shows a popup menu whose clicks
 * TaskMenuItemListener handles along with an entity-less TaskActivity intent.
 */
package com.eldebex.smsparser3.activities;

import android.content.Intent;
import android.widget.PopupMenu;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.lists.TasksFragment;

final class TaskListCallbacks implements TasksFragment.Callbacks
{
    /**
     * Package-visible; AccessibilityConfirmListener reads it to start the settings screen.
     */
    final MainActivity activity;

    TaskListCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onHome()
    {
        MainActivity.requestExit(activity);
    }

    @Override
    public final void onEdit(Task2 task)
    {
        Intent intent = new Intent(activity, TaskActivity.class);
        intent.putExtra("com.eldebex.smsparser3.extra.ENTITY", task);
        activity.startNextActivity(intent);
    }

    @Override
    public final void onAdd()
    {
        Intent intent = new Intent(activity, TaskActivity.class);

        PopupMenu menu = new PopupMenu(activity, activity.findViewById(R.id.menu_add));
        menu.inflate(R.menu.menu_task);
        menu.setOnMenuItemClickListener(new TaskMenuItemListener(this, intent));
        menu.show();
    }
}
