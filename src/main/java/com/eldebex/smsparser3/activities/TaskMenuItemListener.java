/*
 * Maps a task popup-menu choice to a new Task2 of the matching type and, once a type is set,
 * passes it to the next screen through the entity extra. Plain actions only set the type. The two
 * SMS actions first need the SEND_SMS permission and get a space splitter parameter. USSD goes
 * through a support check, the CALL_PHONE permission and an availability check, and shows a
 * message or a confirm dialog instead when one of these fails. Any path that leaves the type
 * UNSPECIFIED opens no screen.
 */
package com.eldebex.smsparser3.activities;

import android.Manifest;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.eldebex.smsparser.api.types.TaskType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.dialogs.MessageDialog;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.util.PermissionHelper;
import com.eldebex.smsparser3.util.UssdSender;

final class TaskMenuItemListener implements PopupMenu.OnMenuItemClickListener {
	private final Intent intent;
	private final TaskListCallbacks menuActivity;

	TaskMenuItemListener(TaskListCallbacks menuActivity, Intent intent) {
		this.menuActivity = menuActivity;
		this.intent = intent;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Task2 task = new Task2();
		task.setType(TaskType.UNSPECIFIED);
		switch (item.getItemId()) {
			case R.id.menu_copy_clipboard:
				task.setType(TaskType.COPY_TO_CLIPBOARD);
				break;
			case R.id.menu_run_app:
				task.setType(TaskType.RUN_APP);
				break;
			case R.id.menu_notification:
				task.setType(TaskType.SHOW_NOTIFICATION);
				break;
			case R.id.menu_play_melody:
				task.setType(TaskType.PLAY_MELODY);
				break;
			case R.id.menu_vibrate:
				task.setType(TaskType.VIBRATE);
				break;
			case R.id.menu_parse_sms:
				task.setType(TaskType.PARSE_SMS);
				break;
			case R.id.menu_send_sms:
				// If requestPermission returns false, the type stays UNSPECIFIED, so this click
				// opens nothing.
				if (PermissionHelper.getInstance().requestPermission(Manifest.permission.SEND_SMS, menuActivity.activity)) {
					task.extension = new Extension();
					// Both SMS variants get a fresh extension holding a single-space SPLITTER
					// parameter.
					task.extension.addParameter(ParameterKey.SPLITTER, " ", true);
					task.setType(TaskType.SEND_SMS);
				}
				break;
			case R.id.menu_send_sms_params:
				if (PermissionHelper.getInstance().requestPermission(Manifest.permission.SEND_SMS, menuActivity.activity)) {
					task.extension = new Extension();
					task.extension.addParameter(ParameterKey.SPLITTER, " ", true);
					task.setType(TaskType.SEND_PARAMETERIZED_SMS);
				}
				break;
			case R.id.menu_send_ussd:
				// Devices without USSD support get an informational message and never reach the
				// permission request.
				if (!UssdSender.getInstance().isUssdSupported()) {
					// inform user
					MessageDialog.newInstanceFromRes().showDialog(menuActivity.activity);
				} else if (PermissionHelper.getInstance().requestPermission(Manifest.permission.CALL_PHONE, menuActivity.activity)) {
					// With the permission held but isAvailable false, a confirm dialog about the
					// disabled accessibility service is shown instead, and the type stays
					// UNSPECIFIED.
					if (UssdSender.getInstance().isAvailable()) {
						task.setType(TaskType.SEND_USSD);
					} else {
						String message = menuActivity.activity.getResources().getString(R.string.message_accessibility_service_disabled);

						ConfirmDialog confirmDlg = ConfirmDialog.newInstance(message);
						// AccessibilityConfirmListener receives the user's answer to the dialog,
						// built with the same callbacks object this listener holds.
						confirmDlg.listener = new AccessibilityConfirmListener(menuActivity);
						confirmDlg.showDialog(menuActivity.activity);
					}
				}

				break;
			case R.id.menu_variable_clear:
				task.setType(TaskType.CLEAR_VARIABLE);
				break;
		}

		if (task.getType() != TaskType.UNSPECIFIED) {
			intent.putExtra("com.eldebex.smsparser3.extra.ENTITY", task);
			menuActivity.activity.startNextActivity(intent);
		}

		return true;
	}
}
