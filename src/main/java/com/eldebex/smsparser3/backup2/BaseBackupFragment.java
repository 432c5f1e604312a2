package com.eldebex.smsparser3.backup2;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.activities.BaseActivity;
import com.eldebex.smsparser3.viewModels.BackupViewModel;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

public abstract class BaseBackupFragment extends Fragment
{
	protected BackupViewModel viewModel;
	
	/**
	 * Returns null when the layout has no viewEntities. Callers then get null.
	 */
	protected final EmptyRecyclerView setupRecyclerView(View main)
	{
		EmptyRecyclerView entitiesView = (EmptyRecyclerView) main.findViewById(R.id.viewEntities);

		if (entitiesView != null)
		{
			// improve performance since changes in content do not change layout size
			entitiesView.getRecyclreView().setHasFixedSize(true);

			entitiesView.getRecyclreView().setLayoutManager(new LinearLayoutManager(getActivity()));
			// No item animator, so list updates are not animated.
			entitiesView.getRecyclreView().setItemAnimator(null);
		}

		return entitiesView;
	}

	public final void showProgress()
	{
		// Progress calls are skipped while the fragment has no activity.
		if (getActivity() != null)
		{
			((BaseActivity) getActivity()).showProgress();
		}
	}

	public final void hideProgress()
	{
		if (getActivity() != null)
		{
			((BaseActivity) getActivity()).hideProgress();
		}
	}

	/**
	 * Home on a tab is home on the tabs screen that holds it, which closes the backup screen.
	 * Skipped once the tab is no longer attached to it.
	 */
	final void onHomePressed()
	{
		if (getParentFragment() != null)
		{
			((BackupTabsFragment) getParentFragment()).onHomePressed();
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Scoped to the activity, so fragments of the same activity share one BackupViewModel.
        viewModel = ViewModelProviders.of(getActivity()).get(BackupViewModel.class);
    }
}
