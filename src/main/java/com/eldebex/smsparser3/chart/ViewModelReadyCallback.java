/*
 * Links the view model's done signal to the fragment: it hides the progress shown in onCreateView
 * and then runs the tab-building callback, so the tabs are built only after loading ends.
 */
package com.eldebex.smsparser3.chart;

import com.eldebex.smsparser3.viewModels.BarChartViewModel;

final class ViewModelReadyCallback implements BarChartViewModel.DoneCallback{
    private final BarChartFragment fragment;
    private final Runnable callback;
    ViewModelReadyCallback(BarChartFragment f, Runnable c){
        fragment=f;
        callback=c;
    }
    @Override
    public final void onDone(){
        fragment.hideProgress();
        callback.run();
    }
}
