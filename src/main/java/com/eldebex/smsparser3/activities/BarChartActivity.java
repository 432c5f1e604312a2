/*
 * Chart screen for one statistic passed in the intent. It resets the view model's parser list,
 * starts a background loader for parser entities that reports to the view model, and shows a
 * bar-chart fragment for the statistic. The view model keeps the loader, so a recreated activity
 * reuses the existing one instead of building another.
 */
package com.eldebex.smsparser3.activities;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;

import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.chart.BarChartFragment;
import com.eldebex.smsparser3.loader.EntityListLoader;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.util.IdGenerator;
import com.eldebex.smsparser3.viewModels.BarChartViewModel;

import java.util.ArrayList;

public class BarChartActivity extends BaseActivity
{
    BarChartViewModel viewModel;

    private BarChartFragment.Listener listener = new BarChartBackListener(this);

    @Override
    protected final void initContent()
    {
        Statistic2 entity = getIntent().getParcelableExtra("com.eldebex.smsparser3.extra.ENTITY");

        viewModel = ViewModelProviders.of(this).get(BarChartViewModel.class);
        viewModel.statistic = entity;
        // A fresh list is made each time, so stopLoader() and the clear below work on a non-null list.
        viewModel.parsers = new ArrayList<>();
        // Any loading still running from an earlier start is stopped before the list is cleared
        // and marked as not loaded.
        viewModel.stopLoader();
        viewModel.parsers.clear();
        viewModel.loaded = false;

        // Load the parsers in the background
        Bundle args = new Bundle();
        args.putIntArray("com.eldebex.smsparser3.extra.ENTITY_ARRAY", new int[]{EntityType.PARSER.code});
        // Created only once per view model; later starts register again on the existing loader.
        if (viewModel.chartLoader == null)
        {
            viewModel.chartLoader = new EntityListLoader(viewModel.getApplication(), args);
        }
        // Each registration takes a new id from IdGenerator, and the view model is the listener
        // that receives the results.
        viewModel.chartLoader.registerListener(IdGenerator.getInstance().nextId(), viewModel);
        viewModel.chartLoader.startLoading();

        BarChartFragment f = BarChartFragment.newInstance(entity);
        f.listener = listener;
        showFragment(f);
    }
}
