/*
 * Receives the loaded ringtones for a PlayMelodyFragment, hides its progress, copies the result
 * into the fragment's items and rebuilds its list through updateAdapter.
 */
package com.eldebex.smsparser3.task;

import com.eldebex.smsparser3.viewModels.TaskViewModel;

import java.util.ArrayList;

final class PlayMelodyLoadCallback implements TaskViewModel.RingtonesCallback
{
    private final PlayMelodyFragment fragment;

    PlayMelodyLoadCallback(PlayMelodyFragment playMelodyFragment)
    {
        fragment = playMelodyFragment;
    }

    @Override
    public void onRingtonesLoaded(ArrayList result)
    {
        fragment.hideProgress();

        fragment.items = new ArrayList<>();
        fragment.items.addAll(result);

        fragment.updateAdapter();
    }
}
