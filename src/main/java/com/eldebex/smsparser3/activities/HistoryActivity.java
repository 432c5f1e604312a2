/*
 * History screen for one parser passed in the intent. It fills the view model with that parser and
 * two empty lists, starts a reload, and shows a history fragment. When the fragment reports a
 * change, the view model's listener, lists and entity are cleared, loading is cancelled, and the
 * activity finishes.
 */
package com.eldebex.smsparser3.activities;

import android.arch.lifecycle.ViewModelProviders;

import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.history.HistoryFragment;
import com.eldebex.smsparser3.viewModels.HistoryViewModel;

import java.util.ArrayList;

public class HistoryActivity extends BaseActivity
{
    private HistoryViewModel viewModel;

    private HistoryFragment.Callback listener = new HistoryFragment.Callback()
    {
        @Override
        public final void onChanged()
        {
            // Every reference the view model holds is released before loading is cancelled and the
            // screen closes.
            viewModel.listener = null;
            viewModel.entries = null;
            viewModel.entities = null;
            viewModel.entity = null;
            viewModel.cancelLoading();

            finish();
        }
    };

    @Override
    protected final void initContent()
    {
        Parser2 entity = getIntent().getParcelableExtra("com.eldebex.smsparser3.extra.ENTITY");

        viewModel = ViewModelProviders.of(this).get(HistoryViewModel.class);
        viewModel.entity = entity;
        // The lists are created before reload() so it has somewhere to put entries.
        viewModel.entries = new ArrayList<>();
        viewModel.entities = new ArrayList<>();
        viewModel.reload();

        HistoryFragment f = HistoryFragment.newInstance(entity);
        f.listener = listener;
        showFragment(f);

    }
}
