/*
 * Gives widget-editor fragments the WidgetViewModel scoped to the host activity, so fragments in
 * one activity share one instance; it is null until onCreate runs.
 */
package com.eldebex.smsparser3.widgeteditor;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;

import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.viewModels.WidgetViewModel;

public abstract class ViewModelFragment extends BaseFragment
{
    protected WidgetViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(getActivity()).get(WidgetViewModel.class);
    }
}
