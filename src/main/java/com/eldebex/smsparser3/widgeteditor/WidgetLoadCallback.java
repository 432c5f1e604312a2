/*
 * Delivers a finished widget render to a WidgetEditorFragment: it hides the progress bar, then
 * swaps the preview scroll view's content for the view inflated from the rendered RemoteViews.
 */
package com.eldebex.smsparser3.widgeteditor;

import android.view.View;
import android.widget.RemoteViews;

import com.eldebex.smsparser3.viewModels.WidgetViewModel;

final class WidgetLoadCallback implements WidgetViewModel.RemoteViewsCallback {

	private final WidgetEditorFragment fragment;

	WidgetLoadCallback(WidgetEditorFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onViewsReady(RemoteViews rv) {
		final WidgetEditorFragment fragment = this.fragment;
		fragment.progressBar.setVisibility(View.GONE);
		// A ScrollView may hold only one direct child, so the previous preview is removed before
		// the new one is added.
		fragment.contentScroll.removeAllViews();
		View view = rv.apply(fragment.getActivity().getApplicationContext(), fragment.contentScroll);
		fragment.contentScroll.addView(view);
	}

}
