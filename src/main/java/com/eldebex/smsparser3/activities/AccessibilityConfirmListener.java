/*
 * Confirm-dialog listener that, on confirmation, opens the system accessibility settings screen
 * through the activity held by its owning task-list callbacks; cancelling does nothing.
 */
package com.eldebex.smsparser3.activities;

import android.content.Intent;
import android.provider.Settings;

import com.eldebex.smsparser3.dialogs.ConfirmDialog;

final class AccessibilityConfirmListener implements ConfirmDialog.ConfirmListener
{
    final TaskListCallbacks owner;

    AccessibilityConfirmListener(TaskListCallbacks owner) {
        this.owner = owner;
    }

    @Override
    public final void onConfirm()
    {
        owner.activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    @Override
    public final void onCancel() { }
}
