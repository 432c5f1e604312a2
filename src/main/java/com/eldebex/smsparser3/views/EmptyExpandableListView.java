/*
 * Wraps an ExpandableListView in a SwipeRefreshLayout together with an empty-state text and a
 * loading view, and shows one of the three at a time. setAdapter sets the adapter and then picks
 * the list or the empty text by item count, which also stops the refresh spinner. Pull-to-refresh
 * stays off until setOnRefresh installs a listener that shows the loading view and runs the
 * caller's work. A scroll listener then allows the gesture only at the top of the list.
 */
package com.eldebex.smsparser3.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.base.ExpandableItemAdapter;

public class EmptyExpandableListView extends LinearLayout {

    protected SwipeRefreshLayout swipeRefreshLayout;
    TextView emptyText;
    View loadingView;
    ExpandableListView listView;
    private Context context;
    private TextView loadingText;

    public EmptyExpandableListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // With attachToRoot true the inflater returns this view itself, so the cast to ViewGroup
        // holds and this.findViewById below finds the same children.
        final ViewGroup layout = (ViewGroup) LayoutInflater.from(this.context).inflate(R.layout.view_empty_expandable_listview, this, true);
        this.swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.refreshLayout);
        this.listView = (ExpandableListView) layout.findViewById(R.id.listViewEntities);
        this.emptyText = (TextView) layout.findViewById(R.id.textViewEmpty);
        this.loadingView = this.findViewById(R.id.viewLoading);
        this.loadingText = (TextView) layout.findViewById(R.id.textViewLoading);

        this.swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Disabled so the pull gesture does nothing until setOnRefresh supplies work to run.
        this.swipeRefreshLayout.setEnabled(false);

        // Reads the EmptyRecyclerView styleable, so both list wrappers accept the same emptyText
        // and loadingText XML attributes.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.EmptyRecyclerView, 0, 0);
        final int emptyText = styledAttributes.getResourceId(R.styleable.EmptyRecyclerView_emptyText, 0);
        // getResourceId returns the default 0 when the attribute is absent, so the layout's own
        // text is kept.
        if (emptyText != 0) {
            this.emptyText.setText(emptyText);
        }
        final int loadingText = styledAttributes.getResourceId(R.styleable.EmptyRecyclerView_loadingText, 0);
        if (loadingText != 0) {
            this.loadingText.setText(loadingText);
        }
        // The TypedArray must be recycled once it is read and must not be used after this.
        styledAttributes.recycle();
    }

    public ExpandableListView getListView() {
        return this.listView;
    }

    public void setAdapter(final ExpandableItemAdapter adapter) {
        this.listView.setAdapter(adapter);
        this.setVisibility(adapter);
    }

    public void setEmptyText(final int resId) {
        this.emptyText.setText(resId);
    }

    public void setOnRefresh(final Runnable refresh) {
        this.swipeRefreshLayout.setEnabled(true);
        this.swipeRefreshLayout.setOnRefreshListener(new ExpandableRefreshListener(this, refresh));
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // getChildAt(0) is the first visible row. The swipe is allowed only when that row
                // sits at top 0 or no row is laid out, so a pull in mid-list scrolls instead of
                // refreshing.
                final View firstChild = EmptyExpandableListView.this.listView.getChildAt(0);
                EmptyExpandableListView.this.swipeRefreshLayout.setEnabled(firstChild == null || firstChild.getTop() == 0);
            }
        });
    }

    /**
     * Overloads View.setVisibility(int) by name rather than overriding it. With 0 items the list
     * and loading view are hidden and the empty text is shown; otherwise the list is shown and
     * both others are hidden.
     */
    public void setVisibility(final ExpandableItemAdapter adapter) {
        this.swipeRefreshLayout.setRefreshing(false);
        if (adapter.getItemCount() == 0) {
            this.listView.setVisibility(View.GONE);
            this.loadingView.setVisibility(View.GONE);
            this.emptyText.setVisibility(View.VISIBLE);
        } else {
            this.listView.setVisibility(View.VISIBLE);
            this.loadingView.setVisibility(View.GONE);
            this.emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Pull-to-refresh: shows the loading view and runs the refresh work, which ends in setAdapter
     * and so stops the spinner.
     */
    static final class ExpandableRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        private final EmptyExpandableListView view;
        private final Runnable refresh;

        ExpandableRefreshListener(EmptyExpandableListView view, Runnable refresh) {
            this.view = view;
            this.refresh = refresh;
        }

        @Override
        public final void onRefresh() {
            view.listView.setVisibility(View.GONE);
            view.loadingView.setVisibility(View.VISIBLE);
            view.emptyText.setVisibility(View.GONE);
            // Runs the work synchronously here, and the views stay in the loading state until
            // something calls setAdapter or setVisibility.
            refresh.run();
        }
    }
}
