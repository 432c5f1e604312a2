/*
 * Turns the selected task in ShortcutActivity into a home-screen shortcut result. On click it
 * reads the adapter's selected position. If a row is selected, it builds an intent that opens
 * BroadcastActivity with that Task2's uuid, wraps it with the task caption and the launcher icon,
 * returns it as RESULT_OK and closes the screen. With no selection it only shows a toast.
 */
package com.eldebex.smsparser3.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.util.ToastNotifier;

final class ShortcutClickListener implements View.OnClickListener {

    private final ShortcutActivity activity;

    ShortcutClickListener(ShortcutActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        ShortcutActivity shortcutActivity = activity;
        // A null adapter counts as no selection (-1), so the else branch shows the toast instead
        // of indexing the list.
        int position = shortcutActivity.adapter == null
                ? -1 : shortcutActivity.adapter.selectedPosition;
        if (position >= 0) {

            Task2 task = (Task2) shortcutActivity.entities.get(position);
            Intent launchIntent = new Intent(shortcutActivity, BroadcastActivity.class);
            launchIntent.putExtra("com.eldebex.smsparser3.extra.ENTITY_ID", task.getUuid());
            // NO_HISTORY keeps BroadcastActivity out of the back stack, and CLEAR_TASK clears the
            // task it starts in.
            launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            Intent shortcut = new Intent();
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, task.caption);
            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource
                    .fromContext(shortcutActivity.getApplicationContext(), R.mipmap.ic_launcher);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

            // The result must be set before finish() for the caller to receive it.
            shortcutActivity.setResult(Activity.RESULT_OK, shortcut);
            shortcutActivity.finish();
            shortcutActivity.moveTaskToBack(true);
        } else {
            ToastNotifier.getInstance().showResourceMessage(R.string.message_task_not_selected);
        }
    }
}
