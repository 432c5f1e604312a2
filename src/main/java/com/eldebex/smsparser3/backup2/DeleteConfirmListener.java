/*
 * Deletes the backup file for the confirmed row and then reloads the fragment's list. The row
 * index was fixed when the dialog opened, so it indexes the items list as it was then.
 */
package com.eldebex.smsparser3.backup2;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.backup.Backup;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.domain.ErrorReporter;
import com.eldebex.smsparser3.util.FileStorage;
import com.eldebex.smsparser3.util.PermissionHelper;
import com.eldebex.smsparser3.util.ToastNotifier;

import java.io.File;

final class DeleteConfirmListener implements ConfirmDialog.ConfirmListener
{
	final RestoreFragment fragment;

	final int position;

	DeleteConfirmListener(RestoreFragment fragment, int position)
	{
		this.fragment = fragment;
		this.position = position;
	}

	@Override
	public void onCancel()
	{
	}

	@Override
	public void onConfirm()
	{
		Backup entry = fragment.items.get(position);

		FileStorage fileStorage = App.getFileStorage();
		// The entry's note is used as the file path.
		String path = entry.note;

		// Without write-storage permission the file is left in place, but the list is still
		// refreshed below.
		if (PermissionHelper.getInstance().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", R.string.message_permissions_write_storage))
		{
			File file = new File(path);

			try
			{
				// A false result from delete() shows a toast, while a thrown exception, such as a
				// SecurityException, is reported instead.
				if (!file.delete())
				{
					ToastNotifier.getInstance().showToast(fileStorage.context.getResources().getString(R.string.error_delete_file));
				}
			}
			catch (Exception e)
			{
				ErrorReporter.reportError(e, fileStorage.context.getResources().getString(R.string.error_delete_file));
			}
		}

		// The reload runs through the view's refresh, which holds this listener to reach the
		// fragment.
		fragment.recyclerView.startRefresh(new RefreshRunnable(this));
	}
}
