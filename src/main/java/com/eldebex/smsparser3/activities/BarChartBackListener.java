/*
 * Handles the bar chart fragment's back action by clearing the shared view model's statistic,
 * parsers and load callback, stopping its loader, and then finishing the owning activity.
 */
package com.eldebex.smsparser3.activities;

import com.eldebex.smsparser3.chart.BarChartFragment;
import com.eldebex.smsparser3.viewModels.BarChartViewModel;

final class BarChartBackListener implements BarChartFragment.Listener {
	private final BarChartActivity activity;

	BarChartBackListener(BarChartActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onBack() {
		BarChartViewModel viewModel = activity.viewModel;
		viewModel.statistic = null;
		viewModel.parsers = null;
		viewModel.loadCallback = null;
		viewModel.stopLoader();

		activity.finish();
	}
}
