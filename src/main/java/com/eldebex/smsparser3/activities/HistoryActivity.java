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
            // References are cleared and the model released before finishing, so no loaded history
            // outlives this screen.
            viewModel.current = null;
            viewModel.items = null;
            viewModel.results = null;
            viewModel.parser = null;
            viewModel.release();

            finish();
        }
    };

    @Override
    protected final void initContent()
    {
        Parser2 entity = getIntent().getParcelableExtra("com.eldebex.smsparser3.extra.ENTITY");

        viewModel = ViewModelProviders.of(this).get(HistoryViewModel.class);
        viewModel.parser = entity;
        // The lists are created before load() so it has somewhere to put entries.
        viewModel.items = new ArrayList<>();
        viewModel.results = new ArrayList<>();
        viewModel.load();

        HistoryFragment f = HistoryFragment.newInstance(entity);
        f.listener = listener;
        showFragment(f);

    }
}
