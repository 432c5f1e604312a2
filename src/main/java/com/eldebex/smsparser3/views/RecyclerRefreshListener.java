package com.eldebex.smsparser3.views;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh of an EmptyRecyclerView: shows the progress view and runs the refresh work,
 * which ends in setAdapter and so stops the spinner.
 */
final class RecyclerRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final EmptyRecyclerView view;
    private final Runnable refresh;

    RecyclerRefreshListener(EmptyRecyclerView view, Runnable refresh) {
        this.view = view;
        this.refresh = refresh;
    }

    @Override
    public final void onRefresh() {
        view.startRefresh(refresh);
    }
}
