/*
 * Wraps a RecyclerView in a SwipeRefreshLayout with an empty-state text and a progress view, and
 * shows one at a time. startRefresh and the pull gesture both switch to the progress view and run
 * caller work. setAdapter or setVisibility later picks the list or the empty text by item count
 * and stops the spinner. The pull gesture stays off until setOnRefresh enables it and installs a
 * scroll listener that allows it only at the top of the list.
 */
package com.eldebex.smsparser3.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;

public class EmptyRecyclerView extends LinearLayout {

    protected SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    TextView emptyText;
    View progressView;
    private TextView loadingText;

    public EmptyRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this makes the inflater return this view, so the ViewGroup cast holds and
        // this.findViewById sees the inflated children.
        final ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_empty_recycler, this, true);
        this.swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.refreshLayout);
        this.recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerViewEntities);
        this.emptyText = (TextView) layout.findViewById(R.id.textViewEmpty);
        this.progressView = this.findViewById(R.id.viewLoading);
        this.loadingText = (TextView) layout.findViewById(R.id.textViewLoading);

        this.swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        this.swipeRefreshLayout.setEnabled(false);

        // Uses the same styleable as EmptyExpandableListView. A missing attribute yields resource
        // id 0 and leaves the layout's text in place.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.EmptyRecyclerView, 0, 0);
        final int emptyText = styledAttributes.getResourceId(R.styleable.EmptyRecyclerView_emptyText, 0);
        if (emptyText != 0) {
            this.emptyText.setText(emptyText);
        }
        final int loadingText = styledAttributes.getResourceId(R.styleable.EmptyRecyclerView_loadingText, 0);
        if (loadingText != 0) {
            this.loadingText.setText(loadingText);
        }

        styledAttributes.recycle();
    }

    /**
     * Unlike the pull gesture, this also starts the spinner itself, and it keeps turning until
     * setAdapter or setVisibility calls setRefreshing(false).
     */
    final public void startRefresh(final Runnable refresh) {
        this.recyclerView.setVisibility(GONE);
        this.progressView.setVisibility(VISIBLE);
        this.emptyText.setVisibility(View.GONE);
        this.swipeRefreshLayout.setRefreshing(true);
        refresh.run();
    }

    public RecyclerView getRecyclreView() {
        return this.recyclerView;
    }

    public SwipeRefreshLayout getmSwipeRefreshLayout() {
        return this.swipeRefreshLayout;
    }

    public void setAdapter(final BaseListAdapter adapter) {
        this.recyclerView.setAdapter(adapter);
        this.setVisibility(adapter);
    }

    public void setEmptyText(final int resId) {
        this.emptyText.setText(resId);
    }

    public void setOnRefresh(final Runnable refresh) {
        this.swipeRefreshLayout.setEnabled(true);
        this.swipeRefreshLayout.setOnRefreshListener(new RecyclerRefreshListener(this, refresh));
        this.recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                final View firstChild = EmptyRecyclerView.this.recyclerView.getChildAt(0);
                // Allows pulling only when the first laid-out child is at top 0 or there are no
                // children, so scrolling back up through the list does not trigger a refresh
                // early.
                EmptyRecyclerView.this.swipeRefreshLayout.setEnabled(firstChild == null || firstChild.getTop() == 0);
            }
        });
    }

    /**
     * Overloads View.setVisibility(int) rather than overriding it. With 0 items only the empty
     * text is shown; with any other count only the list is shown.
     */
    public void setVisibility(final BaseListAdapter adapter) {
        this.swipeRefreshLayout.setRefreshing(false);
        if (adapter.getItemCount() == 0) {
            this.recyclerView.setVisibility(View.GONE);
            this.progressView.setVisibility(View.GONE);
            this.emptyText.setVisibility(View.VISIBLE);
        } else {
            this.recyclerView.setVisibility(View.VISIBLE);
            this.progressView.setVisibility(View.GONE);
            this.emptyText.setVisibility(View.GONE);
        }
    }

}
