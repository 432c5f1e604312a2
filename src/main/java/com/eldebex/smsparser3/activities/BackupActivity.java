/*
 * Backup screen that creates its view model, shows a tabbed backup fragment, and finishes itself
 * when that fragment reports it is done or when back is pressed.
 */
package com.eldebex.smsparser3.activities;

import android.arch.lifecycle.ViewModelProviders;

import com.eldebex.smsparser3.backup2.BackupTabsFragment;
import com.eldebex.smsparser3.viewModels.BackupViewModel;

public class BackupActivity extends BaseActivity
{
    private BackupViewModel viewModel;
    private BackupTabsFragment.OnDoneListener finishListener = this::finish;
    @Override
    protected final void initContent()
    {
        viewModel = ViewModelProviders.of(this).get(BackupViewModel.class);

        BackupTabsFragment f = BackupTabsFragment.newInstance();
        // Set before showFragment so the done callback is in place by the time the fragment is
        // shown.
        f.listener = finishListener;
        showFragment(f);
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }
}
