/*
 * Handles the restore tab's delete button. When a row is selected, it opens a confirmation dialog
 * whose listener holds that row index. Otherwise it shows the not-selected toast.
 */
package com.eldebex.smsparser3.backup2;

import android.view.View;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.util.ToastNotifier;

final class DeleteClickListener implements View.OnClickListener
{
	private final RestoreFragment fragment;

	DeleteClickListener(RestoreFragment restoreFragment)
	{
		this.fragment = restoreFragment;
	}

	@Override
	public void onClick(View v)
	{
		// A null adapter means nothing has loaded yet, so it counts as no selection (-1).
		int position = fragment.adapter == null ? -1 : fragment.adapter.selectedPosition;

		if (position >= 0)
		{
			ConfirmDialog confirm = ConfirmDialog.newInstance(null);
			confirm.listener = new DeleteConfirmListener(fragment, position);
			confirm.showDialog(fragment.getActivity());
		}
		else
		{
			ToastNotifier.getInstance().showResourceMessage(R.string.message_backup_not_selected);
		}
	}
}
