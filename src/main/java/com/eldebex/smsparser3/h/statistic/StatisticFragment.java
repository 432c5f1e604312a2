/*
 * Base for statistic editors: subclasses supply createEntity, and this class decides when to call
 * it. DONE and the prepare menu item both validate first, then hand the built statistic to the
 * listener's onSaved or onPrepare. Home asks for confirmation before onCancelled is sent.
 * whenLoaded lets subclasses defer work until the activity-wide StatisticViewModel has loaded.
 */
package com.eldebex.smsparser3.h.statistic;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.viewModels.StatisticViewModel;

public abstract class StatisticFragment extends BaseFragment {
    public interface StatisticEditorListener {
        void onSaved(final Statistic2 statistic);

        void onCancelled();

        void onPrepare(final Statistic2 statistic);
    }

    /**
     * Only DONE is handled; createEntity is called only after validation passed and a listener is
     * set, so subclasses never build a statistic otherwise.
     */
    @Override
    public void onAction(@NonNull final EditorAction action, final String extra) {
        switch (action) {
            case DONE:
                if (validateRequiredFields()) {
                    if (listener != null) {
                        listener.onSaved(createEntity());
                    }
                }
                break;
        }
    }

    protected StatisticViewModel viewModel;

    protected abstract Statistic2 createEntity();

    public StatisticEditorListener listener;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so the fragments of one activity share a single
        // StatisticViewModel and its loaded flag.
        viewModel = ViewModelProviders.of(getActivity()).get(StatisticViewModel.class);
    }

    /**
     * Runs onload now if the view model is loaded; otherwise it shows progress and leaves a
     * ResumeCallback in the view model. Only one callback is held, so a second call before loading
     * finishes replaces the first.
     */
    protected final void whenLoaded(final Runnable onload) {
        if (viewModel.loaded) {
            onload.run();
        } else {
            showProgress();
            viewModel.callback = new ResumeCallback(this, onload);
        }
    }

    /**
     * Nothing is sent until the user confirms; choosing cancel in the dialog leaves the editor as
     * it is.
     */
    @Override
    protected final void onHomePressed() {
        ConfirmDialog d = ConfirmDialog.newInstance(getResources().getString(R.string.confirm_back));
        d.listener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (listener != null) {
                    listener.onCancelled();
                }
            }

            @Override
            public void onCancel() {
            }
        };
        d.showDialog(getActivity());
    }

    /**
     * The prepare item follows the same validate-then-build path as DONE; super is called for
     * every item and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_prepare:
                if (validateRequiredFields()) {
                    if (listener != null) {
                        listener.onPrepare(createEntity());
                    }
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
